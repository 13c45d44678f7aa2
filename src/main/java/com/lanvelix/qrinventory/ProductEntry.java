/*
 * Shows a form for recording an item's first inventory entry: the user picks where the item is
 * located, enters a quantity for plain products, fills in product properties loaded from the local
 * database, and submits everything as XML to a server. After the window first gains focus, the
 * warehouse list is read, the last used location is restored from preferences, and property rows
 * are turned into labels, dropdowns, text fields and scan rows. Entered values are kept in a map
 * keyed by property name and updated by selection listeners, text listeners and scan results.
 * Submission validates and builds the XML on the main thread, posts it on a worker thread, then
 * reports back through a main-looper handler.
 */
package com.lanvelix.qrinventory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.DateManager;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.StreamToString;
import com.lanvelix.common.Utilities;
import com.lanvelix.xml.PostXML;
import com.lanvelix.xml.Warehouse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ProductEntry extends Activity implements OnClickListener, OnItemSelectedListener {

	/**
	 * Dialog click handler that remembers which list it serves, "lt" for location types or "w" for
	 * warehouses, so one class can route both pickers to doStringSelected.
	 */
	private class stringListener implements DialogInterface.OnClickListener {
		String what;

		public stringListener(String type) {
			what = type;
		}

		@Override
		public void onClick(DialogInterface dlg, int which) {
			dlg.dismiss();
			// The dialog is dismissed first, then the clicked position is passed on together with
			// the list kind.
			doStringSelected(what, which);
		}

	}

	SharedPreferences prefs;
	LinearLayout mainLayout;
	LinearLayout propLayout;
	Button btnSubmit;
	/**
	 * True until the window first gains focus; it makes the data loading in onWindowFocusChanged
	 * run only once.
	 */
	boolean first_time;
	private DataBaseHelper db;
	/**
	 * Values of the property being collected in getDetails; createForm hands this list to a
	 * dropdown adapter, so getDetails starts a new list for each property instead of clearing the
	 * old one.
	 */
	ArrayList<String> properties;
	String[] results;
	/**
	 * Counts the controls built by createForm; its value at build time is the index into labels
	 * and the base of the view IDs (spinner = n, text field = n + 100, scan button = n + 500).
	 */
	int controlCounter;
	/**
	 * Property names in build order, so index n belongs to the control built when controlCounter
	 * was n.
	 */
	ArrayList<String> labels;
	/**
	 * Keyed by property name; each value holds ID, name, selection flag, type, required flag and,
	 * at index 5, the value entered so far, starting as an empty string.
	 */
	HashMap<String, String[]> responses;
	/**
	 * True when dates are entered day first (dd/mm/yyyy), false for month first.
	 */
	boolean df;
	CustProgress pDialog;
	Handler mHandler;
	String error;
	String xmlBody;
	ImageView scan_loc;

	ArrayList<Warehouse> warehouses;
	EditText edit_loc;
	Button b_loctype;
	Button b_warehouse;
	/**
	 * Empty string means no warehouse has been chosen yet.
	 */
	String warehouseID;
	String locType;
	/**
	 * The order matters: a picker position 0 to 3 is used directly as an index into this array.
	 */
	String[] LocTypes = {	"Permanent Location",
							"Remote Site",
							"Person",
							"Self" };

	/**
	 * "Y" lets the user type into scan fields; any other value disables them so they can only be
	 * filled by scanning.
	 */
	String priv;

	private static final String PACKAGE = "com.lanvelix.qrinventory";
	private static final String SCANNER = "com.google.zxing.client.android.SCAN";
	private static final String SCAN_MODE = "SCAN_MODE";

	/**
	 * Used as the request code both for starting the scanner and for the camera permission
	 * request.
	 */
	private static final int QR_SCAN = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_entry);

		// Keeps the soft keyboard hidden when the form opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);

		priv = prefs.getString("priv", "N");

		b_loctype = (Button) findViewById(R.id.ProductEntry_LocType);
		b_loctype.setOnClickListener(this);
		b_warehouse = (Button) findViewById(R.id.ProductEntry_Warehouse);
		b_warehouse.setOnClickListener(this);

		mHandler = new Handler(Looper.getMainLooper());

		warehouses = new ArrayList<Warehouse>();
		warehouseID = "";
		locType = "";
		first_time = true;

		edit_loc = (EditText) findViewById(R.id.ProductEntry_Edit);
		scan_loc = (ImageView) findViewById(R.id.ProductEntry_Scan);
		scan_loc.setOnClickListener(this);

		final TextView tv = (TextView) findViewById(R.id.ProductEntry_Title);
		tv.setText(prefs.getString("productName", ""));

		mainLayout = (LinearLayout) findViewById(R.id.ProductEntry_MainLayout);
		propLayout = (LinearLayout) findViewById(R.id.ProductEntry_Layout);
		btnSubmit = (Button) findViewById(R.id.ProductEntry_Submit);
		btnSubmit.setOnClickListener(this);

		responses = new HashMap<String, String[]>();
		properties = new ArrayList<String>();
		labels = new ArrayList<String>();
		df = prefs.getBoolean("changed_date", false);

		db = new DataBaseHelper(this);
		db.openDatabase();

		final String ptype = prefs.getString("productType", "product");

		// Assets, assemblies and containers are entered one at a time, so the quantity row is
		// hidden and MakeXML sends a quantity of 1; other types start with 1 in the field.
		if (ptype.equals("asset") ||
			ptype.equals("aassembly") ||
			ptype.equals("container")) {
			TableLayout qtyLayout = (TableLayout) findViewById(R.id.ProductEntry_QtyLayout);
			qtyLayout.setVisibility(View.GONE);
		} else {
			final EditText qty = (EditText) findViewById(R.id.ProductEntry_Qty);
			qty.setText("1");
		}
		pDialog = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStop closes and clears the database, so it is reopened here when the activity comes
		// back.
		if (db == null) {
			db = new DataBaseHelper(this);
			db.openDatabase();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The database is closed before SaveData, which only touches preferences and views.
		if (db != null) {
			db.closeDatabase();
			db = null;
		}
		SaveData();
	}

	/**
	 * Restores the last saved location type and ID and shows the matching controls. A saved
	 * warehouse ID is shown only if it is found in the loaded warehouse list; otherwise
	 * warehouseID stays empty. For remote site, person or container the saved text goes straight
	 * into the location field.
	 */
	private void SetData() {

		String lt = prefs.getString("LocType", "");

		String id = prefs.getString("LocID", "");

		// Nothing was saved yet, so the location type stays unselected.
		if (lt.length() == 0) return;

		locType = lt;
		b_loctype.setText("  " + locType + "  ");

		if (locType.equals("Permanent Location")) {
			b_warehouse.setVisibility(View.VISIBLE);
			edit_loc.setVisibility(View.GONE);
			scan_loc.setVisibility(View.GONE);
			if (id.length() > 0) {
				for (int i = 0; i < warehouses.size(); i++) {
					Warehouse wh = warehouses.get(i);
					if (wh.ID.equals(id)) {
						warehouseID = wh.ID;
						b_warehouse.setText("  " + wh.location + "  ");
						break;
					}
				}
			}
		} else {
			if (locType.equals("Remote Site") ||
				locType.equals("Person") ||
				locType.equals("container")) {
				b_warehouse.setVisibility(View.GONE);
				edit_loc.setVisibility(View.VISIBLE);
				scan_loc.setVisibility(View.VISIBLE);
				if (id.length() > 0) {
					edit_loc.setText(id);
				}
			} else if (locType.equals("Self")) {
				b_warehouse.setVisibility(View.GONE);
				edit_loc.setVisibility(View.GONE);
				scan_loc.setVisibility(View.GONE);
			}
		}
	}

	private void SaveData() {

		// Nothing is written until a location type has been chosen.
		if (locType.length() == 0) return;

		SharedPreferences.Editor ed = prefs.edit();

		ed.putString("LocType", locType);
		// For "Permanent Location" the ID is stored only once a warehouse is picked; for "Self"
		// only the type is stored and any earlier LocID is left as it was.
		if (locType.equals("Permanent Location")) {
			if (warehouseID.length() > 0)
				ed.putString("LocID", warehouseID);
		} else if (locType.equals("Remote Site") ||
				   locType.equals("Person") ||
				   locType.equals("container")) {
			ed.putString("LocID", edit_loc.getText().toString());
		}
		ed.commit();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs after the window is shown, and only once thanks to first_time.
		if (hasFocus && first_time) {
			first_time = false;
			FillWarehouses();
			// Restores the saved location once the warehouses it is looked up in are loaded.
			SetData();
			getDetails();
		}
	}

	/**
	 * Loads every warehouse sorted by location name into the warehouses list, which both the
	 * warehouse picker and the ID-to-name lookups read.
	 */
	private void FillWarehouses() {

        try {
            db.doSearch("select ID, location from warehouse order by location");
            String[] res;
            while ((res = db.getResult()) != null) {
            	warehouses.add(new Warehouse(res[0], res[1]));
            }
        } catch (Exception ex) {
        	new ShowAlert().alert("Database error: " + ex.getMessage(), this, btnSubmit);
        }
	}

	/**
	 * Reads the properties that apply to the current product group and type and builds one form
	 * control per property. The query returns one row per property value; rows of one property
	 * come one after another because they share a name and the rows are sorted by name. Rows are
	 * gathered until the ID changes, then createForm is called with the previous property's fields
	 * and its collected values.
	 */
	private void getDetails() {

		// Six slots matching the six columns; only the first five are copied from rows, so slot 5
		// stays "" and becomes the starting entered value.
		final String[] oldresults = {"", "", "", "", "", ""};

		final String pg = prefs.getString("productGroup", "");

		final String ptype = prefs.getString("productType", "product");

		// Only products and assets get property fields.
		if (!ptype.equals("product") && !ptype.equals("asset")) return;

        String query;

        // Without a group, only properties that belong to no group are listed; with a group,
        // properties whose group list contains it are added too.
        if (pg == null || pg.length() <= 0) {

        	query = "select p_properties.ID,p_properties.prop_name," +
 		    "p_properties.selection,p_properties.type," +
 		    "p_properties.required,p_prop_values.prop_value " +
 		    "from p_properties left join p_prop_values " +
 		    "on p_properties.ID = p_prop_values.prop_id" +
 		    " where (product_groups is null or product_groups = \"\")";

        } else {

        	// double quotes are doubled so the group stays inside the SQL string literal
        	query = "select p_properties.ID,p_properties.prop_name," +
    		    "p_properties.selection,p_properties.type," +
    		    "p_properties.required,p_prop_values.prop_value " +
    		    "from p_properties left join p_prop_values " +
    		    "on p_properties.ID = p_prop_values.prop_id" +
    		    " where (product_groups is null or product_groups = \"\" " +
    		    "or product_groups like \"%" + pg.replace("\"", "\"\"") + "%\")";
        }

        if (ptype.equals("product")) {
        	query += " and p_properties.product_type like \"%I%\" ";
        } else {
        	if (ptype.equals("asset") || ptype.equals("aassembly")) {
            	query += " and p_properties.product_type like \"%A%\" ";
        	} else {
        		if (ptype.equals("container")) {
        			query += " and p_properties.product_type like \"%C%\" ";
        		}
        	}
        }

        // Image properties are left out of the form.
        query += " and p_properties.type <> \"image\" " +
		"order by p_properties.prop_name,p_prop_values.prop_value";

        controlCounter = 0;
        try {
            db.doSearch(query);
            while ((results = db.getResult()) != null) {
            	// Same ID as the previous row: only another value for the same property, added if
            	// the left join found one.
            	if (results[0].equals(oldresults[0])) {
            		if (results[5] != null) {
               			properties.add(results[5]);
            		}
            	} else {
            		// The ID changed, so the previous property is complete and its control is
            		// built before the new property's values are collected.
            		if (!oldresults[0].equals("")) {
               			createForm(oldresults);
            		}
            		properties = new ArrayList<String>();
            		if (results[5] != null) {
               			properties.add(results[5]);
            		}
            		for (int i = 0; i < 5; i++) {
            			oldresults[i] = results[i];
            		}
            	}
            }
            // The last property has no following row to trigger it, so it is built after the loop.
            if (!oldresults[0].equals("")) {
           		createForm(oldresults);
           	}
        } catch (Exception ex) {
        	// On a database error the method returns silently, keeping whatever controls were
        	// built so far.
        	return;
        }

        // No property matched, so the properties section is hidden.
        if (controlCounter == 0) {
        	propLayout.setVisibility(View.GONE);
        }
	}

	/**
	 * Adds a label and either a dropdown (selection flag "Y"), a plain text field, or a text field
	 * with a scan button (type "scan") to mainLayout, and registers the property in labels and
	 * responses. Example: a required date property named Expiry with df false gets the label
	 * "Expiry (mm/dd/yyyy) (*) : ".
	 */
	private void createForm(String[] property) {

		// setting layout parameters for text views
		final LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tParams.setMargins(dip(this, 1), dip(this, 1), dip(this, 1), dip(this, 2));
		final LinearLayout.LayoutParams tParams1 = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tParams1.setMargins(dip(this, 10), dip(this, 1), dip(this, 2), dip(this, 20));

		// layout parameters for dropdowns and scan rows
		final LinearLayout.LayoutParams rbParams = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rbParams.setMargins(dip(this, 1), dip(this, 1), dip(this, 1), dip(this, 20));

		final LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(
				dip(this, 40),
				dip(this, 40));
		innerParams.setMargins(dip(this, 0), dip(this, 2), dip(this, 20), dip(this, 2));

		// layout parameters for the text field in a scan row
		final LinearLayout.LayoutParams tParams0 = new LinearLayout.LayoutParams (
				0,
				dip(this, 40),
				1);
		tParams0.setMargins(dip(this, 0), dip(this, 1), dip(this, 2), dip(this, 20));

		final LinearLayout.LayoutParams imParams0 = new LinearLayout.LayoutParams(
				dip(this, 27),
				dip(this, 27));
		imParams0.setMargins(dip(this, 2), dip(this, 9), dip(this, 2), dip(this, 3));

		final LinearLayout.LayoutParams tParams02 = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.MATCH_PARENT,
				dip(this, 40));
		tParams02.setMargins(dip(this, 1), dip(this, 1), dip(this, 2), dip(this, 20));

		// The control works on its own copy, since getDetails keeps overwriting the array passed
		// in.
		final String[] inputs = new String[property.length];

		for (int i = 0; i < property.length; i++) inputs[i] = property[i];

		// common elements
		TextView prop_name = new TextView(this);
		String label = inputs[1];
		if (inputs[3].equals("date")) {
			if (df) {
				label += " (dd/mm/yyyy)";
			} else {
				label += " (mm/dd/yyyy)";
			}
		}
		if (inputs[4].equals("Y")) {
			label += " (*)";
		}
		prop_name.setText(label + " : ");
		labels.add(inputs[1]);
		prop_name.setPadding(1, 1, 1, 1);
		prop_name.setTextAppearance(R.style.FormLabel);
		prop_name.setLayoutParams(tParams);
		mainLayout.addView(prop_name);

		// dropdown or a text field
		if (inputs[2].equals("Y")) {

			final Spinner spinner = new Spinner(this);
			spinner.setId(controlCounter);
			spinner.setLayoutParams(rbParams);

			mainLayout.addView(spinner);

			final String prompt = "Please, select";
			// A prompt is placed at position 0, so real values start at position 1; onItemSelected
			// treats position 0 as no answer.
			properties.add(0, prompt);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item2, properties);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
			spinner.setAdapter(adapter);
			responses.put(inputs[1], inputs);
			spinner.setOnItemSelectedListener(this);
		} else {

			final EditText prop_value = new EditText(this);
			prop_value.setOnFocusChangeListener(focusListener);
			prop_value.setId(controlCounter+100);
			prop_value.setTextAppearance(R.style.FormEdit);
			prop_value.setBackgroundResource(R.drawable.bg_edittext);
			responses.put(inputs[1], inputs);
			prop_value.addTextChangedListener(editorListener);

			if (!inputs[3].equals("scan")) {
				prop_value.setLayoutParams(tParams02);
				// Only number fields get a numeric keyboard; date fields stay plain text and are
				// checked on submit.
				if (inputs[3].equals("number") || inputs[3].equals("date")) {
					if (inputs[3].equals("number"))
						prop_value.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
				mainLayout.addView(prop_value);
			} else {

				if (!priv.equals("Y")) prop_value.setEnabled(false);
				final LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setLayoutParams(rbParams);
				
				prop_value.setLayoutParams(tParams0);
				ll.addView(prop_value);
				
				ImageView scanner = new ImageView(this);
				scanner.setLayoutParams(imParams0);
				scanner.setImageResource(R.drawable.btn_qr);
				scanner.setScaleType(ImageView.ScaleType.CENTER);
				// Scan button ID is the text field ID plus 400, which onActivityResult uses to
				// find the field to fill.
				scanner.setId(controlCounter+500);
				scanner.setOnClickListener(qrlistener);
				ll.addView(scanner);
				
				mainLayout.addView(ll);
			}
		}
		controlCounter++;
	}

	@Override
	public void onClick(View v) {
		// Tag 1 for the location scan icon tells onActivityResult to put the result in the
		// location field instead of a property field.
		if (v.getId() == R.id.ProductEntry_Submit) {
			SubmitData();
		} else if (v.getId() == R.id.ProductEntry_LocType) {
			showSpinner("lt");
		} else if (v.getId() == R.id.ProductEntry_Warehouse) {
			showSpinner("w");
		} else if (v.getId() == R.id.ProductEntry_Scan) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ScanTag", 1);
			editor.commit();
			doScan();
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

	/**
	 * Stores the chosen dropdown value. The spinner ID is its control index, which picks its
	 * property name from labels. Example: choosing the prompt at position 0 stores "", so a
	 * required dropdown left on the prompt fails the check in MakeXML.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapter, View v, int position, long l) {

        String response = "";

        if (position > 0) response = adapter.getSelectedItem().toString();

        int id = adapter.getId();

        String lbl = labels.get(id);

        String[] content = responses.get(lbl);

        content[5] = response.trim();
        responses.put(lbl, content);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
	}

	/**
	 * Converts dp to pixels, rounding to nearest. Example: density 1.5 and 1 dp give 1.5 + 0.5 =
	 * 2.0, so 2 pixels.
	 */
	private int dip(Context cont, int dp){
		return (int)((dp * cont.getResources().getDisplayMetrics().density) + 0.5f);
	}

	/**
	 * Shows a list dialog either of warehouse names ("w") or of location types ("lt"); any other
	 * kind is ignored.
	 */
	private void showSpinner(final String what) {

		if (!what.equals("w") && !what.equals("lt")) return;

		ArrayList<String> values = new ArrayList<String>();

		String title = "";

		if (what.equals("w")) {
	        for (int i = 0; i < warehouses.size(); i++) {
	        	values.add(warehouses.get(i).location);
	        }
	        title = "Select Location";
		} else {
	        for (int i = 0; i < LocTypes.length; i++) values.add(LocTypes[i]);
	        String pv = prefs.getString("program_version", "");
	        // When program_version has a '1' at index 29, "container" is added as a fifth choice
	        // at position 4.
	        if (pv.length() >= 30) {
	        	if (pv.charAt(29) == '1') {
	        		values.add("container");
	        	}
	        }
	        title = "Select Location Type";
		}
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        		this,
        		android.R.layout.simple_spinner_dropdown_item,
        		values);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setAdapter(adapter, new stringListener(what));
        builder.create().show();        
	}

	private void doStringSelected(String what, int which) {

		// Position 4 can only be the added "container" choice, so anything above 3 maps to it;
		// lower positions index LocTypes.
		if (what.equals("lt")) {
			if (which > 3) {
				locType = "container";
			} else {
				locType = LocTypes[which];
			}
			b_loctype.setText("  " + locType + "  ");
			if (locType.equals("Permanent Location")) {
				b_warehouse.setVisibility(View.VISIBLE);
				edit_loc.setVisibility(View.GONE);
				scan_loc.setVisibility(View.GONE);
			} else {
				if (locType.equals("Remote Site") ||
					locType.equals("Person") ||
					locType.equals("container")) {
					b_warehouse.setVisibility(View.GONE);
					edit_loc.setVisibility(View.VISIBLE);
					scan_loc.setVisibility(View.VISIBLE);
				} else if (locType.equals("Self")) {
					b_warehouse.setVisibility(View.GONE);
					edit_loc.setVisibility(View.GONE);
					scan_loc.setVisibility(View.GONE);
				}
			}
		} else if (what.equals("w")) {
			// Picker positions match warehouses because the dialog was filled from that list in
			// order.
			Warehouse wh = warehouses.get(which);
        	b_warehouse.setText("  " + wh.location + "  ");
        	warehouseID = wh.ID;
		}
	}

	/**
	 * One watcher is shared by all property text fields and does not know which one changed, so
	 * the focused view is taken as the one being edited; with no focused view nothing is recorded.
	 */
	TextWatcher editorListener = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
            TextView editor = (TextView) getCurrentFocus();
            if (editor == null) return;
            recordText(editor);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	};

	/**
	 * Copies a property text field's trimmed text into its responses entry. Only IDs from 100 to
	 * 500 are used, and 100 is subtracted to get the labels index, so field 103 updates the
	 * property at labels index 3.
	 */
	private void recordText(TextView view) {

        String response = view.getText().toString();
        int id = view.getId();

		if (id < 100 || id > 500) return;

        id -= 100;

        String lbl = labels.get(id);

        String[] content = responses.get(lbl);

        content[5] = response.trim();
        responses.put(lbl, content);
	}

	/**
	 * Handles scan buttons in property rows; it remembers the button's ID as ScanTag so the result
	 * can be sent back to the right field.
	 */
	private OnClickListener qrlistener = new OnClickListener () {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (id < 500 || id >= 1000) return;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ScanTag", id);
			editor.commit();
			doScan();
		}
	};

	/**
	 * Swaps the field background to show which field has focus.
	 */
	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

	        EditText target = (EditText) v;

	        if (hasFocus) {
	        	target.setBackground(getDrawable(R.drawable.bg_edittext_focus));
	        } else {
	        	target.setBackground(getDrawable(R.drawable.bg_edittext));
	        }
		}		
	};

	String[] permissions;

	/**
	 * Starts the scanner when the camera permission is granted. Without it, QR_SCAN is stored as
	 * reqCode and an explanation dialog is shown; its OK button asks for the permission, and
	 * onRequestPermissionsResult calls this method again once it is granted.
	 */
	private void doScan() {

		int flag = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

		if (flag != PackageManager.PERMISSION_GRANTED) {
			permissions = new String[1];
			permissions[0] = Manifest.permission.CAMERA;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("reqCode", QR_SCAN);
			editor.commit();
			ShowAlertDialog("Camera Permission Is Required",
					"QR Inventory  needs a camera permission in order to scan barcodes / QR codes. " +
					"After you dismiss this dialog, you will be shown camera permission request dialog - please grant this permission.");
			return;
		}

		Intent intent = new Intent(getApplicationContext(), MyCaptureActivity.class);
		intent.setAction(SCANNER);
		intent.setPackage(PACKAGE);
		intent.putExtra(SCAN_MODE, SCAN_MODE);

		startActivityForResult(intent, QR_SCAN);
	}

	/**
	 * Puts a scan result in the field named by ScanTag. Example: control 2's scan button has ID
	 * 502; 502 - 400 = 102 is its text field, which gets the value after Utilities.GetID.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent i) {
		
		if (request != QR_SCAN) return;
		if (result != RESULT_OK) return;
		String ret = i.getStringExtra("SCAN_RESULT");
		
		int tag = prefs.getInt("ScanTag", 0);
		
		if (tag == 1) {
			
			edit_loc.setText(ret);

		} else {
			
			// Tags below 500 other than 1 do not belong to a scan button.
			if (tag < 500) return;
			tag -= 400;
			
			TextView editor = (TextView) findViewById(tag);
	
			ret = Utilities.GetID(ret);
	
			if (editor != null) {
				editor.setText(ret);
				// The text watcher records into whichever view has focus, which need not be this
				// field, so the value is stored explicitly here.
				recordText(editor);
			}
		}
	}

	/**
	 * A non-null pDialog means a submission is still running, so extra taps are ignored. The XML
	 * is built and checked on the main thread; the network post runs on a worker thread, and the
	 * dialog is closed and the result shown on the main looper.
	 */
	private void SubmitData() {

		if (pDialog != null) return;

		if (!MakeXML()) return;

		pDialog = new CustProgress(ProductEntry.this);
		pDialog.setMessage("Submitting Item...");
		pDialog.showDialog();

		new Thread() {
			public void run() {
				DoSubmit();
				mHandler.post(new Runnable() {
					public void run() {
						pDialog.dismissDialog();
						pDialog = null;
						SubmitDone();
					}
				});
			}
		}.start();
	}

	/**
	 * Validates the form and builds xmlBody; returns false after showing an alert at the first
	 * problem. Login, product ID and UPC are HTML-encoded, while location names and property
	 * values have quote, ampersand and angle bracket characters removed.
	 */
	private boolean MakeXML() {

		final String id = prefs.getString("productID", "");
		final String ptype = prefs.getString("productType", "product");
		if (id.length() == 0) {
			new ShowAlert().alert("Cannot read product ID", this, btnSubmit);
			return false;
		}

		final String upc = prefs.getString("productUPC", "");

		String user = prefs.getString("login", "");
		if (user.length() == 0) {
			new ShowAlert().alert("Cannot read login", this, btnSubmit);
			return false;
		}

		String qty = "1";

		if (ptype.equals("product")) {

			final EditText eText = (EditText) findViewById(R.id.ProductEntry_Qty);
			qty = eText.getText().toString();
			if (qty.equals("") || !DateManager.check_num(qty)) {
				new ShowAlert().alert("Please enter a number in item quantity field", this, btnSubmit);
				return false;
			}
		}
		if (locType.length() == 0) {
			new ShowAlert().alert("Please, select location type", this, btnSubmit);
			return false;
		}

		xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

		xmlBody += "<root>\n";
		xmlBody += "<login>" + TextUtils.htmlEncode(user) + "</login>\n";
		xmlBody += "<productID>" + TextUtils.htmlEncode(id) + "</productID>\n";
		if (upc.length() > 0) {
			xmlBody += "<productUPC>" + TextUtils.htmlEncode(upc) + "</productUPC>\n";
		}
		if (locType.equals("Permanent Location")) {
			// The server is sent "Warehouse" in place of the "Permanent Location" label the user
			// sees.
			xmlBody += "<loctype>Warehouse</loctype>\n";
		} else {
			xmlBody += "<loctype>" + locType + "</loctype>\n";
		}
		if (locType.equals("Permanent Location")) {
			if (warehouseID.length() == 0) {
				new ShowAlert().alert("Please, select warehouse", this, btnSubmit);
				return false;
			}
			xmlBody += "<locid>" + warehouseID + "</locid>\n";
			// Falls back to the ID as the name if the warehouse is not found in the list.
			String locname = warehouseID;
			for (int i = 0; i < warehouses.size(); i++) {
				Warehouse wh = warehouses.get(i);
				if (wh.ID.equals(warehouseID)) {
					locname = wh.location;
					break;
				}
			}
			xmlBody += "<locname>" + locname + "</locname>\n";
		} else {
			if (locType.equals("Remote Site") ||
				locType.equals("Person") ||
				locType.equals("container")) {
				String locname = edit_loc.getText().toString().replaceAll("[\"'&<>]", "");
				if (locname.length() == 0) {
					new ShowAlert().alert("Please, enter or scan in name of remote site or person, or container ID", this, btnSubmit);
					return false;
				}
				xmlBody += "<locid>" + locname + "</locid>\n";
				xmlBody += "<locname>" + locname + "</locname>\n";
			} else if (locType.equals("Self")) {
				// For "Self" the login name serves as both location ID and name.
				xmlBody += "<locid>" + user + "</locid>\n";
				xmlBody += "<locname>" + user + "</locname>\n";
			} else {
				new ShowAlert().alert("Unknown location type", this, btnSubmit);
				return false;
			}
		}
		xmlBody += "<qty>" + qty + "</qty>\n";

        String[] response;
        // HashMap keys come in no fixed order, so the order of Property elements and which error
        // is shown first can vary.
        Set<String> keys = responses.keySet();

        for(String key : keys) {

        	response = responses.get(key);
			if (response[4].equals("Y") && response[5].equals("")) {
				new ShowAlert().alert("Field " + response[1] + " is required - please  fill it out", this, btnSubmit);
				return false;
			}
        	// Dropdown values come from a fixed list, so only typed values are checked as dates or
        	// numbers.
        	if (!response[2].equals("Y")) {
        		if (response[3].equals("date")) {
        			if (!DateManager.check_date(response[5], df)) {
        				new ShowAlert().alert("Please enter dates in " + (df?"dd/mm/yyyy":"mm/dd/yyyy") + " format", this, btnSubmit);
        				return false;
        			}
        		} else {
        			if (response[3].equals("number") && !DateManager.check_num(response[5])) {
        				new ShowAlert().alert("Please enter a number in " + response[1] + " field", this, btnSubmit);
        				return false;
        			}
        		}
        	}
        	String res = response[5].replaceAll("[\"'&<>]", "");
        	// Properties whose value is empty after stripping are not sent.
        	if (res.length() > 0) {
                xmlBody += "<Property>\n";

        		xmlBody += "<prop_name>" + response[1] + "</prop_name>\n";
        		xmlBody += "<prop_value>" + res + "</prop_value>\n";
        		xmlBody += "<prop_id>" + response[0] + "</prop_id>\n";
                xmlBody += "</Property>\n";
        	}
        }
		xmlBody += "</root>\n";

		return true;
	}

	/**
	 * Runs on the worker thread. Posts xmlBody and sets error to an empty string on success or to
	 * a message otherwise, disconnecting on every path. A stored URL starting with "http" gets the
	 * submit path added; otherwise a built-in server address is used.
	 */
	private void DoSubmit() {

		error = "";

		String URL = prefs.getString("EnterCodeURL", "");

		if (!URL.startsWith("http")) {
			URL = "https://qrinventory.example:8443" + "/QRInventoryWebv2/submit_initial_entry";
		} else {
			URL += "/QRInventoryWeb/submit_initial_entry";
		}

		// For program versions starting with 2 or 3 the endpoint name gets a "2" suffix.
		if (prefs.getString("program_version", "").startsWith("2") ||
			prefs.getString("program_version", "").startsWith("3")) {
			URL += "2";
		}

		PostXML post = new PostXML(URL, xmlBody, "xml");

		try {
			post.post();
		} catch (Exception e) {
			post.disconnect();
			error = "Error getting info from the server: " + e.getMessage();
			return;
		}

		String ret;
		try {
			ret = StreamToString.convertStreamToString(post.in);
		} catch (Exception e) {
			post.disconnect();
			error = "Error parsing server response: " + e.getMessage();
			return;
		}

		// The text after the 6-character "ERROR:" prefix is shown to the user as the message.
		if (ret.startsWith("ERROR:")) {
			error = ret.substring(6);
			post.disconnect();
			return;
		}

		// Any reply other than "OK", ignoring surrounding whitespace, counts as failure.
		if (!ret.trim().equals("OK")) {
			error = "Unknown error from server";
			post.disconnect();
			return;
		}

		post.disconnect();
	}

	/**
	 * Runs on the main thread after the post; an empty error means success and opens the success
	 * screen.
	 */
	private void SubmitDone() {

		if (!error.equals("")) {
			new ShowAlert().alert(error, this, btnSubmit);
			return;
		}

		final Intent i = new Intent(this, ProductEntrySuccess.class);
		startActivity(i);
	}

	/**
	 * Explains why the camera is needed; the permission request is made only after the user taps
	 * OK.
	 */
	private void ShowAlertDialog(String title, String message) {
		
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AskForPermission();
					}
				});
		alertDialog.show();
	}
	
	private void AskForPermission() {

		final int code = prefs.getInt("reqCode", 0);

		ActivityCompat.requestPermissions(this, permissions, code);
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] result) {

		// An empty result array means the request was interrupted without an answer, so it is
		// treated as a refusal.
		if (result.length == 0) {
			new ShowAlert().alert("You need camera permission to scan barcodes. Please enable these permissions in the QR Inventory app permissions setting before continuing. Settings->App Manager->QR Inventory->permissions.", this, btnSubmit);
			return;
		}

		boolean fail = false;
		for (int i = 0; i < result.length; i++) {
			if (result[i] != PackageManager.PERMISSION_GRANTED) {
				fail = true;
				break;
			}
		}
		
		if (fail) {
			new ShowAlert().alert("You need camera permission to scan barcodes. Please enable these permissions in the QR Inventory app permissions setting before continuing. Settings->App Manager->QR Inventory->permissions.", this, btnSubmit);
			return;
		}

		// The code saved in doScan decides what to resume; only QR_SCAN is known, so the scan is
		// started again.
		int code = prefs.getInt("reqCode", 0);

		if (code != QR_SCAN) {
			new ShowAlert().alert("Unknown request code, please repeat the action again.", this, btnSubmit);
		} else {
			doScan();
		}
	}

}
