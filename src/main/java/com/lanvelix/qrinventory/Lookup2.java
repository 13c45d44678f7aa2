/*
 * Lists a product's components, fetched from the server's get_components endpoint, in a
 * three-column table of ID, name and quantity. The first product comes from the productID and
 * productType preferences. Rows that share the viewed type's kind (both ending in "assembly", or
 * both exactly "container") are clickable, and tapping one reloads the table for that component.
 * StartGettingData shows a progress dialog and runs GetData on a worker thread, which fills
 * xmlHandler and error. DataReceived then runs on the UI thread through mHandler and shows an
 * alert or calls ShowResults. components links each clickable cell's view id to its product ID and
 * is rebuilt on each render.
 */
package com.lanvelix.qrinventory;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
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
import java.util.ArrayList;
import java.util.HashMap;

public class Lookup2 extends Activity {

	// Progress Dialog
		CustProgress pDialog;
		Handler mHandler;
		
   String error;
   /**
    * The product now shown; set from preferences in onCreate and replaced by each tapped
    * component.
    */
   String ID;
   
   SharedPreferences prefs;
   boolean first_time;
   
   
   TextView title;
   
   MultiRecordHandler xmlHandler;
   
   /**
    * Index i holds the product ID of the clickable cell whose view id is i.
    */
   ArrayList<String> components;
   
   
   @Override
    public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.lookup2);
    	
    	mHandler = new Handler(Looper.getMainLooper());
    	
		// -------  get preferences ---------------------------------------------
        prefs = getSharedPreferences("QRIPrefs",MODE_PRIVATE);
        
        first_time = true;
        pDialog = null;
        
        title = (TextView)findViewById(R.id.title13);
        
        Button btn = (Button)findViewById(R.id.close13);
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        ID =  prefs.getString("productID", "");
        components = new ArrayList<String>();
	}
    
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Starts the first load once; later focus changes, such as after the dialog closes, do
		// nothing.
		if ( hasFocus && first_time && (pDialog==null) )
		{
	        first_time = false;
	        	        	        
	        StartGettingData();
		}	
	}
	
	// the view id of a clickable cell is its index in components
	private View.OnClickListener  clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			 int i =  v.getId();
			
			 // Ids outside the list are ignored, so a view with no id or a stale id starts no
			 // request.
			 if ( i<0 || i>=components.size()) return;
				
			 ID = components.get(i);
			
			 StartGettingData();
			
			}
	};
		
		private void StartGettingData()
		{
		
			// A load is already running, so taps during it are dropped.
			if ( pDialog != null ) return;
        	pDialog = new CustProgress(this);
        	pDialog.setMessage("Getting  Data...");
        	pDialog.showDialog();
	        	
        	new Thread()   {
                public void run() {
                    
                	GetData();
	                
                	mHandler.post(new Runnable()  {
	                    public void run()   {
	                    	pDialog.dismissDialog();
                    		pDialog = null;
                    		
                    		DataReceived();
	                    }
                	});
	            }
            }.start();
	    }
	
	private void GetData()
	{
		error="";
		
		// -------- get the url ---------------------------------------
		
		String surl = prefs.getString("EnterCodeURL", "");
		// A stored base URL not starting with "http" falls back to the fixed host and v2 path;
		// otherwise "/QRInventoryWeb/get_components" is appended.
		if ( ! surl.startsWith("http"))   surl = "https://server.example:8443" + "/QRInventoryWebv2/get_components";
		else  surl= surl+"/QRInventoryWeb/get_components";
		
		// --------------------------------------------------------------------------
		
		// get login
		
		String login = prefs.getString("login", "");
		
		// get type of product
		
		String type = prefs.getString("productType", "");
		
		// --- check if product id is in an appropriate format -------------------
		
		if ( ID.length() == 0 )  {
			error ="Cannot read product id";
			return;
		}
		
		// make poststring
		
		String POST_DATA = "";
		
		try  {
			// All three fields are UTF-8 form-encoded, so characters such as '&' or '=' in an ID
			// cannot break the field split.
			POST_DATA = "login="+URLEncoder.encode(login,"UTF-8") + "&" +"ID="+URLEncoder.encode(ID,"UTF-8")+"&type="+URLEncoder.encode(type,"UTF-8");
		} catch (Exception e) {
			error = "Cannot encode url string.";
			return;
		}
		
		// -----------------------------------------------------------------------
		
		PostXML engine = new PostXML(surl,POST_DATA,"form");
		
		// ------ post request -----------------------------------------------------
		
		
		try  {
			engine.post();
		}catch(Exception e){
			engine.disconnect();
			error = "Error obtaining info: " + e.getMessage();
			return;
		}
		
		// ---- parse the response ----------------------------------------------
		
		xmlHandler = new MultiRecordHandler("record");
		GenericParser parser = new GenericParser(engine.in,xmlHandler);
		
		try  {
			parser.parse();
		}catch(Exception e)  {
			engine.disconnect();
			
			error = "Error parsing server response: " + e.getMessage();
			return;
		}
		engine.disconnect();
		// Server-side errors arrive inside the parsed XML rather than as exceptions.
		if(xmlHandler.error.trim().length()>0){
			error="received error from server: "+xmlHandler.error.trim();
		}
		
	}
	

	private void DataReceived()
	{
		if ( error.length() > 0 )
		{
			new ShowAlert().alert(error,this,title);
			return;
		}
		else
		{
			ShowResults();
		}
	}
	
	/**
	 * Runs on the UI thread after a successful load and rebuilds the table rows and the components
	 * list together, so view ids and indexes stay matched.
	 */
	private void ShowResults()
	{
	   
		int i,color,clickable;
		TextView tv;
		TableRow tr;
		
		
		String type = prefs.getString("productType", "");
		
		clickable=0;
		// Cleared so ids start again at 0 for the new rows.
		components.clear();
		
        TableLayout table = (TableLayout)findViewById(R.id.TableLayout12);
        table.setVisibility(View.VISIBLE);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
        
        params.setMargins(dip(this,10),dip(this,1),dip(this,10),dip(this,1));
        
        // remove all rows except the first one
        
        int ch = table.getChildCount();
        // Row 0 is the header and stays; with 6 children, the 5 views from index 1 are removed.
        if ( ch > 1 ) table.removeViews(1,ch-1);
        
        // ------ screen header -----------------------------------------------
        
        title.setText(xmlHandler.title.trim());
		
        // -----------------------------
     
      
        
	for ( i=0; i< xmlHandler.list.size(); i++)
	{	
		HashMap<String,String> contents = xmlHandler.list.get(i);
		
		// Rows alternate colors: even indexes light blue-gray, odd ones white.
		if ( i % 2 == 0 )  color = R.color.lightbluegray;
    	else color = R.color.white;
    	
		tr = new TableRow(this);
		tr.setBackgroundResource(color);
		
		String t = contents.get("type");
		if ( t != null ) t=t.trim();
			
		// ------- first column ----------------------------------------------
        
        if ( ( t!= null && t.endsWith("assembly") && type.endsWith("assembly") ) || ( "container".equals(t) && type.equals("container") ) )  
    	{
			tv = new TextView(this);
			// Width 0 with weights 0.35, 0.45 and 0.2 splits the row width in that ratio across
			// the three columns.
			TableRow.LayoutParams params1 = new TableRow.LayoutParams(0,dip(this,40),(float)0.35);
			tv.setLayoutParams(params1);
			tv.setText("  "+contents.get("ID").trim()+"  ");
			tv.setTextAppearance(R.style.BlueTableTextLeft);
			// The id is the count of clickable cells so far, so ids run 0, 1, 2 and match the
			// index of the ID added next.
			tv.setId(clickable);
			
			components.add(contents.get("ID").trim());
			
			tv.setOnClickListener(clickListener);
			clickable++; 
			tr.addView(tv);
    	}
	    else  {
	    	tv = new TextView(this);
			tv.setText("  "+contents.get("ID").trim()+"  ");
			tv.setTextAppearance(R.style.BlackTableTextLeft);
			TableRow.LayoutParams params1 = new TableRow.LayoutParams(0,dip(this,40),(float)0.35);
			tv.setLayoutParams(params1);
			tr.addView(tv);
	    }
		//------  second column ----------------------------------------------
		
	    tv = new TextView(this);
		tv.setText(contents.get("name").trim()+"  ");
		tv.setTextAppearance(R.style.BlackTableTextLeft);
		TableRow.LayoutParams params2 = new TableRow.LayoutParams(0,dip(this,40),(float)0.45);
		tv.setLayoutParams(params2);
		tr.addView(tv);
		
	    //------  third column -------------------------------
		
		tv = new TextView(this);
		tv.setText(contents.get("qty").trim() + "  ");
		tv.setTextAppearance(R.style.BlackTableTextRight);
		tv.setGravity(Gravity.RIGHT);
		TableRow.LayoutParams params3 = new TableRow.LayoutParams(0,dip(this,40),(float)0.2);
		tv.setLayoutParams(params3);
		tr.addView(tv);
		
		// add new to the table 
		
		table.addView(tr,new TableLayout.LayoutParams(params));
	}
    }
	
	/**
	 * dp times density rounded to the nearest pixel: 10 dp at density 1.5 gives 15.5, cast to 15.
	 */
	private int dip( Context context, int dp )
	{
		final float SCALE = context.getResources().getDisplayMetrics().density;
		return (int) (dp*SCALE + 0.5f);		
	}
}
