/*
 * Lets the user identify an item by camera scan, typed code, a server-supplied item or group list,
 * an NFC text tag or a BLE beacon scan, then opens the matching follow-up screen with the
 * identifier. The "action" preference decides which controls show and where a result goes: the
 * drawing action stores the ID in preferences instead of passing it on, and transaction enables
 * group selection and a wider beacon range. Item and group lists are fetched on a worker thread
 * and finished on the main looper. pDialog doubles as a busy flag shared by the item fetch, the
 * group fetch and the BLE scan. Permission prompts loop back into the scan methods once granted.
 */
package com.lanvelix.qrinventory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvelix.ble.BLEListener;
import com.lanvelix.ble.BLEManager;
import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.procore.ProcoreDrawings;
import com.lanvelix.qrreader.BLEProgressScreen;
import com.lanvelix.qrreader.GroupProgressScreen;
import com.lanvelix.qrreader.ProgressScreen;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Entry screen for identifying an item by camera scan, typed code, dropdown pick, NFC text tag or
 * BLE beacon. Each result is handed to a follow-up screen under the extra "com.lanvelix.SCAN_RESULT",
 * or, for the procore_drawing action, stored as the "productID" preference.
 */
public class ScanMenu3 extends Activity implements View.OnClickListener, BLEListener {

	/**
	 * Action and package set on the capture screen intent in doScan.
	 */
	private static final String SCANNER = "com.google.zxing.client.android.SCAN";
	private static final String PACKAGE = "com.lanvelix.qrinventory";
	private static final String SCAN_MODE = "SCAN_MODE";
	SharedPreferences prefs;
	ImageView flash;
	NfcAdapter adapter;
	Handler mHandler;
	/**
	 * Names of transaction groups; null until a successful fetch, so null means fetch on the next
	 * click while an empty list means the server returned none.
	 */
	ArrayList<String> trans_groups;
	/**
	 * Parsed item records from the item fetch, each a map read here for productName and productID;
	 * null until fetched and again after a failed fetch.
	 */
	MultiRecordHandler gHandler;
	Button button4;
	Button dropdown;
	Button groupDropdown;
	/**
	 * Progress dialog of the running fetch or BLE scan; while it is non-null, GetProducts,
	 * GetGroups and doBLEScan return early.
	 */
	CustProgress pDialog;
	/**
	 * Outcome of the last background fetch: empty string on success, otherwise the message shown
	 * by SearchDone or GroupsDone.
	 */
	String error;
	private static final int REQUEST_CODE = 0;
	int SCAN_RESULT = REQUEST_CODE;
	/**
	 * Item ID picked from the dropdown; it and selectedGroup are cleared in onStart, so each visit
	 * starts unselected.
	 */
	String selectedID;
	String selectedGroup;
	/**
	 * BLE scanner kept between scans, so a repeat scan only updates its distance limit.
	 */
	BLEManager bm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_menu3);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);

		Button scan = (Button) findViewById(R.id.ScanButton3);
		scan.setOnClickListener(this);
		Button from_list = (Button) findViewById(R.id.NextButton3);
		from_list.setOnClickListener(this);
		Button ble = (Button) findViewById(R.id.BLE3);
		ble.setOnClickListener(this);
		flash = (ImageView) findViewById(R.id.btnFlash);
		flash.setOnClickListener(this);
		if (prefs.getBoolean("flashon", false))
			flash.setImageResource(R.drawable.flashon);
		else
			flash.setImageResource(R.drawable.flashoff);
		String action = prefs.getString("action", "");
		Button searchButton = (Button) findViewById(R.id.SearchButton3);
		// Search is offered for every action beginning with lookup and for transaction.
		if (action.startsWith("lookup") || action.equals("transaction")) {
			searchButton.setOnClickListener(this);
			searchButton.setVisibility(View.VISIBLE);
		}
		button4 = (Button) findViewById(R.id.EnterIDButton4);
		button4.setOnClickListener(this);
		// Hidden by default; ShowButton reveals it only for transaction or bulk entry when stored
		// transaction products exist.
		button4.setVisibility(View.GONE);
		String prog_ver = prefs.getString("program_version", "");
		adapter = NfcAdapter.getDefaultAdapter(this);
		dropdown = (Button) findViewById(R.id.Dropdown3);
		// The dropdown needs a version string of at least 13 characters whose character at index
		// 12 is '1', and is never shown for initial_entry; a 12-character string fails the length
		// check before charAt is reached.
		if (prog_ver.length() >= 13 && prog_ver.charAt(12) == '1'
				&& !action.equals("initial_entry")) {
			dropdown.setVisibility(View.VISIBLE);
			dropdown.setOnClickListener(this);
		} else
			dropdown.setVisibility(View.GONE);
		groupDropdown = (Button) findViewById(R.id.GroupDropdown3);
		// Group selection exists only for the transaction action, so the label and button are
		// hidden otherwise.
		if (!action.equals("transaction")) {
			groupDropdown.setVisibility(View.GONE);
			TextView txt = (TextView) findViewById(R.id.GroupText3);
			txt.setVisibility(View.GONE);
		} else
			groupDropdown.setOnClickListener(this);
		mHandler = new Handler(Looper.getMainLooper());
		gHandler = null;
		pDialog = null;
		selectedID = null;
		selectedGroup = null;
		trans_groups = null;
		bm = null;
		ShowButton();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every return to this screen, so a code typed or picked before opening a
		// follow-up screen does not carry over into the next submission.
		EditText e = (EditText) findViewById(R.id.barcode3);
		e.setText("");
		selectedID = null;
		selectedGroup = null;
		dropdown.setText("Select Item");
		groupDropdown.setText("Select Transaction Group");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(bm != null) {
			bm.Stop();
			// bm stays set for 500 ms after Stop, then is cleared on the main looper so the next
			// doBLEScan builds a new manager.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					bm = null;
				}
			}, 500);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Same delayed release as onStop, for when the activity is destroyed while a scanner is
		// still held.
		if(bm != null) {
			bm.Stop();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					bm = null;
				}
			}, 500);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// NFC dispatch is registered only while in the foreground; a device without NFC gives a
		// null adapter and skips it.
		if (adapter != null && adapter.isEnabled()) {
			setupForegroundDispatch(this);
		}
	}

	@Override
	protected void onPause() {
		// Disabled before super.onPause, pairing with the enable in onResume, since foreground
		// dispatch must be turned off while the activity is still resumed.
		if (adapter != null && adapter.isEnabled()) {
			stopForegroundDispatch(this);
		}

		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Tags caught by foreground dispatch arrive here because the pending intent targets this
		// activity as single-top.
		handleIntent(intent);
	}

	private void ShowButton() {
		// Other actions leave button4 hidden as set in onCreate.
		if (!prefs.getString("action", "").equals("transaction")
				&& !prefs.getString("action", "").equals(
						"bulk_initial_entry"))
			return;
		DataBaseHelper help = new DataBaseHelper(this);
		help.openDatabase();
		int cnt = 0;
		// Any query or parse failure, or a null result, counts as zero rows and hides the button.
		try {
			help.doSearch("select count(*) from transaction_products");
			String[] res = help.getResult();
			help.closeCursor();
			if (res != null)
				cnt = Integer.parseInt(res[0]);
		} catch (Exception ex) {
			cnt = 0;
		}
		if (cnt > 0)
			button4.setVisibility(View.VISIBLE);
		else
			button4.setVisibility(View.GONE);
		help.closeDatabase();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.ScanButton3) {
			doScan();
		} else if (v.getId() == R.id.BLE3) {
			doBLEScan();
		} else if (v.getId() == R.id.NextButton3) {
			doReadBarcode();
		} else if (v.getId() == R.id.EnterIDButton4) {
			startActivity(new Intent(this, ProductsList5.class));
		} else if (v.getId() == R.id.SearchButton3) {
			startActivity(new Intent(this, ProductSearch.class));
		} else if (v.getId() == R.id.Dropdown3) {
			// The first click fetches the list and shows the picker when the fetch completes;
			// later clicks reuse the cached gHandler without fetching again.
			if(gHandler == null) {
				GetProducts();
				return;
			}
			if (gHandler.list.size() == 0) {
				ShowAlert a = new ShowAlert();
				a.alert("No items are available to select", this, dropdown);
				return;
			}
			showSpinner("product");
		} else if (v.getId() == R.id.GroupDropdown3) {
			// A null list triggers a fetch; an empty list from an earlier fetch shows the notice
			// without asking the server again.
			if(trans_groups == null) {
				GetGroups();
				return;
			}
			if (trans_groups.size() == 0) {
				ShowAlert a = new ShowAlert();
				a.alert("No transaction groups are available for your account. You can create transaction groups via the web dashboard - this will allow you to add a group of items to the inventory transaction at once.", 
						this, groupDropdown);
				return;
			}
			showSpinner("group");
		}
		else if(v.getId() == R.id.btnFlash)
			SetFlash();
	}
	
	private void SetFlash() {
		// Flips the stored flashon flag and swaps the icon to match; onCreate reads the same flag
		// to pick the icon on the next visit.
		if(prefs.getBoolean("flashon", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("flashon", false);
			editor.commit();
			flash.setImageResource(R.drawable.flashoff);
		}
		else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("flashon", true);
			editor.commit();
			flash.setImageResource(R.drawable.flashon);
		}
	}
	
	private void GetProducts() {
		// Returns while another fetch or BLE scan holds pDialog, so repeated taps start only one
		// request.
		if(pDialog != null)
			return;
		pDialog = new CustProgress(this);
        pDialog.setMessage("Getting Items...");
        pDialog.showDialog();
        // Network work runs off the main thread; the follow-up is posted to mHandler so dialogs
        // and views are touched on the main looper, and pDialog is cleared there before SearchDone
        // can start anything new.
        Thread thread = new Thread() {
        	public void run() {
        		DoSearch();
        		mHandler.post(new Runnable() {
        			public void run() {
        				pDialog.dismissDialog();
        				pDialog = null;
        				SearchDone();
        			}});
        	}
        };
        thread.start();
	}
	
	private void GetGroups() {
		if(pDialog != null)
			return;
		pDialog = new CustProgress(this);
        pDialog.setMessage("Getting Transaction Groups...");
        pDialog.showDialog();
        // Same worker-then-main-looper pattern as GetProducts, ending in GroupsDone.
        Thread thread = new Thread() {
        	public void run() {
        		DoGetGroups();
        		mHandler.post(new Runnable() {
        			public void run() {
        				pDialog.dismissDialog();
        				pDialog = null;
        				GroupsDone();
        			}});
        	}
        };
        thread.start();
	}

	private void DoSearch() {
		// Reset first so SearchDone sees only this run's outcome; every failure path below sets it
		// and returns.
		error = "";
		String url = prefs.getString("EnterCodeURL", "");
		
		// if user entered something that doesn't start with https or http
		// for EnterCodeURL setting, we will use the default server
		if(url.startsWith("http"))
			url = url + "/QRInventoryWeb/search_products";
		else
			url = "https://inventory.example:8443" + "/QRInventoryWebv2/search_products";
		
		String data;
		// The login is URL-encoded as a form value, so characters such as & or = in it cannot
		// split the body into extra fields.
		try {
			data = "login=" + URLEncoder.encode(prefs.getString("login", ""), "UTF-8")
					+ "&action=dropdown";
		} catch (Exception ex) {
			error = "Cannot encode url string.";
			return;
		}
		PostXML post = new PostXML(url, data, "form");
		try {
			post.post();
		} catch (Exception ex) {
			// The connection is closed on each exit path once the post object exists.
			post.disconnect();
			error = "Error getting info from the server: " + ex.getMessage();
			return;
		}
		// gHandler is replaced before parsing, so a parse failure or server error still leaves a
		// handler set here; SearchDone then clears it because error is non-empty.
		gHandler = new MultiRecordHandler("record");
		GenericParser parser = new GenericParser(post.in, gHandler);
		try {
			parser.parse();
		} catch (Exception ex) {
			post.disconnect();
			error = "Error parsing server response: " + ex.getMessage();
			return;
		}
		post.disconnect();
		if (gHandler.error.trim().length() > 0)
			error = "received error from server: "
					+ gHandler.error.trim();
	}
	
	private void SearchDone() {
		if(!error.equals("")) {
			// A failed fetch keeps no list, so the next dropdown click fetches again.
			gHandler = null;
			ShowAlert a = new ShowAlert();
			a.alert(error, this, dropdown);
			return;
		}
		// An empty list stays cached, so later clicks show this notice from onClick without
		// another fetch.
		if (gHandler.list.size() == 0) {
			ShowAlert a = new ShowAlert();
			a.alert("No items are available to select", this, dropdown);
			return;
		}
		showSpinner("product");
	}
	
	private void DoGetGroups() {
		error = "";
		String url = prefs.getString("EnterCodeURL", "");
		// Same URL rule as DoSearch, with get_trans_groups as the endpoint.
		if(url.startsWith("http"))
			url = url + "/QRInventoryWeb/get_trans_groups";
		else
			url = "https://inventory.example:8443" + "/QRInventoryWebv2/get_trans_groups";
		String data;
		try {
			data = "login=" + URLEncoder.encode(prefs.getString("login", ""), "UTF-8");
		} catch (Exception ex) {
			error = "Cannot encode url string.";
			return;
		}
		PostXML post = new PostXML(url, data, "form");
		try {
			post.post();
		} catch (Exception ex) {
			post.disconnect();
			error = "Error getting info from the server: "
					+ ex.getMessage();
			return;
		}
		// Unlike DoSearch, parsing goes into a local handler and trans_groups is assigned only
		// after a clean response, so any failure leaves it null and the next click fetches again.
		MultiRecordHandler group_handler = new MultiRecordHandler("record");
		GenericParser parser = new GenericParser(post.in,
				group_handler);
		try {
			parser.parse();
		} catch (Exception ex) {
			post.disconnect();
			error = "Error parsing server response: " + ex.getMessage();
			return;
		}
		post.disconnect();
		if (group_handler.error.trim().length() > 0) {
			error = "received error from server: "
					+ group_handler.error.trim();
			return;
		}
		trans_groups = new ArrayList<String>();
		for (int i = 0; i < group_handler.list.size(); i++) {
			HashMap<String, String> hash = group_handler.list.get(i);
			// Server order is kept, which is the order shown in the picker and indexed by
			// doStringSelected.
			trans_groups.add(hash.get("group").trim());
		}
	}
	
	private void GroupsDone() {
		if(!error.equals("")) {
			ShowAlert a = new ShowAlert();
			a.alert(error, this, groupDropdown);
			return;
		}
		if (trans_groups.size() == 0) {
			ShowAlert a = new ShowAlert();
			a.alert("No transaction groups are available for your account. You can create transaction groups via the web dashboard - this will allow you to add a group of items to the inventory transaction at once.",
					this, groupDropdown);
			return;
		}
		showSpinner("group");
	}
	
	private void showSpinner(final String what) {
		// Any kind other than product or group returns without showing a dialog.
		if(!what.equals("product") && !what.equals("group"))
			return;
		String title = "";
		ArrayAdapter<String> adapter = null;
		if (what.equals("product")) {
			// The names are rebuilt from gHandler on each call in record order, so the tapped
			// position doubles as an index into gHandler.list.
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < gHandler.list.size(); i++)
				list.add(gHandler.list.get(i).get("productName")
						.trim());
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, list);
			title = "Select Item";
		} else if (what.equals("group")) {
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item,
					trans_groups);
			title = "Select Group";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// Picking a row dismisses the dialog and forwards the row position together with the list
		// kind.
		builder.setAdapter(adapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						doStringSelected(which, what);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void doStringSelected(int index, String what) {
		if(what.equals("product")) {
			// Guards against a position outside the current list, e.g. index 3 of a 3-item list.
			if(gHandler == null || index >= gHandler.list.size()) {
				ShowAlert a = new ShowAlert();
				a.alert("Incorrect items count", this, dropdown);
				return;
			}
			HashMap<String,String> hash = gHandler.list.get(index);
			// Only the ID is kept for submission; the button shows the name so the user sees the
			// choice.
			selectedID = hash.get("productID").trim();
			dropdown.setText(hash.get("productName").trim());
		}
		else if(what.equals("group")) {
			if(trans_groups == null || index >= trans_groups.size()) {
				ShowAlert a = new ShowAlert();
				a.alert("Incorrect items count", this, groupDropdown);
				return;
			}
			// The trimmed group name becomes the value doReadBarcode sends in preference to any
			// item.
			selectedGroup = trans_groups.get(index).trim();
			groupDropdown.setText(selectedGroup);
		}
	}
	
	private void doBLEScan() {
		// Ignored while a fetch or scan is in progress.
		if(pDialog != null)
			return;
        // The beacon UUID comes from the isn_key1 preference; an empty value stops here, before
        // any permission check.
        String uuid = prefs.getString("isn_key1", "");
        if(uuid.length() == 0) {
        	ShowAlert a = new ShowAlert();
			a.alert("Company BLE uuid is not set", this, groupDropdown);
			return;
        }
    	// The required permission depends on API level: BLUETOOTH_SCAN from S, fine location from
    	// Q, coarse location below; a missing one shows the explanation dialog, whose OK requests
    	// it.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    		if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				ShowAlertDialog(2);
				return;
    		}
    	}
    	else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ShowAlertDialog(2);
				return;
    		}
    	}
    	else {
    		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ShowAlertDialog(2);
				return;
    		}
    	}
        pDialog = new CustProgress(this);
        pDialog.setMessage("Scanning...");
        pDialog.showDialog();
        // The limit is 0.5 by default and 10 for transactions, where Stopped sends every beacon
        // found; it is passed to BLEManager as its distance limit.
        double max_distance = 0.5;
        String action = prefs.getString("action", "");
        if(action.equals("transaction"))
        	max_distance = 10;
        // An existing manager is reused with the new limit, so a limit set under another action
        // does not carry over.
        if(bm == null) 
    		bm = new BLEManager(uuid, max_distance);
    	else
    		bm.MAX_DISTANCE = max_distance;
    	bm.SetListener(this);
        // Results come back through GotError or Stopped, which dismiss the dialog opened above.
        bm.StartBLEScan();
	}
	
	private void doScan() {
		// Without camera permission an explanation dialog runs first, and the grant callback calls
		// doScan again.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ShowAlertDialog(1);
			return;
		}
		Intent intent = new Intent(getApplicationContext(),
				MyCaptureActivity.class);
		intent.setAction(SCANNER);
		intent.setPackage(PACKAGE);
		intent.putExtra(SCAN_MODE, SCAN_MODE);
		intent.putExtra("BEEP_ENABLED", true);
		// The result returns to onActivityResult, which does not check the request code; this is
		// the only activity started for a result here.
		startActivityForResult(intent, REQUEST_CODE);
	}

	private int dip(Context ctx, int dip) {
		float factor = ctx.getResources().getDisplayMetrics().density;
		return (int) (dip * factor + 0.5f);
	}
	
	
	/* This is the callback returning from barcode scanner */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled scans and null results do nothing.
		if (resultCode == RESULT_OK) {
			String contents = data.getStringExtra("SCAN_RESULT");
			if (contents != null) {
				if (contents.toLowerCase().startsWith("http")) {
					int pos = contents.lastIndexOf("/");
					if (pos > 0)
						contents = contents.substring(pos + 1);
				}
				String action = prefs.getString("action", "");
				// For the drawing action the code is stored as productID and the drawings screen
				// opened, instead of passing it as an extra.
				if(action.equals("procore_drawing")) {
					SharedPreferences.Editor editor = prefs.edit();
				    editor.putString("productID", contents);
				    editor.commit();
				    Intent i = new Intent(this, ProcoreDrawings.class);
				    startActivity(i);
				    return;
				}
				Intent i = new Intent(this, ProgressScreen.class);
				// Send extras through intent
				i.putExtra("com.lanvelix.SCAN_RESULT", contents);
				startActivity(i);
			}
		}
	}
	
	private void doReadBarcode() {
		EditText barcode = (EditText) findViewById(R.id.barcode3);
		String bcode = barcode.getText().toString();
		String action = prefs.getString("action", "");
		// The drawing action takes the typed text as-is, even when empty, and ignores any dropdown
		// choice.
		if(action.equals("procore_drawing")) {
			SharedPreferences.Editor editor = prefs.edit();
		    editor.putString("productID", bcode);
		    editor.commit();
		    Intent i = new Intent(this, ProcoreDrawings.class);
		    startActivity(i);
		    return;
		}
		Intent i;
		// Precedence is a picked group, then a picked item ID, then typed text; e.g. with a group
		// picked and a code typed, only the group is sent.
		if(selectedGroup != null && selectedGroup.length() > 0) {
			i = new Intent(this, GroupProgressScreen.class);
			// Send extras through intent
			i.putExtra("com.lanvelix.SCAN_RESULT", selectedGroup);
			startActivity(i);
			return;
		}
		i = new Intent(this, ProgressScreen.class);
		if(selectedID != null && selectedID.length() > 0)
			i.putExtra("com.lanvelix.SCAN_RESULT", selectedID);
		else if(bcode.length() > 0)
			i.putExtra("com.lanvelix.SCAN_RESULT", bcode);
		else {
			ShowAlert a = new ShowAlert();
			a.alert("Please enter either barcode number or item ID, or click Scan QR or BarCode button to scan item's QR code or barcode, or select a transaction group to add multiple items to the inventory transaction at once  ",
					this, (Button) findViewById(R.id.ScanButton3));
			return;
		}
		startActivity(i);
	}

	public void setupForegroundDispatch(final Activity activity) {
		// Create intent to open activity
		final Intent intent = new Intent(activity.getApplicationContext(),
				activity.getClass());
		// Single-top makes the pending intent deliver tag intents to onNewIntent of this running
		// instance instead of starting a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_MUTABLE lets the system fill in the tag extras when it sends the intent.
		final PendingIntent pendingIntent = PendingIntent.getActivity(
				activity.getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_MUTABLE);

		// filter for only NDEF tags
		final IntentFilter[] filters = new IntentFilter[1];
		// An empty tech list leaves the intent filter alone to decide which tags are dispatched.
		final String[][] techList = new String[][] {};
		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		filters[0].addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// addDataType declares a checked exception for malformed MIME types; with this fixed
			// value the catch ignores it.
			filters[0].addDataType("text/plain");
		} catch (Exception e) {
		}

		adapter.enableForegroundDispatch(activity, pendingIntent, filters,
				techList);
	}

	public void stopForegroundDispatch(final Activity activity) {
		adapter.disableForegroundDispatch(activity);
	}

	private void handleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (action == null
				|| !action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED))
			return;
		// Only plain-text NDEF tags are handled; other types are ignored without a message.
		if (!intent.getType().equals("text/plain"))
			return;
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		Ndef ndef = Ndef.get(tag);
		if (ndef == null) {
			ShowAlert a = new ShowAlert();
			a.alert("This tag is not ndef formatted", this, button4);
			return;
		}
		// Uses the message cached when the tag was discovered, so no further I/O with the tag is
		// done.
		NdefMessage ndefMessage = ndef.getCachedNdefMessage();
		NdefRecord[] records = ndefMessage.getRecords();
		int len = records.length;
		for (int i = 0; i < len; i++) {
			// The first well-known text record is used and the rest of the message is ignored; a
			// message without one does nothing.
			if (records[i].getTnf() == NdefRecord.TNF_WELL_KNOWN
					&& Arrays.equals(records[i].getType(), NdefRecord.RTD_TEXT)) {
				// NDEF text record: status byte holds encoding flag and language code length
				byte[] payload = records[i].getPayload();
				// Example: a status byte of 0x02 has bit 7 clear, so UTF-8, and a language length
				// of 2, so for a payload holding en and then the text, decoding starts at index 3
				// and covers the length minus 3 bytes.
				String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8"
						: "UTF-16";
				int languageCodeLength = payload[0] & 0077;
				String text = null;
				// A decoding failure leaves text null and, like empty text, ends handling without
				// opening a screen.
				try {
					text = new String(payload, languageCodeLength + 1,
							payload.length - languageCodeLength - 1,
							textEncoding);
				} catch (Exception ex) {
				}
				if (text == null || text.length() <= 0)
					return;
				Intent progressIntent = new Intent(this, ProgressScreen.class);
				progressIntent.putExtra("com.lanvelix.SCAN_RESULT", text);
				startActivity(progressIntent);
				return;
			}
		}
	}
	
	/**
	 * perm 1 explains the camera request and any other value the Bluetooth one; OK passes the same
	 * code to AskForPermission, which reuses it as the request code.
	 */
	private void ShowAlertDialog(int perm) {
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		if(perm == 1) {
			dlg.setTitle("Camera Permission Is Required");
			dlg.setMessage("QR Inventory needs a camera permission in order to scan barcodes / QR codes. After you dismiss this dialog," +
						" you will be shown camera permission request dialog - please grant this permission.");
		}
		else {
			dlg.setTitle("Bluetooth Permission Is Required");
			dlg.setMessage("QR Inventory needs a bluetooth permission in order to scan BLE tags. After you dismiss this dialog," +
						" you will be shown bluetooth permission request dialog - please grant this permission.");
		}
		dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
		    new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dlg, int which) {
		       	dlg.dismiss();
		       	AskForPermission(perm);
		    }
		});
		dlg.show();
	}
	
	private void AskForPermission(int perm) {
		if(perm == 1)
			ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.CAMERA}, 1);
		else if(perm == 2) {
			// Mirrors the API-level checks in doBLEScan, so the permission requested is the one
			// that was found missing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.BLUETOOTH_SCAN}, 2);
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 2);
			}
			else {
				ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		// Request code 1 retries the camera scan after a grant; any other code is treated as the
		// BLE request and needs every result granted, with an empty result, as when the request is
		// interrupted, counting as denied.
		if(requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				doScan();
			else {
				ShowAlert a = new ShowAlert();
				a.alert("You won't be able to scan barcodes without camera permission! Please grant camera permission at Settings->App Manager" +
					"->QR Inventory->permissions, then you can continue using the application.", this, button4);
			}
		}
		else {
			boolean ok = true;
			if(grantResults.length == 0)
				ok = false;
			else {
				for(int res : grantResults) {
					if(res != PackageManager.PERMISSION_GRANTED) {
						ok = false;
						break;
					}
				}
			}
			if(ok)
				doBLEScan();
			else {
				ShowAlert a = new ShowAlert();
				a.alert("You won't be able to scan BLE tags without bluetooth permission! Please grant bluetooth permission at Settings->App Manager" +
					"->QR Inventory->permissions, then you can continue using the application.", this, button4);
			}
		}
	}

	@Override
	public void GotError(String msg) {
		// Clears the busy dialog and the manager so the next BLE tap builds a fresh BLEManager.
		pDialog.dismissDialog();
        pDialog = null;
    	ShowAlert a = new ShowAlert();
    	a.alert("Cannot scan BLE beacons: " + msg, this, button4);
		bm = null;
	}
	
	@Override
	public void Stopped() {
		pDialog.dismissDialog();
        pDialog = null;
        // No beacons found ends with a hint to move closer.
        if(bm.beacons.size() == 0) {
            ShowAlert a = new ShowAlert();
			a.alert("Did not find items with BLE beacon tags - please move closer and try again", this, button4);
			return;
        }
        String action = prefs.getString("action", "");
        if(action.equals("transaction")) {
        	// For transactions every beacon found is sent comma-joined, e.g. entries A:1 and B:2
        	// give A:1,B:2.
        	String beacon_list = "";
        	for(int i = 0; i < bm.beacons.size(); i++) {
        		if(i > 0)
        			beacon_list += ",";
        		beacon_list += bm.beacons.get(i);
        	}
        	Intent i = new Intent(this, BLEProgressScreen.class);
        	i.putExtra("com.lanvelix.SCAN_RESULT", beacon_list);
			startActivity(i);
        }
        else { // not transaction - use the first beacon
            // Other actions use only the first beacon and the part before its first colon, e.g.
            // A:1 gives A; an entry without a colon is used whole.
            String[] arr = bm.beacons.get(0).split(":");
        	if(action.equals("procore_drawing")) {
				SharedPreferences.Editor editor = prefs.edit();
			    editor.putString("productID", arr[0]);
			    editor.commit();
			    Intent i = new Intent(this, ProcoreDrawings.class);
			    startActivity(i);
			}
        	else {
				Intent i = new Intent(this, ProgressScreen.class);
				i.putExtra("com.lanvelix.SCAN_RESULT", arr[0]);
				startActivity(i);
			}
        }
	}
}
