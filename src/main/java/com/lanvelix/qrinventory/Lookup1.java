/*
 * Shows one product's custom fields and, for users whose "priv" preference is "Y", lets them edit
 * them, attach photos, scan codes into fields and submit the changes. The first window focus
 * fetches the fields on a worker thread, and the result is posted back to the main thread, where
 * ShowProductResults2 builds the form. Editable fields share two structures: labels maps a
 * control's index to its prop_id, and responses maps that prop_id to an attribute array. Camera,
 * pick, scan and permission round trips keep their target in SharedPreferences, because the result
 * arrives later without the tapped view. Submitting uploads any new photos first, then builds and
 * posts an XML body that refers to the uploaded files.
 */
package com.lanvelix.qrinventory;

import GoogleDrive.GoogleDrive_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lanvelix.common.CustProgress;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * The activity itself handles the four screen buttons, the spinners' selection events and, with
 * empty methods, text changes on fields whose selection is "H".
 */
public class Lookup1 extends Activity implements OnClickListener, OnItemSelectedListener, TextWatcher {
	/**
	 * Bound to the main looper so that worker threads can post their results back to the UI
	 * thread.
	 */
	Handler mHandler;
	/**
	 * A non-null dialog means a background job is running; the initial load, SubmitUpdate and
	 * ShowPDF do not start while it is set.
	 */
	CustProgress pDialog;
	SharedPreferences prefs;
	TextView title;
	/**
	 * Only "Y" lets the Edit button appear; any other value or a missing preference ("N") keeps
	 * the form read-only.
	 */
	String priv;
	Button button1;
	Button button4;
	LinearLayout buttonsLayout;
	/**
	 * False renders fields as read-only text; true renders non-static fields as spinners or text
	 * inputs. It is switched only by Update and CancelUpdate.
	 */
	boolean update_mode;
	/**
	 * Written by the worker-thread methods and read on the UI thread after the post; an empty
	 * string means the last step succeeded.
	 */
	String error;
	MultiRecordHandler xmlHandler;
	/**
	 * Server values of filled image fields, in display order; the icon for each has its list
	 * position as its view id.
	 */
	ArrayList<String> images_ids;
    /**
     * Kept the same length as images_ids; each entry is the local path of a downloaded PDF, or
     * empty until it is fetched.
     */
    ArrayList<String> DownloadedFiles;
	/**
	 * Position i holds the prop_id of the editable control that was built with controlCounter i.
	 */
	ArrayList<String> labels;
	/**
	 * Keyed by prop_id; each array holds, in order, the "::"-separated choices, type, required
	 * flag, selection mode, current value and field name.
	 */
	HashMap<String, String[]> responses;
	/**
	 * Lets the data load start only once, on the first time the window gains focus.
	 */
	boolean first_time;
	private final static String SCAN_MODE = "SCAN_MODE";
	private final static String PACKAGE = "com.lanvelix.qrinventory";
	String xmlBody;
	private static final int IMAGE_CAPTURE = 1;
	private static final int IMAGE_PICK = 2;
	private static final int QR_SCAN = 3;
	private static final int DOWNLOAD_PDF = 4;
	private static final String SCANNER = "com.google.zxing.client.android.SCAN";
	/**
	 * Decides whether button4, which opens Lookup2, is shown.
	 */
	String productType;
	boolean df;
	/**
	 * View id of the PDF icon that was tapped, used as an index into images_ids and
	 * DownloadedFiles.
	 */
	int curTag;
	GoogleDrive_2 gd;


	/**
	 * Only wires up views and reads preferences; no network call starts here, because the load
	 * waits for the first window focus.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lookup1);
		mHandler = new Handler(Looper.getMainLooper());
		// The shared preference file also carries state between this screen and the camera,
		// scanner and permission round trips.
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
		priv = prefs.getString("priv", "N");
		productType = prefs.getString("productType","");
		// Keeps the soft keyboard closed when the screen opens, even if an input takes focus.
		getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		first_time = true;
		pDialog = null;
		title = (TextView) findViewById(R.id.title12);
		Button close = (Button) findViewById(R.id.close12);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		images_ids = new ArrayList<>();
        DownloadedFiles = new ArrayList<>();
		button1 = (Button) findViewById(R.id.Lookup1Button1);
		Button button2 = (Button) findViewById(R.id.Lookup1Button2);
		button2.setOnClickListener(this);
		Button button3 = (Button) findViewById(R.id.Lookup1Button3);
		button3.setOnClickListener(this);
		button1.setOnClickListener(this);
		buttonsLayout = (LinearLayout) findViewById(R.id.LinearLayoutButton1);
        button4 = (Button) findViewById(R.id.Lookup1Button4);
        button4.setOnClickListener(this);
		responses = new HashMap<>();
		labels = new ArrayList<>();
		update_mode = false;
		gd = null;
		// Read once per activity instance, so a change to the date-format preference shows only
		// after the screen is reopened.
		df = prefs.getBoolean("changed_date", false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Both conditions are needed: focus returns after every dialog or child activity, and
		// first_time is cleared before the thread starts so the load never repeats.
		if (hasFocus && first_time && pDialog == null) {
			first_time = false;
			pDialog = new CustProgress(this);
			pDialog.setMessage("Getting  Data...");
			pDialog.showDialog();
			// GetData blocks on the network, so it runs off the main thread; dismissal and
			// DataReceived are posted back because they touch views.
			new Thread() {
				public void run() {
					GetData();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							pDialog.dismissDialog();
							pDialog = null;
							DataReceived();
						}
					});
				}
			}.start();
		}
	}
	@Override
    public void onDestroy() {
        super.onDestroy();
        FilesManager.RemoveAllPDFFiles(getFilesDir());
    }

	// runs on a worker thread, no UI calls here
	private void GetData() {
		// Cleared first, because DataReceived treats any leftover text as a failure.
		error = "";
		String url2 = prefs.getString("EnterCodeURL", "");
		String url;
		// A stored base URL that starts with "http" gets the /QRInventoryWeb path; anything else,
		// including an empty preference, uses the built-in server with the v2 path.
		if (url2.startsWith("http")) {
			url = url2 + "/QRInventoryWeb/get_custom_fields2";
		} else {
			String server = "https://inventory-server.example:8443";
			url = server+"/QRInventoryWebv2/get_custom_fields2";
		}
		String login = prefs.getString("login", "");
		String id = prefs.getString("productID", "");
		// Fails before any network traffic when no product has been chosen.
		if (id.length() == 0) {
			error = "Cannot read product id";
			return;			
		}
		String body;
		try {
			// Only the login is URL-encoded (as ISO-8859-1); the ID is appended as stored.
			body = "login=" + URLEncoder.encode(login, "ISO-8859-1")
			+ "&ID=" + id;
		}
		catch (Exception e) {
			error = "Cannot encode url string.";
			return;
		}
		
		PostXML pxml = new PostXML(url, body, "form");
		try {
			pxml.post();
		}
		catch(Exception e) {
			pxml.disconnect();
			error = "Error obtaining info: " + e.getMessage();
			return;
		}
	
		// Each entry of xmlHandler.list is a map from element name to text; ShowProductResults2
		// reads name, value, ext, values, type, required, selection and prop_id from it.
		xmlHandler = new MultiRecordHandler("record");
		GenericParser parser = new GenericParser(pxml.in, xmlHandler);
		try {
			parser.parse();
		}
		catch (Exception e) {
			pxml.disconnect();
			error = "Error parsing server response: " + e.getMessage();
			return;
		}
		pxml.disconnect();
		// Server-side errors arrive inside the parsed XML rather than as exceptions.
		if(xmlHandler.error.trim().length()>0){
			error="received error from server: "+xmlHandler.error.trim();
		}
	}
	// called on the UI thread once GetData has finished
	private void DataReceived() {
		if (error.length() > 0) {
			ShowAlert da = new ShowAlert();
			da.alert(error, this, title);
			return;
		}
		ShowProductResults2();
	}

	// for image fields: if we have pictures already - display them, if not,
	// create buttons to view, take, pick and delete a photo
	// in update mode other non-static fields are shown as editable inputs, otherwise as text
	private void ShowProductResults2() {
		LinearLayout.LayoutParams layoutParams_TextView;
		LinearLayout.LayoutParams layoutParams_EditText;
		LinearLayout.LayoutParams layoutParams_Image;
		LinearLayout.LayoutParams layoutParams_Buttons;
		LinearLayout.LayoutParams layoutParams_Button1;
		LinearLayout.LayoutParams layoutParams_Button2;
	
		LinearLayout LinearLayout12 = (LinearLayout) findViewById(R.id.LinearLayout12);
		LinearLayout12.setVisibility(LinearLayout.VISIBLE);
		layoutParams_TextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams_TextView.setMargins(dip(this, 1), dip(this, 1), dip(this,  1), dip(this, 2));
		layoutParams_EditText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams_EditText.setMargins(dip(this, 1), dip(this, 1), dip(this,  1), dip(this, 20));
		layoutParams_Image = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams_Image.setMargins(dip(this, 10), dip(this, 1), dip(this, 2), dip(this, 20));
		layoutParams_Buttons = new LinearLayout.LayoutParams(dip(this, 40), dip(this, 40));
		layoutParams_Buttons.setMargins(dip(this, 0), dip(this, 2), dip(this, 20), dip(this, 2));
		layoutParams_Button1 = new LinearLayout.LayoutParams(0, dip(this, 40), 1);
		layoutParams_Button1.setMargins(dip(this, 0), dip(this, 1), dip(this, 2), dip(this, 20));
		layoutParams_Button2 = new LinearLayout.LayoutParams(dip(this, 27), dip(this, 27));
		layoutParams_Button2.setMargins(dip(this, 2), dip(this, 9), dip(this, 2), dip(this, 3));
		LinearLayout.LayoutParams layoutParams_EditText2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(this, 40));
		layoutParams_EditText2.setMargins(dip(this, 1), dip(this, 1), dip(this, 2), dip(this, 20));

		// Views and all per-form state are cleared together, so control indexes restart at 0 and
		// labels stays in step with the new ids. Any edits not yet submitted are lost here.
		LinearLayout12.removeAllViews();
		labels.clear();
		responses.clear();
		images_ids.clear();
        DownloadedFiles.clear();
		// Becomes true when any field is neither static nor image, or is an image with no value
		// yet, since a photo can still be added to it.
		boolean editablefound = false;
		int controlCounter = 0;
		// Each editable control takes the current controlCounter as its id base, and controlCounter
		// advances right after the field's prop_id is added to labels. So labels.get(controlCounter)
		// always names that control's field. Ids are offset by kind: spinner controlCounter, text
		// controlCounter+100, QR button controlCounter+500, image row controlCounter+6000, and the
		// row's view/camera/pick/delete buttons +2000/+3000/+4000/+5000. Example: a scan field at
		// controlCounter 3 gets text id 103 and QR button id 503.
		for (int i = 0; i < xmlHandler.list.size(); i++) {
			HashMap<String, String> map = xmlHandler.list.get(i);
			// Every record must carry name and type, because they are trimmed without a null
			// check; the other keys fall back to an empty string.
			String name = map.get("name").trim();
			String value = map.get("value");
            if (value == null)
                value = "";
            else
			    value = value.trim();
            // An ext of "3" selects the PDF icon and pdfListener; any other value selects the
            // photo icon and showImageListener.
            String ext = map.get("ext");
            if (ext == null)
                ext = "";
            else
                ext = ext.trim();
			// Choices for spinners and autocomplete inputs, separated by "::".
			String values = map.get("values");
            if (values == null)
                values = "";
            else
                values = values.trim();
			String type = map.get("type").trim();
			if (!type.equals("static") && !type.equals("image")) {
				editablefound = true;
			}
			if (type.equals("image") && value.length() == 0) {
				editablefound = true;
			}
            // skip fields with no values unless in update mode
			if (value.length() == 0 && !update_mode)
				continue;
			// if in update mode - display editable fields as "input field" with current value or "chooser".  If type is other then static or image - display textfield with info

			String required = map.get("required");
            if (required == null)
                required = "";
            else
			    required = required.trim();
			String selection = map.get("selection");
            if (selection == null)
                selection = "";
            else
			    selection = selection.trim();
            String prop_id = map.get("prop_id");
            if (prop_id == null)
                prop_id = "";
            else
                prop_id = prop_id.trim();

			TextView label = new TextView(this);
			if (!update_mode) {
				label.setText(name);
			} else {
				// In update mode the label shows the expected date format and marks required
				// fields. Example: a required date field "Expiry" with df false reads "Expiry
				// (mm/dd/yyyy) (*)".
				String output_name;
				if (type.equals("date")) {
					if (df)
						output_name = name + " (dd/mm/yyyy)";
					else
						output_name = name + " (mm/dd/yyyy)";
				} else
					output_name = name;
				if (required.equals("Y")) {
					output_name = output_name + " (*)";
				}
				label.setText(output_name);
			}
			label.setTextAppearance(R.style.FormLabel);
			label.setLayoutParams(layoutParams_TextView);
			LinearLayout12.addView(label);
			if (type.equals("image")) {
				// A filled image field is never editable here, in either mode; it always shows an
				// icon that opens the stored file.
				if (value.length() > 0) {
					ImageView image = new ImageView(this);
                    if(!ext.equals("3")) {
                        image.setImageResource(R.drawable.buttonpicturephone);
                        image.setScaleType(ScaleType.FIT_START);
                        image.setOnClickListener(showImageListener);
                    }
					else {
                        image.setImageResource(R.drawable.pdf);
                        image.setScaleType(ScaleType.FIT_START);
                        image.setOnClickListener(pdfListener);
                    }
					// These icon ids count up from 0 in images_ids order, independent of
					// controlCounter; the listeners use the id only as a list index.
					image.setId(images_ids.size());
                    images_ids.add(value);
                    // An empty placeholder keeps DownloadedFiles the same length as images_ids, so
                    // ShowPDF can index both with curTag.
                    DownloadedFiles.add("");
					image.setLayoutParams(layoutParams_Image);
					LinearLayout12.addView(image);
				} else {
					// An empty image field starts with an empty current value; onActivityResult
					// later stores the local file name there, and DeleteImage clears it.
					labels.add(prop_id);
					String[] attrs = {"", type, required, selection, "", name};
					responses.put(prop_id, attrs);
					RecordButtons(LinearLayout12, layoutParams_Image, layoutParams_Buttons, controlCounter);
					controlCounter++;
				}
			} else if (update_mode && !type.equals("static")) {
				labels.add(prop_id);
				String[] attrs = {values, type, required, selection, value, name};
				responses.put(prop_id, attrs);
				// A selection of "Y" gets a spinner whose first entry is a placeholder. Example:
				// values "Red::Blue" with value "Blue" gives ["Please, select", "Red", "Blue"] and
				// selects position 2; a value not in the list leaves position 0 selected.
				if (selection.equals("Y")) {
					Spinner spinner = new Spinner(this);
					spinner.setId(controlCounter);
					spinner.setLayoutParams(layoutParams_EditText);
					LinearLayout12.addView(spinner);
					String[] valuesArray = values.split("::");
					String[] spinnerArray = new String[valuesArray.length + 1];
					spinnerArray[0] = "Please, select";
					int order = 0;
					for (int j = 0; j < valuesArray.length; j++) {
						spinnerArray[j + 1] = valuesArray[j];
						if (valuesArray[j].equals(value))
							order = j + 1;
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<>(
							this, R.layout.simple_spinner_dropdown_item2 , spinnerArray);
					adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
					spinner.setAdapter(adapter);
					spinner.setSelection(order);
					// The listener is attached after setSelection; onItemSelected finds the field
					// through the spinner id, which is its controlCounter.
					spinner.setOnItemSelectedListener(this);
					controlCounter++;
				}
				else {
					AutoCompleteTextView text = new AutoCompleteTextView(this);
                    text.setOnFocusChangeListener(focusListener);
					// With "H", the input suggests matching choices from the values list once one
					// character has been typed.
					if (selection.equals("H")) {
						text.addTextChangedListener(this);
						text.setThreshold(1);
						String[] valuesArray = values.split("::");
						ArrayAdapter<String> adapter_x = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item3, valuesArray);
						text.setAdapter(adapter_x);
					}
					// The +100 offset is what recordText and the scan result handler subtract to
					// get back the labels index.
					text.setId(controlCounter + 100);
					text.setTextAppearance(R.style.FormEdit);
					text.setBackgroundResource(R.drawable.bg_edittext);
					text.setText(value);
					// Added after setText, so filling in the starting value does not fire the
					// watcher.
					text.addTextChangedListener(editorListener);
					if (!type.equals("scan")) {
						text.setLayoutParams(layoutParams_EditText2);
						// Numbers get a decimal keypad; dates stay plain text and are checked only
						// when MakeXML builds the body.
						if ((type.equals("number") || type.equals("date"))) {
							if (type.equals("number")) {
								text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
							}
						}
						LinearLayout12.addView(text);
					} else {
						LinearLayout layout = new LinearLayout(this);
						// The text and QR button share one row, with the text taking the remaining
						// width through weight 1.
						layout.setOrientation(LinearLayout.HORIZONTAL);
						layout.setLayoutParams(layoutParams_EditText);
						text.setLayoutParams(layoutParams_Button1);
						layout.addView(text);
						// The QR button's id, controlCounter+500, is stored as ScanTag so the scan
						// result can be routed back to the text field at controlCounter+100.
						ImageView image = new ImageView(this);
						image.setLayoutParams(layoutParams_Button2);
						image.setImageResource(R.drawable.btn_qr);
						image.setScaleType(ScaleType.CENTER);
						image.setId(controlCounter + 500);
						image.setOnClickListener(qrlistener);
						layout.addView(image);
						LinearLayout12.addView(layout);
					}
					controlCounter++;
				}
			}
			else {
				// read-only field, shown as text
				TextView text = new TextView(this);
				text.setTextAppearance(R.style.NormalTextLeft);
				text.setAutoLinkMask(Linkify.WEB_URLS);
				text.setSingleLine(false);
				text.setText(value);
				text.setLayoutParams(layoutParams_EditText);
				LinearLayout12.addView(text);
			}
		}
		// Edit shows only for privileged users when something is editable; in update mode it gives
		// way to the Cancel/Submit row.
		if (priv.equals("Y") && editablefound) {
			if (!update_mode) {
				button1.setVisibility(Button.VISIBLE);
				buttonsLayout.setVisibility(LinearLayout.GONE);
			}
			else {
				button1.setVisibility(Button.GONE);
				buttonsLayout.setVisibility(LinearLayout.VISIBLE);
			}
		}
		else {
			button1.setVisibility(Button.GONE);
			buttonsLayout.setVisibility(LinearLayout.GONE);
		}
		// button4 shows when productType ends with "assembly" or equals "kit" or "container".
		if (productType.endsWith("assembly") || productType.equals("kit") || productType.equals("container"))
			button4.setVisibility(Button.VISIBLE);
		else
			button4.setVisibility(Button.GONE);
	}
	/**
	 * Converts dp to pixels, rounding to the nearest pixel. Example: 40 dp at density 2.0 gives
	 * 40*2+0.5 = 80.5, cast to 80; 27 dp at density 1.5 gives 41.
	 */
	private int dip(Context context, int dp) {
	    float scale = context.getResources().getDisplayMetrics().density;
	    return (int)(dp * scale + 0.5f);
	}
	// row of view / camera / pick / delete buttons for an empty image field
	private void RecordButtons(LinearLayout layout,
			LinearLayout.LayoutParams layoutParams_Image,
			LinearLayout.LayoutParams layoutParams_Buttons,
			int controlCounter) {
		LinearLayout newLinearLayout = new LinearLayout(this);
		newLinearLayout.setLayoutParams(layoutParams_Image);
		newLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		newLinearLayout.setId(controlCounter + 6000);

		ImageView image = new ImageView(this);
		image.setLayoutParams(layoutParams_Buttons);
		image.setImageResource(R.drawable.buttonpicturephone);
		image.setScaleType(ScaleType.CENTER);
		image.setId(controlCounter + 2000);
		image.setOnClickListener(buttonListener);
		image.setVisibility(Button.INVISIBLE);
		newLinearLayout.addView(image);

		image = new ImageView(this);
		image.setLayoutParams(layoutParams_Buttons);
		image.setImageResource(R.drawable.buttoncamera);
		image.setScaleType(ScaleType.CENTER);
		image.setId(controlCounter + 3000);
		image.setOnClickListener(buttonListener);
		newLinearLayout.addView(image);

		image = new ImageView(this);
		image.setLayoutParams(layoutParams_Buttons);
		image.setImageResource(R.drawable.buttonpickimage);
		image.setScaleType(ScaleType.CENTER);
		image.setId(controlCounter + 4000);
		image.setOnClickListener(buttonListener);
		newLinearLayout.addView(image);

		image = new ImageView(this);
		image.setLayoutParams(layoutParams_Buttons);
		image.setImageResource(R.drawable.btn_trashcan);
		image.setScaleType(ScaleType.CENTER);
		image.setId(controlCounter + 5000);
		image.setOnClickListener(buttonListener);
		image.setVisibility(Button.INVISIBLE);
		newLinearLayout.addView(image);


		layout.addView(newLinearLayout);
	}
	/**
	 * Opens a server-stored photo; the tapped icon's id is its index in images_ids.
	 */
	private OnClickListener showImageListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowImage(v);
		}
	};
	/**
	 * A text change does not say which view changed, so the focused view is treated as the edited
	 * one. Text set by code, such as a scan result, is recorded by an explicit recordText call
	 * instead.
	 */
	TextWatcher editorListener = new TextWatcher() {
        public void afterTextChanged(Editable edt) {
            TextView view = (TextView) getCurrentFocus();
            if (view == null)
			    return;
		    recordText(view);
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}          
    };
    /**
     * The ScanTag preference carries the button id across the scanner activity; ids outside 500 to
     * 999 are ignored.
     */
    private OnClickListener qrlistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id >= 500 && id < 1000) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("ScanTag", id);
				ed.commit();
				doScan();
			}
		}
	};
    /**
     * Swaps the input background to show which field has focus.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            TextView tv = (TextView)v;
            if(hasFocus)
                tv.setBackground(getDrawable(R.drawable.bg_edittext_focus));
            else
                tv.setBackground(getDrawable(R.drawable.bg_edittext));
        }
    };
	/**
	 * Decodes the action and field from the id range. Example: 4002 means pick a photo for
	 * controlCounter 2. Camera and pick store that number in preferences, because onActivityResult
	 * has no view to read it from.
	 */
	private OnClickListener buttonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id >= 2000 && id < 3000) {
				ShowImage2(id);
				return;
			}
			if(id >= 3000 && id < 4000) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("controlCounter", id - 3000);
				ed.commit();
				TakePhoto();
				return;
			}
			if(id >= 4000 && id < 5000) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("controlCounter", id - 4000);
				ed.commit();
				SelectPhoto();
				return;
			}
			if(id >= 5000 && id < 6000) {
				DeleteImage(id);
			}
		}
	};
	/**
	 * The icon id becomes curTag, the index ShowPDF uses to look up the file and any cached
	 * download.
	 */
	private OnClickListener pdfListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
            curTag = v.getId();
            ShowPDF();
		}
	};

	
	/**
	 * The photo is passed to ItemImage through preferences, not intent extras: an empty FileName
	 * with the server FileID here, the reverse in ShowImage2 for a local file.
	 */
	private void ShowImage(View v) {
		int id = v.getId();
		String image_id = images_ids.get(id);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("FileName", "");
		ed.putString("FileID", image_id);
		ed.commit();
		Intent x = new Intent(this, ItemImage.class);
		startActivity(x);
	}
 
	/**
	 * Handles Edit, Cancel, Submit and the assembly/kit/container view.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.Lookup1Button1) {
			Update();
		}
		else if (v.getId() == R.id.Lookup1Button2) {
			CancelUpdate();
		}
		else if (v.getId() == R.id.Lookup1Button3) {
			SubmitUpdate();
		}
		else if (v.getId() == R.id.Lookup1Button4) {
            Intent x = new Intent(this, Lookup2.class);
            startActivity(x);
        }
	}
	/**
	 * Position 0 is the "Please, select" placeholder and is recorded as an empty value, so a
	 * required spinner left there fails the required check in MakeXML.
	 */
	@Override
	public void onItemSelected(AdapterView<?> widget, View v, int position,
			long row) {
		
		String value = "";
		if (position > 0) {
			value = widget.getSelectedItem().toString();
		}
		// The spinner id is its controlCounter, which is also its index in labels.
		int id = widget.getId();
		
		String id_str = labels.get(id);
		String attrs[] = responses.get(id_str);
		attrs[4] = value.trim();
		responses.put(id_str, attrs);
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	/**
	 * Returns without action on an out-of-range id or when no photo has been stored for that field
	 * yet.
	 */
	private void ShowImage2(int tag) {
		int id = tag - 2000;
		if (id < 0 || id > labels.size() - 1)
			return;
		String id_str = labels.get(id);
		String attrs[] = responses.get(id_str);
		String file_name = attrs[4];
		if (file_name.length() == 0)
			return;
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("FileName", file_name);
		ed.putString("FileID", "");
		ed.commit();
		Intent x = new Intent(this, ItemImage.class);
		startActivity(x);
	}
	/**
	 * Filled just before the explanation dialog; AskForPermission requests exactly this set, and
	 * the reqCode preference records which action to retry once it is granted.
	 */
	String[] permissions;
	/**
	 * Without camera permission, this only explains and requests it; onRequestPermissionsResult
	 * calls it again on success.
	 */
	private void TakePhoto() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permissions = new String[1];
			permissions[0] = android.Manifest.permission.CAMERA;
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("reqCode", IMAGE_CAPTURE);
            ed.commit();
			ShowAlertDialog("Camera Permission Is Required",
					"QR Inventory needs a camera permission in order to take or pick  photos. " +
					"After you dismiss this dialog, you will be shown missing permission(s) request dialog(s) - please grant these permissions.");
			return;
		}
		// A random UUID with underscores for dashes names the file. It is saved as imagePath
		// because the camera app writes the photo and onActivityResult must find it afterwards.
		String fileName = UUID.randomUUID().toString();
		fileName = fileName.replace("-","_");
		fileName = fileName + ".jpeg";
		
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("imagePath",fileName);
		ed.commit();
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

	    // The camera app writes through a FileProvider URI into the files directory, with write
	    // access granted on the intent.
	    Uri imageUri = FileProvider.getUriForFile(this, "qrinventory.provider",
    			new File(getFilesDir().getAbsolutePath() + "/" + fileName));
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	    startActivityForResult(intent, IMAGE_CAPTURE);
	}
	/**
	 * Picking also requires camera permission, plus READ_MEDIA_IMAGES on API 33 and later or
	 * READ_EXTERNAL_STORAGE below that.
	 */
	private void SelectPhoto() {
        String perm;
        if(Build.VERSION.SDK_INT >= 33)
            perm = android.Manifest.permission.READ_MEDIA_IMAGES;
        else
            perm = android.Manifest.permission.READ_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
			permissions = new String[2];
			permissions[0] = android.Manifest.permission.CAMERA;
			permissions[1] = perm;
			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt("reqCode", IMAGE_PICK);
			ed.commit();
			ShowAlertDialog("Camera And Read External Files Permissions Is Required",
					"QR Inventory needs a camera permission and an option to read your camera images in order to pick  photos. " +
							"After you dismiss this dialog, you will be shown missing permission(s) request dialog(s) - please grant these permissions.");
			return;
		}
		Intent pickImage;
		// Asks for JPEG images from the internal media collection; onActivityResult still checks
		// the file extension.
		pickImage = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		pickImage.setType("image/jpeg");
		startActivityForResult(pickImage, IMAGE_PICK);
	}
	/**
	 * Example: tag 5001 clears the value of labels[1], deletes its local file and hides the view
	 * and delete buttons in row 6001.
	 */
	private void DeleteImage(int tag) {
		int id = tag - 5000;
		String id_str = labels.get(id);
		String attrs[] = responses.get(id_str);
		String file_name = attrs[4];
		if (file_name.length() == 0)
			return;
		attrs[4] = "";
        responses.put(id_str, attrs);
		FilesManager.deleteFile(getFilesDir().getAbsolutePath() + "/" + file_name);
		LinearLayout lin = (LinearLayout) findViewById(id + 6000);
		if (lin == null) {
			ShowAlert("Cannot find linear layout");
			return;
		}
		ImageView view1 = (ImageView) lin.findViewById(id + 2000);
		ImageView view2 = (ImageView) lin.findViewById(id + 5000);
		if (view1 == null || view2 == null) {
			ShowAlert("Cannot find buttons");
			return;
		}
		view1.setVisibility(Button.INVISIBLE);
		view2.setVisibility(Button.INVISIBLE);

	}
	/**
	 * Scan results are handled first, whatever the result code; the camera and pick paths below
	 * stop early on RESULT_CANCELED.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == QR_SCAN) {
			if (resultCode == RESULT_OK) {
				//Get the scan result
				String contents = data.getStringExtra("SCAN_RESULT");
				int id = prefs.getInt("ScanTag", 0);
				if (id < 500)
					return;
				// The stored tag is the QR button id (controlCounter+500). Subtracting 400 gives
				// the matching text field id controlCounter+100, e.g. 503 becomes 103.
				id -= 400;
				TextView label = (TextView) findViewById(id);
				// The text field is updated and then recorded directly, because editorListener
				// tracks only the focused view.
				contents = Utilities.GetID(contents);
				if (label != null) {
					label.setText(contents);
					recordText(label);
				}
			}
			return;
		}
		if (resultCode == RESULT_CANCELED)     
			return;
		String path = "";
		boolean delete_file = true;
		// A camera result is the file named in imagePath; delete_file stays true so that this copy
		// is removed once it is re-saved below.
		if (requestCode == IMAGE_CAPTURE) {
			path = prefs.getString("imagePath","");
			path = getFilesDir().getAbsolutePath() + "/" + path;
			if (!FilesManager.fileExistsNoPrefix(path)) { 
				ShowAlert("File  does not exist or empty." +
						" It might happen in a low memory situation - please turn off running applications that you do not use and try again.");
				return;
			}
		}
		// A picked image's URI path is used directly only when it lies in this app's external
		// files directory; otherwise the media DATA column is queried for the file path.
		if (requestCode == IMAGE_PICK) {
			Uri selectedImageUri = data.getData();
			path = selectedImageUri.getPath();
			if (path.indexOf("https:") >= 0) {
				ShowAlert("Please pick images using Gallery application!");
				return;
			}
			File ownDir = getApplication().getApplicationContext().getExternalFilesDir(null);
			if (ownDir == null || !path.startsWith(ownDir.getAbsolutePath())) { // let's first find out if we are reading from one of our directories - if not, do method below, if yes - use it's name
				String[] projection = {MediaStore.Images.Media.DATA};
		        Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
		        // No cursor, row, path column or path leaves the path empty, refused below as a missing file.
		        int column = cursor == null ? -1 : cursor.getColumnIndex(projection[0]);
		        path = column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
		        if (path == null) path = "";
		        if (cursor != null) cursor.close();
			}
			if (path.indexOf("https:") >= 0) {
				ShowAlert("Please pick images from camera!");
				return;
			}
			// A picked file belongs to the gallery and is never deleted, even if copying it fails.
			delete_file = false;
			if (!FilesManager.fileExistsNoPrefix(path)) { 
				ShowAlert("File  does not exist or empty." +
						" It might happen in a low memory situation - please turn off running applications that you do not use and try again.");
				return;
			}
			// p <= 0 rejects a path with no dot or a dot only at the start. Example:
			// "/DCIM/IMG_1.JPG" yields "JPG", which passes the case-insensitive jpg/jpeg test.
			int p = path.lastIndexOf('.');
			if (p <= 0) {
				ShowAlert("Please pick only images!..");
				return;
			}
			String ext = path.substring(p+1);
			if((ext.compareToIgnoreCase("jpeg")) != 0 && (ext.compareToIgnoreCase("jpg") != 0)) {
				ShowAlert("Please pick only camera photos!");
				return;
			}
		}
		if (path.length() == 0)
			return;
		// The image is re-saved under a new random name in the files directory; that name is what
		// the field stores and what DoSendImages later uploads.
		String fileName = UUID.randomUUID().toString();
		fileName = fileName.replace("-","_");
		fileName = fileName + ".jpeg";
		String src = path;
		try {
			FilesManager.WriteImage(path, getFilesDir().getAbsolutePath() + "/" + fileName);
		}
		catch(Exception e) {
			ShowAlert("Cannot write image: " + e.getMessage());
			if (delete_file)
				FilesManager.deleteFileNoPrefix(src);
			return;
		}
		if (delete_file)
			FilesManager.deleteFileNoPrefix(src);

		// -1 means no camera or pick button stored a target field; a screen recreated while the
		// camera ran has not loaded its fields yet.
		int id = prefs.getInt("controlCounter", -1);
		if (id < 0 || id >= labels.size()) {
			ShowAlert("Cannot retreive control id");
			return;
		}
		
		// The photo is recorded before the buttons are revealed, so a missing row still keeps the
		// photo for submission.
		String id_str = labels.get(id);
		String attrs[] = responses.get(id_str);
		attrs[4] = fileName;
		responses.put(id_str, attrs);

		LinearLayout lin = (LinearLayout) findViewById(id + 6000);
		if (lin == null) {
			ShowAlert("Cannot find linear layout");
			return;
		}
		ImageView view1 = (ImageView) lin.findViewById(id + 2000);
		ImageView view2 = (ImageView) lin.findViewById(id + 5000);
		if (view1 == null || view2 == null) {
			ShowAlert("Cannot find buttons");
			return;
		}
		view1.setVisibility(Button.VISIBLE);
		view2.setVisibility(Button.VISIBLE);
	}
	/**
	 * Every alert from this helper is anchored to button1.
	 */
	private void ShowAlert(String status) {
		ShowAlert da = new ShowAlert();
		da.alert(status, this, button1);		
	}
 
	/**
	 * Re-renders the same loaded data in update mode, starting from the server values.
	 */
	private void Update() {
		update_mode = true;
		ShowProductResults2();
	}
	/**
	 * Re-renders from the loaded data, which discards unsaved edits and any photos taken, though
	 * photo files already saved stay in the files directory.
	 */
	private void CancelUpdate() {
		update_mode = false;
		ShowProductResults2();		
	}
	/**
	 * The pDialog check blocks a second submit while one is running. The dialog stays open through
	 * the image upload and the submission, and is dismissed by whichever step finishes or fails
	 * last.
	 */
	private void SubmitUpdate() {
		if (pDialog != null)
			return;
		pDialog = new CustProgress(this);
		pDialog.setMessage("Checking Images...");
		pDialog.showDialog();
		if (HasImages() == 1) {
			SendImages();
			return;
		}
		SubmitTransaction2();
	}
	
	/**
	 * Returns 1 when any image field holds a local file name, and 0 otherwise, including when
	 * responses is empty.
	 */
	private int HasImages() {
		Iterator<String> it = responses.keySet().iterator();
		while(it.hasNext()) {
			String curr_key = it.next();
			String attrs[] = responses.get(curr_key);
			if (attrs[1].equals("image") && attrs[4].length() > 0)
				return 1;
		}
		return 0;
	}

	/**
	 * The upload runs on a worker thread; ImagesDone then continues on the UI thread with either
	 * an error or the submission.
	 */
	private void SendImages() {
		error = "";
		pDialog.setMessage("Uploading Images...");
		new Thread() {
	 		public void run() {
	 			DoSendImages();
	 			mHandler.post(new Runnable() {
	 				@Override
	 				public void run() {
	 					ImagesDone();
	 				}
	 			});
	 		}
	 	}.start();
	}
	
	/**
	 * The token must be obtained before uploading; on failure its message becomes the error. The
	 * upload object stays in its field so that MakeXML can map local file names to upload results.
	 */
	private void DoSendImages() {
		gd = new GoogleDrive_2(this);
		try {
			gd.getToken();
		}
		catch(Exception e) {
			error = e.getMessage();
			return;
		}
		ArrayList<String> files = new ArrayList<>();
		Iterator<String> it = responses.keySet().iterator();
		while(it.hasNext()) {
			String curr_key = it.next();
			String attrs[] = responses.get(curr_key);
			if (attrs[1].equals("image") && attrs[4].length() > 0)
				files.add(attrs[4]);
		}
		if (files.size() == 0)
			return;
		try {
			gd.SendImageData(files);
		}
		catch (Exception e) {
			error = "Error uploading images: " + e.getMessage();
		}		
	}

	/**
	 * On error the dialog is closed here; otherwise SubmitTransaction2 takes over the still-open
	 * dialog.
	 */
	private void ImagesDone() {
		if (!error.equals("")) {
			pDialog.dismissDialog();
			pDialog = null;
			ShowAlert(error);
			return;
		}
		SubmitTransaction2();
	}
	
	/**
	 * Building and posting both run on the worker thread; the post is skipped when MakeXML leaves
	 * a validation error.
	 */
	private void SubmitTransaction2() {
		xmlBody = "";
		error = "";
		pDialog.setMessage("Submitting Transaction...");
	 	new Thread() {
	 		public void run() {
	 			MakeXML();
	 			if (error.equals(""))
	 				doSubmitTransaction();
	 			mHandler.post(new Runnable() {
	 				@Override
	 				public void run() {
	 					pDialog.dismissDialog();
	 					pDialog = null;
	 					TransactionDone();
	 				}
	 			});
	 		}
	 	}.start();
	}

 	/**
 	 * Validation stops at the first failing field. Because HashMap order is unspecified, which
 	 * message appears when several fields fail is not fixed.
 	 */
 	private void MakeXML() {
		String login = prefs.getString("login", "");
		if (login.length() == 0) {
			error = "Cannot get login info";
			return;
		}
		String id = prefs.getString("productID", "");
		if (id.length() == 0) {
			error = "Cannot read product id";
			return;
		}

		// The login and product id are HTML-escaped; field values are filtered with replaceAll
		// instead of escaped.
		xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n";
		xmlBody += "<login>" + TextUtils.htmlEncode(login) + "</login>\n";
		xmlBody += "<product_id>" + TextUtils.htmlEncode(id) + "</product_id>\n";
		Iterator<String> it = responses.keySet().iterator();
		while(it.hasNext()) {
			String curr_key = it.next();
			String attrs[] = responses.get(curr_key);
			// A required field fails when its current value is empty, whatever its type; images
			// count as set once a local file is stored.
			if (attrs[2].equals("Y") && attrs[4].equals("")) {
				error = "Field " + attrs[5] + " is required - please  fill it out";
				return;
			}
			// Date and number format checks are skipped for spinner fields, whose values come from
			// the server's own list.
			if (!attrs[3].equals("Y")) {
				if (attrs[1].equals("date")) {
					if (!DateManager.check_date(attrs[4], df)) {
						error = "Please enter dates in " + (df ? "dd/mm/yyyy" : "mm/dd/yyyy") + " format";
						return;
					}
				}
			}
			if (!attrs[3].equals("Y")) {
				if (attrs[1].equals("number")) {
					if (!DateManager.check_num(attrs[4])) {
						error = "Please enter a number in " + attrs[5] + " field";
						return;
					}
				}
			}
			// Quotes, angle brackets, ampersands and backslashes are removed, not encoded.
			// Example: A&B "x" becomes AB x.
			String value = attrs[4].replaceAll("[\"'<>&\\\\]", "");
			// An image value, a local file name, is replaced by the upload's filedata entry for
			// that name; with no upload object or no entry, the field is skipped.
			if (value.length() > 0 && attrs[1].equals("image")) {
				if (gd == null || gd.filedata == null)
					value = null;
				else
					value = gd.filedata.get(value);
			}
			// Empty values send no record, so clearing a field does not send an empty value for
			// it.
			if (value == null || value.length() <= 0)
				continue;
			xmlBody += "<record>\n";
			xmlBody += "<value>" + value + "</value>\n";
			xmlBody += "<prop_id>" + curr_key + "</prop_id>\n";
			xmlBody += "<type>" + attrs[1] + "</type>\n";
			xmlBody += "</record>\n";
		}
		xmlBody += "</root>";
	}
	/**
	 * Uses the same URL choice as GetData with the submit path. Example: a reply of "ERROR:bad id"
	 * becomes "Error submitting data: bad id"; any reply not starting with "OK" is an error.
	 */
	private void doSubmitTransaction() {
		String url2 = prefs.getString("EnterCodeURL", "");
		String url;
		if (url2.startsWith("http")) {
			url = url2 + "/QRInventoryWeb/submit_custom_fields";
		} else {
			String server = "https://inventory-server.example:8443";
			url = server+"/QRInventoryWebv2/submit_custom_fields";
		}
		PostXML pxml = new PostXML(url, xmlBody, "xml");
		try {
			pxml.post();
		}
		catch(Exception e) {
			pxml.disconnect();
			error = "Error getting info from the server: " + e.getMessage();
			return;
		}
		String inputLine = "";
		try {
			inputLine = StreamToString.convertStreamToString(pxml.in);
		}
		catch (Exception e) {
			pxml.disconnect();
			error = "Error parsing server response: " + e.getMessage();
			return;
		}
		if (inputLine.startsWith("ERROR:")) {
			error = "Error submitting data: " + inputLine.substring(6);
		}
		else if (!inputLine.startsWith("OK")) {
			error = "Unknown error during connection - invalid response.";
		}
	}
	/**
	 * After success the form stays in update mode with the submitted values still in responses.
	 */
	private void TransactionDone() {
		if (!error.equals("")) {
			ShowAlert(error);
			return;
		}
		ShowAlert("Item information was updated successfully");
	}

	/**
	 * Only ids from 100 to 500 are recorded; the current text, trimmed, becomes the field's value.
	 */
	private void recordText(TextView view) {
		String word = view.getText().toString();
		int id = view.getId();
		// Only text field ids (controlCounter+100) are accepted; subtracting 100 gives the labels
		// index.
		if (id < 100 || id > 500)
			return;
		id -= 100;
		String id_str = labels.get(id);
		String attrs[] = responses.get(id_str);
		attrs[4] = word.trim();
		responses.put(id_str, attrs);
	}
	
	/**
	 * Launches MyCaptureActivity explicitly, with this app's package set on the intent, and waits
	 * for a QR_SCAN result.
	 */
	private void doScan() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions = new String[1];
            permissions[0] = android.Manifest.permission.CAMERA;
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("reqCode", QR_SCAN);
            ed.commit();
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
     * A PDF already downloaded for this icon is opened again without another download; otherwise
     * the download runs on a worker thread under a progress dialog.
     */
    private void ShowPDF() {
        if(curTag < DownloadedFiles.size() && DownloadedFiles.get(curTag).length() > 0) {
            DoShowPDF();
            return;
        }
        if(curTag > xmlHandler.list.size()){
            ShowAlert("Wrong button");
            return;
        }
        if (pDialog != null)
            return;
        pDialog = new CustProgress(this);
        pDialog.setMessage("Downloading PDF...");
        pDialog.showDialog();
        new Thread() {
            public void run() {
                DownloadPDF();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismissDialog();
                        pDialog = null;
                        DownloadPDFDone();
                    }
                });
            }
        }.start();
    }
    /**
     * Opens the local PDF in an external viewer, granting it read access through a FileProvider
     * URI; a missing viewer surfaces as the caught exception.
     */
    private void DoShowPDF() {
        String fname = DownloadedFiles.get(curTag);
        if(fname.length() == 0) {
            ShowAlert("pdf file path not found");
            return;
        }
        File file = new File(fname);
        if(!file.exists()) {
            ShowAlert("pdf file does not exist locally");
            return;
        }
        try {
            Uri path = FileProvider.getUriForFile(this, "qrinventory.provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            ShowAlert("No applications that can open pdf files are installed " + e.getMessage());
        }
    }
    /**
     * Runs on a worker thread. It gets a token, passes the icon's server id to GetPDF and caches
     * the returned path at curTag.
     */
    private void DownloadPDF() {
        error = "";
        gd = new GoogleDrive_2(this);
        try {
            gd.getToken();
        } catch (Exception e) {
            error = e.getMessage();
            return;
        }
        String item_id = images_ids.get(curTag);
        if(item_id == null || item_id.length() == 0){
            error = "Cannot get pdf file id";
            return;
        }
        try {
            String retval = gd.GetPDF(item_id);
            DownloadedFiles.set(curTag, retval);
        }
        catch(Exception e) {
            error = "could not save pdf file locally " + e.getMessage();
            gd = null;
            return;
        }
        gd = null;
    }
    /**
     * Runs on the UI thread after the dialog is gone; it opens the PDF from the path cached at
     * curTag.
     */
    private void DownloadPDFDone() {
        if(error.length() > 0) {
            ShowAlert("Error downloading pdf: " + error);
            return;
        }
        DoShowPDF();
    }
    /**
     * The explanation comes first; the system permission request starts only when OK is pressed.
     */
    private void ShowAlertDialog(String title, String text) {
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle(title);
        ad.setMessage(text);
        ad.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AskForPermission();
            }
        });
        ad.show();
    }
    /**
     * Requests with the code saved in the reqCode preference, so the result handler retries the
     * same action.
     */
    private void AskForPermission() {
        ActivityCompat.requestPermissions(this, permissions,  prefs.getInt("reqCode", 0));
    }
    /**
     * Any denial, or an empty result from a cancelled request, shows the settings message.
     * Otherwise the action named by the reqCode preference runs again and now passes its
     * permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // any denied permission is an error
        final String errmsg = "You need camera permission to scan barcodes and add images, and read media files permission to pick images. " +
                "Please enable these permissions in the QR Inventory app permissions setting before continuing. " +
                "Settings->App Manager->QR Inventory->permissions.";
        if (grantResults.length == 0) {
            ShowAlert(errmsg);
            return;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                ShowAlert(errmsg);
                return;
            }
        }
        switch(prefs.getInt("reqCode", 0)) {
            case IMAGE_CAPTURE -> TakePhoto();
            case IMAGE_PICK -> SelectPhoto();
            case QR_SCAN -> doScan();
            case DOWNLOAD_PDF -> ShowPDF();
            default -> new ShowAlert().alert("Unknown request code, please repeat the action again.", this, button4);
        }
    }
	// TextWatcher
	@Override
	public void afterTextChanged(Editable arg0) {
		
	}
	/**
	 * Like afterTextChanged, these do nothing; the activity registers as a watcher only on "H"
	 * fields, and their text is recorded by editorListener.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
}
