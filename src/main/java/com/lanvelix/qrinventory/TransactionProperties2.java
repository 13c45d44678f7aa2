/*
 * Builds a form at run time for the properties of the current transaction type, lets the user fill
 * it in, and saves the answers back to the local database. onCreate opens the database, FillData
 * reads the transaction's type id and any saved answers, and getDetails groups the property rows
 * and calls createForm once per property to add a label and a spinner, date field, text field,
 * scan field or image row. Each generated control's id is its property's position in labels plus a
 * fixed offset, and handlers subtract that offset to reach the label, then the String[] in
 * responses whose slot 5 holds the current answer. Camera, gallery, scan and date results arrive
 * through callbacks, so the row or control they belong to is stored in SharedPreferences before
 * each such request. SubmitData checks the answers, replaces the transaction_breakdown_t rows and
 * moves on to the next screen.
 */
package com.lanvelix.qrinventory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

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

public class TransactionProperties2 extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher, DatePickerDialog.OnDateSetListener  {
	/**
	 * Request codes shared by startActivityForResult, the reqCode preference and the permission
	 * request, so onActivityResult and onRequestPermissionsResult can tell which action to finish
	 * or resume.
	 */
	private final static int IMAGE_CAPTURE = 1;
	private final static int IMAGE_PICK = 2;
	private final static int QR_SCAN = 3;
	/**
	 * Action, package and extra sent to MyCaptureActivity when scanning; the extra's value is its
	 * own key string.
	 */
	private final static String SCANNER = "com.google.zxing.client.android.SCAN";
	private final static String PACKAGE = "com.lanvelix.qrinventory";
	private final static String SCAN_MODE = "SCAN_MODE";

	/**
	 * Besides settings, carries state across activity results and permission prompts under the
	 * keys reqCode, controlCounter, imagePath, DateTag and ScanTag.
	 */
	SharedPreferences prefs;
	LinearLayout mainLayout;
	/**
	 * Maps each property name to its row copy: 0 ID, 1 name, 2 selection flag, 3 type, 4 required
	 * flag, 5 current answer; slot 5 starts as an empty string and is only ever set to non-null
	 * text.
	 */
	HashMap<String, String[]> responses;
    /**
     * Answers saved earlier for this transaction, keyed by property name, used to prefill the
     * controls.
     */
    HashMap<String, String> curValues;
	/**
	 * Values of the property being grouped in getDetails; replaced by a new list for each property
	 * because the spinner or autocomplete adapter built from it keeps the reference.
	 */
	ArrayList<String> properties;
	/**
	 * Property names in creation order; the index of a name equals the controlCounter value its
	 * controls were built with, which every id offset relies on.
	 */
	ArrayList<String> labels;
	String[] results;
	Button btnSubmit;
	private DataBaseHelper db;
	/**
	 * Number of properties added so far and the base of each generated control id: spinner n, text
	 * or date field n+100, date or scan button n+500, image buttons n+2000 to n+5000, image row
	 * n+6000.
	 */
	int controlCounter;
	/**
	 * A scan field stays editable only when this is Y; otherwise only the QR button can fill it.
	 */
	String priv;
	String transactionTypeID;
	/**
	 * True for day-first dates (dd/mm/yyyy), false for month-first; drives labels, parsing,
	 * formatting and validation.
	 */
	boolean df;
	/**
	 * Permissions waiting to be requested, set just before ShowAlertDialog so AskForPermission can
	 * ask for them after the dialog closes.
	 */
	String[] permissions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_properties2);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		prefs=getSharedPreferences("QRIPrefs", Context.MODE_PRIVATE);
		priv = prefs.getString("priv", "N");

		mainLayout = (LinearLayout) findViewById(R.id.mainLayout2);
		btnSubmit = (Button) findViewById(R.id.btnSubmit2);
		btnSubmit.setOnClickListener(this);
		responses = new HashMap<String, String[]>();
		properties = new ArrayList<String>();
		labels = new ArrayList<String>();
        curValues = new HashMap<String, String>();
        transactionTypeID = "";
		df = prefs.getBoolean("changed_date", false);

		// Opened here because onCreate reads from the database before onStart runs; onStart only
		// reopens it after onStop closed it.
		db = new DataBaseHelper(this);
		db.openDatabase();

		// FillData must run first: getDetails filters by transactionTypeID and createForm prefills
		// from curValues.
		FillData();
		getDetails();			
	}

	@Override
	public void onStart() {
		super.onStart();
		if(db == null) {
			db = new DataBaseHelper(this);
			db.openDatabase();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// db is set to null after closing so onStart and onDestroy can tell whether it is still
		// open.
		if(db != null) {
			db.closeDatabase();
			db = null;
		}
	}

	/**
	 * Reads the type id of the first transactions row and all saved answers. Any failure in the
	 * first query, including an empty table where getResult gives null and result[0] throws,
	 * returns early with transactionTypeID still empty, so getDetails then matches with like "%%"
	 * and curValues stays empty.
	 */
	private void FillData() {

		try {
			db.doSearch("select trans_type_id from transactions");
			String[] result = db.getResult();
			// Only the first transactions row is used, so the cursor is closed after one read.
			db.closeCursor();
			transactionTypeID = result[0];
		} catch (Exception e) {
			return;
		}

		try {
			// Errors here are ignored, keeping whatever answers were read before the failure.
			db.doSearch("select prop_name, prop_value from transaction_breakdown_t");
			for(;;) {
				String[] result = db.getResult();
				if(result == null) break;
				curValues.put(result[0], result[1]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads every transaction-level property whose type_id contains the type id, one row per
	 * property value because of the left join, and groups consecutive rows with the same ID. When
	 * the ID changes, the finished group in cur and properties goes to createForm, and the last
	 * group is flushed after the loop. Example: two rows for ID 7 named Color with values Blue and
	 * Red, then one row for ID 9 named Note with a null value, build one Color control offering
	 * Blue and Red, then a Note control with no values.
	 */
	private void getDetails() {
		String curID = "" ;
		// Slot 5 is never filled from a row, so each property starts with an empty answer until
		// createForm finds a saved one.
		String[] cur = { "", "", "", "", "", "" };

		// like with % on both sides matches any type_id containing the id, so one property row can
		// serve several type ids listed in that column.
		String query = new StringBuilder()
		.append("select t_properties.ID,t_properties.prop_name,t_properties.selection,t_properties.type,t_properties.required,t_prop_values.prop_value from t_properties ")
		.append("left join t_prop_values on t_properties.ID = t_prop_values.prop_id ")
		.append("where type_id like ").append("\"%").append(transactionTypeID).append("%\" and ")
		.append("plevel=\"T\" ")
		.append("order by t_properties.prop_name, t_prop_values.prop_value")
		.toString();

		controlCounter = 0 ;
		try {
			db.doSearch(query);
			for(;;) {
				results = db.getResult();
				if(results == null) break;
				// A repeated ID only adds its value; a null value from the left join means the
				// property has no fixed values.
				if(results[0].equals(curID)) {
					if(results[5] != null)
						properties.add(results[5]);
					continue;
				}

				if(!curID.equals(""))
					createForm(cur);
				// A fresh list rather than clear(), since the adapter created in createForm still
				// uses the previous one.
				properties = new ArrayList<String>();
				if(results[5] != null)
					properties.add(results[5]);

				// Only the first five columns are copied; cur is reused for every group, and
				// createForm copies it before storing it.
				for(int i=0; i<5; i++)
					cur[i] = results[i];
				curID = results[0];
			}

			if(!curID.equals(""))
				createForm(cur);
		}
		catch(Exception ex) {
			// Runs from onCreate: the alert waits until the screen is shown.
			btnSubmit.post(() -> new ShowAlert().alert("Cannot load all transaction properties: " + ex.getMessage(), this, btnSubmit));
		}
	}

	/**
	 * Adds one property's label and input control to mainLayout and registers its row copy in
	 * responses. The control kind is chosen in this order: type image gives a row of image
	 * buttons, selection Y a spinner, type date a read-only text with a picker button, and
	 * anything else an autocomplete field, with a QR button when the type is scan. A saved answer
	 * from curValues goes into both the control and slot 5.
	 */
	private void createForm(String[] cur) {
		// Same_ID, Name, Selection, Type, Required or not, Chosen
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(dip(this,1), dip(this,1), dip(this,1), dip(this,2));

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(dip(this,10), dip(this,1), dip(this,2), dip(this,20));

		LinearLayout.LayoutParams params2a = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2a.setMargins(dip(this,1), dip(this,1), dip(this,1), dip(this,20));

		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(dip(this,40), dip(this,40));
		params3.setMargins(dip(this,0), dip(this,2), dip(this,20), dip(this,2));

		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(0, dip(this,40), 1f);
		params4.setMargins(dip(this,0), dip(this,1), dip(this,2), dip(this,20));

		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(dip(this,27), dip(this,27));
		params5.setMargins(dip(this,2), dip(this,9), dip(this,2), dip(this,3));

		LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, dip(this,40));
		params6.setMargins(dip(this,1), dip(this,1), dip(this,2), dip(this,20));

		// Copied so each property keeps its own array; cur is overwritten by the next row group.
		String[] str = new String[cur.length];
		for(int i = 0; i < cur.length; i++)
			str[i] = cur[i];

		TextView label = new TextView(this);
		String labelText = str[1];
		if(str[3].equals("date")) {
			if(df)
				labelText += " (dd/mm/yyyy)";
			else
				labelText += " (mm/dd/yyyy)";
		}
		if(str[4].equals("Y")) // if this is a required field
			labelText += " (*)";
		labelText += " : ";
		label.setText(labelText);
		// Added once per call, matched by controlCounter++ at the end, which keeps the labels
		// index and the control ids in step.
		labels.add(str[1]);

		label.setPadding(1, 1, 1, 1);
		label.setTextAppearance(R.style.FormLabel);
		label.setLayoutParams(params);
		mainLayout.addView(label);


		if (str[3].equals("image")) {
			String s = curValues.get(cur[1]);
			boolean hasImage = false;
			if(s != null && s.length() > 0) {
				str[5] = s;
				hasImage = true;
			}

			responses.put(str[1], str);
			LinearLayout linLayout = new LinearLayout(this);
			linLayout.setLayoutParams(params2);
			linLayout.setOrientation(LinearLayout.HORIZONTAL);
			// The row id lets onActivityResult and DeleteImage find this row's view and delete
			// buttons later.
			linLayout.setId(controlCounter+6000);

			ImageView iv = new ImageView(this);
			iv.setLayoutParams(params3);
			iv.setImageResource(R.drawable.buttonpicturephone);
			iv.setScaleType(ScaleType.CENTER);
			iv.setId(controlCounter+2000);
			iv.setOnClickListener(buttonListener);
			// The view and delete buttons show only when an image name is already saved;
			// onActivityResult shows them and DeleteImage hides them again.
			if(!hasImage)
				iv.setVisibility(View.INVISIBLE);
			linLayout.addView(iv);

			iv = new ImageView(this);
			iv.setLayoutParams(params3);
			iv.setImageResource(R.drawable.buttoncamera);
			iv.setScaleType(ScaleType.CENTER);
			iv.setId(controlCounter+3000);
			iv.setOnClickListener(buttonListener);
			linLayout.addView(iv);

			iv = new ImageView(this);
			iv.setLayoutParams(params3);
			iv.setImageResource(R.drawable.buttonpickimage);
			iv.setScaleType(ScaleType.CENTER);
			iv.setId(controlCounter + 4000);
			iv.setOnClickListener(buttonListener);
			linLayout.addView(iv);

			iv = new ImageView(this);
			iv.setLayoutParams(params3);
			iv.setImageResource(R.drawable.btn_trashcan);
			iv.setScaleType(ScaleType.CENTER);
			iv.setId(controlCounter + 5000);
			iv.setOnClickListener(buttonListener);
			if(!hasImage)
				iv.setVisibility(View.INVISIBLE);
			linLayout.addView(iv);

			mainLayout.addView(linLayout);
		}
		else if(str[2].equals("Y")) {
			Spinner spinner = new Spinner(this);
			spinner.setId(controlCounter);
			spinner.setLayoutParams(params2a);
			mainLayout.addView(spinner);
			// The prompt goes in at position 0, which onItemSelected treats as no answer; the
			// search for a saved value below runs over the list with this prompt included.
			properties.add(0, "Please, select");

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.simple_spinner_dropdown_item2, properties);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
			spinner.setAdapter(adapter);

			String s = curValues.get(cur[1]);
			// The saved value is selected only if it is still one of the offered values; otherwise
			// the answer stays empty.
			if(s != null && s.length() > 0) 
				for(int i = 0; i < properties.size(); i++)
					if(s.equals(properties.get(i))) {
						spinner.setSelection(i);
						str[5] = s;
						break;
					}

			responses.put(str[1], str);
			spinner.setOnItemSelectedListener(this);
		}
		else if(str[3].equals("date")) {
			// Not editable by typing; its id n+100 is what onDateSet reaches by subtracting 400
			// from the button id n+500.
			TextView tv = new TextView(this);
			tv.setId(controlCounter + 100);
			tv.setPadding(1, 1, 1, 1);
			tv.setTextAppearance(R.style.FormEdit);

			String s = curValues.get(cur[1]);
			if(s != null && s.length() > 0) {
				tv.setText(s);
				str[5] = s;
			}
			else
				tv.setText("Select date");

			responses.put(str[1], str);

			LinearLayout lLayout = new LinearLayout(this);
			lLayout.setOrientation(LinearLayout.HORIZONTAL);
			lLayout.setLayoutParams(params2a);
			tv.setLayoutParams(params4);
			lLayout.addView(tv);

			ImageView iv = new ImageView(this);
			iv.setLayoutParams(params5);
			iv.setImageResource(R.drawable.down_arrow_sm);
			iv.setScaleType(ScaleType.CENTER);
			iv.setId(controlCounter + 500);
			iv.setOnClickListener(datelistener);
			lLayout.addView(iv);

			mainLayout.addView(lLayout);
		}
		else {
			AutoCompleteTextView text = new AutoCompleteTextView(this);
			text.setOnFocusChangeListener(focusListener);
			// Selection H gives free text with suggestions from the value list after one typed
			// character.
			if(str[2].equals("H")) {
				text.addTextChangedListener(this);
				text.setThreshold(1);
				text.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item3, properties));
			}

			text.setId(controlCounter + 100);
			text.setTextAppearance(R.style.FormEdit);
			text.setBackgroundResource(R.drawable.bg_edittext);

			String s = curValues.get(cur[1]);
			if(s != null && s.length() > 0) {
				text.setText(s);
				str[5] = s;
			}

			responses.put(str[1], str);

			// Each text change records the focused field's text into slot 5 through recordText.
			text.addTextChangedListener(editorListener);
			if(!str[3].equals("scan")) {
				text.setLayoutParams(params6);
				if(str[3].equals("number"))
					text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				mainLayout.addView(text);
			}
			else {
				// When disabled, the field's value can come only from a scan result handled in
				// onActivityResult.
				if(!priv.equals("Y"))
					text.setEnabled(false);

				LinearLayout lLayout = new LinearLayout(this);
				lLayout.setOrientation(LinearLayout.HORIZONTAL);
				lLayout.setLayoutParams(params2a);
				text.setLayoutParams(params4);
				lLayout.addView(text);

				ImageView iv = new ImageView(this);
				iv.setLayoutParams(params5);
				iv.setImageResource(R.drawable.btn_qr);
				iv.setScaleType(ScaleType.CENTER);
				iv.setId(controlCounter + 500);
				iv.setOnClickListener(qrlistener);

				lLayout.addView(iv);

				mainLayout.addView(lLayout);
			}
		}

		controlCounter++;
		return;
	}

	/**
	 * Converts dp to pixels with rounding: at density 1.5, 10dp gives 15.5 and is cast to 15; at
	 * density 2, 27dp gives 54.5 and is cast to 54.
	 */
	private int dip(final Context c, final int dip) {
		return (int) ((dip * c.getResources().getDisplayMetrics().density) + 0.5f);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSubmit2) 
			SubmitData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(db != null) {
			db.closeDatabase();
			db = null;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	/**
	 * The spinner id is its property's labels index, so no offset is removed. Position 0 is the
	 * prompt and stores an empty answer, which the required check in SubmitData rejects.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		String text;
		if(pos > 0)
			text = parent.getSelectedItem().toString();
		else
			text = "";
		int i = parent.getId();
		String lab = labels.get(i);
		String[] str = responses.get(lab);
		str[5] = text.trim();
		responses.put(lab, str);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * Records the text of whichever view has focus rather than the Editable passed in; the field
	 * being typed in normally has focus. Text set from code while another view has focus is
	 * recorded by calling recordText directly, as onActivityResult does for scans.
	 */
	TextWatcher editorListener = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			View view = TransactionProperties2.this.getCurrentFocus();
			if(view == null) return;

			recordText((TextView) view);
	 	 }
	 	 @Override
	 	 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	 	 }

	 	 @Override
	 	 public void onTextChanged(CharSequence s, int start, int before, int count) {
	 	 }
	};

	/**
	 * Maps a text field id back to its property: only ids 100 to 500 pass, and id minus 100 is the
	 * labels index, so id 102 updates the third property. Trimmed text is stored, so spaces alone
	 * count as empty.
	 */
	private void recordText(TextView textView) {
		String text = textView.getText().toString();
		int i = textView.getId();
		if(i < 100 || i > 500) return;

		String lab = labels.get(i-100);
		String[] str = responses.get(lab);
		str[5] = text.trim();
		responses.put(lab, str);
	}

	/**
	 * Checks every answer, then rewrites transaction_breakdown_t and opens the next screen.
	 * Checking stops at the first failing field, shown in an alert; HashMap iteration order
	 * decides which field is reported first.
	 */
	private void SubmitData() {
		String customer = prefs.getString("customer_to_loc", "");
		String versionString = prefs.getString("program_version", "");

		for(String key : responses.keySet()) {
			String[] str = responses.get(key);
			if(str[4].equals("Y")) { // Check if not empty
				if(str[5].equals("")) {
					new ShowAlert().alert("Field "+str[1]+" is required - please "+" fill it out", this, 
							btnSubmit);
					return;
				}
			}
			if(!str[2].equals("Y") && str[3].equals("date")) { // Check if this is date
				if(!DateManager.check_date(str[5], df)) {
					String per = "mm/dd/yyyy";
					if(df) per = "dd/mm/yyyy";
					new ShowAlert().alert("Please enter dates in "+per+" format", this, 
							btnSubmit);
					return;
				}
			}
			if(!str[2].equals("Y") && str[3].equals("number")) { // Check if this is number
				if(!DateManager.check_num(str[5])) {
					new ShowAlert().alert("Please enter a number in "+str[1]+" field", this, 
							btnSubmit);
					return;
				}
			}
		}
		// The saved values are replaced only once every field has passed the checks above.
		try {
			String sql = "delete from transaction_breakdown_t";
			
			db.doUpdate(sql);    
		} catch (Exception e) {
			new ShowAlert().alert("Got database exception "+e.getMessage(), this, 
					btnSubmit);
			return;
		}
		for(String key : responses.keySet()) {
			String[] str = responses.get(key);
			// Double and single quotes, angle brackets, ampersands and backslashes are removed
			// before the value is placed inside the quoted SQL; values left empty are not
			// inserted.
			String s = str[5].replaceAll("[\"'<>&\\\\]", "");
			if(s.length() > 0)
				try {
					String sql = "insert into transaction_breakdown_t (prop_name, prop_value, prop_id, prop_type) "
						+"values (\""+str[1]+"\",\""+s+"\",\""+str[0]+"\",\""+str[3]+"\")";
					db.doUpdate(sql);
					// A property named Customer also sets to_id or from_id of transactions, chosen
					// by the customer_to_loc preference; any other preference value skips that
					// update.
					if(str[1].equals("Customer"))
						if(customer.equals("to") || customer.equals("from")) {
							sql = "update transactions set "+customer+"_id=\""+s+"\"";
							db.doUpdate(sql);
						}
				} catch (Exception e) {
					new ShowAlert().alert("Got database exception "+e.getMessage(), this, 
							btnSubmit);
					return;
				}
		}
		// Only when the version string has '1' at index 23 is the transaction type checked for the
		// crib items screen; a shorter string, a different type or a null row goes on to
		// ScanMenu3.
		if(versionString != null && versionString.length() >= 24 && versionString.charAt(23) == '1') {
			try {
				db.doSearch("select transaction_type from transactions");
				String[] result = db.getResult();
				db.closeCursor();

				if (result != null)
					if(result[0].equals("Crib Items Inventory Request")) {
						Intent i2 = new Intent(this, CribItemsList.class);
						startActivity(i2);
						return;
					}
			} catch (Exception e) {
				new ShowAlert().alert("Got database exception 2 "+e.getMessage(), this, 
						btnSubmit);
				return;
			}
		}
		Intent i3 = new Intent(this, ScanMenu3.class);
		startActivity(i3);
	}

	/**
	 * Finds the property from the view button id minus 2000, stores its file name under FileName
	 * with an empty FileID, then starts ItemImage. Out-of-range ids and empty names do nothing.
	 */
	private void ShowImage(int id) {
		int i = id - 2000;
		if(i < 0 || i > labels.size() - 1) return;
		String lab = labels.get(i);
		String[] str = responses.get(lab);
		String fileName = str[5];
		if(fileName.length() == 0) return; // Nothing to show

		SharedPreferences.Editor edit = prefs.edit();
	    edit.putString("FileName", fileName);
		edit.putString("FileID", "");
	    edit.commit();

		Intent i2 = new Intent(this, ItemImage.class);
		startActivity(i2);
	}

	/**
	 * Without camera permission it records IMAGE_CAPTURE as reqCode and explains before asking;
	 * onRequestPermissionsResult calls it again once everything is granted.
	 */
	private void TakePhoto() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permissions = new String[1];
			permissions[0] = Manifest.permission.CAMERA;
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("reqCode", IMAGE_CAPTURE);
			edit.commit();
			ShowAlertDialog("Camera Permission Is Required", "QR Inventory needs a camera permission in order to take or pick "
					+ " photos. After you dismiss this dialog, you will be shown missing permission(s) request dialog(s) - "
					+ "please grant these permissions.");
			return;
		}

		// The file name is saved to preferences because onActivityResult must rebuild the same
		// path, and an activity can be recreated while the camera app runs.
		String photoID = UUID.randomUUID().toString();

		photoID = photoID.replace("-", "_");
		photoID += ".jpeg";

		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("imagePath", photoID);
		edit.commit();

		Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes straight into this app's files directory through the FileProvider
		// URI, with write permission granted for this request.
		Uri uri = FileProvider.getUriForFile(this, "qrinventory.provider", new File(this.getFilesDir().getAbsolutePath() + "/"+photoID));
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		imageCaptureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(imageCaptureIntent, IMAGE_CAPTURE);
	}

	/**
	 * Asks for camera plus media images permission from API 33, or external storage below it, then
	 * opens the picker on the internal images collection limited to JPEG.
	 */
	private void SelectPhoto() {
		String perm;
		if(Build.VERSION.SDK_INT >= 33)
			perm = Manifest.permission.READ_MEDIA_IMAGES;
		else
			perm = Manifest.permission.READ_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
			permissions = new String[2];
			permissions[0] = Manifest.permission.CAMERA;
			permissions[1] = perm;
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("reqCode", IMAGE_PICK);
			edit.commit();
			ShowAlertDialog("Camera And Read External Files Permissions Is Required", "QR Inventory needs a camera permission and an "
					+ "option to read your camera images in order to pick  photos. "
					+ "After you dismiss this dialog, you will be shown missing permission(s) request dialog(s) - "
					+ "please grant these permissions.");
			return;
		}

		Intent intent = new Intent(Intent.ACTION_PICK, Images.Media.INTERNAL_CONTENT_URI);
		intent.setType("image/jpeg");
		startActivityForResult(intent, IMAGE_PICK);
	}

	/**
	 * Id minus 5000 is the labels index. The answer is cleared and the file deleted, then the view
	 * and delete buttons are hidden, giving the row the same state createForm builds when no image
	 * is saved.
	 */
	private void DeleteImage(int Id) {
		int i = Id - 5000;
		String lab = labels.get(i);
		String[] str = responses.get(lab);
		String fileName = str[5];
		if(fileName.length() == 0) return; // nothing to delete

		str[5] = "";
		responses.put(lab, str);
		FilesManager.deleteFile(fileName);

		LinearLayout linLayout = (LinearLayout) findViewById(i + 6000);
		if(linLayout == null) {
			new ShowAlert().alert("Cannot find linear layout",
					this, btnSubmit);
			return;
		}

		ImageView iv = (ImageView)linLayout.findViewById(i + 2000);
		ImageView iv2 = (ImageView)linLayout.findViewById(i + 5000);

		if(iv == null || iv2 == null) {
			new ShowAlert().alert("Cannot find buttons",
					this, btnSubmit);
			return;
		}
		iv.setVisibility(View.INVISIBLE);
		iv2.setVisibility(View.INVISIBLE);
	}

	/**
	 * Handles three kinds of result. A scan result goes, after Utilities.GetID, into the text
	 * field at ScanTag minus 400, that is from button n+500 to field n+100. Camera and gallery
	 * results are checked, copied to a new UUID-named JPEG in the files directory, and the copy's
	 * name becomes the answer of the row saved under controlCounter.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == QR_SCAN) {
			if(resultCode != RESULT_OK) return;

			String scanRes = data.getStringExtra("SCAN_RESULT");
			int cont = prefs.getInt("ScanTag", 0);
			// Ids below 500 cannot come from qrlistener, so the result is dropped.
			if(cont < 500) return;

			cont -= 400;
			TextView tv = (TextView) findViewById(cont);
			scanRes = Utilities.GetID(scanRes);
			if (tv != null) {
				tv.setText(scanRes);
				// Recorded directly because the scan field may not have focus, and editorListener
				// only records the focused view.
				recordText(tv);
			}
			return;
		} 
		
		// Only cancellation is filtered here; a result with any other code is handled as an image.
		if(resultCode == RESULT_CANCELED) return;

		String fileName = "";
		boolean deleteFile = true;
		if(requestCode == IMAGE_CAPTURE) { // Camera
			// Image captured and saved to filePath specified in the Intent
			fileName = this.getFilesDir().getAbsolutePath() + "/"+prefs.getString("imagePath", "");
			if(!FilesManager.fileExistsNoPrefix(fileName)) {
				new ShowAlert().alert("File  does not exist or empty. "
						+"It might happen in a low memory situation - please turn off running"
						+" applications that you do not use and try again.", this,
						btnSubmit);
				return;
			}
		}
		if(requestCode == IMAGE_PICK) { // Image picked from gallery
			Uri selectedImage = data.getData();
			fileName = selectedImage.getPath();
			// A path containing https: is refused, both as given in the URI and again after the
			// lookup below.
			if(fileName.indexOf("https:") >= 0) {
				new ShowAlert().alert("Please pick images using Gallery application!", this, 
						btnSubmit);
				return;
			}
			File ownDir = getApplication().getApplicationContext().getExternalFilesDir(null);
			// Paths already inside the app's external files directory are used as they are; others
			// are resolved to a file path through the MediaStore DATA column.
			if(ownDir == null || !fileName.startsWith(ownDir.getAbsolutePath())) {
				String[] filePathColumn = {MediaStore.Images.Media.DATA};

				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				// No cursor, row, path column or path leaves the name empty, refused below as a missing file.
				int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(filePathColumn[0]);
				fileName = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
				if(fileName == null) fileName = "";
				if(cursor != null) cursor.close();
			}
			if(fileName.indexOf("https:") >= 0) {
				new ShowAlert().alert("Please pick images from camera!", this, 
						btnSubmit);
				return;
			}
			if(!FilesManager.fileExistsNoPrefix(fileName)) {
				new ShowAlert().alert("File  does not exist or empty. "
						+"It might happen in a low memory situation - please turn off running"
						+" applications that you do not use and try again.", this,
						btnSubmit);
				return;
			}
			
			// A dot index of 0 or less means no dot or only a leading one, so there is no usable
			// extension; photo.JPG passes with ext JPG, while scan.png fails the check below.
			int i = fileName.lastIndexOf('.');
			if(i <= 0) {
				new ShowAlert().alert("Please pick only images!..", this, 
						btnSubmit);
				return;				
			}

			String ext = fileName.substring(i+1);
			if(ext.compareToIgnoreCase("jpeg") != 0 && ext.compareToIgnoreCase("jpg") != 0) {
				new ShowAlert().alert("Please pick only camera photos!", this, 
						btnSubmit);
				return;				
			}

			// A picked file belongs to the gallery and is kept; only the camera's own file is
			// deleted after copying.
			deleteFile = false;
		}
		if(fileName.length() == 0) return;

		// A fresh name is used for the copy, so each stored answer names its own file.
		String photoID = UUID.randomUUID().toString();

		photoID = photoID.replace("-", "_");
		photoID += ".jpeg";

		try {
			FilesManager.WriteImage(fileName, this.getFilesDir().getAbsolutePath() + "/"+photoID);
		} catch(Exception ex) {
			new ShowAlert().alert("Cannot write image: "+ex.getMessage(),
					this, btnSubmit);
			if(deleteFile)
				FilesManager.deleteFileNoPrefix(fileName);
			return;
		}
		
		if(deleteFile)
			FilesManager.deleteFileNoPrefix(fileName);
		
		// The row comes from preferences, written by buttonListener before the camera or picker
		// was opened; -1 means none was saved.
		int id = prefs.getInt("controlCounter", -1);
		if(id < 0) {
			new ShowAlert().alert("Cannot retreive control id",
					this, btnSubmit);
			return;
		}
		String lab = labels.get(id);
		String[] str = responses.get(lab);

		str[5] = photoID;
		responses.put(lab, str);

		LinearLayout linLayout = (LinearLayout) findViewById(id + 6000);
		if(linLayout == null) {
			new ShowAlert().alert("Cannot find linear layout",
					this, btnSubmit);
			return;
		}

		ImageView iv = (ImageView)linLayout.findViewById(id + 2000);
		ImageView iv2 = (ImageView)linLayout.findViewById(id + 5000);
		
		if(iv == null || iv2 == null) {
			new ShowAlert().alert("Cannot find buttons",
					this, btnSubmit);
			return;
		}
		iv.setVisibility(View.VISIBLE);
		iv2.setVisibility(View.VISIBLE);
	}

	/**
	 * Dispatches on the id range: each block of a thousand is one button kind, and the id minus
	 * the block start is the property index.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id >= 2000 && id < 3000) { // Show existent image
				ShowImage(id);
				return;
			}

			if(id >= 3000 && id < 4000) { // Take photo
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("controlCounter", id - 3000);
				edit.commit();
				TakePhoto();
				return;
			}

			if(id >= 4000 && id < 5000) { // Select photo
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("controlCounter", id - 4000);
				edit.commit();
				SelectPhoto();
				return;
			}
			
			if(id >= 5000 && id < 6000) { // Delete image
				DeleteImage(id);
				return;
			}
		}
	};

	/**
	 * Accepts only ids 500 to 999 and stores the id in DateTag, because onDateSet receives no
	 * control id of its own.
	 */
	private View.OnClickListener datelistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id < 500 || id >= 1000) return;
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("DateTag", id);
			edit.commit();

			showDatePicker(id);
		}
	};

	/**
	 * Accepts only ids 500 to 999 and stores the id in ScanTag, which onActivityResult uses to
	 * find the field to fill.
	 */
	private View.OnClickListener qrlistener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	int id = v.getId();
	    	if(id < 500 || id >= 1000) return;
	    	SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("ScanTag", id);
			edit.commit();

			doScan();
	    }
	};

	/**
	 * Once camera permission is held, starts the capture activity inside this package; its result
	 * returns with request code QR_SCAN.
	 */
	private void doScan() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permissions = new String[1];
			permissions[0] = Manifest.permission.CAMERA;
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("reqCode", QR_SCAN);
			edit.commit();
			ShowAlertDialog("Camera Permission Is Required", "QR Inventory "
					+" needs a camera permission in order to scan barcodes / QR codes. "
					+ "After you dismiss this dialog, you will be shown camera permission request dialog - "
					+ "please grant this permission.");
			return;
		}

		Intent intent = new Intent(getApplicationContext(), MyCaptureActivity.class);
		intent.setAction(SCANNER);
		intent.setPackage(PACKAGE);
		intent.putExtra(SCAN_MODE, SCAN_MODE);
		startActivityForResult(intent, QR_SCAN);
	}

	/**
	 * Explains a permission before the system prompt; only pressing OK calls AskForPermission, so
	 * the permissions field must be set before this is called.
	 */
	private void ShowAlertDialog(String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AskForPermission();
			}
		});

		alertDialog.show();
	}

	/**
	 * The request code is read back from the reqCode preference written just before the dialog.
	 */
	private void AskForPermission() {
		ActivityCompat.requestPermissions(this, permissions,
				prefs.getInt("reqCode", 0));
	}

	/**
	 * An empty result array or any denied permission stops with a settings hint. When all are
	 * granted, the action stored in reqCode runs again and now passes its permission check.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if(grantResults.length == 0) {
			new ShowAlert().alert("You need camera permission to scan barcodes"
					+" and add images, and read media files permission to pick images. "
					+"Please enable these permissions in the QR Inventory app permissions setting before continuing. "
					+"Settings->App Manager->QR Inventory->permissions.", TransactionProperties2.this, btnSubmit);
			return;
		}
		for(int i = 0; i < grantResults.length; i++)
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				new ShowAlert().alert("You need camera permission to scan barcodes"
						+" and add images, and read media files permission to read images. "
						+"Please enable these permissions in the QR Inventory app permissions setting before continuing. "
						+"Settings->App Manager->QR Inventory->permissions.", TransactionProperties2.this, btnSubmit);
				return;
			}
		// Repeat the action that asked for the permissions
		switch(prefs.getInt("reqCode", 0)) {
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
			new ShowAlert().alert("Unknown request code, please repeat the action again.",
					this, btnSubmit);
			break;
		}
	}

	/**
	 * Opens the picker on the current answer, read per df: day-first takes the day from part one
	 * and the month from part two, month-first the reverse, and the month is made zero-based for
	 * the picker. A value that does not split into three parts, or that gives day or year 0, falls
	 * back to the current date.
	 */
	private void showDatePicker(int id) {
		if(id < 500 || id > 1000) return;
		int cont = id - 500;
		String lab = labels.get(cont);
		String[] str = responses.get(lab);

		int year = 0, month = 0, day = 0;
		if(str[5].length() > 0) {
			String[] string = str[5].split("/");
			if(string.length == 3) {
				if(df) {
					day = Integer.parseInt(string[0]);
					month = Integer.parseInt(string[1]) - 1;
				}
				else {
					month = Integer.parseInt(string[0]) - 1;
					day = Integer.parseInt(string[1]);
				}
				year = Integer.parseInt(string[2]);
			}
		}

		if(day == 0 || year == 0) {
			final Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}

		DatePickerDialog datePickerDialog = new DatePickerDialog(
				this, this,
				 year, month, day);
		datePickerDialog.show();
	}

	/**
	 * Finds the field from DateTag: button id n+500 minus 400 is the text view n+100, and 100 less
	 * again is the labels index n. The picker's month is zero-based, so it is raised by one; day
	 * and month below 10 get a leading zero, so day 5 and month index 2 become 05 and 03.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month,
			int day) {
		int index = prefs.getInt("DateTag", 0);
		if(index < 500 || index > 1000) return;  // really impossible
		index -= 400;

		TextView tv = (TextView) findViewById(index);
		if(tv == null) return;

		String dateString = "";
		month++;
		if(df) {
			if(day < 10) dateString += "0";
			dateString += day;
			dateString += "/";
			if(month < 10) dateString += "0";
			dateString += month;
			dateString += "/";
		}
		else {
			if(month < 10) dateString += "0";
			dateString += month;
			dateString += "/";
			if(day < 10) dateString += "0";
			dateString += day;
			dateString += "/";
		}
		dateString += year;

		tv.setText(dateString);
		index -= 100;
		String lab = labels.get(index);
		String[] str = responses.get(lab);
		str[5] = dateString;
		responses.put(lab, str);
	}

	/**
	 * Swaps the background between the focused and normal edit drawables; only autocomplete fields
	 * get this listener.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			TextView view = (TextView) v;
			if(hasFocus)
				view.setBackground(getDrawable(R.drawable.bg_edittext_focus));
			else
				view.setBackground(getDrawable(R.drawable.bg_edittext));
		}
	};
}
