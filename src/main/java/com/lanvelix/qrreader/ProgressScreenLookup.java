/*
 * Shows stock for one scanned product, or the user's whole location inventory, fetched as XML from
 * the inventory server. The saved "action" preference, read in onCreate, picks which request runs.
 * The first window focus starts a worker thread that posts the form and parses the reply into the
 * shared wHandler and error fields, then hands control back to the main thread. There DataReceived
 * either shows the error or builds the result list row by row in mainLayout. The OK button stays
 * hidden until one of those outcomes happens, and then it closes the screen.
 */
package com.lanvelix.qrreader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.qrinventory.R;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.HandlerW;
import com.lanvelix.xml.PostXML;
import com.lanvelix.xml.PropertyW;
import com.lanvelix.xml.ValueW;
import com.lanvelix.xml.WarehouseW;

import java.net.URLEncoder;

/**
 * The worker thread writes error and wHandler, and the main thread reads them only inside the
 * runnable posted after the fetch has returned, so no reader sees them while a request is still in
 * flight.
 */
public class ProgressScreenLookup extends Activity {
	CustProgress pDialog;
	Handler mHandler;
	HandlerW wHandler;
	String error;
	LinearLayout mainLayout;
	Button cButton;
	/**
	 * Set in onCreate and cleared on the first focus gain, so the request is sent once per
	 * activity instance.
	 */
	boolean first_time;
	SharedPreferences prefs;
	/**
	 * Read from preferences: "lookup", which is also the default, asks about one product; any
	 * other value asks for the location inventory.
	 */
	String action;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.progress_screen_lookup);
       first_time=true;
       mainLayout = (LinearLayout) this.findViewById(R.id.LayoutLookup);
       cButton=(Button)findViewById(R.id.buttonOK);
       // Stays hidden until DataReceived shows an error or ShowResults finishes; after that, a tap
       // closes the activity.
       cButton.setVisibility(View.INVISIBLE);
       cButton.setOnClickListener(new View.OnClickListener() {
   	    public void onClick(View view) {
   	    	ProgressScreenLookup.this.finish();
   	    }
       });  
       prefs=getSharedPreferences("QRIPrefs",MODE_PRIVATE);
       action=prefs.getString("action","lookup");
       
		// Bound to the main looper so that runnables posted from the worker thread touch views on
		// the UI thread.
		mHandler=new Handler(Looper.getMainLooper());
    }	
   
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	 super.onWindowFocusChanged(hasFocus);
    	 // Losing focus, or any focus gain after the first (for example when a dialog closes),
    	 // returns here without fetching again.
    	 if (!hasFocus || !first_time) return;
    	 first_time=false;
    	 pDialog = new CustProgress(ProgressScreenLookup.this);
		 pDialog.setMessage("Getting Stock Information...");
		 pDialog.showDialog();
		 // The network call runs off the main thread; once ProcessScan or ProcessLocationInventory
		 // returns, whether it failed or succeeded, the posted runnable dismisses the dialog and
		 // shows the outcome.
		 new Thread() {
			  public void run(){
				  if (action.equals("lookup"))
					  ProcessScan();
				  else
					  ProcessLocationInventory();
		          mHandler.post(new Runnable() { 
		        	  	public void run() { 
		        	  		pDialog.dismissDialog();
		        	  		pDialog = null; 
		        	  		DataReceived(); 
		        	  	} 
		        	  }); 
			  }
		 }.start();
    }
    
    /**
     * Posts login and productID to the PrepareList endpoint and parses the reply into a new
     * HandlerW. On return, error is empty only if encoding, the request and parsing all succeeded
     * and the server sent no error text. Each failing step disconnects and returns early.
     */
    private void ProcessScan() {
		error="";
		String product_id=prefs.getString("productID", "");
		String url=prefs.getString("EnterCodeURL", "");
		if (!url.startsWith("http")) {
			url="https://qrserver.example:8443"+"/QRInventoryWebv2/PrepareList";
		}
		else {
			url+="/QRInventoryWeb/PrepareList";
		}
		String login=prefs.getString("login","");
		String URLString="";
		try {
			// Values are percent-encoded, so a login of "a b" is sent as "login=a+b".
			URLString="login="+URLEncoder.encode(login,"ISO-8859-1")+
						"&ID="+URLEncoder.encode(product_id,"ISO-8859-1")+"&what=product_id";
		}
		catch(Exception ex) {
			error = "Cannot encode url string.";		  
		  return;
		}	
		
		PostXML postx=new PostXML(url,URLString,"form");
		try {
			postx.post();
		}
		catch(Exception ex) {
			// disconnect also closes the error stream that PostXML keeps after a 500 reply.
			postx.disconnect();
			error = "Error obtaining item stock: "+ex.getMessage();
			return;
		}
		wHandler=new HandlerW();
		GenericParser parseit = new GenericParser(postx.in,wHandler);
		try {
			parseit.parse();
		}
		catch(Exception ex) {
			postx.disconnect();
			error = "Error: "+ex.getMessage();
			return;
		}
		postx.disconnect();
		// A reply that parsed cleanly can still carry the server's error text, which DataReceived
		// then shows instead of results.
		error=wHandler.error;		
	}
    
    /**
     * Same flow as ProcessScan, but against PrepareListLoc and sending only the login.
     */
    private void ProcessLocationInventory() {
		error="";
		String url=prefs.getString("EnterCodeURL", "");
		if (!url.startsWith("http")) {
			url="https://qrserver.example:8443"+"/QRInventoryWebv2/PrepareListLoc";
		}
		else {
			url+="/QRInventoryWeb/PrepareListLoc";
		}
		String login=prefs.getString("login","");
		String URLString="";
		try {
			URLString="login="+URLEncoder.encode(login,"ISO-8859-1");
		}
		catch(Exception ex) {
			error = "Cannot encode url string.";		  
		  return;
		}	
		
		PostXML postx=new PostXML(url,URLString,"form");
		try {
			postx.post();
		}
		catch(Exception ex) {
			postx.disconnect();
			error = "Error obtaining location inventory: "+ex.getMessage();
			return;
		}
		wHandler=new HandlerW();
		GenericParser parseit = new GenericParser(postx.in,wHandler);
		try {
			parseit.parse();
		}
		catch(Exception ex) {
			postx.disconnect();
			error = "Error: "+ex.getMessage();
			return;
		}
		postx.disconnect();
		error=wHandler.error;
    }
    
    private void DataReceived() {
    	// An empty error means success. Otherwise the alert is shown, the OK button is revealed so
    	// the user can leave, and no results are drawn.
    	if (!error.equals("")) {
    		ShowAlert al=new ShowAlert();
    		al.alert(error,this,cButton);
    		cButton.setVisibility(View.VISIBLE);
    		return;
    	}
    	ShowResults();
    }
	
    /**
     * Builds the list in mainLayout: a title, a header row and a black divider, then one block per
     * warehouse with its location and quantity, followed by each non-empty property and its
     * name/quantity rows. Values are trimmed because HandlerW also appends whitespace that follows
     * a closing tag to that tag's field.
     */
    private void ShowResults() {
		
		final LinearLayout.LayoutParams trparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		trparams.setMargins(dip(this,2), dip(this,2), dip(this,2), dip(this,4));
	
    	final LinearLayout.LayoutParams tParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tParam.setMargins(dip(this,5), dip(this,5), dip(this,5), dip(this,5));
		// Zero width with weight 1 lets the label column take whatever space the fixed 60dp
		// quantity column leaves.
		final LinearLayout.LayoutParams trparams1 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,1);
		trparams1.setMargins(dip(this,1), dip(this,3), dip(this,8), dip(this,1));
		
		final LinearLayout.LayoutParams trparams2 = new LinearLayout.LayoutParams(dip(this,60), LayoutParams.WRAP_CONTENT);
		trparams2.setMargins(dip(this,1), dip(this,3), dip(this,8), dip(this,1));
    
		// A full-width strip 1dp high, used as the black divider line.
		final LinearLayout.LayoutParams trparams3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip(this, 1));
		trparams3.setMargins(dip(this,0), dip(this,2), dip(this,0), dip(this,2));
		
		final LinearLayout.LayoutParams trparams4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		trparams4.setMargins(dip(this,1), dip(this,15), dip(this,1), dip(this,1));
    
		final TextView tview = new TextView(this);
		tview.setTextAppearance(R.style.Title);
		tview.setLayoutParams(tParam);
		tview.setGravity(Gravity.CENTER);
		// In lookup mode the title is the scanned product ID; otherwise it is a fixed title.
		if (action.equals("lookup"))
			tview.setText(prefs.getString("productID",""));
		else
			tview.setText("My Inventory");
		    
    	mainLayout.addView(tview);
    	
    	final LinearLayout trow = new LinearLayout(this);
    	trow.setLayoutParams(trparams4);
		trow.setOrientation(LinearLayout.HORIZONTAL);
    	final TextView c1view = new TextView(this);
    	if (action.equals("lookup"))
    		c1view.setText("Location");
    	else
    		c1view.setText("Item");
    	c1view.setTextAppearance(R.style.FormLabel);
    	c1view.setLayoutParams(trparams1);
    	trow.addView(c1view);
    	final TextView c2view = new TextView(this);
    	c2view.setText("Qty");
    	c2view.setTextAppearance(R.style.FormLabel);
    	c2view.setGravity(Gravity.RIGHT);
    	c2view.setLayoutParams(trparams2);
    	trow.addView(c2view);
    	mainLayout.addView(trow);
    	
    	final View tvi1=new View(this);
    	tvi1.setLayoutParams(trparams3);
		tvi1.setBackgroundColor(ContextCompat.getColor(getApplication().getApplicationContext(),R.color.black));
    	mainLayout.addView(tvi1);
    	
    	for(int i=0;i<wHandler.warehouses.size();i++) {
    		int bback;
    		// Blocks alternate colours: indexes 0, 2, 4 and so on get lightbluegray, and 1, 3, 5
    		// and so on get white.
    		if(i%2!=0) 
    			bback=ContextCompat.getColor(getApplication().getApplicationContext(),R.color.white);
    		else
    			bback=ContextCompat.getColor(getApplication().getApplicationContext(),R.color.lightbluegray);
    	
    		
    		final LinearLayout ddTable=new LinearLayout(this);
    		ddTable.setOrientation(LinearLayout.VERTICAL);
    		ddTable.setBackgroundColor(bback);
    		ddTable.setLayoutParams(trparams);

    		final LinearLayout rowv = new LinearLayout(this);
    		rowv.setOrientation(LinearLayout.HORIZONTAL);
    		rowv.setLayoutParams(trparams);
    		WarehouseW wh=wHandler.warehouses.get(i);
    		final TextView cvview1 = new TextView(this);
    		cvview1.setText(wh.location.trim());
        	cvview1.setTextAppearance(R.style.NormalText);
        	cvview1.setLayoutParams(trparams1);
    		rowv.addView(cvview1);
            
    		
    		final TextView cvview2 = new TextView(this);
    		cvview2.setText(wh.qty.trim());
    		cvview2.setTextAppearance(R.style.NormalText);
    		cvview2.setGravity(Gravity.RIGHT);
    		cvview2.setLayoutParams(trparams2);
    		rowv.addView(cvview2);
    		
    		ddTable.addView(rowv);
    		for(int l=0;l<wh.properties.size();l++) {
    			PropertyW prop=wh.properties.get(l);
    			// Properties with no values are skipped, so no heading appears without rows under
    			// it.
    			if (prop.values.size()==0) continue;
    			
    			final TextView tx=new TextView(this);
    			tx.setText(prop.name.trim());
    			tx.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.blue));
    			tx.setTextSize(17);
    			tx.setTypeface(null,Typeface.BOLD);
    			tx.setPaintFlags(tx.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    			tx.setLayoutParams(trparams4);
    			
    			ddTable.addView(tx);
    			
    			for(int j=0;j<prop.values.size();j++) {
    				final LinearLayout rowp = new LinearLayout(this);
    				rowp.setOrientation(LinearLayout.HORIZONTAL);
    				rowp.setLayoutParams(trparams);
    				ValueW val=prop.values.get(j);
    				final TextView view1 = new TextView(this);
    				view1.setText(val.name.trim());
    				view1.setTextAppearance(R.style.NormalText);
    				view1.setLayoutParams(trparams1);
    				rowp.addView(view1);
			
    				final TextView view2 = new TextView(this);
    				view2.setText(val.qty.trim());
    				view2.setTextAppearance(R.style.NormalText);
    				view2.setGravity(Gravity.RIGHT);
    				view2.setLayoutParams(trparams2);
    				rowp.addView(view2);
    				ddTable.addView(rowp);
    			}
    		}
    		
    		mainLayout.addView(ddTable);
    		
    		final View tvi=new View(this);
    		tvi.setLayoutParams(trparams3);
			tvi.setBackgroundColor(ContextCompat.getColor(getApplication().getApplicationContext(),R.color.black));
    		mainLayout.addView(tvi);
    	}
    	// Revealed only after every block is added, giving the user a way to close the screen.
    	cButton.setVisibility(View.VISIBLE);
    }
	
	/**
	 * Converts dp to pixels, rounded to the nearest pixel: density 1.5 and 5dp give 7.5 + 0.5 =
	 * 8px, and density 2 and 5dp give 10.5, truncated to 10.
	 */
	private int dip(Context c,int dp) {
		float d = c.getResources().getDisplayMetrics().density;
		return (int)((dp * d) + 0.5f);
	}
}
