/*
 * Shows the component lines of one assembly fetched from a server, lets the user type or scan a
 * product ID for each line not yet added, and posts the entered lines back as an XML transaction.
 * Loading starts when the window gains focus while the list is still null, and submitting starts
 * from the submit button. Each runs its network work on a background thread and hands the outcome
 * to the main thread through mHandler, sharing it through the error, message and success fields.
 * Row widgets get ids derived from the row index, so text changes and scan results can be written
 * back into the matching Component. The open transaction in the local database supplies the XML
 * header and picks the submit endpoint, and a fully successful submit deletes it.
 */
package com.lanvelix.qrinventory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.Utilities;
import com.lanvelix.xml.Component;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;
import com.lanvelix.xml.TransactionResultHandler;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AssemblyList extends Activity implements OnClickListener{
	/**
	 * Filled only by GetData on the worker thread and null until then, which is what makes
	 * onWindowFocusChanged start a load; indexes match the data rows built by ShowData.
	 */
	ArrayList <Component> components;
	Button submitButton;
	/**
	 * error is reset to empty at the start of each background step and stays empty only if that
	 * step succeeded; priv "Y" enables typing into the ID fields.
	 */
	String xmlBody,error,message,priv;
	/**
	 * submit_clicked blocks a second submit; SubmitDone clears it after a failure, and after a
	 * success it stays set while the screen waits to finish.
	 */
	boolean success,submit_clicked;
	Handler mHandler;
	CustProgress pDialog;
	SharedPreferences prefs;
	private DataBaseHelper dbHelper;
	private static final String SCAN_MODE = "SCAN_MODE";
	/**
	 * Action and package placed on the intent that starts the embedded CaptureActivity.
	 */
	private static final String SCANNER = "com.google.zxing.client.android.SCAN";
    private static final String PACKAGE = "com.lanvelix.qrinventory";
	private static final int QR_SCAN = 3;
	private static final int REQUEST_CODE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assembly_list);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		submitButton = (Button)findViewById(R.id.AssemblyListSubmitButton);
		submitButton.setOnClickListener(this);
		dbHelper = new DataBaseHelper(this);
		dbHelper.openDatabase();
		mHandler = new Handler(Looper.getMainLooper());
		pDialog = null;
		submit_clicked = false;
		// priv defaults to "N" when nothing is stored, so the ID fields are then built disabled.
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
		priv = prefs.getString("priv", "N");
		components = null;
		xmlBody = null;
		success = false;
	}
    public void onDestroy() {
    	super.onDestroy();
		// A running submit still uses the database; it is closed when that submit ends.
		if(dbHelper != null && !(submit_clicked && pDialog != null)) {
			dbHelper.closeDatabase();
			dbHelper = null;
		}
    }
    
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged (hasFocus);
        // Focus loss is ignored; each time focus is regained while components is still null a new
        // load starts, so a failed load is tried again on a later focus gain.
        if (!hasFocus)
            return;
        if(components == null) {
    		pDialog = new CustProgress(this);
    		pDialog.setMessage("Getting Components....");
    		pDialog.showDialog();
    		// GetData does network I/O, so it runs off the main thread, and the posted Runnable
    		// dismisses the progress dialog and builds the table back on the main thread.
    		Thread t = new Thread() {
    			public void run() {
    	    		GetData();
    	    		mHandler.post(new Runnable() {
    	    			public void run() { 
    	    				pDialog.dismissDialog();
    	    	    		pDialog = null;
    	        			GetDataDone();
    	    			}
    	    		});
    			}
    		};
    		t.start();
        }
    }

    /**
     * Sends login, compListID and assemblyID from the preferences as a URL-encoded form POST,
     * parses the reply's "record" elements and builds components from them; on any failure it sets
     * error and returns, leaving components as it was.
     */
    private void GetData(){
    	error = "";
        String theURL = prefs.getString("EnterCodeURL", "");
        String sendURL = null;
        // A stored URL starting with "http" is used as the base; anything else, including the
        // empty default, falls back to the fixed server under a different path.
        if(theURL.startsWith("http"))
        	sendURL = theURL + "/QRInventoryWeb/get_components_list";
        else
        	sendURL = "https://inventory-server.example:8443" + "/QRInventoryWebv2/get_components_list";
        String myData = null;
        try {
        	myData = "a=" + URLEncoder.encode(prefs.getString("login", ""), "UTF-8") + "&comp_id=" + URLEncoder.encode(prefs.getString("compListID",""), "UTF-8") + "&assembly_id=" + URLEncoder.encode(prefs.getString("assemblyID",""), "UTF-8");
        } catch (Exception e){
        	error = "Cannot encode url string.";
        	return;
        }

        PostXML xml = new PostXML(sendURL,myData,"form");
        try {
	    	xml.post();
        } catch (Exception e) {
        	// The connection is disconnected on each exit path once post has been attempted.
        	xml.disconnect();
        	error = "Error getting info from the server...: " + e.getMessage();
        	return;
        }
    	MultiRecordHandler recordHandler = new MultiRecordHandler("record");
    	GenericParser parser = new GenericParser(xml.in,recordHandler);
    	try {
    		parser.parse();
    	} catch (Exception e) {
    		xml.disconnect();
        	error = "Error parsing server response...: " + e.getMessage();
    		return;
    	}
    	xml.disconnect();
    	// A non-empty error text in the reply aborts before any list is built.
    	String receivedError = recordHandler.error.trim();
    	if(receivedError.length() > 0) {
    		error = "received error from server...: " + receivedError;
    		return;
    	}
    	// Assigned only after parsing succeeded, so a failed load leaves the list null.
    	components = new ArrayList<Component>();
    	for (int j=0; j < recordHandler.list.size(); j++) {
    		HashMap<String, String> myMap = recordHandler.list.get(j);
    		// desc, comp_line_id, qty and was_added are trimmed directly, so each record has to
    		// carry them; uom and ID may be absent and then become empty strings.
    		String desc = myMap.get("desc").trim();
    		String comp_line_id = myMap.get("comp_line_id").trim();
    		String qty = myMap.get("qty").trim();
    		String uom = myMap.get("uom");
    		if(uom != null) uom = uom.trim();
    		else uom = "";
    		String ID = myMap.get("ID");
    		if(ID != null) ID = ID.trim();
    		else ID = "";
    		boolean was_added = false;
    		// Only exactly "Y" after trimming marks the line as already added.
    		if(myMap.get("was_added").trim().equals("Y")) was_added = true;
    		Component comp = new Component(ID,desc,qty,uom,was_added,comp_line_id);
    		components.add(comp);
    	}
    }

    private void GetDataDone(){
    	// Runs on the main thread after GetData; any error from the load or from building the
    	// table is shown as an alert instead of the list.
    	if(!error.equals("")){
    		ShowAlert alert = new ShowAlert();
			alert.alert(error, this, submitButton);
    		return;
    	}
    	try {
    		ShowData();
        } catch (Exception e){
        	ShowAlert alert = new ShowAlert();
			alert.alert("Error displaying components: " + e.getMessage(), this, submitButton);
        	return;
        }
    }  
    
    private void ShowData() throws SQLException{
        TableLayout tl = (TableLayout)findViewById(R.id.AssemblyListTableLayout);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dip(this,1), dip(this,1), dip(this,1), dip(this,1));
		// Child 0 is the header row from the layout; all later rows are removed before rebuilding
		// so a reload does not duplicate them.
		int count = tl.getChildCount();
		if(count > 1)
				tl.removeViews(1, count-1); //Save header
        
        for(int i=0;i<components.size();i++){
        	// Even rows get light blue gray and odd rows white, alternating down the table.
        	int bgcolor = R.color.lightbluegray;
        	if(i%2 != 0) bgcolor = R.color.white;
        	Component comp = components.get(i);
	    	TableRow tr = new TableRow(this);
	    	tr.setBackgroundResource(bgcolor);
	    	tr.setPadding(dip(this,10), dip(this,1), dip(this,10), dip(this,1));
	    	//Description
	    	TextView textView = new TextView(this);
	    	textView.setText(comp.desc);
	    	textView.setTextAppearance(R.style.BlackTableTextLeft);
	    	// Width 0 with weights 0.4, 0.1, 0.4 and 0.1 splits each row into 40%, 10%, 40% and
	    	// 10% columns.
	    	textView.setLayoutParams(new TableRow.LayoutParams(0,dip(this,40),(float) 0.4));
	    	tr.addView(textView);
	    	//Quantity
	    	textView = new TextView(this);
	    	textView.setText(" "+comp.qty+" "+comp.uom);
	    	textView.setTextAppearance(R.style.BlackTableTextLeft);
	    	textView.setLayoutParams(new TableRow.LayoutParams(0,dip(this,40),(float) 0.1));
	    	tr.addView(textView);
		    	// Lines already added show their stored ID and a checkmark; all others get an ID
		    	// field and a scan button.
		    	if(comp.was_added) {
		    		//ID
			    	textView = new TextView(this);
			    	textView.setText(" "+comp.ID);
			    	textView.setTextAppearance(R.style.BlackTableTextLeft);
			    	textView.setLayoutParams(new TableRow.LayoutParams(0,dip(this,40),(float) 0.4));
			    	tr.addView(textView);
		    		//Checkmark
		        	ImageView iView = new ImageView(this);
		        	iView.setLayoutParams(new TableRow.LayoutParams(0,dip(this,40),(float) 0.1));
		        	iView.setImageResource(R.drawable.check);
		        	iView.setScaleType(ImageView.ScaleType.CENTER);
		        	tr.addView(iView);
		    	} else {
			    	//ID Entry
			    	EditText entryField = new EditText(this);
		        	LinearLayout.LayoutParams lp2 = new TableRow.LayoutParams(0,dip(this,40),(float) 0.4);
		            lp2.setMargins(dip(this,5), dip(this,1), dip(this,5), dip(this,1));
			    	entryField.setLayoutParams(lp2);
			    	entryField.setInputType(InputType.TYPE_CLASS_TEXT);
			    	entryField.setImeOptions(EditorInfo.IME_ACTION_DONE);
			    	// Entry field id is index+500, for example row 3 gets 503; recordText
			    	// subtracts 500 to find the Component again.
			    	entryField.setId(i+500);
			    	entryField.setGravity(Gravity.CENTER);
			    	entryField.setTextAppearance(R.style.FormEdit);
			    	entryField.setBackgroundResource(R.drawable.bg_edittext);
			    	entryField.addTextChangedListener(editorListener);
			    	// Without privilege "Y" the field cannot be typed into, so the ID for such a
			    	// row can only arrive through a scan, which still sets its text.
			    	if(!priv.equals("Y"))
			    		entryField.setEnabled(false);
			    	tr.addView(entryField);
		    		//QR Button
		        	ImageView qrView = new ImageView(this);
			    	qrView.setLayoutParams(new TableRow.LayoutParams(0,dip(this,40),(float) 0.1));
			    	qrView.setImageResource(R.drawable.btn_qr);
			    	qrView.setScaleType(ImageView.ScaleType.CENTER);
		        	// Row 3's scan button gets id 1003; qrlistener stores it and onActivityResult
		        	// subtracts 500 to reach field 503 in the same row.
		        	qrView.setId(i+1000);
			    	qrView.setOnClickListener(qrlistener);
			    	tr.addView(qrView);
		    	}
		    	tl.addView(tr, new TableLayout.LayoutParams(lp));
        }
    }
    
    /**
     * One watcher is shared by every entry field and gets no reference to the field that changed,
     * so it records the text of whichever view currently has focus.
     */
    TextWatcher editorListener = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        		TextView foc = (TextView)getCurrentFocus();
        		if(foc == null) 
        			return;
				recordText(foc);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
          };
    
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.AssemblyListSubmitButton: {
			// A tap while the load dialog is still showing or while a submit is running does
			// nothing.
			if (pDialog == null && !submit_clicked) {
				submit_clicked = true; 
				pDialog = new CustProgress(this);
				pDialog.setMessage("Submitting....");
				pDialog.showDialog();
				// Submit does database and network work, so it runs on a worker thread and posts
				// its outcome to the main thread.
				Thread t = new Thread() {
					public void run() {
						Submit();
						mHandler.post(new Runnable() {
							public void run() {
								// A screen destroyed meanwhile has no window left: only its database is closed.
								if(isDestroyed()) {
									dbHelper.closeDatabase();
									dbHelper = null;
									return;
								}
								pDialog.dismissDialog();
								pDialog = null;
								SubmitDone();
							}
						});
					}
				};
				t.start();
			}
		}
		}
    }
    
	/**
	 * Without camera permission it explains and requests it instead of scanning;
	 * onRequestPermissionsResult calls doScan again once it is granted.
	 */
	private void doScan(){
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ShowAlertDialog();
            return;
		}		
		Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
		intent.setAction(SCANNER);
		intent.setPackage(PACKAGE);
		intent.putExtra(SCAN_MODE, SCAN_MODE);
		// The scan frame of 400 by 300 dp is converted to pixels for the current screen density.
		intent.putExtra("SCAN_WIDTH", dip(this,400));
		intent.putExtra("SCAN_HEIGHT", dip(this,300));
		startActivityForResult(intent, REQUEST_CODE);
	 }
    /**
     * The scan result carries no row, so the target row comes from the "ScanTag" value stored when
     * the scan button was tapped; a cancelled scan changes nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	if (resultCode == RESULT_OK) {
		   	String contents = intent.getStringExtra("SCAN_RESULT");
		   	// The scan button id is index+1000, the matching entry field id is index+500
		   	int myTag = prefs.getInt("ScanTag", 0);
		   	TextView entry = (TextView)findViewById(myTag - 500);
		   	contents = Utilities.GetID(contents);
		   	if(entry != null) {
		   		entry.setText(contents);
		   		// setText also fires editorListener, but that records only the focused view, so
		   		// the scanned field is recorded here directly.
		   		recordText(entry);
		   		return;
		   	}
    	}
    }
	
	private OnClickListener qrlistener = new OnClickListener() {
	     public void onClick(View v) {
	    	 	int tag = v.getId();
	    	 	// Ids outside 1000 to 1000+size-1 are ignored, so only this screen's scan buttons
	    	 	// start a scan.
	    	 	if(tag >= 1000 && tag < (1000+components.size())) {
		    	 	SharedPreferences.Editor editor = prefs.edit();
		    	 	editor.putInt("ScanTag", tag);
		    	 	// commit writes synchronously, so the tag is stored before the scanner
		    	 	// activity starts.
		    	 	editor.commit();
	    	 		doScan();
	    	 	}
	     }
    };
    
    private void recordText(TextView tv){
    	String newText = tv.getText().toString();
		// Views whose id minus 500 falls outside the list, such as a focused view that is not an
		// entry field, are ignored.
		int location = tv.getId() - 500;
		if(location >= 0 && location < components.size()){
			Component comp = components.get(location);
			comp.ID = newText;
			components.set(location, comp);
		}
    }
    
    /**
     * MakeXML builds the body, the stored transaction type picks the endpoint, and the per-item
     * results in the reply decide success; every outcome is left in error, message and success for
     * SubmitDone.
     */
    private void Submit() {
    	error = "";
    	MakeXML();
    	if(error.length() > 0) return;
		SharedPreferences prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
        String theURL = prefs.getString("EnterCodeURL", "");
        String transType = "";
		try {
            // Only the first row's transaction_type is read.
            dbHelper.doSearch("select transaction_type from transactions");
            String[] Result = dbHelper.getResult();
            dbHelper.closeCursor();
            if(Result == null) {		
            	error = "No active transactions found";
            	return;
            }
            // Only these two transaction types are accepted; any other stops the submit before a
            // request is sent.
            if(Result[0].equals("Add To Assembly"))
            	transType = "submit_assembly";
            else if(Result[0].equals("Add To Multiple Assemblies"))
            	transType = "submit_assembly_multiple";
            else {
            	error = "Incorrect transaction type for this screen.";
            	return;            	
            }
	     } catch (Exception e) {
	       	error = "DB error getting current transaction: " + e.getMessage();
	       	return;
	    }
        String sendURL = null;
        if(theURL.startsWith("http"))
        	sendURL = theURL + "/QRInventoryWeb/" + transType;
        else
        	sendURL = "https://inventory-server.example:8443" + "/QRInventoryWebv2/" + transType;
         PostXML xml = new PostXML(sendURL,xmlBody,"xml");
      try {
 		xml.post();
      } catch (Exception e) {
      	xml.disconnect();
      	error = "Error getting info from the server: " + e.getMessage();
      	return;
      }
      TransactionResultHandler transactionHandler = new TransactionResultHandler();
      GenericParser parser = new GenericParser(xml.in,transactionHandler);
      try {
    	  parser.parse();
      } catch (Exception e) {
      	xml.disconnect();
      	error = "Error parsing server response: " + e.getMessage();
      	return;
      }
      xml.disconnect();
      String receivedError = transactionHandler.error.trim();
      if(receivedError.length() > 0) {
    	  error = "Error during transaction: " + receivedError;
    	  return;
      }
      // Success is assumed and then cleared by any item result other than "OK"; message keeps the
      // value of the last failing entry reached.
      message = "Transaction was submitted successfully!";
      success = true;
  	  Iterator it = transactionHandler.xmlData.entrySet().iterator();
  	  while(it.hasNext()) {
  		Map.Entry pairs = (Map.Entry)it.next();
  		String key = (String) pairs.getKey();
  		String value = (String) pairs.getValue();
  		if(!value.equals("OK")) {
  			success = false;
  			message = "Error submitting transaction: " + value;
  		}      		  	 
  	   }
  	  // The local transaction is deleted only on full success; a failed delete sets error, so
  	  // SubmitDone reports an error even though the server accepted the items.
  	  if(success)
        try {
           dbHelper.doUpdate("delete from transactions");
        } catch (Exception e) {
        	error = "received database exception deleting transaction: " + e.getMessage();
        }
    }
	/**
	 * Rounds dp to pixels: at density 2.0, 10 dp gives (int)(20 + 0.5) = 20; at density 1.5, 1 dp
	 * gives (int)(1.5 + 0.5) = 2.
	 */
	private int dip(Context context, int dps){
	    float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dps * scale + 0.5f);
	}
	
	/**
	 * Builds the request XML as one string in xmlBody, with fixed zero coordinates and an empty
	 * city, and reports problems through error.
	 */
	private void MakeXML(){
		SharedPreferences preferences = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
        String email = preferences.getString("login", "");
        if(email.length() == 0){
        	error = "Cannot get login info";
        	return;
        }
		xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n";
		xmlBody += "<Transaction>\n";
		xmlBody += "<longitude>0</longitude>\n";
		xmlBody += "<latitude>0</latitude>\n";
		xmlBody += "<loccity></loccity>\n";
        try {
            // Result is read by position, so indexes 0 to 7 follow the column order of this
            // select.
            dbHelper.doSearch("select warehouse_id,in_or_out,transaction_type,trans_type_id, from_type, to_type, from_id, to_id from transactions");
            String[] Result = dbHelper.getResult();
            dbHelper.closeCursor();
            if(Result == null) {		
            	error = "No active transactions found";
            	return;
            }
            xmlBody += "<warehouse_id>"+Result[0]+"</warehouse_id>\n";
            // Login, transaction type, from and to ids and product ids pass through
            // TextUtils.htmlEncode; the other values are inserted as stored.
            xmlBody += "<login>"+TextUtils.htmlEncode(email)+"</login>\n";
            xmlBody += "<in_out>"+Result[1]+"</in_out>\n";
            xmlBody += "<transaction_type>"+TextUtils.htmlEncode(Result[2])+"</transaction_type>\n";
            xmlBody += "<trans_type_id>"+Result[3]+"</trans_type_id>\n";
            xmlBody += "<from_type>"+Result[4]+"</from_type>\n";
            xmlBody += "<to_type>"+Result[5]+"</to_type>\n";
            xmlBody += "<from_id>"+TextUtils.htmlEncode(Result[6])+"</from_id>\n";
            xmlBody += "<to_id>"+TextUtils.htmlEncode(Result[7])+"</to_id>\n";
        } catch (Exception e){
        	error = "Database exception 1: " + e.getMessage();
        	return;
        }
        int count = 0;
		// Only lines not yet added that have a non-empty ID become Product elements, with
		// comp_line_id used for both ID and orig_trans_id.
		for(int i=0;i<components.size();i++){
			Component comp = components.get(i);
			if(!comp.was_added){
				if(comp.ID == null || comp.ID.length() == 0)
					continue;
				xmlBody += "<Product>\n";
				xmlBody += "<ID>"+comp.comp_line_id+"</ID>\n";
				xmlBody += "<product_id>"+TextUtils.htmlEncode(comp.ID)+"</product_id>\n";
				xmlBody += "<qty>"+comp.qty+"</qty>\n";
				xmlBody += "<orig_trans_id>"+comp.comp_line_id+"</orig_trans_id>\n";
				xmlBody += "</Product>\n";
				count++;
			}
		}
		// With no new product lines the submit stops here and no request is sent.
		if(count == 0) {
			error = "New did not add any new items to this assembly!";
			return;
		}
        xmlBody += "</Transaction>\n</root>";
	}
	
	private void SubmitDone(){
		// Runs on the main thread; each failure clears submit_clicked so the user can submit
		// again.
		if(!error.equals("")){
    		ShowAlert alert = new ShowAlert();
			alert.alert(error, this, submitButton);
			submit_clicked = false;
    		return;
		}
		if(!success){
    		ShowAlert alert = new ShowAlert();
			alert.alert(message, this, submitButton);
			submit_clicked = false;
    		return;       	
		}
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Success");
		// The success dialog cannot be cancelled, so its OK button, which finishes the screen, is
		// the only way out.
		b.setCancelable(false);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int whichButton) {
	        	 dialog.dismiss();
	        	 AssemblyList.this.finish();
	         }
	      });
		b.setMessage(message);
		b.show();
	}
	/**
	 * Explains the camera use before the system permission prompt, which AskForPermission shows
	 * once the user taps OK.
	 */
	private void ShowAlertDialog(){
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Camera Permission Is Required");
		alertDialog.setMessage("QR Inventory needs a camera permission in order to scan barcodes / QR codes. After you dismiss this dialog, you will be shown camera permission request dialog - please grant this permission.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  dialog.dismiss();
		    	  AskForPermission();
		    	  }
		});
		alertDialog.show();
		return;		
	}
	private void AskForPermission(){
		// The answer arrives in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, 1 );
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] grantPermissions, int[] grantResults) {
	    // Only the first result is checked, the camera being the only permission requested.
	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	    	doScan();
	    else {
	    	ShowAlert alert = new ShowAlert();
	    	alert.alert("You won't be able to scan barcodes without camera permission! Please grant camera permission at Settings->App Manager->QR Inventory->permissions, then you can continue using the application.", this,submitButton);
	    	return;
	    }
 }
}
