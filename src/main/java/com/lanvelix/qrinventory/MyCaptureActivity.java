package com.lanvelix.qrinventory;

import android.content.Context;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The library scanner, with the torch turned on when the scan menu's flash setting is on. The
 * result comes back under the extra "SCAN_RESULT".
 */
public class MyCaptureActivity extends CaptureActivity {

	@Override
	protected DecoratedBarcodeView initializeContent() {
		DecoratedBarcodeView barcodeView = super.initializeContent();
		// ScanMenu3's flash button stores this as a boolean.
		if (getSharedPreferences("QRIPrefs", Context.MODE_PRIVATE).getBoolean("flashon", false))
			barcodeView.setTorchOn();
		return barcodeView;
	}
}
