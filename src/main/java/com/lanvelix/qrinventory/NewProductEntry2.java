/*
 * Builds a data-entry form for a product's custom properties, pre-fills it, checks it and submits
 * it to a server. Property definitions come from a local database; each becomes a labelled
 * control, and each property's current value is kept in one shared map that the controls, scanner,
 * camera, date picker and copy feature all update. Values can also be copied from another item
 * fetched from the server. Submitting validates the map, uploads any image files through a drive
 * client, then posts the values as XML. Network work runs on plain threads, and results return to
 * the main thread through a handler, with errors passed in a shared field.
 */
package com.lanvelix.qrinventory;

import GoogleDrive.GoogleDrive_2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.DateManager;
import com.lanvelix.common.FilesManager;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.StreamToString;
import com.lanvelix.common.Utilities;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

/**
 * Every property row gets a control number n, equal to its index in labels. Its views use id
 * bands: spinner n, text or date field n+100, scan or date button n+500, image buttons n+2000 to
 * n+5000, image button row n+6000. The copy-from row uses the fixed ids 15000 to 15002.
 */
public class NewProductEntry2 extends Activity implements OnItemSelectedListener, View.OnClickListener, TextWatcher, OnDateSetListener {
	
	/**
	 * Action and package set on the scanner intent so that it resolves to the app's own capture
	 * activity.
	 */
	private static final String SCANNER ="com.google.zxing.client.android.SCAN";
	private static final String PACKAGE = "com.lanvelix.qrinventory";
	private static final String SCAN_MODE = "SCAN_MODE";
	/**
	 * Request codes for startActivityForResult and for the permission request. The pending one is
	 * also saved under "reqCode" in preferences so the permission callback can rerun the right
	 * action.
	 */
	private static final int QR_SCAN = 3;
	private static final int IMAGE_CAPTURE = 1;
	private static final int IMAGE_PICK = 2;
	//views
	Button btnSubmit;
	LinearLayout mainLayout,propLayout;
	
	//globals 
	HashMap<String,String[]> responses;
	/**
	 * Last row read from the database cursor, with columns ID, name, selection flag, type,
	 * required flag and one value.
	 */
	String[] results;
	/**
	 * Next control number; after getDetails it equals the number of properties and the size of
	 * labels.
	 */
	int controlCounter;
	/**
	 * Allowed values of the property currently being read; replaced with a new list for each
	 * property, and that list becomes the adapter data of its spinner or suggestion box.
	 */
	ArrayList<String> properties;
	SharedPreferences prefs;
	String error,priv;
	private DataBaseHelper db;
	/**
	 * Property names in creation order, so labels.get(n) turns a control number back into the key
	 * for responses.
	 */
	ArrayList<String> labels;
	/**
	 * True when dates use day/month/year order, false for month/day/year.
	 */
	boolean df;
	GoogleDrive_2 gd;
	Handler mHandler;
	/**
	 * Non-null while a progress dialog is up for background work; SubmitData returns early while
	 * it is set.
	 */
	CustProgress pDialog;
	MultiRecordHandler xmlHandler;
	/**
	 * CopyID holds the item id to copy properties from until CopyDone clears it; xmlBody holds the
	 * XML built for submission.
	 */
	String CopyID,xmlBody;
	/**
	 * Permissions to request once the user dismisses the explanation dialog.
	 */
	String[] permissions;
	
	
	/**
	 * The copy-from row is added before getDetails so it sits above the property fields. The
	 * database must be open here because getDetails reads from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.new_product_entry2);
	    // Keeps the soft keyboard hidden until the user taps a field.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
	    // Only "Y" lets the user type into scan fields; anyone else can fill them only by
	    // scanning.
	    priv = prefs.getString("priv", "N");
	    mainLayout = (LinearLayout)this.findViewById(R.id.mainLayout4_2);
	    propLayout = (LinearLayout)this.findViewById(R.id.NewProductEntry2);
        btnSubmit = (Button)findViewById(R.id.btnSubmit4_2);
        btnSubmit.setOnClickListener(this);
        responses = new HashMap<String,String[]>();
        properties = new ArrayList<String>();
        labels = new ArrayList<String>();
        TextView tView = (TextView)findViewById(R.id.itemID4_2);
        tView.setText(prefs.getString("productID", ""));

        tView = (TextView)findViewById(R.id.itemName4_2);
        tView.setText(prefs.getString("productName", ""));
        df = prefs.getBoolean("changed_date", false);
        db = new DataBaseHelper(this);
		db.openDatabase();
        mHandler = new Handler(Looper.getMainLooper());
        pDialog = null;
        gd = null;
        CopyID = "";
        AddCopyFrom();
        getDetails();
	}

	/**
	 * Reopens the database if onStop closed it, so later code that uses db finds it open after the
	 * activity comes back into view.
	 */
	@Override
	public void onStart() {
		super.onStart();
		    if(db == null){
				db = new DataBaseHelper(this);
				db.openDatabase();
		    }
	}
	@Override
	public void onStop() {
		super.onStop();
		if(db != null){
			db.closeDatabase();
			db = null;
		}
	}
	/**
	 * Rows are grouped by property ID. The query returns one row per property value, so
	 * consecutive rows with the same ID add values to properties, and a new ID first builds the
	 * form for the previous property. For example, rows (7,Color,Blue) and (7,Color,Red), then
	 * (9,Size,null), give one Color control with two values and one Size control with none. The
	 * last property is built after the loop. Any exception stops reading, and rows already built
	 * stay on screen.
	 */
	private void getDetails(){
		// Index 5 is never written here: createForm copies the array, so each property starts with
		// an empty current value.
		String[] response={"","","","","",""};
		String group = prefs.getString("productGroup", "");
		String type = prefs.getString("productType", "product");
		String query;
		if(group != null && group.length()>0){
			// Properties with no group apply to every product; otherwise the group name is matched
			// as a substring. Double quotes are doubled so the name cannot end the SQL string
			// literal.
			query  = "select c_properties.ID,c_properties.prop_name,c_properties.selection,c_properties.type,c_properties.required,c_prop_values.prop_value from c_properties left join c_prop_values on c_properties.ID = c_prop_values.prop_id where (product_groups is null or product_groups = \"\" or product_groups like \"%"+group.replace("\"", "\"\"")+"%\")";
		}else{
			query  = "select c_properties.ID,c_properties.prop_name,c_properties.selection,c_properties.type,c_properties.required,c_prop_values.prop_value from c_properties left join c_prop_values on c_properties.ID = c_prop_values.prop_id where (product_groups is null or product_groups = \"\")";
		}
		
		// The product type limits the property types by a letter code. Types with no matching
		// branch add no type filter.
		if(type.equals("product")){
			query  +=" and (c_properties.product_type like \"%I%\") ";
		}else if(type.equals("asset") || type.equals("aassembly")){
			query  +=" and (c_properties.product_type like \"%A%\") ";
		}else if(type.equals("container")){
			query  +=" and (c_properties.product_type like \"%C%\") ";
		}
		query +=" order by c_properties.prop_name, c_prop_values.prop_value"; 
		String val="";
		controlCounter = 0;
		try {
			db.doSearch(query);
			while((results = db.getResult()) != null){
				if(results[0].equals(val)){
					// A property with no values comes back from the left join with a null value
					// column, which adds nothing to the list.
					if(results[5] != null){
						properties.add(results[5]);
					}
				}else{
					if(!val.equals("")){
						//create form with prev values
						createForm(response);
					}
					properties = new ArrayList<String>();
					if(results[5] != null){
						properties.add(results[5]);
					}
					for(int i=0;i<5;i++){
						response[i] = results[i]; 
					}
					val = results[0];
				}
			}
			if(!val.equals("")){
				//create form with prev values
				createForm(response);
			}
		} catch (Exception e) {
			// the form is left without custom properties
		}
		
	}
	/**
	 * Adds a label and a control for one property row. Image properties get a button row;
	 * selection "Y" gets a spinner; type date gets a read-only field with a picker button;
	 * anything else gets a text field, which has suggestions when selection is "H" and a scan
	 * button when the type is "scan". A value saved by an earlier submission under "cust_"+name
	 * pre-fills the control and becomes the starting current value.
	 */
	private void createForm(String[] response){
		LinearLayout.LayoutParams label_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		label_params.setMargins(dip(this,1), dip(this,1), dip(this,1), dip(this,2));

		LinearLayout.LayoutParams button2_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		button2_params.setMargins(dip(this,10), dip(this,1), dip(this,2), dip(this,20));
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.setMargins(dip(this,1), dip(this,1), dip(this,1), dip(this,20));
		
		LinearLayout.LayoutParams button_param = new LinearLayout.LayoutParams(dip(this,40), dip(this,40));
		button_param.setMargins(dip(this,0), dip(this,2), dip(this,20), dip(this,2));
		
		LinearLayout.LayoutParams paramLayout = new LinearLayout.LayoutParams(0, dip(this,40),(float) 1.0);
		paramLayout.setMargins(dip(this,0), dip(this,1), dip(this,2), dip(this,20));

		LinearLayout.LayoutParams button3_params = new LinearLayout.LayoutParams(dip(this,27), dip(this,27));
		button3_params.setMargins(dip(this,2), dip(this,9), dip(this,2), dip(this,3));

		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(this,40));
		param2.setMargins(dip(this,1), dip(this,1), dip(this,2), dip(this,20));
		
		// Works on a copy because getDetails reuses the same array for every property; without it
		// all entries in responses would share one array.
		String[] response2 = new String[response.length];
		for(int i=0;i<response.length;i++){
			response2[i] = response[i];
		}
		String key = "cust_"+response2[1];
		String curval = prefs.getString(key, "");
		TextView tView = new TextView(this);
		String label = response2[1];
		if(response2[3].equals("date")){
			if(df){
				label +=" (dd/mm/yyyy)";
			}else{
				label +=" (mm/dd/yyyy)";
			}
		}
		if(response2[4].equals("Y")){
			label +=" (*)";
		}
		label +=" : ";
		tView.setText(label);
		// The label is added for every property, image ones included, so its index stays equal to
		// controlCounter.
		labels.add(response2[1]);
		tView.setPadding(1,1,1,1);
		tView.setTextAppearance(R.style.FormLabel);
		tView.setLayoutParams(label_params);
		mainLayout.addView(tView);
		if(response2[3].equals("image")){
			//add buttons - take picture, pick image, delete image, show image
			responses.put(response2[1], response2);
			LinearLayout btnLayout = new LinearLayout(this);
			btnLayout.setLayoutParams(button2_params);
			btnLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Image properties use the n+2000 to n+6000 bands so that buttonListener, DeleteImage
			// and onActivityResult can find the buttons from the control number alone.
			btnLayout.setId(controlCounter+6000);
			ImageView buttonImg = new ImageView(this);
			buttonImg.setLayoutParams(button_param);
			buttonImg.setImageResource(R.drawable.buttonpicturephone);
			buttonImg.setScaleType(ImageView.ScaleType.CENTER);
			buttonImg.setId(controlCounter+2000);
			buttonImg.setOnClickListener(buttonListener);
			// The show and delete buttons start hidden; onActivityResult shows them once an image
			// is stored, and DeleteImage hides them again.
			buttonImg.setVisibility(View.INVISIBLE);
			btnLayout.addView(buttonImg);
			
			ImageView buttonImg2 = new ImageView(this);
			buttonImg2.setLayoutParams(button_param);
			buttonImg2.setImageResource(R.drawable.buttoncamera);
			buttonImg2.setScaleType(ImageView.ScaleType.CENTER);
			buttonImg2.setId(controlCounter+3000);
			buttonImg2.setOnClickListener(buttonListener);
			btnLayout.addView(buttonImg2);
			
			ImageView buttonImg3 = new ImageView(this);
			buttonImg3.setLayoutParams(button_param);
			buttonImg3.setImageResource(R.drawable.buttonpickimage);
			buttonImg3.setScaleType(ImageView.ScaleType.CENTER);
			buttonImg3.setId(controlCounter+4000);
			buttonImg3.setOnClickListener(buttonListener);
			btnLayout.addView(buttonImg3);
			
			ImageView buttonImg4 = new ImageView(this);
			buttonImg4.setLayoutParams(button_param);
			buttonImg4.setImageResource(R.drawable.btn_trashcan);
			buttonImg4.setScaleType(ImageView.ScaleType.CENTER);
			buttonImg4.setId(controlCounter+5000);
			buttonImg4.setOnClickListener(buttonListener);
			buttonImg4.setVisibility(View.INVISIBLE);
			btnLayout.addView(buttonImg4);
			mainLayout.addView(btnLayout);
			// This branch returns early, so it has to advance the counter itself.
			controlCounter++;
			return;
		}
		if(response2[2].equals("Y")){
			//select  drop-down
			Spinner spinner = new Spinner(this);
			spinner.setId(controlCounter);
			spinner.setLayoutParams(param);
			mainLayout.addView(spinner);
			// The placeholder at position 0 makes selection index 0 mean "no value" in
			// onItemSelected, and it shifts each real value up by one position.
			properties.add(0,"Please, select");
			ArrayAdapter adapter = new ArrayAdapter(this,R.layout.simple_spinner_dropdown_item2,properties);
			adapter.setDropDownViewResource(com.lanvelix.qrinventory.R.layout.simple_spinner_dropdown_item3);
			spinner.setAdapter(adapter);
			// The saved value is used only if it is still one of the allowed values; otherwise the
			// spinner stays on the placeholder and the current value stays empty.
			if(curval.length() >0){
				for(int i=0;i<properties.size();i++){
					if(curval.equals(properties.get(i))){
						spinner.setSelection(i);
						response2[5] = curval;
						break;
					}
				}
			}
			responses.put(response2[1], response2);
			spinner.setOnItemSelectedListener(this);
		}else{
			// A date field is a plain TextView, so it changes only through the picker button, a
			// copy or a scan; its id n+100 is what onDateSet reaches as DateTag minus 400.
			if(response2[3].equals("date")){
				TextView autoComplete = new TextView(this);
				autoComplete.setId(controlCounter+100);
				autoComplete.setPadding(1,1,1,1);
				autoComplete.setTextAppearance(R.style.FormEdit);
				if(curval.length() > 0){
					autoComplete.setText(curval);
					response2[5] = curval;
				}else{
					// Placeholder text only; the current value stays empty until a date is picked.
					autoComplete.setText("Select date");
				}
				responses.put(response2[1], response2);
				LinearLayout pLayout = new LinearLayout(this);
				pLayout.setOrientation(LinearLayout.HORIZONTAL);
				pLayout.setLayoutParams(param);
				autoComplete.setLayoutParams(paramLayout);
				pLayout.addView(autoComplete);
				ImageView imgButton = new ImageView(this);
				imgButton.setLayoutParams(button3_params);
				imgButton.setImageResource(R.drawable.down_arrow_sm);
				imgButton.setScaleType(ImageView.ScaleType.CENTER);
				imgButton.setId(controlCounter+500);
				imgButton.setOnClickListener(datelistener);
				pLayout.addView(imgButton);
				mainLayout.addView(pLayout);
			}else{
				AutoCompleteTextView autoComplete = new AutoCompleteTextView(this);
				autoComplete.setOnFocusChangeListener(focusListener);
				if(response2[2].equals("H")){
					autoComplete.addTextChangedListener(this);
					// Suggestions from the property's value list appear after the first typed
					// character.
					autoComplete.setThreshold(1);
					ArrayAdapter adapter2 = new ArrayAdapter(this,R.layout.simple_spinner_dropdown_item3 ,properties);
					autoComplete.setAdapter(adapter2);
				}
				autoComplete.setId(controlCounter+100);
				autoComplete.setTextAppearance(R.style.FormEdit);
				autoComplete.setBackgroundResource(R.drawable.bg_edittext);
				if(curval.length() > 0){
					autoComplete.setText(curval);
					response2[5] = curval;
				}
				responses.put(response2[1], response2);
				// Typing is recorded through editorListener, which writes the focused field's text
				// into responses.
				autoComplete.addTextChangedListener(editorListener);
				if(!response2[3].equals("scan")){
					autoComplete.setLayoutParams(param2);
					if(response2[3].equals("number")){
						autoComplete.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					}
					mainLayout.addView(autoComplete);
				}else{
					//add qr scan button
					if(!priv.equals("Y")){
						autoComplete.setEnabled(false);
					}
					LinearLayout pLayout = new LinearLayout(this);
					pLayout.setOrientation(LinearLayout.HORIZONTAL);
					pLayout.setLayoutParams(param);
					autoComplete.setLayoutParams(paramLayout);
					pLayout.addView(autoComplete);
					ImageView imgButton = new ImageView(this);
					imgButton.setLayoutParams(button3_params);
					imgButton.setImageResource(R.drawable.btn_qr);
					imgButton.setScaleType(ImageView.ScaleType.CENTER);
					imgButton.setId(controlCounter+500);
					imgButton.setOnClickListener(qrlistener);
					pLayout.addView(imgButton);
					mainLayout.addView(pLayout);
				}
			}
		}
		controlCounter++;
		
	}
	/**
	 * Adds the "Copy Properties From" row: a text field (15000) for an item id, a scan button
	 * (15001) that fills CopyID straight from a scan, and a go button (15002) that copies using
	 * the typed id.
	 */
	private void AddCopyFrom(){
		LinearLayout.LayoutParams label_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		label_params.setMargins(dip(this,1), dip(this,1), dip(this,1), dip(this,2));
		
		LinearLayout.LayoutParams paramLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramLayout.setMargins(dip(this,1), dip(this,1), dip(this,1), dip(this,25));
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, dip(this,40),(float) 1.0);
		param.setMargins(dip(this,0), dip(this,1), dip(this,2), dip(this,20));

		LinearLayout.LayoutParams button_param = new LinearLayout.LayoutParams(dip(this,27), dip(this,27));
		button_param.setMargins(dip(this,2), dip(this,9), dip(this,9), dip(this,3));
		
		TextView tView = new TextView(this);
		String label = "Copy Properties From:";
		tView.setText(label);
		tView.setPadding(1,1,1,1);
		tView.setTextAppearance(R.style.NormalText);
		tView.setLayoutParams(label_params);
		mainLayout.addView(tView);	
		EditText edittext = new EditText(this);
		edittext.setId(15000);
		edittext.setTextAppearance(R.style.FormEdit);
		edittext.setBackgroundResource(R.drawable.bg_edittext);
		LinearLayout horLayout = new LinearLayout(this);
        horLayout.setOrientation(LinearLayout.HORIZONTAL);
        horLayout.setLayoutParams(paramLayout);
        edittext.setLayoutParams(param);
        horLayout.addView(edittext);
        ImageView imgButton = new ImageView(this);
		imgButton.setLayoutParams(button_param);
		imgButton.setImageResource(R.drawable.btn_qr);
		imgButton.setScaleType(ImageView.ScaleType.CENTER);
		imgButton.setId(15001);
		imgButton.setOnClickListener(qrlistener);
        horLayout.addView(imgButton);
        ImageView imgButton2 = new ImageView(this);
        imgButton2.setLayoutParams(button_param);
        imgButton2.setImageResource(R.drawable.go_icon2);
        imgButton2.setScaleType(ImageView.ScaleType.CENTER);
        imgButton2.setId(15002);
        imgButton2.setOnClickListener(this);
        horLayout.addView(imgButton2);
        mainLayout.addView( horLayout);
        
		
	}

	/**
	 * Converts density-independent pixels to pixels, rounding to nearest. For example, 10 dp at
	 * density 2.0 gives 20.5, which becomes 20; 1 dp at density 1.5 gives exactly 2.
	 */
	private int dip(Context context, int dipValue) {
	    float reSize = context.getResources().getDisplayMetrics().density;
	    return (int) ((dipValue * reSize) + 0.5f);
	}

	
	/**
	 * Handles the submit button and the copy-from go button (15002); other views use their own
	 * listeners.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnSubmit4_2){
			SubmitData();
		}else if(v.getId() == 15002){
			//copy properties
			EditText editText = (EditText)mainLayout.findViewById(15000);
			if(editText == null){
				new ShowAlert().alert("Cannot find edit text", this, btnSubmit);
				return;
			}
			String ID = editText.getText().toString();
			if(ID.length() == 0){
				new ShowAlert().alert("Please enter item id or scan it in to copy properties", this, btnSubmit);
				return;
			}
			CopyID = ID;
			FillFields();
		}
	}
	/**
	 * Shows a progress dialog, runs DoCopy on a new thread, then posts back to the main thread to
	 * dismiss the dialog and call CopyDone. The dialog is cleared before CopyDone so later actions
	 * are not blocked.
	 */
	private void FillFields(){
		pDialog = new CustProgress(this);
		pDialog.setMessage("Copying Properties...");
		pDialog.showDialog();
		// Copy the properties in the background
		Thread copyThread = new Thread() {
			public void run() {
				DoCopy();
				mHandler.post(new Runnable() {
					public void run() {
						pDialog.dismissDialog();
						pDialog = null;
						CopyDone();
					}
				});
			}
		};
		copyThread.start();
	}
	/**
	 * Runs off the main thread. It fetches the properties of item CopyID as XML records into
	 * xmlHandler. Any failure is reported only through error, which CopyDone reads.
	 */
	private void DoCopy(){
		error="";
		if(CopyID.length() ==0){
			error = "Cannot read item id to copy properties from";
			return;
		}
		String body,u;
		String EnterCodeURL = prefs.getString("EnterCodeURL", "");
		String login = prefs.getString("login", "");
		// A stored base URL that does not start with "http" is treated as unset, and the default
		// server and path are used instead.
		if(!EnterCodeURL.startsWith("http")){
			u="https://qrinventory.example:8443"+"/QRInventoryWebv2/get_properties_to_copy";
		}else{
			u=EnterCodeURL+"/QRInventoryWeb/get_properties_to_copy";
		}
		try {
			// Form-encoded body with the login as "a" and the source item id as "ID".
			body = "a="+URLEncoder.encode(login, "UTF-8")+"&ID="+URLEncoder.encode(CopyID, "UTF-8");
		} catch (Exception e) {
			error = "Cannot encode url string.";
			return;
		}
		PostXML app_post = new PostXML(u,body,"form");
		try { 
			app_post.post();
		} catch (Exception e) {
			app_post.disconnect();
			error = "Error obtaining properties: "+e.getMessage()+";body="+body;
			return;
		}
		// Each "record" element becomes one map in xmlHandler.list; InsertValues reads its name,
		// value and selection entries.
		xmlHandler = new MultiRecordHandler("record");
		GenericParser  genericParser = new GenericParser(app_post.in,xmlHandler);
		try {
			genericParser.parse();
		} catch (Exception e) {
			app_post.disconnect();
			error = "Error parsing server response: "+e.getMessage();
			return;
		}
		app_post.disconnect();
		// Server-side errors arrive inside the parsed XML rather than as exceptions.
		if(xmlHandler.error.trim().length()>0){
			error="received error from server: "+xmlHandler.error.trim();
		}
		
	}
	/**
	 * Runs on the main thread after DoCopy. CopyID is cleared whether or not the copy worked, so
	 * the next copy must supply a new id.
	 */
	private void CopyDone(){
		CopyID = "";
		if(error.length()>0){
			new ShowAlert().alert(error, this, btnSubmit);
			return;
		}
		InsertValues();
	}
	/**
	 * Applies copied records to the form by property name. Names not on this form, and image
	 * properties, are skipped. The value is stored in responses first and then shown, so it is
	 * kept even if the control cannot be found.
	 */
	private void InsertValues(){
		//details of a particular item
		HashMap<String,String> map;
    	Spinner spinner;
    	for(int i=0;i<xmlHandler.list.size();i++){
    		map = xmlHandler.list.get(i);
			String name = map.get("name").trim(), value = map.get("value").trim();
			String selection = map.get("selection").trim();
			String[] response = responses.get(name);
			// image properties have no field to copy into
			if(response != null && !response[3].equals("image")){
				response[5] = value;
				responses.put(name, response);
				int index = -1;
				for(int j=0;j<labels.size();j++){
					if(labels.get(j).equals(name)){
						index = j;
						break;		
					}
				}
				// The label index is the control number: the spinner's id for selection
				// properties, or that number plus 100 for the text field.
				if(index >= 0){
					if(selection.startsWith("Y")){
						//set spinner value
						spinner = (Spinner)mainLayout.findViewById(index);
						if(spinner == null){
							new ShowAlert().alert("Cannot find spinner", this, btnSubmit);
							return;
						}
						Adapter adapter = spinner.getAdapter();
						int count = adapter.getCount();
						String current;
						// A value that is not in the spinner's list falls back to position 0, the
						// placeholder, and onItemSelected then records an empty value.
						index = 0;
						for(int j=0;j<count;j++){
							current = (String)adapter.getItem(j);
							if(current.equals(value)){
								index = j;
								break;
							}
						}
						spinner.setSelection(index);
					}else{
						//text view
						index +=100;
						TextView editView = (TextView)mainLayout.findViewById(index);
						if(editView == null){
							new ShowAlert().alert("Cannot find spinner", this, btnSubmit);
							return;
						}
						// Newlines are turned into spaces because the form's text fields hold a
						// single line.
						value = value.replace('\n', ' ');
						editView.setText(value);
					}
				}
			}
    	}
	
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
		if(db != null){
			db.closeDatabase();
			db = null;
		}
    }
	/**
	 * The activity itself is attached as a watcher to "H" suggestion fields, but these three
	 * callbacks do nothing; typed text is recorded by editorListener.
	 */
	@Override
	public void afterTextChanged(Editable arg0) {
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	/**
	 * The spinner's id is its control number, which leads to the property name. Position 0 is the
	 * placeholder, so it stores an empty value.
	 */
	@Override
	public void onItemSelected(AdapterView<?> spinner, View arg1, int selection,
			long arg3) {
		String value="";
		if(selection >0){
			value = spinner.getSelectedItem().toString();
		}
		int id = spinner.getId();
		String key = labels.get(id);
		String[] response = responses.get(key);
		response[5] = value.trim();
		responses.put(key, response);	
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	/**
	 * Writes a field's trimmed text into responses. Only ids 100 to 500, the text and date field
	 * band, are mapped; anything else is ignored. For example, id 103 maps to labels.get(3).
	 */
	private void recordText(TextView editView){
		String text = editView.getText().toString();
		int id = editView.getId();
		String key;
		if(id >= 100 && id <= 500){
			id = id -100;
			key = labels.get(id);
			String[] response = responses.get(key);
			response[5] = text.trim();
			responses.put(key, response);
		}
	}
	// Implement TextWatcher
    TextWatcher editorListener = new TextWatcher(){
        public void afterTextChanged(Editable s) {
            TextView editView = (TextView)getCurrentFocus();
            if(editView == null)return;
            recordText(editView);
        }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
};
	
	/**
	 * Validates the current values, saves the non-empty ones as "cust_" preferences to pre-fill
	 * the next form, and then submits. Checks stop at the first failing property, in the map's
	 * iteration order rather than screen order. With no non-empty values nothing is sent and
	 * ProductEntry opens directly. Otherwise images are uploaded first if any exist, and the
	 * progress dialog stays open through both steps.
	 */
	private void SubmitData(){
		if(pDialog != null)return;
		String id = prefs.getString("productID", "");
		if(id.equals("")){
			new ShowAlert().alert("Cannot read product ID", this, btnSubmit);
			return;
		}
		int count = 0;
		Editor editor = prefs.edit();
		for (String key : responses.keySet()) {
			//key = name, value - array
			String[] response = responses.get(key);
			if(response[4].equals("Y")){
				//field required
				if(response[5].equals("")){
					//error - can't be empty
					new ShowAlert().alert("Field "+response[1]+" is required - please "+ " fill it out", this, btnSubmit);
					return;
				}
			}
			// Date and number formats are checked only for free-entry fields; spinner values come
			// from the allowed list.
			if(!response[2].equals("Y") && response[3].equals("date")){
				if(!DateManager.check_date(response[5], df)){
					new ShowAlert().alert("Please enter dates in "+(df?"dd/mm/yyyy":"mm/dd/yyyy")+" format", this, btnSubmit);
					return;
				}
			}
			if(!response[2].equals("Y") && response[3].equals("number")){
				if(!DateManager.check_num(response[5])){
					new ShowAlert().alert("Please enter a number in "+response[1]+" field", this, btnSubmit);
					return;
				}
			}
			// This cleaned copy is used only for the count and the saved preference; responses
			// keeps the raw value that MakeXML sends.
			String val = response[5].replace('"', '\'').replace("&", "and").replace("<", "").replace(">", "").replace(";", "");
			if(val.length()>0){
				count++;
				// Image file names are not saved as defaults, so a new form never starts with an
				// earlier image.
				if(!response[3].equals("image")){
					editor.putString("cust_"+response[1], val);
				}
			}
		}
		if(count>0)editor.commit();
		if(count == 0){
			Intent intent = new Intent(this, ProductEntry.class);
			startActivity(intent);
		}else{
			pDialog = new CustProgress(this);
			pDialog.setMessage("Checking Images...");
			pDialog.showDialog();
			if(HasImages() == 1){
				SendImages();
			}else{
				SubmitTransaction2();
			}
		}
	}
	/**
	 * Opens the image of the property whose show button was tapped, passing the stored file name
	 * through preferences. An id outside the known controls or an empty value does nothing.
	 */
	private void ShowImage(int id){
		int index = id-2000;
		if(index < 0 || index > labels.size()-1){
			return;
		}
		String key = labels.get(index);
		String[] response = responses.get(key);
		String fname = response[5];
		if(fname.length() == 0){
			return;
		}
		Editor editor = prefs.edit();
		editor.putString("FileName", fname);editor.putString("FileID","");
		editor.commit();
		Intent intent = new Intent(this,ItemImage.class);
		startActivity(intent);
		
	}
	/**
	 * Without camera permission, this saves IMAGE_CAPTURE as the pending request and explains why
	 * the permission is needed; the grant callback calls this method again. With permission, it
	 * launches the camera to write into a new file in the app's files directory. The name goes
	 * into preferences because onActivityResult needs it to find the file.
	 */
	private void TakePhoto(){
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED ) {
			permissions = new String[1];
			permissions[0] = Manifest.permission.CAMERA;
			Editor editor = prefs.edit();
			editor.putInt("reqCode", IMAGE_CAPTURE);
			editor.commit();
			ShowAlertDialog("Camera Permissions Is Required", "QR Inventory needs a camera permission in order to take or pick  photos. After you dismiss this dialog, you will be shown missing permission(s) request dialog(s) - please grant these permissions.");
		} else {
			// A random UUID with underscores instead of hyphens gives each capture a unique file
			// name.
			String fname = UUID.randomUUID().toString().replace("-", "_")+".jpeg";
			Editor editor = prefs.edit();
	    	editor.putString("imagePath", fname).commit();
			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
		            FileProvider.getUriForFile(
		                    this,
		                    "qrinventory.provider",
		                    new File(getFilesDir().getAbsolutePath()+"/"+fname)));
			cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(cameraIntent, IMAGE_CAPTURE);
		}

	}
	/**
	 * The permission for reading images depends on the API level: READ_MEDIA_IMAGES from API 33
	 * and READ_EXTERNAL_STORAGE before that. Camera permission is required here as well. Once both
	 * are granted, a JPEG picker is opened.
	 */
	private void SelectPhoto(){
		String imagePermission;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			imagePermission =  Manifest.permission.READ_MEDIA_IMAGES;
		}else {
			imagePermission =  Manifest.permission.READ_EXTERNAL_STORAGE;
		}
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED ) || (ContextCompat.checkSelfPermission(this,imagePermission)
				!= PackageManager.PERMISSION_GRANTED) ) {
			permissions = new String[2];
			permissions[0] = Manifest.permission.CAMERA;
			permissions[1] = imagePermission;
			Editor editor = prefs.edit();
			editor.putInt("reqCode", IMAGE_PICK);
			editor.commit();
			ShowAlertDialog("Camera And Read External Files Permissions Is Required", "QR Inventory needs a camera permission and an option to read your camera images in order to pick  photos. After you dismiss this dialog, you will be shown missing permission(s) request dialog(s) - please grant these permissions.");
		} else {
			Intent gintent = new Intent(Intent.ACTION_PICK,
					 android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			gintent.setType("image/jpeg");
			startActivityForResult(gintent, IMAGE_PICK);
		}
	}
	/**
	 * The trash button id minus 5000 gives the control number. The property's value is cleared and
	 * its stored file deleted, then the show and delete buttons are hidden again. An empty value
	 * does nothing.
	 */
	private void DeleteImage(int id){
		int index = id-5000;
		String key = labels.get(index);
		String[] response = responses.get(key);
		String fname = response[5];
		if(fname.length() == 0){
			return;
		}
		response[5] ="";
		responses.put(key, response);
		FilesManager.deleteFile(getFilesDir().getAbsolutePath()+"/"+fname);
		LinearLayout linearLayout = (LinearLayout)findViewById(index+6000);
		if(linearLayout == null){
			new ShowAlert().alert("Cannot find linear layout", this, btnSubmit);
			return;
		}
		ImageView buttonImg = (ImageView)linearLayout.findViewById(index+2000);
		ImageView buttonImg4 = (ImageView)linearLayout.findViewById(index+5000);
		if(buttonImg == null || buttonImg4 == null){
			new ShowAlert().alert("Cannot find buttons", this, btnSubmit);
			return;
		}
		buttonImg.setVisibility(View.INVISIBLE);
		buttonImg4.setVisibility(View.INVISIBLE);
	}
	/**
	 * Scan results are routed by the ScanTag saved when the scan started: 15001 starts a copy from
	 * the scanned id, and 500 and up is a field's scan button, whose field is that id minus 400.
	 * Image results are copied into a new file in the app's files directory and assigned to the
	 * property whose control number was saved as "controlCounter". The show and delete buttons
	 * then appear.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == QR_SCAN) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				contents = Utilities.GetID(contents);
				int id = prefs.getInt("ScanTag",0);
				if(id == 15001){
					CopyID = contents;
				  	FillFields();
				}else if(id >= 500){
					id = id-400;
					TextView view = (TextView)findViewById(id);
					if(view != null){
						view.setText(contents);
						recordText(view);
					}
				}

			}
			return;
		}
		// Scan results returned above, so a cancel here comes from the camera or the picker and
		// leaves the form unchanged.
		if (resultCode == RESULT_CANCELED)  return;
		String fpath="";
		// The camera's temporary file is deleted after it is copied, but a picked gallery file
		// belongs to the user and is kept (delete is set to false below).
		boolean delete=true;
		if(requestCode==IMAGE_CAPTURE){

			fpath = getFilesDir().getAbsolutePath()+"/"+
		    	    prefs.getString("imagePath", "");
			if(!FilesManager.fileExistsNoPrefix(fpath)){
			   new ShowAlert().alert("File  does not exist or empty. It might happen in a low memory situation - please turn off running applications that you do not use and try again.", this, btnSubmit);
			   return;
		    }
		}
		if(requestCode==IMAGE_PICK){
			Uri picUri = intent.getData();
			fpath = picUri.getPath();
			// A path containing "https:" points to a remote image and is refused.
			if(fpath.indexOf("https:")>=0){
				new ShowAlert().alert("Please pick images using Gallery application!", this, btnSubmit);
				return;
			}
			File externalFilesDir = getApplication().getApplicationContext().getExternalFilesDir(fpath);

		    // A path outside the directory returned for it is resolved to a file path through the
		    // media store's DATA column.
		    if (!fpath.startsWith(externalFilesDir.getAbsolutePath())) {
			   // resolve the real file path through the media store
			   String [] projection={MediaStore.Images.Media.DATA};
		       Cursor cursor =  getContentResolver().query(picUri, projection, null, null, null);
		       cursor.moveToFirst();
		       int columnIndex = cursor.getColumnIndex(projection[0]);
		       fpath = cursor.getString(columnIndex);
		       cursor.close();
		    }
		    if(fpath.indexOf("https:")>=0){
				new ShowAlert().alert("Please pick images from camera!", this, btnSubmit);
				return;
			}
		    if(!FilesManager.fileExistsNoPrefix(fpath)){
			   new ShowAlert().alert("File  does not exist or empty. It might happen in a low memory situation - please turn off running applications that you do not use and try again.", this, btnSubmit);
			   return;
		    }
		    // The extension must be jpeg or jpg in any case. For "/pics/IMG_1.JPG" the text after
		    // the last dot is "JPG", which matches; lastPoint of 0 or -1 means there is no usable
		    // extension.
		    int lastPoint = fpath.lastIndexOf('.');
			if(lastPoint <=0){
				new ShowAlert().alert("Please pick only images!..", this, btnSubmit);
				return;
			}else if((fpath.substring(lastPoint+1)).compareToIgnoreCase("jpeg") != 0 && (fpath.substring(lastPoint+1)).compareToIgnoreCase("jpg") != 0){
				new ShowAlert().alert("Please pick only camera photos!", this, btnSubmit);
				return;
		    }
			delete=false;

	   }
	   if(fpath.length() == 0)return;
	   // The image is stored under a new random name, so deleting or replacing it later never
	   // touches the source file.
	   String child = UUID.randomUUID().toString().replace("-", "_")+".jpeg";
		try{
				FilesManager.WriteImage(fpath, getFilesDir().getAbsolutePath()+"/"+child);
		 }catch(Exception e){
			 new ShowAlert().alert("Cannot write image: "+e.getMessage(),
			 this, btnSubmit);
			 if(delete)FilesManager.deleteFileNoPrefix(fpath);
			 return;
		 }
		 if(delete)FilesManager.deleteFileNoPrefix(fpath);
		 // The control number was saved by buttonListener before the camera or picker was
		 // launched, because this callback is not told which property it serves.
		 int index = prefs.getInt("controlCounter",-1);
		 if(index <0){
				new ShowAlert().alert("Cannot retreive control id", this, btnSubmit);
				return;
		 }
		 String key = labels.get(index);
		 String[] response = responses.get(key);
		 response[5] = child;
		 responses.put(key, response);
		 LinearLayout linearLayout = (LinearLayout)findViewById(index+6000);
		 if(linearLayout == null){
				new ShowAlert().alert("Cannot find linear layout", this, btnSubmit);
				return;
		 }
		 ImageView buttonImg = (ImageView)linearLayout.findViewById(index+2000);
		 ImageView buttonImg4 = (ImageView)linearLayout.findViewById(index+5000);
		 if(buttonImg == null || buttonImg4 == null){
				new ShowAlert().alert("Cannot find buttons", this, btnSubmit);
				return;
		 }
		 buttonImg.setVisibility(View.VISIBLE);
		 buttonImg4.setVisibility(View.VISIBLE);
	 }
    /**
     * Accepts field scan buttons (500 to 999) and the copy-from scan button (15001). The id is
     * saved in preferences before scanning so onActivityResult can tell where the result goes.
     */
    private Button.OnClickListener qrlistener = new Button.OnClickListener() {
    	public void onClick(View v) {
    		int id = v.getId();
    		if((id >= 500 && id < 1000) || id == 15001 ){
    			//qr codes scans with tags 500 and up or copy from
    			Editor editor = prefs.edit();
        		editor.putInt("ScanTag", id).commit();
    			doScan();
    		}
	    }
	  };
	  /**
	   * Saves the button id as DateTag, because onDateSet is not told which field opened the
	   * picker.
	   */
	  private Button.OnClickListener datelistener = new Button.OnClickListener() {
		    public void onClick(View v) {
	    		int id = v.getId();
	    		if(id >= 500 && id < 1000){
	    			Editor editor = prefs.edit();
	        		editor.putInt("DateTag", id).commit();
	    			showDatePicker(id);
	    		}
		    }
	  };
	  /**
	   * Sends image button taps by id band: show 2000s, camera 3000s, gallery 4000s, delete 5000s.
	   * For camera and gallery, the control number is saved under the preference key
	   * "controlCounter", separate from the field of the same name, before the activity for a
	   * result starts.
	   */
	  private Button.OnClickListener buttonListener = new Button.OnClickListener() {
		    public void onClick(View v) {
	    		int id = v.getId();
	    		if(id >= 2000 && id < 3000){
		  	      ShowImage(id);
	    		}else if(id >= 3000 && id < 4000){
	    			//camera
	    			id = id-3000;
	    			Editor editor = prefs.edit();
	        		editor.putInt("controlCounter", id).commit();
		  	      TakePhoto();
	    		}else if(id >= 4000 && id < 5000){
	    			//gallery
	    			id = id-4000;
	    			Editor editor = prefs.edit();
	        		editor.putInt("controlCounter", id).commit();
	        		SelectPhoto();
	    		}else if(id >= 5000 && id < 6000){
	    			DeleteImage(id);
	    		}
		    }
	  };
	  /**
	   * Swaps the text field background to show which field has focus.
	   */
	  private OnFocusChangeListener focusListener = new OnFocusChangeListener()  {
		    public void onFocusChange(View v, boolean hasFocus) {
		        TextView tv = (TextView)v;
		        if (hasFocus) {
		        	tv.setBackground(getDrawable(R.drawable.bg_edittext_focus));
		        } else {
		        	tv.setBackground(getDrawable(R.drawable.bg_edittext));
		        }
		    }
		};
		/**
		 * Returns 1 if any image property has a stored file name, otherwise 0.
		 */
		private int HasImages(){
			for (String key : responses.keySet()) {
				//key = name, value - array
				String[] response = responses.get(key);
				if(response[3].equals("image")){
					if(!response[5].equals("")){
						return 1;
					}
				}
			}
			return 0;
		}
		/**
		 * Uploads on a new thread and calls ImagesDone on the main thread. The progress dialog
		 * from SubmitData stays open, and only its message changes.
		 */
		private void SendImages(){
			error="";
			pDialog.setMessage("Uploading Images...");
			// Upload the images in the background
			Thread imageThread = new Thread() {
				public void run() {
					DoSendImages();
					mHandler.post(new Runnable() {
						public void run() {
						   ImagesDone();
						}
					});
				}
			};
			imageThread.start();
		}
		/**
		 * Runs off the main thread. It gets a token, then uploads every stored image file name in
		 * one call. gd is kept in the field because MakeXML reads its filedata map afterwards.
		 * Failures are reported only through error.
		 */
		private void DoSendImages(){
			gd = new GoogleDrive_2(this);
			try {
				gd.getToken();
			} catch (Exception e) {
				error = e.getMessage();
				return;
			}
			ArrayList<String> lst = new ArrayList<String>();
			for (String key : responses.keySet()) {
				//key = name, value - array
				String[] response = responses.get(key);
				if(response[3].equals("image")){
					if(!response[5].equals("")){
						lst.add(response[5]);     //only image names
					}
				}
			}
			if(lst.size() == 0)return;
			try {
				gd.SendImageData(lst);
			} catch (Exception e) {
				error = "Error uploading images: "+e.getMessage();
				return;
			}
		}
		/**
		 * On error, this closes the dialog so SubmitData can run again. On success, the dialog
		 * stays open for the data submission.
		 */
		private void ImagesDone(){
			if(!error.equals("")){
				pDialog.dismissDialog();
				pDialog = null;
				new ShowAlert().alert(error, this, btnSubmit);
				return;
			}
			SubmitTransaction2();
		}
		/**
		 * Builds the XML and posts it on a new thread; the post is skipped if building failed.
		 * Back on the main thread, the dialog is dismissed and TransactionDone reports the result.
		 */
		private void SubmitTransaction2(){
			xmlBody="";
			error="";
			pDialog.setMessage("Submitting Data...");
			// Build and submit the data in the background
			Thread dataThread = new Thread() {
				public void run() {
					MakeXML();
					if(error.equals("")){
						doSubmitTransaction();
					}
					mHandler.post(new Runnable() {
						public void run() {
						   pDialog.dismissDialog();
						   pDialog = null;
						   TransactionDone();
						}
					});
				}
			};
			dataThread.start();
		}
		/**
		 * Writes one record per property with a non-empty value: its ID, its escaped value and its
		 * type. Text values first lose quotes, ampersands and angle brackets, so A&B "x" becomes
		 * AB x. An image value is replaced by the entry that gd.filedata holds for its file name,
		 * and is skipped if there is none.
		 */
		private void MakeXML(){
			String login = prefs.getString("login", "");
			String prodId = prefs.getString("productID","");
			if(login.length() == 0 || prodId.length() == 0){
				error="Cannot get login or id info";
				return;
			}
			xmlBody="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n";
			xmlBody+= "<login>"+TextUtils.htmlEncode(login)+"</login>\n";
			xmlBody+= "<product_id>"+TextUtils.htmlEncode(prodId)+"</product_id>\n";
			for (String key : responses.keySet()) {
			//	key = name, value - array
				String[] response = responses.get(key);
				String text;
				if(response[3].equals("text")){
					text = response[5].replaceAll("[\"'&<>]", "");
				}else{
					text = response[5];
				}
				if(!text.equals("")){
					if(response[3].equals("image")){
						if(gd != null && gd.filedata != null){
							text = gd.filedata.get(response[5]);
						}
					}
					if(text != null && !text.equals("")){
						xmlBody+="<record>";
						xmlBody+="<prop_id>"+response[0]+"</prop_id>\n";
						xmlBody+="<value>"+TextUtils.htmlEncode(text)+"</value>\n";
						xmlBody+="<type>"+response[3]+"</type>\n";
						xmlBody+="</record>";
					}
				}
			}
			xmlBody+="</root>";
		}
		/**
		 * Posts xmlBody. A reply starting "ERROR:" is reported with the text after that prefix, so
		 * "ERROR:bad id" becomes "Error submitting data: bad id". A reply starting "OK" is
		 * success, and any other reply is an error.
		 */
		private void doSubmitTransaction(){
			String body,u;
			String EnterCodeURL = prefs.getString("EnterCodeURL", "");
			if(!EnterCodeURL.startsWith("http")){
				u="https://qrinventory.example:8443"+"/QRInventoryWebv2/submit_custom_fields";
			}else{
				u=EnterCodeURL+"/QRInventoryWeb/submit_custom_fields";
			}
			PostXML app_post = new PostXML(u,xmlBody,"xml");
			try { 
				app_post.post();
			} catch (Exception e) {
				app_post.disconnect();
				error = "Error getting info from the server: "+e.getMessage();
				return;
			}
			try {
				body = StreamToString.convertStreamToString(app_post.in);
			} catch (Exception e) {
				app_post.disconnect();
				error = "Error parsing server response: "+e.getMessage();
				return;
			}
			app_post.disconnect();
			if(body.startsWith("ERROR:")){
				error = "Error submitting data: "+body.substring(6);
				return;
			}else{
				if(!body.startsWith("OK")){
					error = "Unknown error during connection - invalid response.";
				}
			}
			
		}
		/**
		 * On success, goes back to ProductEntry; on failure, shows the error and leaves the form
		 * as it is.
		 */
		private void TransactionDone(){
			if(!error.equals("")){
				new ShowAlert().alert(error, this, btnSubmit);
				return;
			}
			Intent intent = new Intent(this, ProductEntry.class);
			startActivity(intent);
		}
		/**
		 * Opens the picker on the field's stored date, read in the order set by df. With df true,
		 * "05/03/2024" gives day 5, month index 2 and year 2024. If there is no stored value, or
		 * it does not have three parts, today's date is used.
		 */
		private void showDatePicker(int id){
			if(id >= 500 && id <= 1000){
				int i = id - 500;
				int day=0,month=0,year=0;
				String key = labels.get(i);
				String[] response = responses.get(key);
				if(response[5].length() > 0){
					String [] dateVals = response[5].split("/");
					if(dateVals.length == 3){
						if(df){
							day = Integer.parseInt(dateVals[0]);
							month = Integer.parseInt(dateVals[1])-1;
						}else{
							month = Integer.parseInt(dateVals[0])-1;
							day = Integer.parseInt(dateVals[1]);
						}
						year= Integer.parseInt(dateVals[2]);
					}
				}
				// month is zero-based, so only day and year mark a missing date
				if(day == 0 || year == 0){
					final Calendar c = Calendar.getInstance();
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
		            day = c.get(Calendar.DAY_OF_MONTH);
				}
				DatePickerDialog dialog = new DatePickerDialog(this,this, year, month, day);
			    dialog.show();
			}
		}

		/**
		 * DateTag minus 400 is the date field's id, and 100 less again is the control number. The
		 * month from the picker is zero-based, so it is incremented first. Day and month are
		 * padded to two digits: with df false, monthOfYear 0 and day 7 in 2024 give "01/07/2024".
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			int id = prefs.getInt("DateTag", 0);
			if(id < 500 || id > 1000)return;
			int i = id - 400;
			TextView autoComplete = (TextView)findViewById(i);
			if(autoComplete == null){
			return;
			}
			String curDate = "";
			monthOfYear++;
			if(df){
				if(dayOfMonth<10){
					curDate +="0";
				}
				curDate +=dayOfMonth+"/";
				if(monthOfYear<10){
					curDate +="0";
				}
				curDate +=monthOfYear+"/";
			}else{
				if(monthOfYear<10){
					curDate +="0";
				}
				curDate +=monthOfYear+"/";
		
				if(dayOfMonth<10){
					curDate +="0";
				}
				curDate +=dayOfMonth+"/";
			}
			curDate +=year;
			autoComplete.setText(curDate);
			i = i-100;
			String key = labels.get(i);
			String[] response = responses.get(key);
			response[5] = curDate;
			responses.put(key, response);	
			
		}

	  /**
	   * Without camera permission, this saves QR_SCAN as the pending request and explains first;
	   * the grant callback calls it again. Otherwise it starts the app's capture activity for a
	   * result.
	   */
	  private void doScan(){
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED ) {
			permissions = new String[1];
			permissions[0] = Manifest.permission.CAMERA;
			Editor editor = prefs.edit();
			editor.putInt("reqCode", QR_SCAN);
			editor.commit();
			ShowAlertDialog("Camera Permission Is Required", "QR Inventory " + " needs a camera permission in order to scan barcodes / QR codes. After you dismiss this dialog, you will be shown camera permission request dialog - please grant this permission.");
		} else {
			Intent intent = new Intent(getApplicationContext(), MyCaptureActivity.class);
			intent.setAction(SCANNER);
			intent.setPackage(PACKAGE);
			intent.putExtra(SCAN_MODE, SCAN_MODE);
			startActivityForResult(intent, QR_SCAN);
		}
	  }
	  /**
	   * Requests the permission only after the user dismisses the explanation, using the
	   * permissions array and request code that the caller set.
	   */
	  private void ShowAlertDialog(String title, String body) {
			final AlertDialog dlgAlert = new AlertDialog.Builder(this).create();
			dlgAlert.setTitle(title);
			dlgAlert.setMessage(body);
			dlgAlert.setButton(Dialog.BUTTON_NEUTRAL,
			"OK",
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			AskForPermission();
			}
			});
			dlgAlert.show();
	  }
	  private void AskForPermission(){
		  ActivityCompat.requestPermissions(this, permissions, prefs.getInt("reqCode", 0));
	  }

	  /**
	   * An empty result, or any denied permission, shows how to enable the permissions and stops
	   * there. When all are granted, the action saved under "reqCode" is started again, so the
	   * user does not have to tap the button a second time.
	   */
	  @Override
	  public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		if(grantResults.length == 0){
			 new ShowAlert().alert("You need camera permission to scan barcodes and add images, and read media files permission to pick images.  Please enable these permissions in the QR Inventory app permissions setting before continuing. Settings->App Manager->QR Inventory->permissions.", this, btnSubmit);
			 return;
		}else {
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
					new ShowAlert().alert("You need camera permission to scan barcodes and add images, and read media files permission to pick images. Please enable these permissions in the QR Inventory app permissions setting before continuing. Settings->App Manager->QR Inventory->permissions.", this, btnSubmit);
					return;
				}
			}
			switch (prefs.getInt("reqCode",0)) {
				case IMAGE_CAPTURE:
					TakePhoto();
					break;
				case IMAGE_PICK:
					SelectPhoto();
					break;
				case QR_SCAN:
					doScan();
					break;
				default:
					new ShowAlert().alert("Unknown request code, please repeat the action again.", this, btnSubmit);
					break;
			}
		}
	  }
}
