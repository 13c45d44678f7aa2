/*
 * Runs a timed BLE scan for iBeacon advertisements that carry one UUID, and collects the
 * "major:minor" IDs of those within a distance limit. StartBLEScan checks the adapter, builds the
 * filter and settings on first use, clears the shared beacons list and starts the scan with a stop
 * timer. Scan callbacks feed each result to AddToBeaconsList, which decodes it, estimates distance
 * and resets the timer to a shorter delay whenever a new beacon is added. When the timer fires, or
 * Stop is called, the scan is flushed and stopped; only the timer path calls the listener's
 * Stopped.
 */
package com.lanvelix.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLEManager {
	/**
	 * Batch report delay in milliseconds, used only when the adapter supports offloaded batching.
	 */
	private static final int REPORT_DELAY = 1000;
	private static final int APPLE_ID = 0x4C;
	/**
	 * Delay before stopping when no beacon has been found since the scan started, in milliseconds.
	 */
	private int TIMER_FOUND_NOTHING = 10000;
	/**
	 * Delay before stopping once a beacon was added; each new beacon restarts this wait.
	 */
	private int TIMER_FOUND_BEACON = 2000;
	String ble_uuid;
	BluetoothAdapter mBluetoothAdapter;
	Handler mHandler;
	BluetoothLeScanner mBluetoothScanner;
	ScanSettings mScanSettings;
	ScanFilter mScanFilter;
	public ArrayList<String> beacons;
	/**
	 * Shortest distance recorded in this scan; -1 after StartBLEScan means none yet.
	 */
	private double scanned_dist;
	public double MAX_DISTANCE;
	private BLEListener _listener;

	public BLEManager(String uuid, double max_distance) {
		ble_uuid = uuid;
		MAX_DISTANCE = max_distance;
		// A Handler built with no Looper argument binds to the constructing thread's Looper, so
		// the stop timer runs on that thread and it must have one.
		mHandler = new Handler();
		beacons = null;
		_listener = null;
	}

	public void SetListener(BLEListener listener) {
		_listener = listener;
	}

	// stop scanning code
	private Runnable rStopScanning = new Runnable() {
		@Override
		public void run() {
			mBluetoothScanner.flushPendingScanResults(mScanCallback);
			mBluetoothScanner.stopScan(mScanCallback);
			if (_listener != null) _listener.Stopped();
			// A beacon flushed late posts this again; the listener hears of the end once.
			_listener = null;
		}
	};
	
	// scan callback
	protected ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			AddToBeaconsList(result);
		}
		
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			int i;
			for (i = 0; i < results.size(); i++) {
				AddToBeaconsList(results.get(i));
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			// Cancels the timer, so neither Stopped nor a later stopScan comes from the timer
			// after a failure.
			mHandler.removeCallbacks(rStopScanning);
			if (_listener != null) _listener.GotError("Bluetooth scan failed with error code " + errorCode);
		}
	};

	// only add distances that match our criteria
	private void AddToBeaconsList(ScanResult result) {
		byte manufacturerData[] = result.getScanRecord().getManufacturerSpecificData(APPLE_ID);
		if (manufacturerData == null) return;
		// Byte 0 must be 0x02 and byte 1 must be 21 (0x15), the same prefix the scan filter
		// matches.
		if ( (manufacturerData[0] == 0x2) && (manufacturerData[1] == 21) ) {
			// uuid encoded starting at byte 2
			// major encoded starting at byte 18
			// minor encoded starting at byte 20
			// rssi calc.
			byte[] major_bytes = { manufacturerData[18], manufacturerData[19] };
			int major = Conversion.byteArrayToInteger(major_bytes);
			byte[] minor_bytes = { manufacturerData[20], manufacturerData[21] };
			int minor = Conversion.byteArrayToInteger(minor_bytes);

			// The ID is the decoded major and minor joined by a colon, and it is what the list
			// de-duplicates on.
			String ID = String.valueOf(major)+":"+String.valueOf(minor);

			if (beacons.contains(ID)) return; // already in list

			int rssi = result.getRssi(); // measured
			int txPower = result.getTxPower(); // factory set
			// Without a TX power field, the power calibrated at 1 m follows the minor, in byte 22.
			if (txPower == ScanResult.TX_POWER_NOT_PRESENT) txPower = manufacturerData[22];

			if (rssi == 0) {return;}

			// The ratio of measured RSSI to calibrated power becomes metres: with rssi -70 and
			// txPower -59, the ratio 1.186 gives 0.89976*1.186^7.7095+0.111, about 3.47; with rssi
			// -50, the ratio 0.847 gives 0.847^10, about 0.19.
			double distance = (1.0 * rssi) / txPower;
			if (distance < 1.0) {
				distance = Math.pow(distance, 10);
			}
			else {
				distance = (0.89976) * Math.pow(distance, 7.7095) + 0.111;
			}

			if (distance > MAX_DISTANCE) {
				return;
			}
			
			// With a limit of 1 m or less, a beacon closer than every earlier one goes to the
			// front, so index 0 holds the nearest; otherwise IDs are appended in discovery order.
			if ( (MAX_DISTANCE <= 1.0) && ((scanned_dist < 0) || (distance <  scanned_dist)) ) {
				scanned_dist = distance;
				beacons.add(0, ID);
			}
			else {
				beacons.add(ID);
			}

			// Restarts the countdown, so scanning ends TIMER_FOUND_BEACON ms after the last new
			// beacon.
			mHandler.removeCallbacks(rStopScanning);
			mHandler.postDelayed(rStopScanning, TIMER_FOUND_BEACON);
		}
	}

	public void StartBLEScan() {
		// On failure the listener has already been given the reason and no scan starts.
		if (!getBluetoothAdapter()) return;
		mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
		// The filter and settings are built once per manager and reused; the filter keeps the UUID
		// given to the constructor.
		if (mScanFilter == null) setScanFilter();
		if (mScanSettings == null) setScanSettings();
		if (beacons == null) beacons = new ArrayList<String>();
		else beacons.clear();
		// Reset so the first beacon in range always becomes the nearest.
		scanned_dist = -1;
		mBluetoothScanner.startScan(Arrays.asList(mScanFilter), mScanSettings, mScanCallback);
		// Without any beacon the scan stops after TIMER_FOUND_NOTHING ms.
		mHandler.postDelayed(rStopScanning, TIMER_FOUND_NOTHING);
	}
	
	private boolean getBluetoothAdapter() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			if (_listener != null) _listener.GotError("Your device does not support bluetooth low energy");
			return false;
		}
		else if (mBluetoothAdapter.isEnabled() == false) {
			if (_listener != null) _listener.GotError("Your bluetooth is disabled - please enable it before starting to monitor bluetooth tagged assets");
			return false;
		}
		return true;
	}
	
	/**
	 * Matches Apple manufacturer data whose first 18 bytes are 0x02, 0x15 and the 16 UUID bytes;
	 * major, minor and power bytes are ignored.
	 */
	private void setScanFilter() {
		ScanFilter.Builder mBuilder = new ScanFilter.Builder();
		ByteBuffer mManufacturerData = ByteBuffer.allocate(23);
		ByteBuffer mManufacturerDataMask = ByteBuffer.allocate(23);

		byte[] uuid = Conversion.UuidStringToByteArray(ble_uuid);
		
		mManufacturerData.put(0, (byte) 0x02);
		mManufacturerData.put(1, (byte) 0x15);

		for(int i=2; i<=17; i++) {
			mManufacturerData.put(i, uuid[i - 2]);
		}

		// Relative puts fill mask positions 0 to 17 with 0xFF; the remaining five mask bytes stay
		// zero from allocation, so those data bytes are not compared.
		for(int i=0; i<=17; i++) {
			mManufacturerDataMask.put((byte)0xFF);
		}

		mBuilder.setManufacturerData(APPLE_ID, mManufacturerData.array(), mManufacturerDataMask.array());
		mScanFilter = mBuilder.build();
	}
	
	/**
	 * Reads mBluetoothAdapter, so it must run after getBluetoothAdapter has succeeded, as
	 * StartBLEScan does.
	 */
	private void setScanSettings() {
		ScanSettings.Builder mBuilder = new ScanSettings.Builder();
		mBuilder.setReportDelay(0);
		mBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		mBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
		// With batching, results arrive every REPORT_DELAY ms through onBatchScanResults instead
		// of one by one.
		if (mBluetoothAdapter.isOffloadedScanBatchingSupported()) {
			mBuilder.setReportDelay(REPORT_DELAY);
		}
		mScanSettings = mBuilder.build();
	}
	
	/**
	 * Cancels the pending timer and drops the listener so Stopped is not fired later, even for a
	 * beacon the flush delivers. This path does not notify the listener.
	 */
	public void Stop() {
		mHandler.removeCallbacks(rStopScanning);
		_listener = null;
		// Nothing to stop before a scan started.
		if (mBluetoothScanner == null) return;
		mBluetoothScanner.flushPendingScanResults(mScanCallback);
		mBluetoothScanner.stopScan(mScanCallback);
	}

}
