/*
 * Shows the user's recent transactions, grouped by date and by type. On window focus, while
 * xmlHandler is still null, a background thread posts the login, parses the records into
 * xmlHandler and posts back to the main thread. There the distinct dates fill a spinner, and the
 * records for the selected date are drawn as table rows. Choosing another date redraws the table
 * from the same records without a new request, and rows whose record has non-empty options can be
 * tapped to show those options in an alert.
 */
package com.lanvelix.qrinventory;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class PastTransactions extends Activity implements AdapterView.OnItemSelectedListener
{
    /**
     * Null until a response reaches the parser. It gates the fetch in onWindowFocusChanged, and
     * its record list is what every redraw and row click reads.
     */
    MultiRecordHandler xmlHandler;
	Handler mHandler;
	CustProgress pDialog;
	String error;
	int rowCounter;
	/**
	 * Distinct dates in record order. It stays null until the first successful fetch, which is how
	 * TransactionsDone knows to build the spinner only once.
	 */
	ArrayList<String> dates;
    String selected_date;
    Spinner dSpinner;
	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.recent_transactions);
        
        mHandler = new Handler(Looper.getMainLooper());
        pDialog = null;
        prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
        xmlHandler = null;
        dSpinner = (Spinner) findViewById(R.id.spinnerTransDate);
        dSpinner.setOnItemSelectedListener(this);
        dates = null;
	}       
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Focus can return many times. The null check stops new requests once a response has been
        // handed to the parser, while a failed post leaves xmlHandler null so that the next focus
        // retries.
        if ((hasFocus) && (xmlHandler == null))
        {
            pDialog = new CustProgress(this);
            pDialog.setMessage("Getting Transactions...."); 
            pDialog.showDialog();        
            new Thread()
            {
                public void run()
                {
                    GetTransactions();
                    mHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            pDialog.dismissDialog();
                            pDialog = null;
                            TransactionsDone();
                        }
                    });
                }
            }.start();	                
        }
    }
    
    /**
     * Posts the URL-encoded login as parameter a to get_transactions and parses every record
     * element into xmlHandler. Any failure leaves a message in error.
     */
    private void GetTransactions()
    {
        error = "";
        PostXML poster;
        //get the full url to post to
        String scanURL = prefs.getString("EnterCodeURL", "");
        String url = "";
        // Without a stored URL starting with http, a fixed default server with the v2 path is
        // used; otherwise the stored base gets the non-v2 path.
        if (!scanURL.startsWith("http"))
	        url = "https://inventory-server.example:8443" + "/QRInventoryWebv2/get_transactions";
	    else
		    url = scanURL + "/QRInventoryWeb/get_transactions";
		    
        String post_params;
        try
        {
            post_params = "a=" + URLEncoder.encode(prefs.getString("login", ""), "UTF-8");
        }
        catch (Exception e)
        {
            error = "Cannot encode url string.";
		    return;
        }
                         
        poster = new PostXML(url, post_params, "form");
        
        try
        {
            poster.post();
        }
        catch (Exception e)
        {
            poster.disconnect();
            error = "Error getting info from the server...: " + e.getMessage();
		    return;
        }
        
        xmlHandler = new MultiRecordHandler("record");        
        GenericParser parser = new GenericParser(poster.in, xmlHandler);
        try
        {
            parser.parse();
        }
        catch (Exception e)
        {
            poster.disconnect();
            error = "Error parsing server response...: " + e.getMessage();
		    return;
        }
           
        poster.disconnect();
        
        // A server error still leaves the parsed records in xmlHandler, but TransactionsDone shows
        // the error instead of a table.
        if (xmlHandler.error.trim().length() > 0)
	    {
	        error = "received error from server...: " + xmlHandler.error.trim();
	    }
        
    }
    
    /**
     * Runs on the main thread. The dates and the spinner are built only after the first successful
     * fetch, and an empty date list ends with a notice instead of a table.
     */
    private void TransactionsDone()
    {
        if (!error.equals(""))
        {
            ShowAlert alertbox = new ShowAlert();
            alertbox.alert(error, this, dSpinner);
            return;
        }
        
        if (dates == null)
        {
            LoadDates();
            if (dates.size() == 0)
            {
                ShowAlert alertbox = new ShowAlert();
	            alertbox.alert("There are no recent transactions to show", this, dSpinner);
	            return;
            }
            
            FillSpinner();
        }
        
        LoadData();
    }
    
    /**
     * Adds a date only when it differs from the previous record's date, so the list is distinct
     * only when the server sends records grouped by date. For example, the dates A, A, B, A give
     * A, B, A.
     */
    private void LoadDates()
    {
        if (xmlHandler == null)
            return;
            
        dates = new ArrayList<String>();
        String lastDate = "";
        String currentDate;
        
        for (int i=0; i<xmlHandler.list.size(); i++)
        {
             HashMap<String, String> record = xmlHandler.list.get(i);
             currentDate = record.get("date").trim();
             if (!currentDate.equals(lastDate))
             {
                 dates.add(currentDate);
                 lastDate = currentDate;
             }
        }
    }
    
    /**
     * Selects the first date and records it in selected_date, so LoadData has a date to filter on
     * right away.
     */
    private void FillSpinner()
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,R.layout.simple_spinner_dropdown_item2,dates);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
        dSpinner.setAdapter(adapter);
        dSpinner.setSelection(0);
        selected_date = dates.get(0);
    }
    
    /**
     * Rebuilds the table for selected_date. The first child row stays and all others are removed.
     * Each matching record then adds a type header row when its type differs from the previous
     * matching record's, followed by a "name (ID)" row with the quantity right-aligned in an
     * 0.85/0.15 width split.
     */
    private void LoadData()
    {
        if (xmlHandler == null)
            return;
        
        TableLayout layout = (TableLayout) findViewById(R.id.TableLayout15);
        
        LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tableParams.setMargins(dip(this, 10), dip(this, 1), dip(this, 10), dip(this, 1));
            
        TableRow.LayoutParams rowParams;
        TextView tv;
        TableRow row;
        
        //remove everything except the first row
        int numChildren = layout.getChildCount();
        if (numChildren > 1)
            layout.removeViews(1, numChildren - 1);
        
        HashMap<String, String> record;
        String lastType = "";
        String currentDate;
        
        for (int i=0; i<xmlHandler.list.size(); i++)
        {
             record = xmlHandler.list.get(i);
             currentDate = record.get("date").trim();
             if (!currentDate.equals(selected_date))
                 continue;
        
            String s;
            
            if (!record.get("type").trim().equals(lastType))
            {
                lastType = record.get("type").trim();
            
                //add header row
                row = new TableRow(this);
                row.setBackgroundResource(R.color.midbuttonteal);
                        
                tv = new TextView(this);
                tv.setText(record.get("type").trim());
                tv.setTextAppearance(R.style.BlackBoldText);
                rowParams = new TableRow.LayoutParams(0, dip(this, 40), 1.0f);
                tv.setLayoutParams(rowParams);
                tv.setPadding(dip(this, 10), dip(this, 7), dip(this, 10), dip(this, 2));
                row.addView(tv);
                layout.addView(row, new TableLayout.LayoutParams(tableParams));
            }  

            //add text row
            row = new TableRow(this);
            row.setBackgroundResource(R.color.white);
                        
            tv = new TextView(this);
            tv.setText(record.get("name").trim() + " (" + record.get("ID").trim() + ")");
            tv.setTextAppearance(R.style.NormalText);
            tv.setPadding(dip(this, 10), dip(this, 7), dip(this, 10), dip(this, 2));
            tv.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
            rowParams = new TableRow.LayoutParams(0, dip(this, 40), 0.85f);
            tv.setLayoutParams(rowParams);
            
            if (record.get("options") != null)
            {
                s = record.get("options").trim();
                if (s.length() > 0)
                {
                    // The view ID encodes the record index, e.g. record 5 gets ID 2005, so the
                    // click listener can find the record again by subtracting 2000.
                    tv.setId(2000 + i);
                    tv.setOnClickListener(productclickListener);
                }
            }
        
            row.addView(tv);            
                        
            tv = new TextView(this);
            tv.setText(record.get("qty").trim());
            tv.setTextAppearance(R.style.NormalText);
            tv.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
            tv.setGravity(Gravity.RIGHT);
            rowParams = new TableRow.LayoutParams(0, dip(this, 40), 0.15f);
            rowParams.setMargins(dip(this, 1), dip(this, 1), dip(this, 10), dip(this, 1));
            tv.setLayoutParams(rowParams);
            row.addView(tv);
                    
            layout.addView(row, new TableLayout.LayoutParams(tableParams)); 	    			            	    
	    }	    
   }
   
   /**
    * Maps a tapped row back to its record and shows its options. The size and empty checks return
    * without action when the index or the options do not match.
    */
   private View.OnClickListener productclickListener = new View.OnClickListener()
   {
        public void onClick(View v)
        {
            int index = v.getId() - 2000;
	        if (xmlHandler.list.size() <= index)
	            return;
	            
            HashMap<String, String> record = xmlHandler.list.get(index);
            String options;
            if (record.get("options") == null)
                return;
                
            options = record.get("options").trim();
              
            if (options.length() == 0)
                return;

            ShowOption(options, v);
        }
    };
    
    /**
     * Converts dp to pixels, rounding by adding 0.5 before truncating. For example, 10 dp at
     * density 2.625 gives (int)(26.25 + 0.5) = 26.
     */
    private int dip(Context context, int dp)
    {
        Resources r = context.getResources();
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }
    
    private void ShowOption(String options, View view)
    {
        ShowAlert alertbox = new ShowAlert();
	    alertbox.alert(options, this, view, "Properties");
    }
    
    /**
     * A new date choice redraws the table from the records already held, without a new request.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
    {
        if (parent.getId() == R.id.spinnerTransDate)
        {
            selected_date = dates.get(position);
            LoadData();
        }
    }
            
    public void onNothingSelected(AdapterView<?> parent)
    {
        //do nothing
    }
}
