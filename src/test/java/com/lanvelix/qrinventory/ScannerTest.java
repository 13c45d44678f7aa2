/*
 * Checks that the scan menu's flash button decides whether the barcode capture screen starts with
 * its torch lit. Each check opens a fresh MyCaptureActivity from the intent ScanMenu3 started and
 * reads the camera preview's private torchOn field by reflection. Pressing the flash button twice
 * must bring the torch back to off.
 */
package com.lanvelix.qrinventory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** The scanner screen: the library's capture layout, with the torch as the scan menu's flash button set it. */
public class ScannerTest extends AppTest {

	private static boolean torchOnAfterScanning(ScanMenu3 s) throws Exception {
		click(s, R.id.ScanButton3);
		// Builds and sets up the capture activity with the exact intent the scan button started,
		// so whatever ScanMenu3 put into it at that click reaches the scanner.
		MyCaptureActivity a = Robolectric.buildActivity(MyCaptureActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		DecoratedBarcodeView v = a.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner);
		Field torch = CameraPreview.class.getDeclaredField("torchOn");
		torch.setAccessible(true);
		return torch.getBoolean(v.getBarcodeView());
	}

	@Test
	public void flashButtonTurnsTheScannersTorchOnAndOff() throws Exception {
		grant("android.permission.CAMERA");
		SelectAction1 m = login("demo@example.com", "demo123");
		click(m, R.id.Lookup1);
		ScanMenu3 s = next(m, ScanMenu3.class);
		assertEquals(false, torchOnAfterScanning(s));
		click(s, R.id.btnFlash);
		assertEquals(true, torchOnAfterScanning(s));
		click(s, R.id.btnFlash);
		assertEquals(false, torchOnAfterScanning(s));
	}
}
