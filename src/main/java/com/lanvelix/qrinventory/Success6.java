package com.lanvelix.qrinventory;

import GoogleDrive.GoogleDrive_2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.FilesManager;
import com.lanvelix.common.ShowAlert;

import java.io.File;

/**
 * Shown after a transaction submit, with the message ProductsList5 stored. A successful
 * transaction with a lastTransactionID can be signed; after signing, the message SignatureActivity
 * stored is shown and, when it made a PDF, the PDF is downloaded and opened.
 */
public class Success6 extends Activity implements View.OnClickListener {
	private static final int SIGNATURE = 1;
	SharedPreferences prefs;
	TextView message;
	Button signButton;
	CheckBox pdfBox;
	CustProgress pDialog;
	Handler mHandler;
	String error;
	String pdfFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.success6);
		
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
		mHandler = new Handler(Looper.getMainLooper());
		pDialog = null;
		
		message = (TextView)findViewById(R.id.Success6_Message);
		message.setText(prefs.getString("message", ""));
		signButton = (Button)findViewById(R.id.Success6_Sign);
		signButton.setOnClickListener(this);
		pdfBox = (CheckBox)findViewById(R.id.Success6_PDF);
		Button b = (Button)findViewById(R.id.Success6_OK);
		b.setOnClickListener(this);
		ShowSign();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Same clean-up as Lookup1: the downloaded PDF is not kept.
		FilesManager.RemoveAllPDFFiles(getFilesDir());
	}
	
	/**
	 * Signing needs a successful transaction and the id the server gave it. SignatureActivity
	 * clears that id once the signature is stored, which hides the button.
	 */
	private void ShowSign() {
		if (prefs.getBoolean("success", false) && prefs.getString("lastTransactionID", "").length() > 0)
			signButton.setVisibility(View.VISIBLE);
		else
			signButton.setVisibility(View.GONE);
		pdfBox.setVisibility(signButton.getVisibility());
	}
	
	@Override
	public void onClick(View v) {
		if (pDialog != null) return;
		if (v.getId() == R.id.Success6_Sign) {
			// Cleared first, so only what this signing stores is shown on return. need_pdf asks
			// SignatureActivity for the PDF receipt.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("need_pdf", pdfBox.isChecked());
			editor.putString("T_Message", "");
			editor.putBoolean("showpdf", false);
			editor.commit();
			startActivityForResult(new Intent(this, SignatureActivity.class), SIGNATURE);
		}
		else if (v.getId() == R.id.Success6_OK) {
			// this is the "ok" button click, as in ProductEntrySuccess
			Intent myIntent = new Intent(this, ScanMenu3.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
		}
	}
	
	/**
	 * SignatureActivity finishes without setting a result, so the prefs tell what happened:
	 * T_Message is set only after a stored signature.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != SIGNATURE) return;
		String t_message = prefs.getString("T_Message", "");
		if (t_message.length() == 0) return;
		message.setText(t_message);
		ShowSign();
		if (prefs.getBoolean("showpdf", false)) ShowPDF();
	}
	
	private void ShowPDF() {
		pDialog = new CustProgress(this);
		pDialog.setMessage("Downloading PDF...");
		pDialog.showDialog();
		new Thread() {
			public void run() {
				DownloadPDF();
				mHandler.post(new Runnable() {
					public void run() {
						pDialog.dismissDialog();
						pDialog = null;
						DownloadPDFDone();
					}
				});
			}
		}.start();
	}
	
	/**
	 * Runs on the worker thread. An empty error means pdfFile holds the local path.
	 */
	private void DownloadPDF() {
		error = "";
		GoogleDrive_2 gd = new GoogleDrive_2(this);
		try {
			gd.getToken();
		} catch (Exception e) {
			error = e.getMessage();
			return;
		}
		String file_id = prefs.getString("PDFFileID", "");
		if (file_id.length() == 0) {
			error = "Cannot get pdf file id";
			return;
		}
		try {
			pdfFile = gd.GetPDF(file_id);
		} catch (Exception e) {
			error = "could not save pdf file locally " + e.getMessage();
		}
	}
	
	private void DownloadPDFDone() {
		if (error.length() > 0) {
			new ShowAlert().alert("Error downloading pdf: " + error, this, message);
			return;
		}
		// Opened the same way as in Lookup1, through the app's FileProvider.
		try {
			Uri path = FileProvider.getUriForFile(this, "qrinventory.provider", new File(pdfFile));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} catch (Exception e) {
			new ShowAlert().alert("No applications that can open pdf files are installed " + e.getMessage(), this, message);
		}
	}
}
