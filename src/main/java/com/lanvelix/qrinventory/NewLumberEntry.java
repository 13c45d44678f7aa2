/*
 * A form for registering a new lumber product. onCreate clears the current product keys in
 * preferences, the spinners fill the dimension, species and grade strings, and the date picker
 * fills sel_date. On submit, prepareXML validates the input, builds the item id, name and XML
 * body, then spawnThread posts the body on a worker thread. If the server answers "OK:",
 * SubmitDone stores the new product in preferences and opens NewProductEntry2. The main thread
 * writes ID, product_name, sale_price and xmlBody before the worker starts; the worker sets error,
 * which is read after the post back to the main looper.
 */
package com.lanvelix.qrinventory;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.StreamToString;
import com.lanvelix.xml.PostXML;

import java.util.Calendar;

public class NewLumberEntry extends Activity implements View.OnClickListener,AdapterView.OnItemSelectedListener,DatePickerDialog.OnDateSetListener {
	
	Handler mHandler;
	CustProgress pDialog;
	SharedPreferences prefs;
	Context context;
	String ID, product_name;
	String xmlBody;
	String message;
	String error;
	TextView SelDate;
	EditText editPO, editLine, editSalePrice, editPurchasePrice;
	String sel_date, sale_price;
	Spinner sp_w, sp_h, sp_l, sp_s, sp_g;
	ImageView drop_arrow;
	Button btnSubmit;
	/**
	 * Each stays empty until a non-placeholder item is picked, and prepareXML refuses to continue
	 * while any is empty.
	 */
	String w_str, h_str, l_str, s_str, g_str;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    ID = "";
	    product_name = "";
	    sel_date = "";
	    w_str = "";
	    h_str = "";
	    l_str = "";
	    s_str = "";
	    g_str = "";
	    sale_price = "";
	    
	    prefs = getSharedPreferences("QRIPrefs", Context.MODE_PRIVATE);
	    // The product keys are cleared at once, so a product chosen on an earlier screen is not
	    // carried into this entry.
	    SharedPreferences.Editor editor = prefs.edit();
		editor.putString("productID","");
	    editor.putString("productName","");
	    editor.putString("productGroup","");
	    editor.putString("productType","");
	    editor.commit();
	    
	    setContentView(R.layout.new_lumber_entry);
	    // The soft keyboard stays hidden when the form opens.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    SelDate = (TextView)findViewById(R.id.LabelSelDate);
	    editPO = (EditText)findViewById(R.id.POEntry);
	    editLine = (EditText)findViewById(R.id.LineEntry);
	    editPurchasePrice = (EditText)findViewById(R.id.purchasePrice_l);
	    editSalePrice = (EditText)findViewById(R.id.salePrice_l);
	    
	    drop_arrow = (ImageView)findViewById(R.id.BtnSelDate);
	    drop_arrow.setOnClickListener(this);
	    
	    sp_w = (Spinner)findViewById(R.id.spinnerWidth);
	    sp_h = (Spinner)findViewById(R.id.spinnerHeight);
	    sp_l = (Spinner)findViewById(R.id.spinnerLength);
	    sp_s = (Spinner)findViewById(R.id.spinnerSpecies);
	    sp_g = (Spinner)findViewById(R.id.spinnerGrade);
	    
	    sp_w.setOnItemSelectedListener(this);
	    sp_h.setOnItemSelectedListener(this);
	    sp_l.setOnItemSelectedListener(this);
	    sp_s.setOnItemSelectedListener(this);
	    sp_g.setOnItemSelectedListener(this);
	    
	    // Position 0 of each array is a label that onItemSelected ignores, so a spinner showing
	    // only its label leaves its string empty.
	    String[] w_array = {"Width","2","3","4"};
	    String[] h_array = {"Height","4","6","8","10","12"};
	    String[] l_array = {"Length","8","10","12","14","16","18","20"};
	    String[] s_array = {"Species","df","fl","spf"};
	    String[] g_array = {"Grade","#2","#2btr","#2btr_prem","#2btr_s4s","#2str_hq_s4see","a","slt","hiline","j","premium","s4s_raw","se","sec","sel_str","select","strhq","structural"};
	    
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item2,w_array);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
		sp_w.setAdapter(adapter);
		
		adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item2,h_array);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
		sp_h.setAdapter(adapter);
		
		adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item2,l_array);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
		sp_l.setAdapter(adapter);
		
		adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item2,s_array);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
		sp_s.setAdapter(adapter);
		
		adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item2,g_array);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
		sp_g.setAdapter(adapter);
	    
		btnSubmit = (Button)findViewById(R.id.NewLumberEntry_Continue);
	    btnSubmit.setOnClickListener(this);
	    
	    mHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public void onClick(View v) {
		// Both the submit button and the date arrow use this listener, so the view id decides the
		// action.
		switch (v.getId()) {
		case R.id.NewLumberEntry_Continue:
			// This local variable reads the same preference file as the field.
			SharedPreferences prefs = getSharedPreferences("QRIPrefs", Context.MODE_PRIVATE);
			//check if we have login to the server
			String login = prefs.getString("login", "");
			if(login.length()==0) {
				ShowAlert alert = new ShowAlert();
				alert.alert("no login", NewLumberEntry.this, btnSubmit);
				return;
			}
			
			prepareXML(login);

			break;
		case R.id.BtnSelDate:
			showDatePicker();
			break;
		}
	}
	
	private void prepareXML(String a_login) {
		// making the product id
		String po_str = editPO.getText().toString().replaceAll("[^0-9]", "");
		String line_str = editLine.getText().toString().replaceAll("[^0-9]", "");
		
		if(po_str.length()==0 || line_str.length()==0 || sel_date.length()==0) {
			ShowAlert alert = new ShowAlert();
			alert.alert("Please enter all info for item ID", NewLumberEntry.this, btnSubmit);
			return;
		}
		
		// For example, PO "123", line "4" and date "03/07/24" give "PO123-4-030724".
		ID = "PO" + po_str + "-" + line_str + "-" + sel_date.replaceAll("/", "");
		
		if(w_str.length()==0||h_str.length()==0||l_str.length()==0||s_str.length()==0||g_str.length()==0) {
			ShowAlert alert = new ShowAlert();
			alert.alert("Please select all parameters for item name", NewLumberEntry.this, btnSubmit);
			return;
		}
		
		// For example, width 2, height 4, length 8, species df and grade #2 give "2-4-8-df-#2".
		product_name = w_str + "-" + h_str + "-" + l_str + "-" + s_str + "-" + g_str;
		
		//saving the product type into QRI prefs
		SharedPreferences.Editor editor = prefs.edit();
		// This value is written before the price checks, so it is saved even when a price check
		// then stops the submit.
		editor.putString("AssetOrInventory","Inventory");
        editor.commit();
		
		//prices
		String purchase_price = editPurchasePrice.getText().toString();
		// An empty price is allowed; a non-empty one must parse as a double.
		if(purchase_price.length()>0) {
			if(!isNumeric(purchase_price)) {
				ShowAlert alert = new ShowAlert();
				alert.alert("Purchase Price must be numeric. It can contain only digits and decimal point!", NewLumberEntry.this, btnSubmit);
				return;
			}
		}
		
		sale_price = editSalePrice.getText().toString();
		if(sale_price.length()>0) {
			if(!isNumeric(sale_price)) {
				ShowAlert alert = new ShowAlert();
				alert.alert("Sale Price must be numeric. It can contain only digits and decimal point!", NewLumberEntry.this, btnSubmit);
				return;
			}
		}
		
		//preparing the xml body for sending to the server
		xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n";
		xmlBody += "<login>" + a_login + "</login>\n";
		xmlBody += "<ID>" + ID + "</ID>\n";
		xmlBody += "<UPC>" + ID + "</UPC>\n";
		xmlBody += "<product_type>product</product_type>\n";
		xmlBody += "<group_name>Lumber</group_name>\n";
		xmlBody += "<product_name>" + product_name +"</product_name>\n";
		
		xmlBody += "<purchase_price>" + purchase_price + "</purchase_price>\n";
		xmlBody += "<sale_price>" + sale_price + "</sale_price>\n";
		
		xmlBody += "<reorder_point>0</reorder_point>\n";
		xmlBody += "<uom>lift</uom>\n";
		xmlBody += "<div_id></div_id>\n";
		xmlBody += "\n</root>";
		
		spawnThread();
	}
	
	public void spawnThread() {
		// The dialog is shown on the main thread before the worker starts.
		pDialog = new CustProgress(this);
		pDialog.setMessage("Sending Data...");
		pDialog.showDialog();
		
		Thread thread = new Thread() {
			public void run() {
				doSubmitTransaction();
				mHandler.post(new Runnable() {
					public void run() {
						// SubmitDone runs first and may start NewProductEntry2; the dialog is
						// dismissed afterwards.
						SubmitDone();
						pDialog.dismissDialog();
						pDialog = null;
					}
				});
			}
		};
		thread.start();
	}
	
	private void SubmitDone() {
		// doSubmitTransaction resets error at the start, so a non-empty value means this submit
		// failed.
		if(error.length()>0) {
			ShowAlert alert = new ShowAlert();
			alert.alert(error, NewLumberEntry.this, btnSubmit);
			return;
		}
		
		//store the new product details
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("productID",ID);
        editor.putString("productName",product_name);
        editor.putString("productGroup","Lumber");
        editor.putString("productType","product");
        editor.putString("uom","lift");
        // An empty sale price is stored as "0".
        if(sale_price.length()>0) {
	        editor.putString("sale_price",sale_price);
        } else {
           	editor.putString("sale_price","0"); 
        }
        editor.commit();
		
		Intent intent = new Intent(NewLumberEntry.this,NewProductEntry2.class);
		startActivity(intent);
	}
	
	private void doSubmitTransaction() {
		//initializing
		error = "";
		
		//get the server url
		SharedPreferences prefs = getSharedPreferences("QRIPrefs", Context.MODE_PRIVATE);
		String EnterCodeURL = prefs.getString("EnterCodeURL", "");
		// As in the lookup screen, an address not beginning with "http" falls back to the built-in
		// server and path.
		if(!EnterCodeURL.startsWith("http")) EnterCodeURL = "https://qrinventory.example:8443" + "/QRInventoryWebv2/SubmitProduct";
   	 	else EnterCodeURL += "/QRInventoryWeb/SubmitProduct";
		
   	 	// send
		PostXML pi = new PostXML(EnterCodeURL,xmlBody,"xml");
		try {
			pi.post();
		} catch (Exception e) {
			pi.disconnect();
			error = "Error getting info from the server: " + e.getMessage();
			return;
		}
		
		//parse the response
		String result = "";
		try {
			// The whole reply is read as text instead of being parsed as XML.
			result = StreamToString.convertStreamToString(pi.in);
		} catch (Exception e) {
			pi.disconnect();
			error = "Error parsing server response: " + e.getMessage();
			return;
		}
		
		pi.disconnect();
		
		if (result.startsWith("ERROR:")) {
			// substring(6) drops the 6-character "ERROR:" prefix; for example, "ERROR:dup" gives
			// "dup".
			String errorMessage = result.substring(6);
			error = "Error submitting data: " + errorMessage;
			return;
		}
		
		message = result.trim();
		
		// Only a trimmed reply starting with "OK:" counts as success. Any other text leaves a
		// generic error.
		if (!message.startsWith("OK:")) {
			error = "Unknown error during connection - invalid response.";
		}
	}
	
	/**
	 * Whatever Double.parseDouble accepts counts as numeric; for example, "12.50" is accepted and
	 * "12,50" is rejected. Callers pass only non-empty strings.
	 */
	public static boolean isNumeric(String s) {  
		try {  
		Double.parseDouble(s);  
		} catch(NumberFormatException nfe) {  
			return false;  
		}  
		return true;  
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
		// Choosing the label again returns here and keeps any earlier choice.
		if(position==0) {
			return;
		}
		
		if(parent.getId()==R.id.spinnerWidth) {
			w_str = parent.getSelectedItem().toString();
			return;
		}
		if(parent.getId()==R.id.spinnerHeight) {
			h_str = parent.getSelectedItem().toString();
			return;
		}
		if(parent.getId()==R.id.spinnerLength) {
			l_str = parent.getSelectedItem().toString();
			return;
		}
		if(parent.getId()==R.id.spinnerSpecies) {
			s_str = parent.getSelectedItem().toString();
			return;
		}
		if(parent.getId()==R.id.spinnerGrade) {
			g_str = parent.getSelectedItem().toString();
			return;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	private void showDatePicker() {
		int year = 0;
		int month = 0;
		int day = 0;
		
		// Turns the stored MM/dd/yy text back into picker values; for example, "03/07/24" gives
		// month 2 (zero-based), day 7 and year 2024.
		if(sel_date.length()>0) {
			String[] temp_d = sel_date.split("/");
			month = Integer.parseInt(temp_d[0])-1;
			day = Integer.parseInt(temp_d[1]);
			year = 2000+Integer.parseInt(temp_d[2]);
		} else {
			// When no date is chosen yet, the picker opens on today's date.
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
	        day = c.get(Calendar.DAY_OF_MONTH);
		}
		
        new DatePickerDialog(this,this,year,month,day).show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		sel_date = "";
		
		// The picker's month is zero-based. For example, year 2024, month 2 and day 7 give
		// "03/07/24", with one-digit months and days padded with a zero.
		monthOfYear++;
		if(monthOfYear<10) sel_date+= "0";
		sel_date += monthOfYear;
		sel_date += "/";
		if(dayOfMonth<10) sel_date += "0";
		sel_date += dayOfMonth;
		sel_date += "/";
		sel_date += (year-2000);
		
		// The label only displays the date; prepareXML and showDatePicker read sel_date.
		SelDate.setText(sel_date);
	}
}
