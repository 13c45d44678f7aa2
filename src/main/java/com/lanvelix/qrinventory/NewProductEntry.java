/*
 * Collects the details of a newly scanned item on one screen and submits them to the inventory
 * server as an XML body. On first window focus, once an item type is known, a background thread
 * fetches name and group suggestions and hands them back through the main-thread Handler to the
 * two autocomplete fields. The Continue button validates the fields, builds the XML and posts it
 * on another thread. The reply is checked there, and SubmitDone then stores the entered values in
 * the "QRIPrefs" preferences and opens the next screen chosen by the reply code. The fields error,
 * message and product_type and the suggestion arrays are written by worker threads and read by UI
 * callbacks only after the Handler posts back.
 */
package com.lanvelix.qrinventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.StreamToString;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewProductEntry extends Activity implements View.OnClickListener,AdapterView.OnItemSelectedListener,TextWatcher
{
    /**
     * Cleaned item ID that is sent as ID and saved as productID after a successful submit. It
     * falls back to the stored productUPC when the field cleans to empty.
     */
    String ID = "";
    EditText itemIdEdit;
    /**
     * Holds the spinner label until a submit maps it to a server code (asset, aassembly, container
     * or product). Empty means no type has been chosen, which blocks both the suggestion fetch and
     * the submit.
     */
    String product_type = "";
    String product_group = "";
    String product_name = "";
    String uom = "";
    String sale_price = "";
    String xmlBody;
    /**
     * Trimmed server reply beginning with OK:, set by doSubmitTransaction on the worker thread and
     * read by SubmitDone.
     */
    String message;
    /**
     * An empty string means success. Each worker resets it first, and the matching UI callback
     * shows it in an alert when it is non-empty.
     */
    String error;
    TextView UPC;
    AutoCompleteTextView itemName;
    AutoCompleteTextView itemGroup;
    Button btnSubmit;
    Context context;
    Handler mHandler;
    CustProgress pDialog;
    String[] empty;
    String[] itemNames;
    String[] itemGroups;
    MultiRecordHandler gHandler;
    /**
     * Set before the fetch starts, so later focus changes do not start a second suggestion fetch.
     */
    boolean got_arrays;
    SharedPreferences prefs;
    Spinner divSpinner;
    ArrayList<String> pickerArray;
    /**
     * Empty when no divisions are stored, a division ID when only one exists or one was picked,
     * and NA while the user still has to pick. NA blocks the submit.
     */
    String div_id;
    /**
     * Parallel to pickerArray: position i of the division spinner maps to the ID at index i here.
     */
    ArrayList<String> divIDArray;
    
    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);

        // Clears the product fields that SubmitDone writes, so they stay empty unless this entry
        // is submitted.
        prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("productID", "");
		ed.putString("productName", "");
		ed.putString("productGroup", "");
		ed.putString("productType", "");
		ed.commit();
		            
        setContentView(R.layout.new_product_entry);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        //populate Item UPC #
        String item_upc = prefs.getString("productUPC", "");                  
        UPC = (TextView) findViewById(R.id.UPC);
        UPC.setText("Item # " + item_upc);
        
        itemName = (AutoCompleteTextView) findViewById(R.id.itemName);
        itemGroup = (AutoCompleteTextView) findViewById(R.id.itemGroup);
        
        btnSubmit = (Button)findViewById(R.id.NewProductEntry_Continue);
        btnSubmit.setOnClickListener(this);
        mHandler = new Handler(Looper.getMainLooper());
        itemNames = null;
        itemGroups = null;
        got_arrays = false;
        empty = new String[0];
        
        //populate item type
        String program_version = prefs.getString("program_version", "");
        Spinner spinner = (Spinner) findViewById(R.id.spinnerItemType);        
        List<String> itemType = new ArrayList<>();
        itemType.add("Asset");
        itemType.add("Inventory");
		// The optional types depend on single characters of the stored program_version string:
		// index 1 equal to '2' adds the assembly type, and index 29 equal to '1' adds Container.
		// The length checks keep charAt in range, so a short or empty string yields only Asset and
		// Inventory.
		if (program_version.length() >= 2 && program_version.charAt(1) == '2')
		    itemType.add("Asset-Type Assembly");
		    
		if (program_version.length() >= 30 && program_version.charAt(29) == '1')
		    itemType.add("Container");
				    		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_dropdown_item2,itemType);
		
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
		spinner.setAdapter(adapter);
		
		//preselect the previously used item type, if there is one
		String assetOrInventory = prefs.getString("AssetOrInventory", "");
		// Preselects the label saved by the last submit. When nothing matches, position stays -1
		// and product_type is not set here.
		int position = -1;
	    for (int i=0; i<itemType.size();i++) 
	    {
	    	if (assetOrInventory.equals(itemType.get(i)))
	    	{
	    		position = i;
	    		break;
	    	}
		}
		
		if (position >= 0)
		{
			spinner.setSelection(position, false); //no animation
			product_type = assetOrInventory;
		}
				
		spinner.setOnItemSelectedListener(this);
		
        //get divisions
        div_id = "";		
        divSpinner = (Spinner) findViewById(R.id.spinnerDiv);
        
        String divisions = prefs.getString("divisions", "");
        if (divisions.length() > 0)
        {
            pickerArray = new ArrayList<String>();
            divIDArray = new ArrayList<String>();
            
            // Entries are id::name pairs joined by ';'. For example, "7::North;9::South" gives the
            // IDs 7 and 9 with the names North and South.
            String[] divisions_array = divisions.split(";");
            for (int i=0; i<divisions_array.length; i++)
            {
                int pos = divisions_array[i].indexOf("::");
                String divID = divisions_array[i].substring(0, pos);
                String divName = divisions_array[i].substring(pos+2);
                divIDArray.add(divID);
                pickerArray.add(divName);
            }                
            
            if (divIDArray.size() == 1) //only one division
            {
                div_id = divIDArray.get(0);       
                divSpinner.setVisibility(View.GONE);      	        		        		        		        
            }
            else
            {
                // NA forces an explicit choice; onItemSelected replaces it with the ID at the
                // picked position.
                div_id = "NA";
                divSpinner.setVisibility(View.VISIBLE);
                divSpinner.setOnItemSelectedListener(this);
                
                //Create an ArrayAdapter using the division names
                ArrayAdapter<String> aa = new ArrayAdapter<String>(this,R.layout.simple_spinner_dropdown_item2,pickerArray);
                aa.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
                
                //Connect the spinner object with an "Adapter" object
                divSpinner.setAdapter(aa);
            }
        }
        else
        {
		    divSpinner.setVisibility(View.GONE);        		    
        }
                              
        itemIdEdit = (EditText)findViewById(R.id.itemId);
        // The ID field starts with the scanned UPC; prepareXML cleans whatever the user leaves
        // there.
        itemIdEdit.setText(prefs.getString("productUPC", ""));
    }

    
    /**
     * The fetch waits for window focus and a chosen item type. A null pDialog keeps it from
     * starting while a progress dialog is showing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            if (!product_type.equals("") && pDialog == null && !got_arrays)
            {
                got_arrays = true;
                GetArrays();
            }
    }
        
    /**
     * Shows the progress dialog and runs DoFillArray off the main thread. It then posts the
     * dismissal and ArrayDone back to the main looper, because views may only be touched there.
     */
    private void GetArrays()
    {
        pDialog = new CustProgress(this);
	    pDialog.setMessage("Getting Data...");            	    
	    pDialog.showDialog();        
        new Thread()
		{
		    public void run()
		    {
		        DoFillArray();
			    mHandler.post(new Runnable()
			    {
			        public void run()
				    {
			            pDialog.dismissDialog();
			            pDialog = null;
			            ArrayDone();			            
				    }
			    });
	        }
		}.start();
    }
    
    /**
     * Posts the login as form data to FillArrays and expects exactly one record whose names and
     * groups fields hold '::'-separated lists; for example, "Chair::Desk" gives two suggestions.
     * Any failure leaves a message in error and the arrays unchanged.
     */
    private void DoFillArray()
    {
        error = "";
        PostXML poster;
        
        String scanURL = prefs.getString("EnterCodeURL", "");
        
        String url = "";
        // If the stored URL does not start with http, a fixed default server with the v2 path is
        // used; otherwise the stored base gets the non-v2 path.
        if (!scanURL.startsWith("http"))
	        url = "https://inventory-server.example:8443" + "/QRInventoryWebv2/FillArrays";
	    else
		    url = scanURL + "/QRInventoryWeb/FillArrays";
		    		    
        String post_params;
        post_params = "login=" + prefs.getString("login", "");
        poster =  new PostXML(url, post_params, "form");
        
        try
        {
            poster.post();
        }
        catch (Exception e)
        {
            // The connection is closed on every exit path after post() has been called.
            poster.disconnect();
            error = "Error getting info from the server: " + e.getMessage();
		    return;
        }
        
        gHandler = new MultiRecordHandler("record");        
        GenericParser parser = new GenericParser(poster.in, gHandler);
        try
        {
            parser.parse();
        }
        catch (Exception e)
        {
            poster.disconnect();
            error = "Error parsing server response: " + e.getMessage();
		    return;
        }
           
        poster.disconnect();
        
        if (gHandler.error.trim().length() > 0)
	    {
	        error = "received error from server: " + gHandler.error.trim();
		    return;
	    }
	    
	    // Any record count other than one is treated as an error, so an empty reply fails as well.
	    if (gHandler.list.size() != 1)
        {
            error = "incorrect list size: " + gHandler.list.size();
            return;
        }
        
        String names;
        String groups;
        
        HashMap<String, String> record = gHandler.list.get(0);
        if (record.get("names") == null)
            names = "";
        else
            names = record.get("names").trim();
        
        if (record.get("groups") == null)
            groups = "";
        else
            groups = record.get("groups").trim();
        
        // An empty or missing field leaves its array null, which ArrayDone reads as no
        // suggestions.
        if (names.length() > 0)
            itemNames = names.split("::");

        if (groups.length() > 0)
            itemGroups = groups.split("::");
    }
        
    /**
     * Runs on the main thread. On error it only shows an alert; otherwise it attaches each
     * non-null array to its autocomplete field with a threshold of 1, so suggestions appear after
     * the first typed character.
     */
    private void ArrayDone()
    {
        if (error.length() > 0)
        {
            ShowAlert alertbox = new ShowAlert();
				            
            alertbox.alert(error, this, itemName);
            return;
        }
    
        if (itemNames != null)
        {        
            AutoCompleteTextView itemName = (AutoCompleteTextView)findViewById(R.id.itemName);
            itemName.addTextChangedListener(NewProductEntry.this);
            itemName.setThreshold(1);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_dropdown_item3,itemNames);
            itemName.setAdapter(adapter);
        }

        if (itemGroups != null)
        {
            AutoCompleteTextView itemGroup = (AutoCompleteTextView)findViewById(R.id.itemGroup);
            itemGroup.addTextChangedListener(NewProductEntry.this);
            itemGroup.setThreshold(1);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_dropdown_item3,itemGroups);
            itemGroup.setAdapter(adapter);
        }
    }
    
    /**
     * Only the Continue button is handled. The login is read fresh from preferences and must be
     * non-empty before the body is built.
     */
    public void onClick(View v)
    { 
        if (v.getId() == R.id.NewProductEntry_Continue)
        {                  	
        	SharedPreferences prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
		    String login = prefs.getString("login", "");
		    		        
	        //validate here if any of the mandatory entries are empty
	        if (login.length() == 0)
	        {
	            ShowAlert alertbox = new ShowAlert();
	            alertbox.alert("no login", this, btnSubmit);
	            return;
	        }
	        
	        //alright now prepare XML body to post
	        prepareXML(login);
        }
    }
    
    /**
     * Checks the ID, then the type, the division and the three numeric fields, stopping at the
     * first failure with an alert. Only when every check passes does it build xmlBody and start
     * the submit thread.
     */
    private void prepareXML(String login)
    {
        EditText pPriceEdit = (EditText) findViewById(R.id.purchasePrice);
        EditText salePriceEdit = (EditText) findViewById(R.id.salePrice);
        EditText uomEdit = (EditText) findViewById(R.id.UOM);
        EditText rPointEdit = (EditText)findViewById(R.id.reorderPoint);

	    ID = itemIdEdit.getText().toString();
	    // Keeps only letters, digits, '-', '_' and '.', e.g. "AB 12/3" becomes "AB123".
	    String regex = "[^0-9A-Za-z-_\\.]";
	    ID = ID.replaceAll(regex, "");
	    // An ID that cleans to nothing falls back to the stored UPC; if that is also empty, the
	    // submit is refused.
	    if (ID.length() == 0)
	        ID = prefs.getString("productUPC", "");
	       
	    if (ID.length() == 0)
	    {
	        ShowAlert alertbox = new ShowAlert();
	        alertbox.alert("productUPC is empty!", this, btnSubmit);
	        return;
	    }

        if (product_type.length() == 0)
		{
		    ShowAlert alertbox = new ShowAlert();
	        alertbox.alert("Please select item type", this, btnSubmit);
	        return;
	    }
	    
	    // The label is read again from the spinner, since a submit that failed after the code below
	    // left the server code in product_type.
	    product_type = ((Spinner)findViewById(R.id.spinnerItemType)).getSelectedItem().toString();
	    // The chosen label is saved before the remaining checks, so it is preselected next time
	    // even if a later check fails.
	    SharedPreferences.Editor ed = prefs.edit();
        ed.putString("AssetOrInventory", product_type);
        ed.commit();
        
        // Maps the label to the server code; Inventory, and any other label, becomes product.
        if (product_type.equals("Asset"))
            product_type = "asset";
        else if (product_type.equals("Asset-Type Assembly"))
            product_type = "aassembly";
        else if (product_type.equals("Container"))
            product_type = "container";
        else
	        product_type = "product";

	    product_name = itemName.getText().toString();
	    // A blank name defaults to the cleaned ID.
	    if (product_name.equals(""))
	        product_name = ID;
	    	    
	    product_group = itemGroup.getText().toString();
	    
	    // NA here means more than one division is stored and none has been picked yet.
	    if (div_id.equals("NA"))
	    {
	            ShowAlert alertbox = new ShowAlert();
	            alertbox.alert("Please select division to which this item belongs", this, btnSubmit);
	            return;
	    }
	   	    
	    String pPrice = pPriceEdit.getText().toString();
	    // A blank price or reorder point is allowed and sent as an empty element. A non-blank one
	    // must parse as a double, e.g. "12.50" passes and "12,50" fails.
	    if (pPrice.length() > 0 && !isNumeric(pPrice))
        {
            ShowAlert alertbox = new ShowAlert();
	        alertbox.alert("Purchase Price must be numeric. It can contain only digits and decimal point!", this, btnSubmit);
	        return;
        }
	    
	    sale_price = salePriceEdit.getText().toString();
	    
        if (sale_price.length() > 0 && !isNumeric(sale_price))
        {
            ShowAlert alertbox = new ShowAlert();
	        alertbox.alert("Sale Price must be numeric. It can contain only digits and decimal point!", this, btnSubmit);
	        return;
        }
	    
	    String rPoint = rPointEdit.getText().toString();
	    if (rPoint.length() > 0 && !isNumeric(rPoint))
        {
            ShowAlert alertbox = new ShowAlert();
	        alertbox.alert("Reorder Point must be numeric. It can contain only digits and decimal point!", this, btnSubmit);
	        return;
        }
	    
	    uom = uomEdit.getText().toString();
	    
	    // User text and ID, which may be the scanned UPC, go through escapeXml. The numbers,
	    // product_type and div_id are inserted as they are.
	    xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<root>\n";
        xmlBody += "<login>" + escapeXml(login) + "</login>\n";
        xmlBody += "<ID>" + escapeXml(ID) + "</ID>\n";
        xmlBody += "<UPC>" + escapeXml(prefs.getString("productUPC", "")) + "</UPC>\n";
        xmlBody += "<product_type>" + product_type + "</product_type>\n";
        xmlBody += "<group_name>" + escapeXml(product_group) + "</group_name>\n";
        xmlBody += "<product_name>" + escapeXml(product_name) + "</product_name>\n";
        xmlBody += "<purchase_price>" + pPrice + "</purchase_price>\n";
        xmlBody += "<sale_price>" + sale_price + "</sale_price>\n";
        xmlBody += "<reorder_point>" + rPoint + "</reorder_point>\n";
        xmlBody += "<uom>" + escapeXml(uom) + "</uom>\n";
        xmlBody += "<div_id>" + div_id + "</div_id>\n";
        xmlBody += "\n";
        xmlBody += "</root>";
        
        //send data
        spawnThread();        
    }
    
    //escape characters that would break the XML body
    private static String escapeXml(String s)
    {
        // '&' must be replaced first, or the '&' of the later entities would be escaped again. For
        // example, "A<B&C" becomes "A&lt;B&amp;C". Quotes stay as they are, since values only
        // appear as element text.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    /**
     * Uses the same thread-and-Handler pattern as GetArrays, except that SubmitDone runs before
     * the dialog is dismissed.
     */
    public void spawnThread()
	{
	    pDialog = new CustProgress(this);
	    pDialog.setMessage("Sending Data...");            	    
	    pDialog.showDialog();        
        new Thread()
		{
		    public void run()
		    {
		        doSubmitTransaction();
			    mHandler.post(new Runnable()
			    {
			        public void run()
				    {
				        SubmitDone();
			            pDialog.dismissDialog();
			            pDialog = null;
				    }
			    });
	        }
		}.start();
	}
	
	/**
	 * On success, stores the submitted values in preferences, then opens ProductEntry for a reply
	 * starting OK:0 or NewProductEntry2 for OK:1. Any other OK reply only saves the values.
	 */
	private void SubmitDone()
    {
        if (error.length() > 0)
        {
            //we have an error, present errors and return to data entry
            ShowAlert alertbox = new ShowAlert();
	        alertbox.alert(this.error, this, itemName);
            return;
        }
                
        //store last scanned ID, name and group
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("productID", ID);
		ed.putString("productName", product_name);
		ed.putString("productGroup", product_group);
		ed.putString("productType", product_type);
		ed.putString("uom", uom);
        // An empty sale price is stored as 0.
        if (sale_price.length() > 0)
            ed.putString("sale_price", sale_price);
        else
            ed.putString("sale_price", "0");
        
        String program_version = prefs.getString("program_version", "");
        // When index 20 of program_version is '1' and the reply is longer than six characters, the
        // text from index 5 is read as ';'-separated name=value pairs, each stored under a cust_
        // prefix. For example, "OK:0 color=red;size=" stores cust_color as red and cust_size as an
        // empty string.
        if (program_version.length() >= 21 && program_version.charAt(20) == '1' && message.length() > 6)
        {        
            String[] pair = message.substring(5).trim().split(";");
            for (int i=0; i<pair.length; i++)
            {
                String[] name_val = pair[i].split("=", 2);
                ed.putString("cust_" + name_val[0], name_val.length > 1 ? name_val[1] : "");
            }
        }        
        
        // The commit happens before startActivity, so the values are written by the time the next
        // screen is opened.
        ed.commit();
		
		if (message.startsWith("OK:0"))
            startActivity(new Intent(this, ProductEntry.class));        
		else if (message.startsWith("OK:1"))
		    startActivity(new Intent(this, NewProductEntry2.class));
    }
    
    /**
     * Posts xmlBody as XML to SubmitProduct and reads the whole reply as text. An untrimmed reply
     * starting with ERROR: becomes the error with the marker removed, and any other reply that
     * does not start with OK: after trimming is rejected.
     */
    private void doSubmitTransaction()
    {     
        error = "";
        //get the full url to post to
        SharedPreferences prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
        String scanURL = prefs.getString("EnterCodeURL", "");
        
        String url = "";
        if (!scanURL.startsWith("http"))
	        url = "https://inventory-server.example:8443" + "/QRInventoryWebv2/SubmitProduct";
	    else
		    url = scanURL + "/QRInventoryWeb/SubmitProduct";
		    
        PostXML poster =  new PostXML(url, xmlBody, "xml");
                
        try
        {
            poster.post();
        }
        catch (Exception e)
        {
            poster.disconnect();
            error = "Error getting info from the server: " + e.getMessage();
		    return;
        }
        
        String reply;
                        
        try
        {
            reply = StreamToString.convertStreamToString(poster.in);
        }
        catch (Exception e)
        {
            poster.disconnect();
            error = "Error parsing server response: " + e.getMessage();
		    return;
        }
        
        poster.disconnect();
        
        String err_marker = "ERROR:";
        if (reply.startsWith(err_marker))
	    {
	        error = "Error submitting data: " + reply.substring(err_marker.length());
		    return;
	    }
	    
	    message = reply.trim();
	    if (!message.startsWith("OK:"))
	        error = "Unknown error during connection - invalid response.";
    }
    
    /**
     * Accepts whatever Double.parseDouble accepts; the callers skip blank input before calling it.
     */
    public static boolean isNumeric(String str)
    {
      try
      {
        Double.parseDouble(str);
      }
      catch(NumberFormatException nfe)
      {
        return false;
      }
      return true;
    }
    
    /**
     * Both spinners share this listener and are told apart by view ID. The item type keeps its
     * label, and a division position indexes divIDArray, which runs parallel to the names in the
     * adapter.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
    {
        if (parent.getId() == R.id.spinnerItemType)
        {
            product_type = parent.getSelectedItem().toString();	    
        }
        else if (parent.getId() == R.id.spinnerDiv)
        {
            div_id = divIDArray.get(position);	    
        }
	}

	public void onNothingSelected(AdapterView<?> parent)
	{
	    //do nothing
	}
	
	/**
	 * The TextWatcher methods are registered on the autocomplete fields by ArrayDone but do
	 * nothing.
	 */
	public void afterTextChanged(Editable s)
	{
	    //do nothing
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	    //do nothing
	}
	
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	    //do nothing
	} 
}
