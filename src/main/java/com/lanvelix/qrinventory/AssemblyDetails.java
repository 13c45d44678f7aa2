/*
 * Shows the parts of an assembly. The product, warehouse and needed quantity come from shared
 * preferences and are posted as a form to a server on a background thread. The XML records that
 * come back are parsed and laid out as a table on the main thread. The first window focus starts
 * the first fetch, and the recalculate button repeats it with the typed quantity. GetData passes
 * its outcome to DataReceived only through the error and xmlHandler fields, so it must finish
 * before the posted runnable reads them.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DateManager;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.qrreader.ProgressScreenLookup;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;
import java.util.HashMap;

public class AssemblyDetails extends Activity implements View.OnClickListener{
	
	/**
	 * Bound to the main looper, so worker threads can hand results back to the UI thread through
	 * it.
	 */
	Handler mHandler;
	/**
	 * Non-null while a fetch is running; both fetch triggers refuse to start another while it is
	 * set.
	 */
	CustProgress pDialog;
	SharedPreferences prefs;
	
	/**
	 * Limits the focus-triggered fetch to the first focus gain, so regaining focus after an alert
	 * does not fetch again.
	 */
	boolean first_time;
	/**
	 * An empty error means success; GetData sets it and DataReceived reads it.
	 */
	String ID, warehouseID, qtyNeeded, error;
	TextView onhand, label;
	EditText needed;
	/**
	 * Replaced each time a post succeeds; ShowResults and the row-click lookup both read the
	 * latest one.
	 */
	MultiRecordHandler xmlHandler;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assembly_details);
		mHandler = new Handler(Looper.getMainLooper());
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
		first_time=true;
		onhand= (TextView) findViewById(R.id.onhand11);
		label=(TextView) findViewById(R.id.label11);
		needed=(EditText) findViewById(R.id.needed11);
		Button b = (Button) findViewById(R.id.close11);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		b = (Button) findViewById(R.id.recalculate11);
		b.setOnClickListener(this);	
		
		ID = prefs.getString("productID", "");
		warehouseID = prefs.getString("warehouseID", "");
		// Falls back to a quantity of 1 when none has been stored.
		qtyNeeded = prefs.getString("qtyNeeded", "1");
		needed.setText(qtyNeeded);
		label.setText("Req. for "+qtyNeeded+"  ");
		pDialog = null;
		
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    	super.onWindowFocusChanged(hasFocus);
    	if(hasFocus){
    		if(first_time && pDialog==null){
    			first_time=false;
    			pDialog = new CustProgress(this);
    			pDialog.setMessage("Getting Details...");
    			pDialog.showDialog();
    			new Thread(){
    				public void run(){
    					GetData();
    					mHandler.post(new Runnable(){
    						public void run(){
    							// pDialog is cleared before DataReceived, so the recalculate
    							// button works again even if an alert follows.
    							pDialog.dismissDialog();
    							pDialog=null;
    							DataReceived();
    						}
    					});
    				}
    			}.start();
    			
    		}    		
    	}
    	
    }  // onWindowFocusChanged 
    
    private void GetData(){
    	
    	error = "";
    	String url, purl;
    	String res = prefs.getString("EnterCodeURL", "");
		// Any stored value that does not start with "http" selects the built-in host and v2 path;
		// otherwise the stored base gets the other path.
		if (!res.startsWith("http")){
			url = "https://inventory-server.example:8443";		// production server
			url+="/QRInventoryWebv2/get_assembly_details";	
		} else {
			url=res;						// test server
			url+="/QRInventoryWeb/get_assembly_details";
		}
    	String login= prefs.getString("login", "");
    	// Returns before any network work, leaving the message for DataReceived to show.
    	if(ID.length()==0 || warehouseID.length()==0){
    		error="Cannot read item or location id";
    		return;
    	}
    	try{ 
    	
	    	// Builds an application/x-www-form-urlencoded body; only login goes through
	    	// URLEncoder, so a login "a b" is sent as "a+b".
	    	purl = "login=" +URLEncoder.encode(login, "ISO-8859-1") + "&ID="+ID;
	    	purl+= "&warehouseID="+warehouseID;
	    	purl+= "&needed="+qtyNeeded;
    	} catch(Exception e){
    		error="Cannot encode url string.";
    		return;
    	}
    	PostXML fd = new PostXML(url, purl, "form");
		try{
			fd.post();
		} catch (Exception e){
			// Every failure path disconnects before returning, so the connection is released
			// whichever step fails.
			fd.disconnect();
			error = "Error obtaining info: "+e.getMessage();
			return;
		}
	
		// The handler collects each "record" element into list, and also holds on_hand_total and
		// any server error text.
		xmlHandler = new MultiRecordHandler("record");
		GenericParser gp = new GenericParser(fd.in,xmlHandler);
		try{
			gp.parse();
		}catch(Exception e){
			fd.disconnect();
			error="Error parsing server response: "+e.getMessage();
			return;
		}
    	fd.disconnect();
    	// Server-side errors arrive inside the parsed XML rather than as exceptions.
    	if(xmlHandler.error.trim().length()>0){
    		error="received error from server: "+xmlHandler.error.trim();
    	}
    	
    } // GetData
	
    private void DataReceived(){
    	if(error.length()>0) {
    		// The alert is anchored to the onhand view, and the table keeps whatever rows it had
    		// before.
    		new ShowAlert().alert(error, this, onhand);
    		return;
    	}
    	ShowResults();
    	
    } // DataReceived
    
    private void ShowResults(){
    	
		TableLayout tl = (TableLayout) findViewById(R.id.TableLayout11);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT); 
		params.setMargins(dip(this,10), dip(this,1), dip(this,10), dip(this,1));
		// For example, with num 5 the four views from index 1 are removed, leaving only the
		// header.
		int num=tl.getChildCount();
		// keep the header row, drop previous results
		if(num >1) tl.removeViews(1, (num-1));
		onhand.setText(xmlHandler.on_hand_total.trim());
		int count=xmlHandler.list.size();
		int i,color;
		for(i=0;i<count;i++){
			HashMap<String,String> item = xmlHandler.list.get(i);
			// Rows alternate colours: index 0 is lightbluegray, index 1 is white, and so on.
			if( i%2 != 0) color=R.color.white; else color=R.color.lightbluegray;
			TableRow.LayoutParams lp;
			TableRow tr = new TableRow(this);
			tr.setBackgroundResource(color);
			TextView t1 = new TextView(this);
			String val=item.get("ID").trim();
			t1.setText("  "+val+"  ");
			t1.setTextAppearance(R.style.LeftText);
			// Zero width plus weights 0.2, 0.3, 0.12, 0.13, 0.12 and 0.13, which sum to 1.0,
			// splits the row width proportionally between the six cells.
			lp = new TableRow.LayoutParams(0,dip(this,40),0.2f);
			t1.setLayoutParams(lp);
			t1.setId(i);
			// Only the ID cell is clickable, and onClick turns its view id back into the list
			// index.
			t1.setOnClickListener(this);
			tr.addView(t1);

			t1 = new TextView(this);
			val=item.get("name").trim();
			t1.setText(val+"  ");
			t1.setTextAppearance(R.style.BlackTableTextLeft);
			lp = new TableRow.LayoutParams(0,dip(this,40),0.3f);
			t1.setLayoutParams(lp);
			tr.addView(t1);

			t1 = new TextView(this);
			val=item.get("reqea").trim();
			t1.setText(val+"  ");
			t1.setTextAppearance(R.style.BlackTableTextRight);
			t1.setGravity(Gravity.RIGHT);
			lp = new TableRow.LayoutParams(0,dip(this,40),0.12f);
			t1.setLayoutParams(lp);
			tr.addView(t1);

			t1 = new TextView(this);
			val=item.get("reqneeded").trim();
			t1.setText(val+"  ");
			t1.setTextAppearance(R.style.BlackTableTextRight);
			t1.setGravity(Gravity.RIGHT);
			lp = new TableRow.LayoutParams(0,dip(this,40),0.13f);
			t1.setLayoutParams(lp);
			tr.addView(t1);

			t1 = new TextView(this);
			val=item.get("on_hand").trim();
			t1.setText(val+"  ");
			t1.setTextAppearance(R.style.BlackTableTextRight);
			t1.setGravity(Gravity.RIGHT);
			lp = new TableRow.LayoutParams(0,dip(this,40),0.12f);
			t1.setLayoutParams(lp);
			tr.addView(t1);

			t1 = new TextView(this);
			val=item.get("balance").trim();
			t1.setText(val+"  ");
			// The sign of balance picks the style: green above zero, red below zero, the plain
			// right-aligned style at zero.
			float balance = Float.parseFloat(val);
			if(balance>0) t1.setTextAppearance(R.style.NormalGreenText);
			else if(balance<0) t1.setTextAppearance(R.style.NormalRedText);
			else t1.setTextAppearance(R.style.BlackTableTextRight);
			t1.setGravity(Gravity.RIGHT);
			lp = new TableRow.LayoutParams(0,dip(this,40),0.13f);
			t1.setLayoutParams(lp);
			tr.addView(t1);

			tl.addView(tr,new TableLayout.LayoutParams(params));

		}  // for
    	
    } // ShowResults

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		if (id == R.id.recalculate11 ){
			// Ignores the button while a fetch is still running.
			if(pDialog!=null) return;
			qtyNeeded=needed.getText().toString();
			// Rejects an empty or non-integer quantity before any network call.
			if(qtyNeeded.length()==0 || !DateManager.check_int(qtyNeeded)){
				new ShowAlert().alert("Please enter a number in Needed field", this, onhand);
				return;
			}
			label.setText("Req. for "+qtyNeeded+"  ");
			pDialog = new CustProgress(this);
			pDialog.setMessage("Getting Details...");
			pDialog.showDialog();
			new Thread(){
				public void run(){
					GetData();
					mHandler.post(new Runnable(){
						public void run(){
							pDialog.dismissDialog();
							pDialog=null;
							DataReceived();
						}
					});
				}
			}.start();
			return;
		} // recalculate button
		// row item IDs carry the list index as view id
		if( id+1 > xmlHandler.list.size() ){
			new ShowAlert().alert("Array out of bounds", this, onhand);
			return;
		}
		String pid = xmlHandler.list.get(id).get("ID").trim();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("productID", pid);
		// commit() writes synchronously, so productID is stored before the next screen reads it.
		editor.commit();
		Intent i = new Intent(this,ProgressScreenLookup.class);
		// If ProgressScreenLookup is already in the back stack, the activities above it are closed
		// rather than a second copy being stacked.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);		
		
	} // onClick 
	
    private int dip(Context cntx, int dp){
    	// Converts dp to pixels, rounding to the nearest pixel; 10 dp at density 1.5 gives 15.5,
    	// truncated to 15.
    	return (int) (dp * cntx.getResources().getDisplayMetrics().density+0.5f);
    }
    
} // End of Class
