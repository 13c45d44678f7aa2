/*
 * Builds an editable form of product properties for the product whose ID, name, group and type are
 * read from the "QRIPrefs" preferences, pre-filled with any values already saved for it, and
 * writes the user's answers back on submit. On the first window focus, or on the first activity
 * result if that comes first, FillData loads saved values into curValues and getDetails queries
 * the property definitions, calling createForm once per property. createForm adds a label and a
 * control, appends the name to labels and stores a seven-slot array in responses. Listeners, the
 * date picker, the scanner and the image results write into slot 5 of those arrays, which
 * SubmitData validates and saves. Preferences carry the pending control, file name and permission
 * request across external activities and dialogs.
 */
package com.lanvelix.qrinventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import com.lanvelix.common.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

@SuppressWarnings("UnusedDeclaration")
public class ProductProperties4 extends Activity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher,
		DatePickerDialog.OnDateSetListener {

	/**
	 * Opened in onCreate, closed and set to null in onStop, recreated in onStart; every query
	 * method assumes it is open.
	 */
	private DataBaseHelper db;
	Button btnSubmit;
	String priv;
	/**
	 * Row buffer reused by getDetails for each cursor row; after a loop it holds whatever the last
	 * getResult call returned.
	 */
	String[] results;
	/**
	 * Maps a property name to its seven-slot array: 0 property ID, 1 name, 2 selection mode ("Y"
	 * spinner, "H" suggestions), 3 type, 4 required flag, 5 current value, 6 level ("P" or "T"). A
	 * later property with the same name replaces the earlier entry here.
	 */
	HashMap<String, String[]> responses;

	// Number of property controls created so far
	int controlCounter;

	/**
	 * Request codes for startActivityForResult; the same values are stored as "reqCode" so a
	 * granted permission can resume the matching action.
	 */
	private static final int IMAGE_CAPTURE = 1;
	private static final int IMAGE_PICK = 2;
	private static final int QR_SCAN = 3;
	/**
	 * Action, package and scan-mode extra placed on the intent that starts MyCaptureActivity in
	 * doScan.
	 */
	private static final String PACKAGE = "com.lanvelix.qrinventory";
	private static final String SCANNER = "com.google.zxing.client.android.SCAN";
	private static final String SCAN_MODE = "SCAN_MODE";

	String error;

	/**
	 * dayFirst picks dd/mm/yyyy over mm/dd/yyyy for labels, date parsing, formatting and
	 * validation; first_time guards the single build of the form.
	 */
	boolean dayFirst, first_time;
	LinearLayout mainLayout, propLayout;
	/**
	 * properties collects the value list of the property being built and is replaced for each new
	 * property; labels holds property names in creation order, so labels.get(n) names control n.
	 */
	ArrayList<String> properties, labels;
	SharedPreferences prefs;
	CustProgress pDialog;
	Handler mHandler;
	/**
	 * Values saved earlier for this product, keyed by property name; used by createForm to
	 * pre-fill controls.
	 */
	HashMap<String, String> curValues;
	/**
	 * Permissions to request, set just before ShowAlertDialog and read by AskForPermission once
	 * the dialog is dismissed.
	 */
	String[] permissions;

	// Records typed text for the focused field
	TextWatcher editorListener = new TextWatcher() {
		// Uses whichever view has focus rather than the edited one, relying on typing happening in
		// the focused field; recordText ignores IDs outside the text-control range.
		@Override
		public void afterTextChanged(Editable s) {
			TextView et = (TextView) getCurrentFocus();
			if (et == null)
				return;
			recordText(et);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_properties4);
		// These preferences also serve as the hand-off store for ScanTag, DateTag, controlCounter,
		// imagePath and reqCode, so those values survive the activity being recreated while
		// another activity runs.
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
		priv = prefs.getString("priv", "N");
		// Keeps the keyboard hidden on entry; it opens only when the user taps a field.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mainLayout = findViewById(R.id.mainLayout4);
		propLayout = findViewById(R.id.ProductProperties4);
	    btnSubmit = findViewById(R.id.btnSubmit4);
	    btnSubmit.setOnClickListener(this);
	    Button btnCancel = findViewById(R.id.btnCancel4);
		btnCancel.setOnClickListener(this);
		responses = new HashMap<>();
		properties = new ArrayList<>();
		labels = new ArrayList<>();
		TextView itemID = findViewById(R.id.itemID4);
		itemID.setText(prefs.getString("productID", ""));
		TextView itemName = findViewById(R.id.itemName4);
		itemName.setText(prefs.getString("productName", ""));
        // Read here so createForm and the date code agree on the format for the whole session.
        dayFirst = prefs.getBoolean("changed_date", false);
		// Open the database
		db = new DataBaseHelper(this);
		db.openDatabase();
		curValues = new HashMap<>();
		// Builds the form later, in onWindowFocusChanged (or onActivityResult when a result comes
		// first), rather than here.
		first_time = true;
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			// Later focus gains, such as after dialogs or returning from another activity, must
			// not build the form again, or every control would be added twice.
			if (first_time) {
				first_time = false;
				FillData();
				getDetails();
			}
		}
	}

	/** Reopen the database if it was closed */

	@Override
	public void onStart() {
		super.onStart();
		// db is null only after onStop; right after onCreate it is already open. Because
		// onActivityResult runs after onStart, the database is reopened before any photo or scan
		// result is handled.
		if (db == null)
		{
			db = new DataBaseHelper(this);
			db.openDatabase();
		}
	}

	/** Close the database while stopped */

	@Override
	public void onStop() {
		super.onStop();
		// Setting the field to null is what tells onStart to open a fresh helper.
		if (db != null) {
			db.closeDatabase();
			db = null;
		}
	}

	private void FillData() {
		String item_id = prefs.getString("productID", "");
		try {
			// Collects values across every transaction_products row with this product ID; sqlText
			// quotes the ID so it is embedded as a string literal.
			String qry = "select prop_name, prop_value from transaction_breakdown_p where trans_product_id in (select ID from transaction_products where product_id="
					+ sqlText(item_id) + ")";
			db.doSearch(qry);
			// Loop through all rows and add to list
			String[] row;
			while ((row = db.getResult()) != null) {
				// A name seen twice keeps the value of the later row.
				curValues.put(row[0], row[1]);
			}
		}
		catch (Exception e) {
			// Failure leaves curValues partly filled or empty; the form is still built, just
			// without pre-filled values.
			new ShowAlert().alert("Database error 1: " + e.getMessage(), this,
					btnSubmit);
		}
	}

	private void getDetails() {

		// Slots follow the responses layout; slot 5 starts empty and stays empty here because
		// createForm only changes its own copy.
		String[] strGroups = { "", "", "", "", "", "", "" };
		String qry = "";
		String group = prefs.getString("productGroup", "");
		String prod_type = prefs.getString("productType", "product");
		String trans_type, trans_type_id;
		try {
			// Get transaction type and type ids
			qry = "select transaction_type, trans_type_id from transactions";

			// Only the first transactions row is read; its type decides which property tables are
			// used and its type ID filters the transaction-level properties.
			db.doSearch(qry);
			results = db.getResult();
			// No transaction row means no form controls are created at all.
			if (results == null) {
				db.closeCursor();
				return;
			}
			db.closeCursor();
		} catch (Exception e) {
			db.closeCursor();
			return;
		}
		trans_type = results[0];
		trans_type_id = results[1];

		// Lots use lot properties, everything else product properties
		if (!trans_type.equals("Receive Lots")) {

			// Left join returns one row per property value, or one row with a null value when the
			// property has no preset values.
			qry = "select p_properties.ID,p_properties.prop_name,p_properties.selection,p_properties.type,p_properties.required,p_prop_values.prop_value from p_properties "
					+ "left join p_prop_values on p_properties.ID = p_prop_values.prop_id ";

			// With a group, properties assigned to no group or to a group list containing this
			// group's name match; without a group only ungrouped properties match.
			if (group != null && group.length() > 0)
			{
				qry = qry
						+ "where (product_groups is null or product_groups = \"\" or product_groups like " + sqlText("%" + group + "%") + ")";

				// Product type maps to a letter in p_properties.product_type: product, assembly
				// and kit use I, asset and aassembly use A, container uses C; any other type adds
				// no type filter.
				if (prod_type.equals("product") || prod_type.equals("assembly") || prod_type.equals("kit"))
				{
					// Regular Item
					qry += " and (p_properties.product_type like \"%I%\") ";
				}
				else if (prod_type.equals("asset") || prod_type.equals("aassembly"))
				{
					// Asset
					qry += " and (p_properties.product_type like \"%A%\") ";
				}
				else if (prod_type.equals("container"))
				{
					// Container
					qry += " and (p_properties.product_type like \"%C%\") ";
				}
				qry += " order by p_properties.prop_name, p_prop_values.prop_value";
			}
			else
			{
				qry = qry
							+ "where (product_groups is null or product_groups = \"\")";

				if (prod_type.equals("product") || prod_type.equals("assembly") || prod_type.equals("kit"))
				{
					// Regular Item
					qry += " and (p_properties.product_type like \"%I%\") ";
				}
				else if (prod_type.equals("asset") || prod_type.equals("aassembly"))
				{
					// Asset
					qry += " and (p_properties.product_type like \"%A%\") ";
				}
				else if (prod_type.equals("container"))
				{
					// Container
					qry += " and (p_properties.product_type like \"%C%\") ";
				}
				qry += " order by p_properties.prop_name, p_prop_values.prop_value";
			}
		} else {
			// Lot receipts use the lot property tables, limited to entries whose product_type
			// contains L.
			qry = "select c_properties.ID,c_properties.prop_name,c_properties.selection,c_properties.type,c_properties.required,c_prop_values.prop_value from c_properties "
					+ "left join c_prop_values on c_properties.ID = c_prop_values.prop_id";
			qry += "  where c_properties.product_type like \"%L%\"";
			qry += "  order by c_properties.prop_name, c_prop_values.prop_value";
		}
		controlCounter = 0;
		// A fixed, required Lot Number field with a scan button is built first, before any queried
		// property; its property ID is stored as "lot-number".
		if (trans_type.equals("Receive Lots"))
		{
			strGroups[0] = "lot-number";
			strGroups[1] = "Lot Number";
			strGroups[2] = "N";
			strGroups[3] = "scan";
			strGroups[4] = "Y";
			strGroups[6] = "P";
			createForm(strGroups);
		}
		try {
			db.doSearch(qry);
			// Loop through all rows; each property may span several value rows
			String prevID = "";
			String curID;
			// Rows sharing an ID are merged into one control. Example: (7,Color,..,Blue),
			// (7,Color,..,Red), (9,Size,..,null) gives one Color control with values Blue and Red,
			// then a Size control with an empty list; each control is built when the next ID
			// appears or the rows end.
			while ((results = db.getResult()) != null) {
				curID = results[0];
				// Grouping depends on rows for one ID being adjacent, which the order by property
				// name provides when names differ.
				if (curID.equals(prevID)) {
					// Same property, collect its next value
					if (results[5] != null) {
						properties.add(results[5]);
					}
				}
				else
				{
					// We are at the next property
					if (!prevID.equals("")) {
						// Build the form for the previous property
						createForm(strGroups);
					}
					// Start collecting this property's values
					properties = new ArrayList<>();
					if (results[5] != null) {
						properties.add(results[5]);
					}
					// Copies ID, name, selection, type and required; slot 6 is set separately to
					// mark the source level.
					for (int i = 0; i < 5; i++) {
						strGroups[i] = results[i];
					}
					strGroups[6] = "P";
					prevID = results[0];
				}
			}
			// Without this call the last property read would never get a control.
			if (!prevID.equals("")) {
				//last form
				createForm(strGroups);
			}
		}
		catch (Exception e) {
			// A failure here also skips the transaction-level properties below.
			return;
		}
		// do search for transactions type properties
		qry = "select t_properties.ID,t_properties.prop_name,t_properties.selection,t_properties.type,t_properties.required,t_prop_values.prop_value from t_properties "
				+ "left join t_prop_values on t_properties.ID = t_prop_values.prop_id where type_id like " + sqlText("%" + trans_type_id + "%");
		// Transaction-type properties whose type_id contains this transaction's type ID and that
		// apply at product level ("P") are appended after the product or lot properties.
		qry += " and plevel=\"P\" order by t_properties.prop_name, t_prop_values.prop_value";
		try {
			db.doSearch(qry);
			// Loop through all rows; each property may span several value rows
			String prevID = "";
			String curID;
			while ((results = db.getResult()) != null) {
				curID = results[0];
				if (curID.equals(prevID)) {
					// Same property, collect its next value
					if (results[5] != null) {
						properties.add(results[5]);
					}
				}
				else
				{
					// We are at the next property
					if (!prevID.equals("")) {
						// Build the form for the previous property
						createForm(strGroups);
					}
					// Start collecting this property's values
					properties = new ArrayList<>();
					if (results[5] != null) {
						properties.add(results[5]);
					}
					for (int i = 0; i < 5; i++) {
						strGroups[i] = results[i];
					}
					// "T" marks transaction-level properties; it is saved as prop_rel on submit.
					strGroups[6] = "T";
					prevID = results[0];
				}
			}
			if (!prevID.equals("")) {
				//last form
				createForm(strGroups);
			}
		}
		catch (Exception e) {
			// Keep the controls built so far
		}
	}

	private void createForm(String[] strGroups) {
		// The properties panel is made visible only when the first control is added.
		if (controlCounter == 0) {
			propLayout.setVisibility(View.VISIBLE);
		}
		// Margins are given in dp and converted to pixels by dip so spacing scales with screen
		// density.
		LayoutParams lprbl = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lprbl.setMargins(dip(this, 1), dip(this, 1), dip(this, 1),
				dip(this, 2));
		LayoutParams lprbld = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lprbld.setMargins(dip(this, 10), dip(this, 1), dip(this, 2),
				dip(this, 20));
		LayoutParams lps1 = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lps1.setMargins(dip(this, 1), dip(this, 1), dip(this, 1),
				dip(this, 20));
		LayoutParams lpp1 = new LayoutParams(dip(this, 40), dip(this, 40));
		lpp1.setMargins(dip(this, 0), dip(this, 2), dip(this, 20),
				dip(this, 2));
		LayoutParams lpi = new LayoutParams(0, dip(this, 40), 1.0f);
		lpi.setMargins(dip(this, 0), dip(this, 1), dip(this, 2), dip(this, 20));
		LayoutParams lpa = new LayoutParams(dip(this, 27), dip(this, 27));
		lpa.setMargins(dip(this, 2), dip(this, 9), dip(this, 2), dip(this, 3));
		LayoutParams lpi2 = new LayoutParams(LayoutParams.MATCH_PARENT,
				dip(this, 40));
		lpi2.setMargins(dip(this, 1), dip(this, 1), dip(this, 2), dip(this, 20));
		// Working on a copy lets each control's array be stored in responses independently, while
		// the caller keeps reusing strGroups for the next property.
		String[] strControlGroups = new String[strGroups.length];
		for (int i = 0; i < strGroups.length; i++) {
			strControlGroups[i] = strGroups[i];
		}
		TextView tv = new TextView(this);
		String labelText = strControlGroups[1];
		if (strControlGroups[3].equals("date"))
		{
			if (dayFirst)
			{
				labelText += " (dd/mm/yyyy)";
			}
			else
			{
				labelText += " (mm/dd/yyyy)";
			}
		}

		if (strControlGroups[4].equals("Y")) {
			// Required field
			labelText += " (*)";
		}

		labelText += " : ";
		// Labels are appended once per call, exactly like controlCounter is incremented once per
		// call, which keeps labels.get(id - offset) pointing at the right property.
		tv.setText(labelText);
		//record name
		labels.add(strControlGroups[1]);
		tv.setPadding(1, 1, 1, 1);
		tv.setTextAppearance(R.style.FormLabel);
		tv.setLayoutParams(lprbl);
		mainLayout.addView(tv);
		// Image properties get a row of four buttons instead of an input; slot 5 holds the stored
		// image file name.
		if (strControlGroups[3].equals("image")) {
			// Check if image exists
			boolean bChecked = false;
			String strVal = curValues.get(strControlGroups[1]);
			if (strVal != null && strVal.length() > 0) {
				bChecked = true;
				strControlGroups[5] = strVal;
			}
			responses.put(strControlGroups[1], strControlGroups);
			LinearLayout ll = new LinearLayout(this);
			ll.setLayoutParams(lprbld);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			// View IDs encode the control number n by offset: n + 2000 view, n + 3000 camera, n +
			// 4000 pick, n + 5000 delete, n + 6000 the row. For n = 4 the delete button is 5004.
			ll.setId(controlCounter + 6000);
			// picture view button
			ImageView imgv = new ImageView(this);
			imgv.setLayoutParams(lpp1);
			imgv.setImageResource(R.drawable.buttonpicturephone);
			imgv.setScaleType(ImageView.ScaleType.CENTER);
			imgv.setId(controlCounter + 2000);
			imgv.setOnClickListener(buttonListener);
			// INVISIBLE keeps the button's space so the row layout does not shift when an image is
			// added later.
			if (!bChecked) {
				imgv.setVisibility(View.INVISIBLE);
			}
			ll.addView(imgv);
			// camera button
			imgv = new ImageView(this);
			imgv.setLayoutParams(lpp1);
			imgv.setImageResource(R.drawable.buttoncamera);
			imgv.setScaleType(ImageView.ScaleType.CENTER);
			imgv.setId(controlCounter + 3000);
			imgv.setOnClickListener(buttonListener);
			ll.addView(imgv);
			// Pick photo button
			imgv = new ImageView(this);
			imgv.setLayoutParams(lpp1);
			imgv.setImageResource(R.drawable.buttonpickimage);
			imgv.setScaleType(ImageView.ScaleType.CENTER);
			imgv.setId(controlCounter + 4000);
			imgv.setOnClickListener(buttonListener);
			ll.addView(imgv);
			// Delete image button
			imgv = new ImageView(this);
			imgv.setLayoutParams(lpp1);
			imgv.setImageResource(R.drawable.btn_trashcan);
			imgv.setScaleType(ImageView.ScaleType.CENTER);
			imgv.setId(controlCounter + 5000);
			imgv.setOnClickListener(buttonListener);
			if (!bChecked) {
				imgv.setVisibility(View.INVISIBLE);
			}
			ll.addView(imgv);
			mainLayout.addView(ll);
			// The early return skips the shared increment at the end, so the counter is advanced
			// here.
			controlCounter++;
			return;
		}
		// A spinner's ID is the bare control number, which onItemSelected uses directly as the
		// labels index.
		if (strControlGroups[2].equals("Y")) {
			// Spinner
			Spinner sp = new Spinner(this);
			sp.setId(controlCounter);
			sp.setLayoutParams(lps1);
			mainLayout.addView(sp);
			// Inserting the placeholder at position 0 lines the list up with adapter positions, so
			// index j below is also the spinner position and position 0 means no choice.
			properties.add(0, "Please, select");
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
					R.layout.simple_spinner_dropdown_item2, properties);
			dataAdapter
					.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
			sp.setAdapter(dataAdapter);
			// Check if value stored in the database
			String strVal = curValues.get(strControlGroups[1]);
			if (strVal != null && strVal.length() > 0) {
				// Find value among properties
				for (int j = 0; j < properties.size(); j++) {
					if (strVal.equals(properties.get(j))) {
						sp.setSelection(j);
						strControlGroups[5] = strVal;
						break;
					}
				}
			}
			responses.put(strControlGroups[1], strControlGroups);
			// From here on, each selection updates slot 5 through onItemSelected.
			sp.setOnItemSelectedListener(this);
		}
		else if (strControlGroups[3].equals("date"))
		{
			// Date with text view - add calendar button
			TextView tvd = new TextView(this);
			tvd.setId(controlCounter + 100);
			tvd.setPadding(1, 1, 1, 1);
			tvd.setTextAppearance(R.style.FormEdit);
			// Check if value stored in the database
			String strVal = curValues.get(strControlGroups[1]);
			if (strVal != null && strVal.length() > 0) {
				tvd.setText(strVal);
				strControlGroups[5] = strVal;
			}
			else
			{
				// The placeholder text is shown only; slot 5 stays empty so a required date still
				// fails on submit.
				tvd.setText("Select date");
			}
			responses.put(strControlGroups[1], strControlGroups);
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(lps1);
			tvd.setLayoutParams(lpi);
			ll.addView(tvd);
			ImageView imgv = new ImageView(this);
			imgv.setLayoutParams(lpa);
			imgv.setImageResource(R.drawable.down_arrow_sm);
			imgv.setScaleType(ImageView.ScaleType.CENTER);
			// The calendar button gets n + 500; onDateSet subtracts 400 to reach the text view at
			// n + 100.
			imgv.setId(500+controlCounter);
			imgv.setOnClickListener(datelistener);
			ll.addView(imgv);
			mainLayout.addView(ll);
		}
		else
		{
			// Text view
			AutoCompleteTextView et = new AutoCompleteTextView(this);
			// Text fields are auto-complete views so that selection mode "H" can offer the
			// property's values as suggestions.
			et.setOnFocusChangeListener(focusListener);
			if (strControlGroups[2].equals("H")) {
				et.addTextChangedListener(this);
			}
			// A threshold of 1 shows matching preset values after the first typed character.
			if (strControlGroups[2].equals("H")) {
				// Hint and input
				et.setThreshold(1);
				ArrayAdapter<String> sAdapter = new ArrayAdapter<>(
						this, R.layout.simple_spinner_dropdown_item3, properties);
				et.setAdapter(sAdapter);
			}
			et.setId(controlCounter + 100);
			et.setTextAppearance(R.style.FormEdit);
			et.setBackgroundResource(R.drawable.bg_edittext);
			// Check if value stored in the database
			String strVal = curValues.get(strControlGroups[1]);
			if (strVal != null && strVal.length() > 0) {
				et.setText(strVal);
				strControlGroups[5] = strVal;
			}
			responses.put(strControlGroups[1], strControlGroups);
			// Added after the pre-filled setText so loading a saved value does not trigger
			// recording.
			et.addTextChangedListener(editorListener);
			if (strControlGroups[3].equals("scan")) {
				// Scan button
				if (!priv.equals("Y"))
				{
					et.setEnabled(false);
				}
				LinearLayout ll1 = new LinearLayout(this);
				ll1.setOrientation(LinearLayout.HORIZONTAL);
				ll1.setLayoutParams(lps1);
				et.setLayoutParams(lpi);
				ll1.addView(et);
				ImageView imgv = new ImageView(this);
				imgv.setLayoutParams(lpa);
				imgv.setImageResource(R.drawable.btn_qr);
				imgv.setScaleType(ImageView.ScaleType.CENTER);
				imgv.setId(500 + controlCounter);
				imgv.setOnClickListener(qrlistener);
				ll1.addView(imgv);
				mainLayout.addView(ll1);
			}
			else
			{
				et.setLayoutParams(lpi2);
				// Number fields allow digits with a decimal point; the value is still checked on
				// submit.
				if (strControlGroups[3].equals("number")) {
					// Number
					et.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
				mainLayout.addView(et);
			}
		}
		controlCounter++;
	}

	/**
	 * Quotes the value as an SQL string literal with inner single quotes doubled; a null becomes
	 * the text null.
	 */
	private static String sqlText(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

    @SuppressWarnings("SameParameterValue")
	private int dip(Context context, int dp) {
		// Rounds to the nearest pixel: at density 1.5, 1 dp gives 1.5 + 0.5 = 2 px; at density
		// 2.0, 10 dp gives 20.5, truncated to 20 px.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSubmit4) {
			SubmitData();
		}
		else if (v.getId() == R.id.btnCancel4)
		{
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.closeDatabase();
			db = null;
		}
	}

	// Record the spinner choice for its property
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the "Please, select" placeholder, so choosing it clears the value to an
		// empty string.
		String choice = "";
		if (position > 0) {
			choice = parent.getSelectedItem().toString();
		}
		String[] strControlGroups;
		// Retrieve control ID
		int cId = parent.getId();
		// Get current properties
		String strControl = labels.get(cId);
		// The spinner's view ID equals its control number, so it indexes labels directly.
		strControlGroups = responses.get(strControl);
		strControlGroups[5] = choice.trim();
		responses.put(strControl, strControlGroups);

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	private void recordText(TextView et)
	{
		// Only IDs from 100 to 500 are text controls; the value is trimmed before being stored in
		// slot 5.
		int cId;
		String chosen = et.getText().toString();
		String[] strControlGroups;
		// Retrieve control ID
		cId = et.getId();
		// Example: ID 103 gives index 3, the fourth control created.
		if (cId >= 100 && cId <=500) {
			cId = cId - 100;
			// Get current properties
			String strControl = labels.get(cId);
			strControlGroups = responses.get(strControl);
			strControlGroups[5] = chosen.trim();
			responses.put(strControl, strControlGroups);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
	
	private void SubmitData() {
		// Validates every field first and only then rewrites the saved properties, so a failed
		// check changes nothing in the database.
		String item_id = prefs.getString("productID", "");
		String trans_product_id = "";
		String qry;
		try {
			// first get trans product id for this product
			qry = "select ID from transaction_products where product_id="
                    + sqlText(item_id);
			// Uses the first transaction_products row for this product; with no row, row is null
			// and the dereference throws, which ends in the database error alert.
			db.doSearch(qry);
			String[] row = db.getResult();
			trans_product_id = row[0];
			db.closeCursor();
		} catch (Exception e) {
			new ShowAlert().alert("Database error 1: " + e.getMessage(), this,
					btnSubmit);
			return;
		}
		if (trans_product_id == null || trans_product_id.length() == 0 || item_id == null || item_id.length() == 0) {
			new ShowAlert().alert("Cannot read product ID", this, btnSubmit);
			return;
		}
		String val;
		//check all fields stored
		for (String str : responses.keySet()) {
			// HashMap iteration order is unspecified, so when several fields are invalid, which
			// alert appears first is not fixed.
			String[] strControlGroups = responses.get(str);
			// Slot 5 holds "" by default, so a required field the user never touched fails here.
			if (strControlGroups[4].equals("Y") && strControlGroups[5].equals("")) {
				// Required field
				new ShowAlert().alert("Field " + strControlGroups[1] + " is required - please  fill it out", this, btnSubmit);
				return;
			}
			// Dates entered through a spinner are skipped; other date fields must pass
			// DateManager.check_date for the current day order.
			if (!strControlGroups[2].equals("Y") && strControlGroups[3].equals("date"))
			{
				//Check date
				if (!DateManager.check_date(strControlGroups[5], dayFirst))
				{
					String format = "";
					if (dayFirst)
					{
						format = "dd/mm/yyyy";
					}
					else
					{
						format = "mm/dd/yyyy";
					}
					new ShowAlert().alert("Please enter dates in " + format + " format", this, btnSubmit);
					return;
				}
			}
			// Number fields must pass DateManager.check_num; spinner-backed number fields are
			// skipped.
			if (!strControlGroups[2].equals("Y") && strControlGroups[3].equals("number"))
			{
				//Check number
				if (!DateManager.check_num(strControlGroups[5]))
				{
					new ShowAlert().alert("Please enter a number in " + strControlGroups[1] + " field", this, btnSubmit);
					return;
				}
			}
		}
		// Once every field has passed, delete the entry for property breakdowns and make an entry
		try {
			// All earlier rows for this transaction product are removed, so fields the user
			// emptied disappear instead of keeping old values.
			qry = "delete from transaction_breakdown_p where trans_product_id=" + sqlText(trans_product_id);
			db.doUpdate(qry);
		} catch (Exception e) {
			new ShowAlert().alert("Database error 2: " + e.getMessage(), this,
					btnSubmit);
			return;
		}
		for (String str : responses.keySet()) {
			String[] strControlGroups = responses.get(str);
			// Sanitize input
			val = strControlGroups[5].replaceAll("[\"\'<>&\\\\]", "");
			// The stripping removes double and single quotes, angle brackets, ampersands and
			// backslashes, so 5" <pipe> becomes 5 pipe; values that end up empty are not stored.
			if (val.length() > 0) {
				// pre-selected drop down or properly entered
				try {
					// Stores name, value, property ID, type and level (P or T) for each non-empty
					// field.
					qry = "insert into transaction_breakdown_p (trans_product_id,prop_name, prop_value, prop_id, prop_type, prop_rel) values ("
							+ sqlText(trans_product_id)
							+ ","
							+ sqlText(strControlGroups[1])
							+ ","
							+ sqlText(val)
							+ ","
							+ sqlText(strControlGroups[0])
							+ "," + sqlText(strControlGroups[3]) + "," + sqlText(strControlGroups[6]) + ")";
					db.doUpdate(qry);
					// Check if we are adding cost and assign it to the transaction product entry
					if (strControlGroups[1].equals("Cost"))
					{
						// A property named exactly "Cost" also becomes the sale price of the
						// transaction product.
						qry = "update transaction_products set sale_price=" + sqlText(val) + " where ID=" + sqlText(trans_product_id);
						db.doUpdate(qry);
					}
				} catch (Exception e) {
					new ShowAlert().alert(
							"Got database exception " + e.getMessage(), this,
							btnSubmit);
					return;
				}
			}
		}
		// Mark that we have breakdown
		try {
			// Marks every transaction_products row with this product ID as having properties,
			// using the value 3.
			qry = "update transaction_products set has_properties=3 where product_id="
                    + sqlText(item_id);
			db.doUpdate(qry);
		} catch (Exception e) {
			new ShowAlert().alert("Database error 3: " + e.getMessage(), this,
					btnSubmit);
			return;
		}
		// Closes the form only after every write succeeded; any failure above returns and leaves
		// it open.
		finish();
	}

	// Show the image stored for this property
	private void ShowImage(int id)
	{
		// Get image name from responses
		String strControl, fileName;
		String[] strControlGroups;
		// The view button's ID is n + 2000; the range check stops IDs that match no created
		// control.
		int cId = id - 2000;
		if (cId < 0 || cId > labels.size()-1)
		{
		    return;
		}
		strControl = labels.get(cId);
		strControlGroups = responses.get(strControl);
		fileName = strControlGroups[5];
		if (fileName.length() == 0)
		{
			return;
		}
		// The file name is placed in preferences before ItemImage is started; FileID is cleared
		// for this use.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("FileName", fileName);
		editor.putString("FileID", "");
		editor.commit();
		Intent intent = new Intent(this, ItemImage.class);
		startActivity(intent);
	}

	private void TakePhoto()
	{
		// Without camera permission the request is deferred: reqCode is saved, an explanation
		// dialog is shown, and onRequestPermissionsResult calls this method again once granted.
		int res = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
		if(res != PackageManager.PERMISSION_GRANTED)
		{
			permissions = new String[1];
			permissions[0] = android.Manifest.permission.CAMERA;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("reqCode", IMAGE_CAPTURE);
			editor.commit();
			ShowAlertDialog("Camera Permission Is Required", "QR Inventory needs a camera permission "
					+ "in order to take or pick  photos. After you dismiss this dialog, you will be shown missing permission(s) request dialog(s) - please grant these permissions.");
			return;
		}
		// A random name with underscores is saved as imagePath because onActivityResult may run in
		// a recreated activity that no longer has local state.
		String photoFile =  UUID.randomUUID().toString().replace('-', '_') + ".jpeg";
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("imagePath", photoFile);
		editor.commit();
		// Let the camera write the photo into the app's files directory
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(this.getFilesDir().getAbsolutePath() + "/" + photoFile);
		Uri fUri;
		// The camera app writes into the app's files directory through a FileProvider URI and
		// needs the write-grant flag to do so.
		fUri = FileProvider.getUriForFile(this, "qrinventory.provider", file);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, fUri);
		camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(camera, IMAGE_CAPTURE);
	}

	private void SelectPhoto()
	{
		String perm;
		// Image read permission is READ_MEDIA_IMAGES on API 33 and above and READ_EXTERNAL_STORAGE
		// below.
		if (Build.VERSION.SDK_INT >= 33) {
			perm = android.Manifest.permission.READ_MEDIA_IMAGES;
		}
		else
		{
			perm = android.Manifest.permission.READ_EXTERNAL_STORAGE;
		}
		// Camera permission is also required for picking; both permissions are requested together
		// whenever either is missing.
		int res = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
		if (res != PackageManager.PERMISSION_GRANTED) {
			permissions = new String[2];
			permissions[0] = android.Manifest.permission.CAMERA;
			permissions[1] = perm;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("reqCode", IMAGE_PICK);
			editor.commit();
			ShowAlertDialog("Camera And Read External Files Permissions Is Required", "QR Inventory needs a camera permission "
					+ "and an option to read your camera images in order to pick  photos. After you dismiss this dialog, " +
					"you will be shown missing permission(s) request dialog(s) - please grant these permissions.");
			return;
		}
		res = ContextCompat.checkSelfPermission(this, perm);
		if (res != PackageManager.PERMISSION_GRANTED) {
			permissions = new String[2];
			permissions[0] = android.Manifest.permission.CAMERA;
			permissions[1] = perm;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("reqCode", IMAGE_PICK);
			editor.commit();
			ShowAlertDialog("Camera And Read External Files Permissions Is Required", "QR Inventory needs a camera permission "
					+ "and an option to read your camera images in order to pick  photos. After you dismiss this dialog, " +
					"you will be shown missing permission(s) request dialog(s) - please grant these permissions.");
			return;
		}
		// The result is handled in onActivityResult under IMAGE_PICK.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		intent.setType("image/jpeg");
		startActivityForResult(intent, IMAGE_PICK);
	}

	private void DeleteImage(int id)
	{
		//Image delete button
		int cId = id-5000;
		// Get the image control values from responses
		String strControl = labels.get(cId);
		// The delete button's ID is n + 5000; an empty slot 5 means there is nothing to delete.
		String[] strControlGroups = responses.get(strControl);
		String fileName = strControlGroups[5];
		if (fileName.length() == 0)
		{
			return;
		}
		// Clearing slot 5 means the image property is not inserted on the next submit.
		strControlGroups[5] = "";
		responses.put(strControl, strControlGroups);
		// Delete file associated with the control
		FilesManager.deleteFile(fileName);
		// Hide pictures & delete buttons
		LinearLayout ll = findViewById(cId+6000);
		// The buttons are searched inside the control's own row (n + 6000) to hide the view and
		// delete buttons together.
		if (ll == null)
		{
			new ShowAlert().alert("Cannot find linear layout", this, btnSubmit);
			return;
		}
		ImageView imgv = ll.findViewById(cId+2000);
		ImageView dimgv = ll.findViewById(cId + 5000);
		if (imgv == null || dimgv == null)
		{
			new ShowAlert().alert("Cannot find buttons", this, btnSubmit);
			return;
		}
		imgv.setVisibility(View.INVISIBLE);
		dimgv.setVisibility(View.INVISIBLE);
	}

	//get camera/gallery photos
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handle get photo
		Uri uri;
		// Camera captures are temporary copies and are deleted after being rewritten; a picked
		// gallery file is kept.
		boolean delete_original = true;
		// A form recreated while the camera, gallery or scanner ran is not built yet; the result
		// needs its controls, so it is built here as the first window focus would.
		if (first_time) {
			first_time = false;
			FillData();
			getDetails();
		}
		// Any scan result ends here, whether or not it succeeded.
		if (requestCode == QR_SCAN) {
			if (resultCode == Activity.RESULT_OK) {
				String contents = data
						.getStringExtra("SCAN_RESULT");
				int scan_tag = prefs.getInt("ScanTag",
						0);
				//check if set for existing value
				if (scan_tag >= 500)
				{
					//this new value
					scan_tag -= 400;
					// ScanTag holds the button ID n + 500; subtracting 400 gives the text field n
					// + 100. Example: button 503 leads to field 103 and labels index 3.
					TextView textView = findViewById(scan_tag);
					contents = Utilities.GetID(contents);
					if (textView != null) {
						textView.setText(contents);
						recordText(textView);
					}
				}
			}
			return;
		}
		// A cancelled capture or pick changes nothing.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		String FullName = "";
		if (requestCode == IMAGE_CAPTURE)
		{
			// The path is rebuilt from the name TakePhoto saved in preferences, since the camera
			// returns no path.
			String nextFile = prefs.getString("imagePath", "");
			FullName = this.getFilesDir().getAbsolutePath() + "/" + nextFile;
			if (!FilesManager.fileExistsNoPrefix(FullName)) {
				new ShowAlert().alert("File  does not exist or empty. It might happen in a low memory situation - please turn off running applications that you do not use and try again.", this, btnSubmit);
				return;
			}
		}

		if (requestCode == IMAGE_PICK) {
			// The URI path is used first; a path containing "https:" is refused.
			uri = data.getData();
			FullName = uri.getPath();
			if (FullName.indexOf("https:") >= 0)
			{
				new ShowAlert().alert("Please pick images using Gallery application!", this, btnSubmit);
				return;
			}
			// Check if file is already in the app's external files directory
			boolean isExternal = false;
			// A path already inside the app's external files directory is used as is; any other
			// path is resolved through the media store DATA column.
			File contFilesDir = getApplication().getApplicationContext().getExternalFilesDir(null);
			if (contFilesDir != null && FullName.startsWith(contFilesDir.getAbsolutePath()))
			{
				isExternal = true;
			}
			if (!isExternal)
			{
				// No cursor, row, path column or path leaves the name empty, which is then refused
				// as a missing file.
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(uri,
						filePathColumn, null, null, null);
				// No cursor, row, path column or path leaves the name empty, refused below as a missing file.
				int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(filePathColumn[0]);
				FullName = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
				if (FullName == null) FullName = "";
				if (cursor != null) cursor.close();
			}
			if (FullName.indexOf("https:") >= 0)
			{
				new ShowAlert().alert("Please pick images from camera!", this, btnSubmit);
				return;
			}

			if (!FilesManager.fileExistsNoPrefix(FullName)) {
				new ShowAlert().alert("File  does not exist or empty. It might happen in a low memory situation - please turn off running applications that you do not use and try again.", this, btnSubmit);
				return;
			}
			// The extension must be jpeg or jpg, compared without case; a name with no dot, or
			// only a leading dot, is refused.
			int dotIndex = FullName.lastIndexOf('.');
			if (dotIndex <= 0)
			{
				new ShowAlert().alert("Please pick only images!..", this, btnSubmit);
				return;
			}
			String fileExt = FullName.substring(dotIndex+1);
			if (fileExt.compareToIgnoreCase("jpeg") != 0 && fileExt.compareToIgnoreCase("jpg") != 0)
			{
				new ShowAlert().alert("Please pick only camera photos!", this, btnSubmit);
				return;
			}
			// From here the picked file is only read, never deleted.
			delete_original = false;
		}
		if (FullName.length() == 0)
		{
			return;
		}
		//Create and write an image
		String outputFileName =  UUID.randomUUID().toString().replace('-', '_') + ".jpeg";
		// Each image is rewritten under a new random name in the app's files directory; that name,
		// not the source, is what gets stored.
		try
		{
			FilesManager.WriteImage(FullName, this.getFilesDir().getAbsolutePath() + "/" + outputFileName);
		}
		catch (Exception e)
		{
			new ShowAlert().alert("Cannot write image: " + e.getMessage(), this, btnSubmit);
			if (delete_original) {
				FilesManager.deleteFileNoPrefix(FullName);
			}
			return;
		}
		// The camera's temporary file is removed whether or not WriteImage succeeds.
		if (delete_original) {
			FilesManager.deleteFileNoPrefix(FullName);
		}
		// Find control matching the picture saved
		int cId = prefs.getInt("controlCounter",-1);
		// controlCounter in preferences was set by buttonListener to the control number of the
		// button pressed.
		if (cId < 0 )
		{
			new ShowAlert().alert("Cannot retreive control id", this, btnSubmit);
			return;
		}
		// Get the image control values from responses
		String strControl = labels.get(cId);
		// Only slot 5 of the image control changes; the new name is saved in the database on
		// submit.
		String[] strControlGroups = responses.get(strControl);
		strControlGroups[5] = outputFileName;
		responses.put(strControl, strControlGroups);
		// Unhide pictures & delete buttons
		LinearLayout ll = findViewById(cId+6000);
		// The row is at n + 6000, and its view and delete buttons at n + 2000 and n + 5000 become
		// visible once an image exists.
		if (ll == null)
		{
			new ShowAlert().alert("Cannot find linear layout", this, btnSubmit);
			return;
		}
		ImageView imgv = ll.findViewById(cId+2000);
		ImageView dimgv = ll.findViewById(cId + 5000);
		if (imgv == null || dimgv == null)
		{
			new ShowAlert().alert("Cannot find buttons", this, btnSubmit);
			return;
		}
		imgv.setVisibility(View.VISIBLE);
		dimgv.setVisibility(View.VISIBLE);
	}

	/**
	 * Scan buttons have IDs n + 500; the ID is saved as ScanTag because the result arrives in
	 * onActivityResult, possibly after recreation.
	 */
	private View.OnClickListener qrlistener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Handle QR
			int editId;
			editId = view.getId();
			// Check if this is a scan button
			if (editId >= 500 && editId < 1000) {
				// its a possible scan button
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("ScanTag", editId);
				editor.commit();
				doScan();
			}
		}
	};

	/**
	 * Date buttons share the n + 500 range with scan buttons; DateTag holds the button so
	 * onDateSet can find the field.
	 */
	private View.OnClickListener datelistener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Handle date
			int edtId = view.getId();
			// Check if this view
			if (edtId >= 500 && edtId < 1000) {
				// its a possible date button
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("DateTag", edtId);
				editor.commit();
				showDatePicker(edtId);
			}
		}
	};

    /**
     * Swaps the text field background between the focused and normal drawables.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            TextView textView = (TextView)v;

            if (hasFocus)
                textView.setBackground(getDrawable(R.drawable.bg_edittext_focus));
            else
                textView.setBackground(getDrawable(R.drawable.bg_edittext));
        }
    };

	/**
	 * Routes the image buttons by ID range: 2000s view, 3000s camera, 4000s pick, 5000s delete;
	 * camera and pick save the control number for onActivityResult.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Check if display button pressed
			if (id >= 2000 && id < 3000) {
				ShowImage(id);
				return;
			}
			// Check if take photo button pressed
			if (id >= 3000 && id < 4000) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("controlCounter", id-3000);
				editor.commit();
				TakePhoto();
				return;
			}
			// Check if pick photo button pressed
			if (id >= 4000 && id < 5000) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("controlCounter", id-4000);
				editor.commit();
				SelectPhoto();
				return;
			}
			// Check if delete button pressed
			if (id >= 5000 && id < 6000) {
				DeleteImage(id);
			}
		}
	};

	private void doScan()
	{
		// Without camera permission the scan is deferred like TakePhoto, with reqCode QR_SCAN.
		int res = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
		if(res != PackageManager.PERMISSION_GRANTED)
		{
			permissions = new String[1];
			permissions[0] = android.Manifest.permission.CAMERA;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("reqCode", QR_SCAN);
			editor.commit();
			ShowAlertDialog("Camera Permission Is Required", "QR Inventory  needs a camera permission " +
					"in order to scan barcodes / QR codes. After you dismiss this dialog, you will be shown camera permission request dialog - please grant this permission.");
			return;
		}
		//launch the built-in scanner
		Intent intent = new Intent(getApplicationContext(),MyCaptureActivity.class);
		// The explicit MyCaptureActivity target decides which activity runs; the action, package
		// and scan-mode extra travel with the intent.
		intent.setAction(SCANNER);
		intent.setPackage(PACKAGE);
		intent.putExtra(SCAN_MODE, SCAN_MODE);
		startActivityForResult(intent, QR_SCAN);
	}

	// custom dialog
	private void ShowAlertDialog(String title, String msg) {
		// The system permission request starts only after this dialog is dismissed with OK, which
		// keeps the explanation ahead of the prompt.
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AskForPermission();
			}
		});
		alert.show();
	}

	private void AskForPermission() {
		// The request code comes from preferences, matching what onRequestPermissionsResult reads
		// back.
		int nreq = prefs.getInt("reqCode", 0);
		ActivityCompat.requestPermissions(this, permissions, nreq);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty result array means the request ended without any answer, so nothing is resumed.
		if (grantResults.length == 0)
		{
			new ShowAlert().alert("You need camera permission to scan barcodes and add images, " +
					"and access media files permission to pick images. Please enable these permissions in the QR Inventory app permissions " +
					"setting before continuing. Settings->App Manager->QR Inventory->permissions.", this, btnSubmit);
			return;
		}
		// Every permission in the request must be granted before the saved action is resumed.
		for (int i = 0; i < grantResults.length; i++)
		{
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
			{
				new ShowAlert().alert("You need camera permission to scan barcodes and add images, " +
						"and read media files permission to pick images. Please enable these permissions in the QR Inventory app permissions " +
						"setting before continuing. Settings->App Manager->QR Inventory->permissions.", this, btnSubmit);
				return;
			}
		}
		// Resumes the action that asked for permission; each of those methods checks permissions
		// again before acting.
		int nreq = prefs.getInt("reqCode", 0);
		switch (nreq)
		{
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
		}
	}

    //Date formatting
    private void showDatePicker(int controlId)
    {
        // Accepts button IDs from 500 to 1000; the control number is the ID minus 500.
        if (controlId < 500 || controlId > 1000)
        {
            //error
            return;
        }
        // Check value from properties
	    String[] strControlGroups;
        String strControl = labels.get(controlId-500);
        strControlGroups = responses.get(strControl);
        int day = 0, month = 0, year = 0;
        if (strControlGroups[5].length() > 0)
        {
            //Get right values
            String[] arr = strControlGroups[5].split("/");
            // A stored value splits on "/" into three parts. Example with dayFirst false:
            // "03/15/2024" gives month 2 (zero-based), day 15, year 2024.
            if (arr.length == 3)
            {
                if (!dayFirst) {
                    month = Integer.parseInt(arr[0]) - 1;
                    day = Integer.parseInt(arr[1]);
                }
                else
                {
                    day = Integer.parseInt(arr[0]);
                    month = Integer.parseInt(arr[1]) - 1;
                }
                year = Integer.parseInt(arr[2]);
            }

        }
        // No usable stored date: start from today
        if (day == 0 || year == 0)
        {
            // With no stored date, or a part that parsed to 0 for day or year, the picker opens on
            // today's date.
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }
        // Launch Date Picker Dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, year, month, day);
        // The activity is the listener, so the choice arrives in onDateSet.
        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DateTag was saved by datelistener; only IDs from 500 to 1000 are handled.
        int editId = prefs.getInt("DateTag", 0);
        if (editId >= 500 && editId <= 1000) {
            // Button n + 500 minus 400 is the date text view at n + 100.
            editId -= 400;
            TextView edt = findViewById(editId);
            //display it on the field
            if (edt == null) return;
            String strdate = "";
            // The picker's month is zero-based, so it is shifted to 1 to 12 before formatting.
            monthOfYear += 1;
            if (dayFirst)
            {
                if (dayOfMonth < 10)
                {
                    strdate = strdate + "0";
                }
                strdate = strdate + dayOfMonth + "/";
                if (monthOfYear < 10)
                {
                    strdate = strdate + "0";
                }
                strdate = strdate + monthOfYear + "/";
            }
            else {
                if (monthOfYear < 10) {
                    strdate = strdate + "0";
                }
                    strdate = strdate + monthOfYear + "/";
                if (dayOfMonth < 10) {
                    strdate = strdate + "0";
                }

                strdate = strdate + dayOfMonth + "/";
            }

            // Day and month are zero-padded. Example: 5 March 2024 becomes "05/03/2024" with
            // dayFirst and "03/05/2024" without.
            strdate = strdate + year;
            edt.setText(strdate);
            //record changed date
	        String[] strControlGroups;
            // The text view ID minus 100 is the control number, so the formatted date lands in
            // that property's slot 5.
            String strControl = labels.get(editId - 100);
            strControlGroups = responses.get(strControl);
            strControlGroups[5] = strdate;
            responses.put(strControl, strControlGroups);
        }
    }
}
