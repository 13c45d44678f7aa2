/*
 * Loads the assembly stock records for the product id saved in shared preferences, then lists them
 * in a table. On the first window focus a worker thread runs GetData, which posts the request,
 * parses the XML reply into xmlHandler and records any failure in the error field instead of
 * throwing. A runnable posted to the main looper then dismisses the progress dialog and calls
 * DataReceived, which shows either an alert or one table row per record. Tapping a row's details
 * image uses that image's id as the record index, saves the record's warehouse id to preferences
 * and opens AssemblyDetails.
 */
package com.lanvelix.qrinventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;
import java.util.HashMap;

public class LookupAssembly extends Activity implements View.OnClickListener {

	/**
	 * Written by GetData on the worker thread and read on the main thread by ShowResults and
	 * onClick; it is created only when the request succeeds far enough to be parsed.
	 */
	MultiRecordHandler xmlHandler;
	/**
	 * An empty string means success; GetData resets it first and sets it before each early return.
	 */
	String error;
	CustProgress pDialog;
	Handler mHandler;
	SharedPreferences prefs;
	/**
	 * Focus returns many times (after dialogs, or coming back from AssemblyDetails), so this flag
	 * limits the fetch to the first time.
	 */
	boolean first_time;
	TextView title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookup_assembly);
		
		mHandler = new Handler(Looper.getMainLooper());
		prefs = getSharedPreferences("QRIPrefs", Context.MODE_PRIVATE);
		first_time = true;
		pDialog = null;
		title = (TextView)findViewById(R.id.title10);
		
		Button close_btn = (Button)findViewById(R.id.close10);
		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The null check on pDialog also stops a second fetch from starting while one is still
		// running.
		if (hasFocus&&first_time&&pDialog==null) {
			first_time = false;
			pDialog = new CustProgress(this);
    		pDialog.setMessage("Getting Stock Information...");
    		pDialog.showDialog();
			
			Thread thread = new Thread() {
				public void run() {
					GetData();
					// Views and the dialog may only be touched on the UI thread. The dialog is
					// dismissed before DataReceived so an error alert is not hidden behind it.
					mHandler.post(new Runnable() {
						public void run() {
							pDialog.dismissDialog();
							pDialog = null;
							DataReceived();
						}
					});
				}
			};
			thread.start();
		}
	}
	
	private void GetData() {
		error = "";
		String EnterCodeURL = prefs.getString("EnterCodeURL", "");
		// Without a stored address beginning with "http", a built-in default server and path are
		// used; otherwise the stored base gets its own path appended.
		if(!EnterCodeURL.startsWith("http")) EnterCodeURL = "https://qrinventory.example:8443" + "/QRInventoryWebv2/get_assembly";
   	 	else EnterCodeURL += "/QRInventoryWeb/get_assembly";
		String login = prefs.getString("login", "");
		String ID = prefs.getString("productID", "");
		// With no product id there is nothing to look up, so no request is sent.
		if(ID.length() == 0) {
			error = "Cannot read product id";
			return;
		}
		
		//making the url
		String urlParameters = null;
		try {
			// Only the login is URL-encoded. For example, login "a b" becomes "login=a+b&ID="
			// followed by the stored id.
			urlParameters = "login=" + URLEncoder.encode(login, "ISO-8859-1") + "&ID=" + ID;
		} catch (Exception e) {
			error = "Cannot encode url string.";
			return;
		}

		PostXML pi = new PostXML(EnterCodeURL,urlParameters,"form");
		try {
			pi.post();
		} catch (Exception e) {
			// Every failure path disconnects before returning, so the connection is released
			// whichever step fails.
			pi.disconnect();
			error = "Error obtaining info: " + e.getMessage();
			return;
		}
		
		//parsing the xml
		xmlHandler = new MultiRecordHandler("record");
		// The parser reads the response stream pi.in, so disconnect must wait until parsing has
		// finished.
		GenericParser parser = new GenericParser(pi.in, xmlHandler);

		try {
			parser.parse();
		} catch (Exception e) {
			pi.disconnect();
			error = "Error parsing server response: " + e.getMessage();
			return;
		}
		pi.disconnect();
		// Server-side errors arrive inside the parsed XML rather than as exceptions.
		if(xmlHandler.error.trim().length()>0){
			error="received error from server: "+xmlHandler.error.trim();
		}
	}
	
	private void DataReceived() {
		//if there was an error, show it
		if(error.length()>0) {
			ShowAlert alert = new ShowAlert();
			alert.alert(error, LookupAssembly.this, title);
			return;
		}
		
		//show the results
		ShowResults();
	}
	
	private void ShowResults() {
		TableLayout table = (TableLayout) findViewById(R.id.TableLayout10);
		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tlp.setMargins(dip(this,1), dip(this,1), dip(this,1), dip(this,1));
		
		// Child 0 is kept as the header row and earlier data rows are removed, so a refresh does
		// not duplicate rows. For example, 6 children gives removeViews(1, 5).
		int childs = table.getChildCount();
        if(childs>1) table.removeViews(1, childs - 1);
        
        title.setText(xmlHandler.title.trim());
        
        for(int i=0; i<xmlHandler.list.size(); i++) {
        	HashMap<String,String> map = xmlHandler.list.get(i);
        	
        	//setting the colors
        	int color = 0;
        	// Rows alternate in colour: even indexes (0, 2, ...) are light blue-gray and odd
        	// indexes are white.
        	if(i%2!=0) color = R.color.white;
        	else color = R.color.lightbluegray;
        	
        	//creating a row
        	TableRow row = new TableRow(this);
        	row.setBackgroundResource(color);
        	row.setPadding(dip(this,10), dip(this,1), dip(this,10), dip(this,1));

        	//text
        	TextView tv = new TextView(this);
        	tv.setText(map.get("name").trim());
        	tv.setTextAppearance(R.style.BlackTableTextLeft);
        	tv.setPadding(dip(this,4), dip(this,8), dip(this,1), dip(this,1));
        	// Each column has width 0 and a weight (0.45, 0.2, 0.2, 0.15, summing to 1), so the
        	// row's width is divided in those shares.
        	TableRow.LayoutParams lp = new TableRow.LayoutParams(0, dip(this,40), (float) 0.45);
        	tv.setLayoutParams(lp);
        	
        	//on hand
        	TextView onHandView = new TextView(this);
        	onHandView.setText(map.get("on_hand").trim() + "  ");
        	onHandView.setTextAppearance(R.style.BlackTableTextRight);
        	onHandView.setGravity(Gravity.RIGHT);
        	onHandView.setPadding(dip(this,1), dip(this,8), dip(this,4), dip(this,1));
        	TableRow.LayoutParams lp2 = new TableRow.LayoutParams(0, dip(this,40), (float) 0.2);
        	onHandView.setLayoutParams(lp2);
        	
        	//quantity
        	TextView qtyView = new TextView(this);
        	qtyView.setText(map.get("qty").trim() + "  ");
        	qtyView.setTextAppearance(R.style.BlackTableTextRight);
        	qtyView.setGravity(Gravity.RIGHT);
        	qtyView.setPadding(dip(this,1), dip(this,8), dip(this,4), dip(this,1));
        	// The quantity column reuses the on-hand column's layout params, so both get the same
        	// 0.2 weight.
        	qtyView.setLayoutParams(lp2);
        	
        	//details image
        	ImageView imageView = new ImageView(this);
        	TableRow.LayoutParams lp1 = new TableRow.LayoutParams(0, dip(this,40), (float) 0.15);
        	imageView.setLayoutParams(lp1);
        	imageView.setImageResource(R.drawable.details);
        	imageView.setScaleType(ImageView.ScaleType.CENTER);
        	// The view id equals the record's list index, and onClick reads it back.
        	imageView.setId(i); //we will use this later to find out which image was selected
        	imageView.setOnClickListener(this);
        	
        	//adding to the row & table
        	row.addView(tv);
        	row.addView(onHandView);
        	row.addView(qtyView);
        	row.addView(imageView);
        	table.addView(row, new TableLayout.LayoutParams(tlp));
        }
	}
	
	@Override
	public void onClick(View v) {
		int row_no = v.getId();
		// With 3 records, ids 0 to 2 pass this check, while id 3 gives 4 > 3 and shows the alert.
		if(row_no+1 > xmlHandler.list.size()) {
			ShowAlert alert = new ShowAlert();
			alert.alert("Array out of bounds", LookupAssembly.this, title);
			return;
		}
		
		//extracting the warehouse id
		String warehouseID = xmlHandler.list.get(row_no).get("ID").trim();
		
		//saving the data to shared preferences and opening new activity
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("warehouseID", warehouseID);
		// The quantity needed is always set to "1" here.
		editor.putString("qtyNeeded", "1");
		// commit writes synchronously, so AssemblyDetails can read these values as soon as it
		// starts.
		editor.commit();
		Intent intent = new Intent(this,AssemblyDetails.class);
        // If an AssemblyDetails instance is already in the task, the activities above it are
        // cleared rather than stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
		
	}
	
	/**
     * This method converts dp unit to equivalent device specific value in pixels. 
     * 
     * @param context Context to get resources and device specific display metrics
     * @param dp A value in dp (Device independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent the pixels equivalent to dp depending on device density
     */
    private int dip(Context context, int dp){
        // Rounds half up. For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which
        // becomes 28 px.
        float pixel = dp * context.getResources().getDisplayMetrics().density;
        return (int) (pixel + 0.5f);
	}
}
