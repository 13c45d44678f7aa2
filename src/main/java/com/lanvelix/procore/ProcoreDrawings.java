/*
 * Lists drawings fetched from a server and opens the image of a drawing when its row icon is
 * tapped. When the window gains focus with no loaded result, the activity shows a progress dialog
 * and runs GetDrawings on a worker thread. That method posts the saved login and productID, then
 * parses "record" elements into xmlHandler or sets error. The worker then posts DrawingsDone to
 * the main thread, which either shows an alert or lets LoadData build one table row per record.
 * The button id of each row is its list index, which ShowImage uses to pick the record whose url
 * is saved to preferences before ItemImage starts.
 */
package com.lanvelix.procore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.qrinventory.ItemImage;
import com.lanvelix.qrinventory.R;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;
import java.util.HashMap;

public class ProcoreDrawings extends Activity {
	/**
	 * An empty string means the last fetch succeeded. The worker thread sets it and DrawingsDone
	 * reads it on the main thread after the post.
	 */
	String error;
	SharedPreferences prefs;
	/**
	 * Stays null until a fetch has been parsed, and is reset to null after an error. Its nullness
	 * decides whether a focus gain starts another fetch.
	 */
	MultiRecordHandler xmlHandler;
	TableLayout table;
	private CustProgress pDialog;
	Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.procore_drawings);
		// Bound to the main looper so results from the worker thread are applied on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());
		pDialog = null;
		prefs = getSharedPreferences("QRIPrefs", Context.MODE_PRIVATE);
		xmlHandler = null;
		table = (TableLayout)findViewById(R.id.TableLayout25P);
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) return;
		// A successful result is kept, even if its list is empty, so later focus changes do not
		// refetch. After an error, DrawingsDone nulls xmlHandler, so the next focus gain tries
		// again.
		if (xmlHandler==null){
			pDialog = new CustProgress(ProcoreDrawings.this);
			pDialog.setMessage("Getting Drawings....");
			pDialog.showDialog();
	        Thread thread = new Thread(){
	            public void run(){  
	            	// The network call and parsing run here, off the main thread. The dialog and
	            	// table are changed only inside the posted Runnable.
	            	GetDrawings();
	            	mHandler.post(new Runnable() {
		            		@Override
		            		public void run() {
		            			pDialog.dismissDialog();
		            			pDialog = null;
			            		DrawingsDone();
		            		}
	            	});
	            }
	        };
	        thread.start();
		}
	}

	private void GetDrawings(){
		
		// Clears any message left from an earlier attempt, so each fetch reports only its own
		// outcome.
		error="";
		String theUrl = prefs.getString("EnterCodeURL", "");
		// A saved URL that does not start with "http" falls back to a built-in server and the v2
		// path. Otherwise the path is appended to the saved base.
		if (!theUrl.startsWith("http")) theUrl = "https://server.example:8443" + "/QRInventoryWebv2/app_drawing_list";
		else theUrl = theUrl + "/QRInventoryWeb/app_drawing_list";
		String parms = "";
		try {
			// Both values are URL-encoded as UTF-8 for the form body. A failure here returns
			// before any request with xmlHandler still null.
			parms = "a="+ URLEncoder.encode(prefs.getString("login", ""), "UTF-8")
					+ "&ID="+ URLEncoder.encode(prefs.getString("productID", ""), "UTF-8");
		} catch (Exception e1) {
			error="Cannot encode url string.";
			return;
		}
		PostXML p = new PostXML(theUrl, parms,  "form");
		// On a failed post the connection is closed and the method returns, so xmlHandler stays
		// null and DrawingsDone takes the error path.
		try{ p.post(); }
		catch(Exception e){
			p.disconnect();
			error="Error getting info from the server...: " + e.getMessage();
			return;
		}

		// From here on, xmlHandler is non-null, even if parsing fails below.
		xmlHandler = new MultiRecordHandler("record");
		GenericParser xmlParser = new GenericParser(p.in, xmlHandler);
		try { xmlParser.parse(); }
		catch (Exception e) { 
			p.disconnect();
			error="Error parsing server response...: " + e.getMessage();
			return;
		}
		p.disconnect();
		// An error text reported inside the server's response also counts as a failure, even when
		// the HTTP exchange and parsing both worked.
		if (xmlHandler.error.trim().length()>0) 
			error = "received error from server...: " + xmlHandler.error.trim();
	}
	
	private void DrawingsDone(){
        ShowAlert s;
		if (!error.equals("")){
			s = new ShowAlert();
			s.alert(error, ProcoreDrawings.this, table);
			xmlHandler = null;
			return;
		}
		// This point is reached only with an empty error. Every path that leaves error empty has
		// already assigned xmlHandler.
		if (xmlHandler.list.size()==0){
			s = new ShowAlert();
			s.alert("There are no drawings for this area in Procore", ProcoreDrawings.this, table);
			return;
		}
        LoadData();
	}

	
	private void LoadData(){
		
		if (xmlHandler==null || xmlHandler.list.size()==0) return;
		
		
        LinearLayout.LayoutParams mainp = new LinearLayout.LayoutParams( android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        mainp.setMargins(dip(ProcoreDrawings.this,1), dip(ProcoreDrawings.this,5), dip(ProcoreDrawings.this,1), dip(ProcoreDrawings.this,5));

        TableRow.LayoutParams rparams = new TableRow.LayoutParams(dip(ProcoreDrawings.this,40), dip(ProcoreDrawings.this, 40));
        rparams.setMargins(dip(ProcoreDrawings.this, 5), dip(ProcoreDrawings.this, 0), dip(ProcoreDrawings.this, 5), dip(ProcoreDrawings.this, 3));

        // The width comes from the system display metrics, so the text cell is the screen width
        // minus 60dp. At 1080 pixels and density 3 that is 1080 - 180 = 900 pixels.
        int w = Resources.getSystem().getDisplayMetrics().widthPixels;
        TableRow.LayoutParams rparams2 = new TableRow.LayoutParams(w - dip(ProcoreDrawings.this,60), dip(ProcoreDrawings.this,40) );
        rparams2.setMargins(dip(ProcoreDrawings.this,10), dip(ProcoreDrawings.this,10), dip(ProcoreDrawings.this,5), dip(ProcoreDrawings.this,3));
        
        
        // Clears earlier rows so a rebuild does not add them twice.
        table.removeAllViews();
        int bg;
        
        for (int i = 0; i < xmlHandler.list.size(); i++){

        	// Even rows are white and odd rows light blue-gray, which alternates the shading.
        	if (i%2 == 0)
        		bg =ContextCompat.getColor(getApplication().getApplicationContext(), R.color.white); 
            else
            	bg =ContextCompat.getColor(getApplication().getApplicationContext(), R.color.lightbluegray); 
            
            HashMap<String, String> hm = xmlHandler.list.get(i);

        	TableRow tableRow = new TableRow(ProcoreDrawings.this);
        	tableRow.setBackgroundColor(bg);

        	ImageView btn = new ImageView(ProcoreDrawings.this);
        	btn.setLayoutParams(rparams);
        	btn.setImageResource(R.drawable.buttonpicturephone);
        	btn.setScaleType(ImageView.ScaleType.CENTER);
        	// The view id is the list index, which is how buttonListener finds the record again.
        	btn.setId(i);
        	btn.setOnClickListener(buttonListener);
            tableRow.addView(btn);
        	
        	TextView tv = new TextView(ProcoreDrawings.this);
            tv.setText(hm.get("name"));
            tv.setTextAppearance(R.style.NormalText);
            tv.setLayoutParams(rparams2);
            tableRow.addView(tv);

            // Each row gets its own copy of the shared margins.
            TableLayout.LayoutParams mp = new TableLayout.LayoutParams(mainp);
            table.addView(tableRow,mp);
        }
	}
	
    private View.OnClickListener buttonListener = new View.OnClickListener(){
    	public void onClick(View v) {
    		int id = v.getId();
    		ShowImage(id);
    	}
    };
    /**
     * Converts dp to pixels, rounding to the nearest value. For example, 5dp at density 2.625
     * gives 13.125 + 0.5, which is truncated to 13.
     */
    private int dip(Context cntx, int dpValue) { 
       float d = cntx.getResources().getDisplayMetrics().density; 
       return (int)(dpValue * d + 0.5f); 
   }
    /**
     * Ignores taps when no result is loaded or the id is outside the list. The file name and id
     * are cleared, so only FileUrl describes the image. commit writes synchronously, so the values
     * are stored before ItemImage starts.
     */
    private void ShowImage(int id){
    	if (xmlHandler==null) return;
    	if (id >= xmlHandler.list.size()) return;
		String url = xmlHandler.list.get(id).get("url").trim();
        SharedPreferences.Editor ed = prefs.edit();
		ed.putString("FileName", "");
		ed.putString("FileID", "");
		ed.putString("FileUrl", url);
		ed.commit();
		startActivity(new Intent(ProcoreDrawings.this,ItemImage.class));
    }

}
