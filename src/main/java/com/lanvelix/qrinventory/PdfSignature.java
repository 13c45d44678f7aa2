/*
 * Lists the receipts that still lack a signature, one row per company, lets the user open a
 * receipt's PDF and uploads the drawn signature for the chosen company. The `companies` map holds,
 * for each company key, the receipt file id and the local PDF path once it is downloaded, and
 * `sorted_companies` fixes the row order that view ids index into. Each network step runs on a
 * plain Thread and posts its result to the main-looper handler. The worker reports through the
 * shared `error` string, and a non-null `pDialog` marks a task in progress. Downloaded PDFs are
 * deleted when the activity is destroyed.
 */
package com.lanvelix.qrinventory;

import GoogleDrive.GoogleDrive_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.FilesManager;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.StreamToString;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class PdfSignature extends Activity implements View.OnClickListener {
	/**
	 * Drawing pad whose content `doSave` renders into a bitmap; `LoadData` clears it after every
	 * table rebuild.
	 */
	SignatureView sView;
	Handler mHandler; 
    /**
     * Non-null only while a background task runs; `Save`, `ShowPDF` and `pdfListener` return early
     * while it is set.
     */
    CustProgress pDialog; 
    Bitmap mBitmap;
    /**
     * Maps the company key from the server (two parts joined by "::") to {receipt file id, local
     * PDF path or ""}; null until the first fetch completes.
     */
    HashMap<String, String[]> companies;             
    /**
     * Set by worker threads and read on the UI thread after the handler post; empty means the step
     * succeeded.
     */
    String error;
    SharedPreferences prefs;
    MultiRecordHandler xmlHandler;
    /**
     * Row order of the table: row i uses ImageView id i and RadioButton id 1000+i.
     */
    ArrayList<String> sorted_companies;
    /**
     * Company whose radio button is checked, the target of `Save`; "" means none is selected.
     */
    String activeCompany;
    /**
     * Company whose PDF icon was tapped last; `DownloadPDF` and `DoShowPDF` both read it.
     */
    String activePDFCompany;
    GoogleDrive_2 gd;
    TableLayout table;
    Button home;

	@Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
      
        setContentView(R.layout.pdf_signature); 
        
        // Bound to the main looper so worker results touch views on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        pDialog = null;
        prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
        xmlHandler = null;
        
		Button b = (Button) findViewById(R.id.SignatureSave2);
		b.setOnClickListener(this);
		
		b = (Button) findViewById(R.id.SignatureHome);
		b.setOnClickListener(this);
		
		home = (Button) findViewById(R.id.SignatureHome1);
		home.setOnClickListener(this);
        
        sView = (SignatureView)findViewById(R.id.SignatureView2);
        
        companies = null;
        sorted_companies = null;
        activeCompany = "";
        activePDFCompany = "";
        table = (TableLayout)findViewById(R.id.TableLayout25);
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Downloaded receipt PDFs are removed once the screen is gone.
		FilesManager.RemoveAllPDFFiles(getFilesDir());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus) {
	    	// `TransactionsDone` sets `companies` even when the fetch fails, so the list is
	    	// fetched once per activity instance and is not retried on refocus.
	    	if (companies == null) {
	    		pDialog = new CustProgress(this);
	            pDialog.setMessage("Getting Transactions....");
	            pDialog.showDialog();

	            new Thread() {
	            	public void run() {
	            		GetTransactions();
	            		
	            		mHandler.post(new Runnable() {
	                    	public void run() {
	                    		pDialog.dismissDialog();                    
	                    		pDialog = null;
	                    		TransactionsDone();
	                    		}
	                    		});                 	
	            		}  
	            	}.start(); 
	    	}
		}
	}

	private void GetTransactions() {
		error = "";
		
		// A saved base URL must start with "http" to be used; otherwise a fixed server address
		// with a different path prefix is used.
		String url = prefs.getString("EnterCodeURL", "");
		if (! url.startsWith("http"))
			url = "https://qrinventory.example:8443" + "/QRInventoryWebv2/get_pdf_without_signature2";
		else
			url += "/QRInventoryWeb/get_pdf_without_signature2";
		
		String request;	
		try {
			// The login is sent as form field "a", encoded as ISO-8859-1.
			request = "a=" +  URLEncoder.encode(prefs.getString("login", ""), "ISO-8859-1");
		}
		catch(Exception e) {
			error = "Cannot encode url string.";
			return;
		}

		PostXML the_http = new PostXML(url, request, "form");
		
		try {
	    	the_http.post();
	    }
		catch (Exception e) {
    		the_http.disconnect();
    		error = "Error getting info from the server...: " + e.getMessage();
    		return;
	    }
		
		// Each "record" element becomes one map in `xmlHandler.list`, which `TransactionsDone`
		// reads.
		xmlHandler = new MultiRecordHandler("record");
		GenericParser genericParser = new GenericParser(the_http.in, xmlHandler);
    	try {
			genericParser.parse();
		}
    	catch (Exception e) {
    		the_http.disconnect();
    		error = "Error parsing server response...: " + e.getMessage();
    		return;
        }
		
		the_http.disconnect();
		
		// A parse can succeed yet still carry an error message from the server, which is reported
		// the same way as a transport failure.
		if (xmlHandler.error.trim().length() > 0) {
			error = "received error from server...: " + xmlHandler.error.trim();
			return;
		}
	}
	
	
	private void TransactionsDone() {
		// Reset before the error check, so `companies` is non-null on every outcome.
		sorted_companies = new ArrayList<String>();
		companies = new HashMap<String, String[]>();
		
		if (! error.equals("")) {
			ShowAlert sa = new ShowAlert();
			sa.alert(error, this, home);
			return;
		}
		
		// Reached only after a clean fetch, so `xmlHandler` is set here.
		if (xmlHandler.list.size() == 0) {
	    	ShowAlert sa = new ShowAlert();  
	    	sa.alert("There are no transaction receipts without signature - all receipts are signed", this, home);
	    	
	    	home.setVisibility(View.VISIBLE);
	    	return; 
		} 
		
		
		for (int k = 0; k < xmlHandler.list.size(); k++) {
	    	HashMap<String,String> rec = xmlHandler.list.get(k);
	    	
	    	String company = rec.get("company");
	    	// Records missing a company or a file id are dropped.
	    	if (company == null || company.length() == 0)
	    		continue;
	    	company = company.trim();
	    	
	    	String fileid = rec.get("fileid");
	    	if (fileid == null || fileid.length() == 0)
	    		continue;
	    	fileid = fileid.trim();
	    	
	    	// The second slot stays empty until `DownloadPDF` stores the local path.
	    	String[] data = {fileid, ""};
	    	// A repeated company keeps its first receipt and one row; the next one is listed when
	    	// the list is fetched again after that one is signed.
	    	if (companies.containsKey(company))
	    		continue;
	    	companies.put(company, data);
	    	sorted_companies.add(company);
	    }
		
		
		LoadData();
	}

	private void LoadData () {
		if (companies == null)
			return;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dip(this, 10), dip(this, 1), dip(this, 10), dip(this, 1));
		
		table.removeAllViews();
		
		int row_color = 0; 
		for (int i = 0; i < sorted_companies.size(); i++) {
			
			int color;
			
			// `row_color` tracks i, so even rows are light blue-gray and odd rows white.
			if (row_color % 2 != 0)
				color = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.white);
			else
				color = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.lightbluegray);
			
			String company = sorted_companies.get(i);
			
			TableRow row = new TableRow(this);
			row.setBackgroundColor(color);
			
			RadioButton rb = new RadioButton(this);
			// The offset of 1000 keeps radio ids apart from the image ids 0..n-1;
			// `radioButtonListener` subtracts it again.
			rb.setId(1000+i);
			rb.setText("");
			rb.setButtonDrawable(android.R.drawable.btn_radio);
			rb.setGravity(Gravity.CENTER_VERTICAL);
			rb.setPadding(dip(this, 10), dip(this, 2), dip(this, 10), dip(this, 2));
			rb.setChecked(false);
			rb.setOnClickListener(radioButtonListener);
			LinearLayout.LayoutParams lp = new TableRow.LayoutParams(0, dip(this, 50), 0.15f);
			lp.setMargins(dip(this, 1), dip(this, 13), dip(this, 10), dip(this, 1));
			rb.setLayoutParams(lp);
			row.addView(rb);
			
			TextView tv = new TextView(this);
			// Shows both "::" parts of the key after removing fixed prefixes of 8 and 12
			// characters.
			String[] tokens = company.split("::");
			tv.setText(tokens[0].substring(8) + ", " + tokens[1].substring(12));
			tv.setTextAppearance(R.style.NormalText);
			lp = new TableRow.LayoutParams(0, dip(this, 60), 0.7f);
			lp.setMargins(dip(this, 1), dip(this, 13), dip(this, 10), dip(this, 1));
			tv.setLayoutParams(lp);
			row.addView(tv);
			
			ImageView im = new ImageView(this);
			lp = new TableRow.LayoutParams(0, dip(this, 50), 0.15f);
			lp.setMargins(dip(this, 1), dip(this, 10), dip(this, 10), dip(this, 10));
			im.setLayoutParams(lp);
			im.setImageResource(R.drawable.pdf);
			im.setScaleType(ImageView.ScaleType.CENTER);
			// The id is the index into `sorted_companies` that `pdfListener` reads back.
			im.setId(i);
			im.setOnClickListener(pdfListener);
			row.addView(im);
			
			table.addView(row, new TableLayout.LayoutParams(params));
			
			row_color++;
		}
		
		// After a successful save the table is rebuilt, so the pad is left blank for the next
		// company.
		sView.ClearSignature();
	}

	private int dip(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Converts dp to pixels, rounding to nearest; 10 dp at density 2.75 gives 27.5 + 0.5 = 28
		// px.
		return (int) (dp * scale + 0.5f);
	}

	private View.OnClickListener pdfListener = new View.OnClickListener() {
		public void onClick(View v) {
			int i = v.getId();
			// The running download reads activePDFCompany, so it is not changed under it.
			if (pDialog != null)
				return;
			activePDFCompany = sorted_companies.get(i);
			ShowPDF();
		}
	};
	
	
	private View.OnClickListener radioButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Recovers the row index from the 1000+i id.
			int i = v.getId() - 1000;
			RadioButton rb = (RadioButton)v;
			
			if (! rb.isChecked()) {
				activeCompany = "";
				return;
			}
			
			// Each radio sits in its own TableRow rather than a shared group, so the previous
			// choice is unchecked here. For example, if row 2 was chosen and row 0 is tapped, id
			// 1002 is unchecked and row 0's company becomes active.
			if (activeCompany.length() > 0) {
				int pos = -1;
				for (int k = 0; k < sorted_companies.size(); k++) {
					if (sorted_companies.get(k).equals(activeCompany)) {
						pos = k;
						break;
					}
				}
				
				// A tap on the button already chosen leaves it checked.
				if (pos >= 0 && pos != i) {
					pos = 1000 + pos;
					RadioButton r = (RadioButton)table.findViewById(pos);
					if (r != null) {
						r.setChecked(false);
						activeCompany = "";
					}
				}
			}
			
			activeCompany = sorted_companies.get(i);
		}
	};
	
	private void ShowPDF() {
		// A PDF already downloaded is opened straight from its cached path.
		String[] data = companies.get(activePDFCompany);
		if (data != null && data[1].length() > 0) {
			DoShowPDF();	
			return;
		}
		
		// A download in progress blocks a second one.
		if (pDialog != null) {
			return;
		}
		
		pDialog = new CustProgress(this);                 
        pDialog.setMessage("Downloading PDF...");
        pDialog.showDialog();

        // Runs the download off the UI thread; the handler then clears the busy flag and opens or
        // reports the result.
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
	
	private void DoShowPDF() {
		// Runs on the UI thread after a download or on a cache hit, and checks both that a path is
		// recorded and that the file is still present.
		String[] data = companies.get(activePDFCompany);
		String path = data[1];
		if (path.length() == 0) {
			ShowAlert sa = new ShowAlert();
			sa.alert("pdf file path not found", this, home);
			return;
		}

		File file = new File(path);
		if (! file.exists()) {
			ShowAlert sa = new ShowAlert();
			sa.alert("pdf file does not exist locally", this, home);
			return;
		}
		
		Uri uri;
		try {
			// The authority must match a FileProvider declared for the app, and the file must lie
			// under one of its configured paths, or this throws.
			uri = FileProvider.getUriForFile(this, "qrinventory.provider", file);
		}
		catch(Exception e1) {
			ShowAlert sa = new ShowAlert();
			sa.alert("No applications that can open pdf files are installed. " + e1.getMessage(), this, home);
			return;
		}
		

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");  
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The viewer app gets read access to the content URI through this flag.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try
		{
			startActivity(intent);
		}
		catch(Exception e) {         
			ShowAlert sa = new ShowAlert();
			sa.alert("No applications that can open pdf files are installed. " + e.getMessage(), this, home);
			return;
		}
	}
	
	private void DownloadPDF() {
		error = "";
		// Runs on a worker thread; a token is obtained before the file is fetched.
		gd = new GoogleDrive_2(this);
		try {
			gd.getToken();
		}
		catch(Exception e) {
			error = e.getMessage();
			return;
		}
		
		String[] data = companies.get(activePDFCompany);
		String fileId = data[0];
		if (fileId == null || fileId.length() == 0) {
			error = "Cannot get pdf file id";
			return;
		}
		
		try {
			// The returned local path is cached in the map, so later taps on the same row skip the
			// download.
			data[1] = gd.GetMultiplePDF(fileId);
			companies.put(activePDFCompany, data);
		}
		catch (Exception e) {
			error = "could not save pdf file locally";
			gd = null;
			return;
		}
		
		gd = null;
	}

	private void DownloadPDFDone() {
		// Runs on the UI thread after `DownloadPDF`; the PDF is opened only when no error was
		// recorded.
		if (error.length() > 0) {
			ShowAlert sa = new ShowAlert();
			sa.alert("Error downloading pdf: " + error, this, home);
			return;
		}
		
		DoShowPDF();
	}
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both home buttons return to `SelectAction1`, closing activities above it if it is
		// already in the task.
		if (id == R.id.SignatureHome || id == R.id.SignatureHome1) {
			Intent myintent = new Intent(this, SelectAction1.class);
		    myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(myintent);
			return;
		}
		
		if (id == R.id.SignatureSave2) {
			Save();
		}
	}

	
	private void Save() {
		// Ignored while any task runs. A company must be selected, and the user confirms it before
		// `doSave` starts.
		if (pDialog != null)
			return;
		
		if (activeCompany.length() == 0) {
			ShowAlert sa = new ShowAlert();
			sa.alert("Please select a company / representative for which you are saving this signature", this, home);
			return;
		}
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which) {
	            case DialogInterface.BUTTON_POSITIVE:
	                doSave();
	                break;
	
	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	                break;
	            }
	        }
	    };
	    
	    String[] tokens = activeCompany.split("::");
		// The confirmation shows both "::" parts of the key without the prefix removal used in the
		// table.
		String alert= "You are saving a signature for " + tokens[0] + ", " + tokens[1] + ". Click OK to proceed, Cancel to save a signature for a different company.";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(alert).setPositiveButton("OK", dialogClickListener)
	        .setNegativeButton("Cancel", dialogClickListener).show();
	}
	
	
	private void doSave() {
		// Renders the pad at its current size on the UI thread before the worker starts, so the
		// upload sends a fixed image.
		mBitmap = Bitmap.createBitmap(sView.getWidth(), sView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmap);
        sView.draw(canvas);
        
        error = "";
        
        pDialog = new CustProgress(this);                 
        pDialog.setMessage("Uploading signature...");
        pDialog.showDialog();

        new Thread() {
        	public void run() {
        		DoSendImages();
        		
        		mHandler.post(new Runnable() {
                	public void run() {
                		pDialog.dismissDialog();                    
                		pDialog = null;
                		ImagesDone();
                		}
                		});                 	
        		}  
        	}.start(); 
        
	}
	
	private void DoSendImages() {
		// Runs on a worker thread. It obtains a token, uploads the signature bitmap for a file id,
		// then reports both ids to the server.
		gd = new GoogleDrive_2(this);
		
		try {
			gd.getToken();
		}
		catch(Exception e) {
			error = e.getMessage();
			return;
		}
		
		String signatureFileId;
		try {
			signatureFileId = gd.SendSignature(mBitmap);
		}
		catch(Exception e) {
			error = "Error uploading signature: " + e.getMessage();
			return;
		}
		
		String[] data = companies.get(activeCompany);
		String receiptFileId = data[0];
		// "::" in the receipt id becomes ","; the id and the signature file id are appended to the
		// form body without URL encoding.
		receiptFileId = receiptFileId.replace("::", ",");
		
		String url = prefs.getString("EnterCodeURL", "");
		if (! url.startsWith("http"))
			url = "https://qrinventory.example:8443" + "/QRInventoryWebv2/upload_signature2";
		else
			url += "/QRInventoryWeb/upload_signature2";
		
		String login = prefs.getString("login", "");
		// An empty login stops the request before anything is posted.
		if (login.equals("")) {
			error = "Cannot read login";
			return;
		}

		String request;	
		try {
			request = "login=" + URLEncoder.encode(login, "ISO-8859-1") + "&id=" + receiptFileId + "&fileid=" + signatureFileId;
		}
		catch(Exception e) {
			error = "Cannot encode url string.";
			return;
		}
		
		PostXML the_http = new PostXML(url, request, "form");
		
		try {
	    	the_http.post();
	    }
		catch (Exception e) {
    		the_http.disconnect();
    		error = "2Error uploading signature: " + e.getMessage();
    		return;
	    }
		
		String returnedText;
		
		try {
			returnedText = StreamToString.convertStreamToString(the_http.in);
		}
		catch (Exception e) {
    		the_http.disconnect();
    		error = "Error parsing server response: " + e.getMessage();
    		return;
        }

		the_http.disconnect();
		
		// the response should start with OK, or with ERROR: followed by the error text
		if (returnedText.startsWith("ERROR:")) {
			// Drops the six-character "ERROR:" prefix so only the server's message is shown.
			error = "Error submitting data: " + returnedText.substring(6);
			return;
		}
		
		// Any reply that starts with neither prefix counts as a failure.
		if (! returnedText.startsWith("OK")) {
			error = "Unknown error during connection - invalid response.";
			return;
		}
	}
	
	private void ImagesDone() {
		// On failure the row, the selection and the drawn signature are all kept, so the user can
		// try the save again.
		if (! error.equals("")) {
			ShowAlert sa = new ShowAlert();  
	    	sa.alert(error, this, home);
	    	return;
		}
		
		String[] data = companies.get(activeCompany);
		String path = data[1];
		// The receipt's local PDF, if one was downloaded, is deleted with its row.
		if (path.length() > 0)
			FilesManager.deleteFileNoPrefix(path);
		
		// Removes the signed company from both lists before `LoadData` rebuilds the rows and
		// reassigns ids from 0.
		sorted_companies.remove(activeCompany);
		companies.remove(activeCompany);
		activeCompany = "";
		LoadData();
	}

	private void ShowAlertDialog(String title, String message){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AskForPermission();
            }
        });

        alertDialog.show();
    }

    String[] permissions;

    private void AskForPermission(){
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    public void onRequestPermissionsResult(int request, String[] permissions, int[] result) {
        // An empty result is treated as a denial.
        if(result.length == 0){
            ShowAlert sa = new ShowAlert();
            sa.alert("You need storage perission to download and view PDF file on your phone. Please enable this permission in the QR Inventory app permissions setting before continuing. Settings->App Manager->QR Inventory->permissions.", this, home);
            return;
        }

        for(int i = 0; i < result.length; ++i){
            if(result[i] != PackageManager.PERMISSION_GRANTED){
                ShowAlert sa = new ShowAlert();
                sa.alert("You need storage perission to download and view PDF file on your phone. Please enable this permission in the QR Inventory app permissions setting before continuing. Settings->App Manager->QR Inventory->permissions.", this, home);
                return;
            }
        }

        // When every permission is granted, starts the same download as `ShowPDF`, for
        // `activePDFCompany`.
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
}
