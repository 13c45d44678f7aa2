/*
 * Gets one location fix from the lowest-power coarse provider that is enabled, reverse-geocodes it
 * to "locality, admin area", and reports it through the listener. GetLocation starts updates and a
 * 10-second timeout on the main-thread Handler. Either the first onLocationChanged or the timeout
 * stops updates and reports, and each removes what the other would use. With no provider, it
 * reports at once with zero coordinates, an empty city and provider_enabled false.
 */
package com.lanvelix.common;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class GPSLocationManager implements LocationListener {
	final int TIMEOUT = 1 * 10 * 1000; // 10 seconds
	Context myContext;
	LocationManager locManager;
	double latitude;
	double longitude;
	String city;
	boolean provider_enabled;
	Handler mHandler;
	GPSLocationListener _listener;
	
	public GPSLocationManager(Context context) {
		myContext = context;
		latitude = 0;
		longitude = 0;
		city = "";
		provider_enabled = false;
		_listener = null;
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	public void SetListener(GPSLocationListener listener) {
		_listener = listener;
	}
	
	public void GetLocation() {
		locManager = (LocationManager)myContext.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// Passing true limits the choice to enabled providers; null means none fits.
		String bestProvider = locManager.getBestProvider(criteria, true);
		if (bestProvider == null) {
			if (_listener != null) _listener.GotLocationData(latitude, longitude, city, provider_enabled);
			return;
		}
		provider_enabled = true;
		// Asks for updates every 1000 ms with no minimum distance, so the first fix ends the
		// request.
		locManager.requestLocationUpdates(bestProvider, 1000, 0, this);
		// On timeout the listener still gets a report, holding whatever values were set before,
		// which after construction are zeros and an empty city.
		mHandler.postDelayed(stop, TIMEOUT);
	}
	
	Runnable stop = new Runnable() {
		@Override
		public void run() {
			StopUpdates();
			if (_listener != null) _listener.GotLocationData(latitude, longitude, city, provider_enabled);
		}
	};
		
	private void StopUpdates() {
		locManager.removeUpdates(this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		locManager.removeUpdates(this);
		// Cancels the timeout, so the listener is not called a second time.
		mHandler.removeCallbacks(stop);
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		Geocoder gcd = new Geocoder(myContext, Locale.getDefault());
		try {
		    // Geocoder failures are ignored, and the coordinates are reported with the city left
		    // as it was.
		    List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
		    if (addresses.size() > 0) {
		    	Address addr = addresses.get(0);
		    	if (addr.getLocality() != null) city = addr.getLocality();
		    	// When only the admin area is known, the city becomes ", " followed by it.
		    	if (addr.getAdminArea() != null) city += ", "+addr.getAdminArea();
		    }
		}
		catch (Exception e) {
		}
		if (_listener != null) _listener.GotLocationData(latitude, longitude, city, provider_enabled);
	}

	@Override public void onProviderDisabled(String provider) {}
	@Override public void onProviderEnabled(String provider) {}
	@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
