/*
 * Runs the main action screen. It shows lookup and navigation buttons, filtered by a stored
 * privilege value and by single characters of a stored version string, and it walks the user
 * through building an inventory transaction before starting the next screen. Transaction types,
 * locations and property definitions come from local tables, which a form download from the server
 * replaces wholesale; assembly lists are fetched from the server when first needed. Network work
 * runs on a plain thread behind a progress dialog, and each worker posts a completion method back
 * through a main-looper handler. The shared error field carries the outcome, and a non-null
 * progress dialog blocks a second request.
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
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.StreamToString;
import com.lanvelix.common.Utilities;
import com.lanvelix.qrreader.ProgressScreenLookup;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;
import com.lanvelix.xml.Property;
import com.lanvelix.xml.PropertyHandler;
import com.lanvelix.xml.Transaction;
import com.lanvelix.xml.Warehouse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One onClick handles every clickable view by testing view IDs one after another. Some branches do
 * not return, so the later tests still run, but none of them can match the same view again.
 */
public class SelectAction1 extends Activity implements View.OnClickListener{
	
	/**
	 * Action and target package for the capture intent built in doScan, which also addresses
	 * MyCaptureActivity by class.
	 */
	final static private String SCANNER = "com.google.zxing.client.android.SCAN";
	final static private String PACKAGE = "com.lanvelix.qrinventory";
	/**
	 * Used as both the extra's key and its value on the scan intent.
	 */
	final static private String SCAN_MODE = "SCAN_MODE";
	/**
	 * Request code for the only startActivityForResult call, in doScan.
	 */
	final static private int REQUEST_CODE  = 0;
	
	
	/**
	 * Opened in onCreate, closed and nulled in onStop, and recreated in onStart, so code that
	 * reads it assumes the activity is not stopped.
	 */
	DataBaseHelper dbHelper;
	/**
	 * Doubles as a busy marker: it is non-null while a background request runs, the request
	 * starters return early when they see it, and the posted completion runnable dismisses and
	 * clears it.
	 */
	CustProgress pDialog;
	/**
	 * Makes FillData run only the first time the window gains focus, not on every return to this
	 * screen.
	 */
	boolean first_time;
	/**
	 * Locations, loaded lazily from the warehouse table or by a form download. An empty list means
	 * not loaded, and SetWarehouseTransactions uses that to decide whether to reload.
	 */
	ArrayList<Warehouse> warehouses;
	/**
	 * Inventory-type assemblies from the server, used only by Build Assembly. Null until fetched
	 * for the current transaction type.
	 */
	ArrayList<Warehouse> assemblies;
	/**
	 * Asset-type assemblies, used for the from side and for every to side except Build Assembly.
	 * Assigned together with assemblies and reset to null when a new transaction type is picked.
	 */
	ArrayList<Warehouse> aassemblies;
	/**
	 * Transaction types in the order the picker shows them, so a picker index maps straight to an
	 * element.
	 */
	ArrayList<Transaction> transactions;
	/**
	 * Chosen transaction type. It stays null until one is picked or FillData restores one, and the
	 * from/to, Next and assembly-scan buttons refuse to go on while it is null.
	 */
	Transaction curTransaction;
	/**
	 * Source and destination IDs. Depending on the type, they hold a location or assembly ID,
	 * typed text, the login, 'current', 'customer', or comma-joined assembly IDs for Add To
	 * Multiple Assemblies.
	 */
	String fromID;
	String toID;
	/**
	 * Outcome of the last background request; an empty string means success. Workers set it off
	 * the main thread, and the completion method reads it after the handler post.
	 */
	String error;
	/**
	 * Tells AssembliesDone how to continue after the assembly fetch: 'a' or 'a2' opens the from or
	 * to picker, and 'scan' starts the camera.
	 */
	String activeSelection;
	
	Button b_warehouse1;//from
	Button b_warehouse2;//to
	TextView text_from;
	TextView text_to;
	
	EditText edit_from;
	EditText edit_to;
	
	ImageView scan_from;
	ImageView scan_to;
	
	/**
	 * Scan icons shown only when that side of the transaction is an assembly. Their results are
	 * matched against the fetched assembly lists instead of being copied into a text field.
	 */
	ImageView scan_from11;
	ImageView scan_to11;
	
	Button nextButton;
	Button b_UpdateFormsButton;
	SharedPreferences prefs;
	/**
	 * Dialog listing the assemblies picked for Add To Multiple Assemblies. It is non-null while
	 * shown, which stops ShowTable from opening a second copy.
	 */
	AlertDialog table;
	
	/**
	 * Assembly IDs for Add To Multiple Assemblies, in the order they were added. onActivityResult
	 * keeps out duplicates, and the first entry becomes the assembly ID passed on.
	 */
	ArrayList<String> selected_assemblies;
	
	/**
	 * Bound to the main looper so worker threads can hand completion work back to the UI thread.
	 */
	Handler mHandler;
	
	
	/**
	 * Shared by the table's OK button and its rows. Every click closes the dialog and clears table
	 * so that ShowTable can open it again.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			dialog.dismiss();
			table = null;
			
			// Row clicks pass the row index, starting at 0, while the OK button passes the
			// negative positive-button constant, so OK only closes the table. Example: with rows
			// 'x 7' and 'x 9', tapping the second removes '9' and reopens a one-row table.
			// Removing the last row makes ShowTable show its scan hint instead.
			if(which >=0){
				//selected row = which
				selected_assemblies.remove(which);
				
				ShowTable();
			}
			
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_action1);
		
		// Keeps the soft keyboard hidden when the screen opens, even though the layout holds text
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
		
		Button b;
		
		b = (Button)findViewById(R.id.Lookup1);
		b.setOnClickListener(this);
		
		b = (Button)findViewById(R.id.LookupA);
		b.setOnClickListener(this);
		
		b = (Button)findViewById(R.id.InventoryTransaction1);
		b.setOnClickListener(this);
		
		b = (Button)findViewById(R.id.Lookup11);
		b.setOnClickListener(this);
		
		b = (Button)findViewById(R.id.MyItemsBtn);
		b.setOnClickListener(this);
		
		// priv 'L' hides both lookup buttons and My Items, and priv 'R' hides Inventory
		// Transaction; onClick checks 'R' again before starting one. Any other value, including
		// the empty default, leaves these buttons visible.
		if(prefs.getString("priv","").equals("L")){
			b = (Button)findViewById(R.id.Lookup1);
			b.setVisibility(View.GONE);
			b = (Button)findViewById(R.id.Lookup11);
			b.setVisibility(View.GONE);
			b = (Button)findViewById(R.id.MyItemsBtn);
			b.setVisibility(View.GONE);
		}
		if(prefs.getString("priv","").equals("R")){
			b = (Button)findViewById(R.id.InventoryTransaction1);
			b.setVisibility(View.GONE);
		}
		
		String program_version = prefs.getString("program_version", "");
		b = (Button)findViewById(R.id.PDF1);
		// Single characters of program_version act as switches. This button shows only when the
		// string has at least 20 characters and the one at index 19 is '1'. A 19-character or
		// empty string hides it, and the length test keeps charAt from throwing.
		if(program_version.length()<20 || program_version.charAt(19)!='1'){
			b.setVisibility(View.GONE);
		}
		else{
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(this);
		}
		
		b = (Button)findViewById(R.id.Procore1);
		// Same scheme at index 25, so the string needs at least 26 characters.
		if(program_version.length()<26 || program_version.charAt(25)!='1'){
			b.setVisibility(View.GONE);
		}
		else{
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(this);
		}
		
		b_UpdateFormsButton = (Button)findViewById(R.id.UpdateFormsButton1);
		b_UpdateFormsButton.setOnClickListener(this);
		
		nextButton = (Button)findViewById(R.id.Button1);
		nextButton.setOnClickListener(this);
		
		mHandler = new Handler(Looper.getMainLooper());
		
		warehouses = new ArrayList<Warehouse>();
		transactions = new ArrayList<Transaction>();
		
		// Opened here. The following onStart finds the helper already set and leaves it alone; it
		// reopens the database only after onStop has cleared the field.
		dbHelper = new DataBaseHelper(this);
		dbHelper.openDatabase();
		
		curTransaction = null;
		fromID = "";
		toID = "";
		
		first_time = true;
		
		b_warehouse1 = (Button)findViewById(R.id.Warehouse1);
		b_warehouse2 = (Button)findViewById(R.id.Warehouse11);
		
		text_from = (TextView)findViewById(R.id.text_from1);
		text_to = (TextView)findViewById(R.id.text_to1);
		edit_from= (EditText)findViewById(R.id.from1);
		edit_to= (EditText)findViewById(R.id.to1);
		
		b_warehouse1.setOnClickListener(this);
		b_warehouse2.setOnClickListener(this);
		
		scan_from = (ImageView)findViewById(R.id.btnFromScan1);
		scan_from.setOnClickListener(this);
		
		scan_to = (ImageView)findViewById(R.id.btnToScan1);
		scan_to.setOnClickListener(this);
		
		scan_from11 = (ImageView)findViewById(R.id.btnFromScan11);
		scan_from11.setOnClickListener(this);
		
		scan_to11 = (ImageView)findViewById(R.id.btnToScan11);
		scan_to11.setOnClickListener(this);
		
		b = (Button)findViewById(R.id.RecentTransactions1);
		b.setOnClickListener(this);
		
		pDialog = null;
		activeSelection = "";
		// Null assembly lists mean not fetched; the from/to buttons and the assembly scan icons
		// fetch them on first use.
		assemblies = null;
		aassemblies = null;
		
		selected_assemblies = null;
		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Recreates the helper only after onStop nulled it.
		if(dbHelper==null){
			dbHelper = new DataBaseHelper(this);
			dbHelper.openDatabase();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Nulling the field after closing is what lets onStart tell that a fresh helper is needed.
		if(dbHelper!=null){
			dbHelper.closeDatabase();
			dbHelper = null;
		}
	}
	
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		// Loads the saved transaction once, when the window is first focused, and not again on
		// later focus changes.
		if(hasFocus && first_time){
			first_time = false;
			FillData();
		}
	}
	
	/**
	 * Restores the transaction row saved by LoadNextActivity, which keeps at most one row in the
	 * transactions table, joined with its type. It sets curTransaction, fromID and toID but
	 * changes no views, so the buttons keep their default labels.
	 */
	private void FillData(){
		
		//fill current transaction
		try {
			// The select's column order differs from the Transaction constructor order, and the
			// next statement reorders it: [0] ID, [3] name, [4] in_out, [7] money_transfer, [8]
			// track_returns, [5] and [6] from and to type, [9] and [10] from and to group.
			dbHelper.doSearch("select transactions.trans_type_id, transactions.from_id, transactions.to_id, transaction_types.t_name, transaction_types.in_out, transaction_types.from_type, transaction_types.to_type, transaction_types.money_transfer, transaction_types.track_returns, transaction_types.from_group, transaction_types.to_group from transactions, transaction_types where transactions.trans_type_id=transaction_types.ID order by transaction_types.t_name");
			String[] details = dbHelper.getResult();
			dbHelper.closeCursor();
			
			// A null result means no transaction was saved, and every field keeps the value
			// onCreate gave it.
			if(details!=null){
				curTransaction = new Transaction(details[0], details[3],details[4],details[7],details[8], details[5], details[6], details[9], details[10]);
				fromID = details[1];
				toID = details[2];
				
				// For this type toID was saved as comma-joined IDs, so it is split back into the
				// selection list: '7,9' gives ['7','9'].
				if(curTransaction.t_name.equals("Add To Multiple Assemblies")){
					String[] assembly_ids = toID.split(",");
					
					selected_assemblies = new ArrayList<String>();
					for(int i=0; i<assembly_ids.length; i++) selected_assemblies.add(assembly_ids[i]);
				}
			}
		} catch (Exception e1) {
			new ShowAlert().alert("Database error: " + e1.getMessage(), this, b_UpdateFormsButton);
			return;
		}
		
		
	}
	
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.Lookup1){
			
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("action", "lookup");
			editor.commit();
			Intent intent = new Intent(this, ScanMenu3.class);
			startActivity(intent);
			return;
		}
		
		if(v.getId() == R.id.MyItemsBtn){
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("action", "myitems");
			editor.commit();
			Intent intent = new Intent(this, ProgressScreenLookup.class);
			startActivity(intent);
			return;
		}
		
		if(v.getId() == R.id.LookupA){
			Intent intent = new Intent(this, AssetStock.class);
			startActivity(intent);
			return;
		}
		
		if(v.getId() == R.id.Lookup11){
			
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("action", "lookup1");
			editor.commit();
			Intent intent = new Intent(this, ScanMenu3.class);
			startActivity(intent);
			return;
		}
		
		if(v.getId() == R.id.Procore1){
			
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("action", "procore_drawing");
			editor.commit();
			Intent intent = new Intent(this, ScanMenu3.class);
			startActivity(intent);
			return;
		}
		
		if(v.getId() == R.id.InventoryTransaction1){
			
			// Repeats the privilege check even though onCreate hides this button for 'R'.
			if(prefs.getString("priv","").equals("R")){
				final ShowAlert d = new ShowAlert();
				d.alert("You do not have permission to process inventory transactions.", this,b_UpdateFormsButton);
				return;
			}
			
			SetWarehouseTransactions();
		}
		
		if(v.getId() == R.id.UpdateFormsButton1){
			
			doUpdateForms();
			
		}
		
		// From side: warehouse types open the group-filtered location picker at once. Assembly
		// types need the asset list, which is fetched once and then reused until the transaction
		// type changes.
		if(v.getId() == R.id.Warehouse1){//from
			//selection from warehouses in this type of transaction
			if(curTransaction==null){
				final ShowAlert d = new ShowAlert();
				d.alert("Please, select transaction type first", this,b_UpdateFormsButton);
				return;
			}
			if(!curTransaction.from_type.equals("assembly")){
				//show warehouse dialog
				showSpinner("w");
				return;
			}
			else {//select from assemblies
				
				// Not fetched yet. Remember which picker to open, and let AssembliesDone continue
				// after the download.
				if(assemblies==null){
					activeSelection = "a";
					GetAssemblies();
					
				}
				else{
					// Only the asset list is used on the from side, whatever the transaction name.
					if(aassemblies.size()==0){
						final ShowAlert d = new ShowAlert();
						d.alert("You do not have asset type assemblies entered - this type of transaction is performed on the asset type assemblies. Please enter asset-type assembly(ies) via the web interface.", this,b_UpdateFormsButton);
						return;
					}
					//show assemblies dialog
					showSpinner("a");
				}
			}
			
		}
		
		// To side: Build Assembly picks one inventory assembly, Add To Multiple Assemblies shows
		// the selection table, and every other assembly type picks one asset assembly.
		if(v.getId() == R.id.Warehouse11){//to
			//selection from warehouses in this type of transaction
			if(curTransaction==null){
				final ShowAlert d = new ShowAlert();
				d.alert("Please, select transaction type first", this,b_UpdateFormsButton);
				return;
			}
			if(!curTransaction.to_type.equals("assembly")){
				//show warehouse dialog
				showSpinner("w2");
				return;
			}
			else {//select from assemblies
				
				if(assemblies==null){
					activeSelection = "a2";
					GetAssemblies();
					
				}
				else{
					if(curTransaction.t_name.equals("Build Assembly")){
						if(assemblies.size()==0){
							final ShowAlert d = new ShowAlert();
							d.alert("You do not have inventory type assemblies entered - this type of transaction is performed on the inventory type assemblies. Please enter inventory-type assembly(ies) via the web interface.", this,b_UpdateFormsButton);
							return;
						}
						
						//build assembly DOES NOT support multiple assemblies
						showSpinner("a2");
						
						
					}
					else{
						if(aassemblies.size()==0){
							final ShowAlert d = new ShowAlert();
							d.alert("You do not have asset type assemblies entered - this type of transaction is performed on the asset type assemblies. Please enter asset-type assembly(ies) via the web interface.", this,b_UpdateFormsButton);
							return;
						}
						if(curTransaction.t_name.equals("Add To Multiple Assemblies")){
							ShowTable();
						}
						else showSpinner("a2");//add to assembly DOES NOT support multiple assemblies
					}
					
				}
			}
			
		}
		// Next: for person destinations the typed employee ID may first be checked with the
		// server. Otherwise LoadNextActivity validates and saves the choice straight away.
		if(v.getId() == R.id.Button1){//load next form
			if(curTransaction==null){
				final ShowAlert d = new ShowAlert();
				d.alert("Please, select transaction type first", this,b_UpdateFormsButton);
				return;
			}
			boolean need_verification = false;
			String customer_to_loc = prefs.getString("customer_to_loc", "");
			String program_version = prefs.getString("program_version", "");
			
			
			// Verification is needed only when index 17 of program_version is '1', the destination
			// is a person, and the customer is not on the to side. With customer_to_loc 'to', toID
			// later becomes 'customer' and nothing is typed.
			if(program_version.length()>=18 && program_version.charAt(17)=='1' && curTransaction.to_type.equals("person") && !customer_to_loc.equals("to")) need_verification = true;
			
			if(need_verification){
				// A background request is already running, so the click is ignored.
				if(pDialog!=null) return;
				
				//check if you have this employee
				toID = edit_to.getText().toString().replaceAll("[\"\'&<>;]", "");
				if(toID.length()==0){
					final ShowAlert d = new ShowAlert();
					d.alert("Please fill out to whom do you want to transfer this item", this,b_UpdateFormsButton);
					return;
				}
				
				pDialog = new CustProgress(this);
				pDialog.setMessage("Verifying employee....");
				pDialog.showDialog();
				// Verify does network I/O, so it runs off the main thread; only the posted
				// runnable touches views.
				Thread t2 = new Thread() {
					
					
					
					public void run() {
						
						Verify();
						
						mHandler.post(new Runnable() {
							public void run() {
								
								
								
								// The dialog is cleared before VerifyDone, so the busy check does
								// not block a later click.
								pDialog.dismissDialog();
								pDialog = null;
								VerifyDone();
								
							}
						});
					}
				};
				t2.start();
				
				return;
			}
			
			//else go straight to the form
			
			LoadNextActivity();
		}
		
		// The side being scanned is stored in preferences, not in a field, and read back in
		// onActivityResult. commit writes it before the camera opens.
		if(v.getId() == R.id.btnFromScan1){
			//from
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ScanTag",1);
			editor.commit();
			doScan();
		}
		
		if(v.getId() == R.id.btnToScan1){
			//to
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ScanTag",2);
			editor.commit();
			doScan();
		}
		
		if(v.getId() == R.id.btnFromScan11){
			//from in case of assembly
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ScanTag",1);
			editor.commit();
			
			if(curTransaction==null){
				final ShowAlert d = new ShowAlert();
				d.alert("Please, select transaction type first", this,b_UpdateFormsButton);
				return;
			}
			// If the from side is not an assembly, or both lists are already present, scanning
			// starts now. Otherwise the lists are fetched first, and AssembliesDone starts the
			// scan because activeSelection is 'scan'.
			if(!curTransaction.from_type.equals("assembly") || (assemblies!=null && aassemblies!=null)){
				doScan();
				return;
			}
			
			activeSelection = "scan";
			GetAssemblies();
		}
		
		if(v.getId() == R.id.btnToScan11){
			//to in case of assembly
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ScanTag",2);
			editor.commit();
			
			if(curTransaction==null){
				final ShowAlert d = new ShowAlert();
				d.alert("Please, select transaction type first", this,b_UpdateFormsButton);
				return;
			}
			
			// Same rule for the to side. Either assembly list may be searched here, so both must
			// be present before scanning directly.
			if(!curTransaction.to_type.equals("assembly") || (assemblies!=null && aassemblies!=null)){
				doScan();
				return;
			}
			
			activeSelection = "scan";
			GetAssemblies();
		}
		
		if(v.getId() == R.id.RecentTransactions1){//load recent transactions form
			
			
			Intent intent = new Intent(this, PastTransactions.class);
			startActivity(intent);
			return;
			
		}
		
		if(v.getId() == R.id.PDF1){
			
			
			Intent intent = new Intent(this, PdfSignature.class);
			startActivity(intent);
			return;
			
		}
	}
	
	/**
	 * Starts the background download of both assembly lists. It returns at once if another request
	 * is running, and then the click that called it has no visible effect.
	 */
	private void GetAssemblies(){
		
		if(pDialog!=null) return;
		
		pDialog = new CustProgress(this);
		pDialog.setMessage("Getting Assemblies....");
		pDialog.showDialog();
		Thread t2 = new Thread() {
			
			
			
			public void run() {
				
				//get the list from server
				
				DoGetAssemblies();
				
				mHandler.post(new Runnable() {
					public void run() {
						
						
						
						
						
						// Back on the main thread: clear the busy marker first, then act on the
						// result.
						pDialog.dismissDialog();
						pDialog = null;
						AssembliesDone();
						
					}
				});
			}
		};
		t2.start();
		
		return;
		
	}
	
	
	/**
	 * Runs on the worker thread. It posts the login as form field 'a', parses each 'record'
	 * element, and splits the records into the two assembly lists. On any failure it sets error
	 * and returns before the lists are assigned, so they stay null and a later click fetches
	 * again.
	 */
	private void DoGetAssemblies(){
		
		error = "";
		String url ="";
		String post_url = prefs.getString("EnterCodeURL","");
		if(!post_url.startsWith("http")){
			url = "https://qrserver.example:8443" + "/QRInventoryWebv2/get_assembly_list";
		}
		else{
			url = post_url + "/QRInventoryWeb/get_assembly_list";
		}
		
		String request = "";
		try {
			// URL-encoding keeps characters such as '&' or spaces in the login from breaking the
			// form body.
			request = "a="+URLEncoder.encode(prefs.getString("login", ""), "UTF-8");
		}
		catch (Exception e1) {
			error = "Cannot encode url string.";
			return;
		}
		PostXML pr = new PostXML(url, request, "form");
		
		try {
			pr.post();
		}
		catch (Exception e) {
			// The connection is closed on each exit path after post has been attempted.
			pr.disconnect();
			error = "Error getting info from the server...: " + e.getMessage();
			return;
		}
		
		MultiRecordHandler recHandler = new MultiRecordHandler("record");
		GenericParser loader = new GenericParser(pr.in, recHandler);
		
		try {
			loader.parse();
		}
		catch (Exception e) {
			pr.disconnect();
			error = "Error parsing server response...: " + e.getMessage();
			return;
		}
		
		pr.disconnect();
		
		
		
		// A server-side error comes inside an otherwise parseable response, so it is checked after
		// parsing.
		if(recHandler.error.trim().length()>0){
			error = "received error from server...: " + recHandler.error.trim();
			return;
		}
		
		// Fresh lists are built on each fetch, so no entry from an earlier fetch remains.
		assemblies = new ArrayList<Warehouse>();
		aassemblies = new ArrayList<Warehouse>();
		
		for(int i=0; i< recHandler.list.size(); i++){
			HashMap<String,String> r= recHandler.list.get(i);
			
			// comp_id may be absent and then becomes an empty string. It is stored as the
			// Warehouse group name, and LoadNextActivity treats it as the component list ID.
			String g = r.get("comp_id");
			if(g==null) g="";
			else g=g.trim();
			
			String s = r.get("added").trim();
			// Only the exact text 'Y' marks an assembly as already having items.
			boolean added = (s.equals("Y"));
			Warehouse w = new Warehouse(r.get("ID").trim(), r.get("name").trim(),g, added);
			
			
			s = r.get("type").trim();
			// Records of any other type are dropped.
			if(s.equals("assembly")){//inventory assembly
				assemblies.add(w);
			}
			else{
				if(s.equals("aassembly")){//asset assembly
					aassemblies.add(w);
				}
			}
			
			
			
		}
		
		
	}
	
	/**
	 * Continues the click that started the fetch, using activeSelection. On error the lists were
	 * never assigned, so the alert is shown and the next click retries.
	 */
	private void AssembliesDone(){
		
		if(!error.equals("")){
			final ShowAlert d = new ShowAlert();
			d.alert(error, this,b_UpdateFormsButton);
			return;
		}
		
		if(activeSelection.equals("scan")){
			doScan();
			return;
		}
		
		// 'a2' under Build Assembly needs the inventory list; every other case, 'a' included, uses
		// the asset list.
		if(activeSelection.equals("a2") && curTransaction.t_name.equals("Build Assembly")){
			if(assemblies.size()==0){
				final ShowAlert d = new ShowAlert();
				d.alert("You do not have inventory type assemblies entered - this type of transaction is performed on the inventory type assemblies. Please enter inventory-type assembly(ies) via the web interface.", this,b_UpdateFormsButton);
				return;
			}
			//show assemblies dialog
			showSpinner("a2");
			
			return;
		}
		else{
			if(aassemblies.size()==0){
				final ShowAlert d = new ShowAlert();
				d.alert("You do not have asset type assemblies entered - this type of transaction is performed on the asset type assemblies. Please enter asset-type assembly(ies) via the web interface.", this,b_UpdateFormsButton);
				return;
			}
			if(curTransaction.t_name.equals("Add To Multiple Assemblies")){
				ShowTable();
			}
			else showSpinner(activeSelection);
		}
		
	}
	
	
	
	
	
	/**
	 * Runs on the worker thread and asks the server whether the typed ID in toID is a known
	 * employee, sending the login and the ID as form fields. The reply is read as text: a leading
	 * 'ERROR:' carries a message, a trimmed 'NO' means unknown, and a trimmed 'YES' means
	 * accepted. Any other reply becomes an unknown error, so only 'YES' leaves error empty.
	 */
	private void Verify(){
		error = "";
		String url ="";
		String post_url = prefs.getString("EnterCodeURL","");
		if(!post_url.startsWith("http")){
			url = "https://qrserver.example:8443" + "/QRInventoryWebv2/verify";
		}
		else{
			url = post_url + "/QRInventoryWeb/verify";
		}
		
		String request = "";
		try {
			request = "login="+URLEncoder.encode(prefs.getString("login",""), "UTF-8") + "&id="+URLEncoder.encode(toID, "UTF-8");
		}
		catch (Exception e1) {
			error = "Cannot encode url string.";
			return;
		}
		
		PostXML pr = new PostXML(url, request, "form");
		
		try {
			pr.post();
		}
		catch (Exception e) {
			pr.disconnect();
			error = "Error getting info from the server...: " + e.getMessage();
			return;
		}
		
		String result;
		try {
			result = StreamToString.convertStreamToString(pr.in);
		} catch (Exception e) {
			pr.disconnect();
			error = "Error parsing server response: " + e.getMessage();
			return;
		}
		
		if(result.startsWith("ERROR:")){
			// substring(6) skips the six characters of 'ERROR:', so 'ERROR:bad login' leaves 'bad
			// login'.
			error = result.substring(6);
			pr.disconnect();
			return;
		}
		if(result.trim().equals("NO")){
			error = "Employee " + toID + " was not found in the database - please enter correct employee ID";
			pr.disconnect();
			return;
		}
		if(!result.trim().equals("YES")){
			error = "Unknown error from server";
			pr.disconnect();
			return;
		}
		
		pr.disconnect();
		
				
	}
	
	/**
	 * Goes on only when Verify left error empty. LoadNextActivity then reads the to field again
	 * itself.
	 */
	private void VerifyDone(){
		
		if(!error.equals("")){
			final ShowAlert d = new ShowAlert();
			d.alert(error, this,b_UpdateFormsButton);
			return;
		}
		LoadNextActivity();
	}
	
	/**
	 * Makes sure locations and transaction types are loaded. It reads the local tables first and
	 * downloads forms only when either list is still empty, then opens the transaction type picker
	 * through WarehouseDone.
	 */
	private void SetWarehouseTransactions(){
		
		String[] properties;
		
		try {
			// Rows are appended only to an empty list, so a second call adds no duplicates;
			// doUpdateForms and FormsDone clear the lists to force a reload.
			if(warehouses.size()==0){
				
				dbHelper.doSearch("select ID, location, group_name from warehouse");
				// getResult returns one row per call and null after the last one, which ends the
				// loop.
				while(true){
					properties = dbHelper.getResult();
					if(properties==null) break;
					warehouses.add(new Warehouse(properties[0], properties[1], properties[2]));
				}
			}
			
			if(transactions.size()==0){
				// Ordered by name, the same order the picker shows and doStringSelected indexes.
				dbHelper.doSearch("select ID, t_name, in_out, money_transfer, track_returns, from_type, to_type, from_group, to_group from transaction_types order by  t_name");
				while(true){
					properties = dbHelper.getResult();
					if(properties==null) break;
					transactions.add(new Transaction(properties[0], properties[1], properties[2], properties[3],properties[4], properties[5], properties[6],properties[7],properties[8]));
				}
			}
		} catch (Exception e1) {
			final ShowAlert d = new ShowAlert();
			d.alert("Cannot get locations / transactions from local db: "+e1.getMessage(), this,b_UpdateFormsButton);
			return;
		}
		
		error = "";
		
		// A table that is still empty after the read means forms were never downloaded, so they
		// are fetched before the picker opens.
		if(warehouses.size()==0 || transactions.size()==0){
			//we have to get both
			
			if(pDialog!=null) return;
			
			pDialog = new CustProgress(this);
			pDialog.setMessage("Getting Latest Forms....");
			pDialog.showDialog();
			Thread t2 = new Thread() {
				
				
				
				public void run() {
					
					//get the list from server
					
					GetForms();
					
					mHandler.post(new Runnable() {
						public void run() {
							
							
							
							pDialog.dismissDialog();
							pDialog = null;
							WarehouseDone();
							
						}
					});
				}
			};
			t2.start();
			
			return;
			
		}
		
		WarehouseDone();
			
		
	}
	
	/**
	 * Downloads fresh forms on request. It drops the current selection, hides every selection
	 * control and clears the cached lists, then runs GetForms on a worker thread and reports
	 * through FormsDone.
	 */
	private void doUpdateForms() {
		
		if(pDialog!=null) return;
		
		curTransaction = null;
		fromID = "";
		toID = "";
		
		Button b = (Button)findViewById(R.id.InventoryTransaction1);
		b.setText("Inventory Transaction");
		
		b_warehouse1.setVisibility(View.GONE);
		b_warehouse2.setVisibility(View.GONE);
		nextButton.setVisibility(View.GONE);
		text_from.setVisibility(View.GONE);
		text_to.setVisibility(View.GONE);
		edit_from.setVisibility(View.GONE);
		edit_to.setVisibility(View.GONE);
		
		scan_from.setVisibility(View.GONE);
		scan_to.setVisibility(View.GONE);
		
		scan_from11.setVisibility(View.GONE);
		scan_to11.setVisibility(View.GONE);
		
		// Cleared before the download, so a failed update leaves the lists empty and the next
		// transaction start reloads them from the database.
		transactions.clear();
		warehouses.clear();
		
		
		selected_assemblies = null;
		if(table != null){
			table.dismiss();
			table = null;
		}
		
		pDialog = new CustProgress(this);
		pDialog.setMessage("Getting Latest Forms...");
		pDialog.showDialog();
		Thread t2 = new Thread() {
			
			
			
			public void run() {
				
				//get the list from server
				
				GetForms();
				
				mHandler.post(new Runnable() {
					public void run() {
						
						
						
						pDialog.dismissDialog();
						pDialog = null;
						FormsDone();
						
					}
				});
			}
		};
		t2.start();
		
		return;
		
	}
	
	/**
	 * Runs on the worker thread. It fetches transaction types, locations and property definitions
	 * and replaces the local form tables with them: the eight tables are emptied first and then
	 * refilled row by row, while the in-memory lists are refilled alongside.
	 */
	private void GetForms(){
		
		error = "";
		String url ="";
		String post_url = prefs.getString("EnterCodeURL","");
		if(!post_url.startsWith("http")){
			url = "https://qrserver.example:8443" + "/QRInventoryWebv2/get_form_update";
		}
		else{
			url = post_url + "/QRInventoryWeb/get_form_update";
		}
		
		// A program_version starting with '2' or '3' selects the endpoint with '2' appended, for
		// example '.../get_form_update2'.
		if(prefs.getString("program_version", "").startsWith("2") || prefs.getString("program_version", "").startsWith("3")) url += "2";
		
		String request = "";
		try {
			request = "a="+URLEncoder.encode(prefs.getString("login", ""), "UTF-8");
		}
		catch (Exception e1) {
			error = "Cannot encode url string.";
			return;
		}
		PostXML pr = new PostXML(url, request, "form");
		
		try {
			pr.post();
		}
		catch (Exception e) {
			pr.disconnect();
			error = "Error getting info from the server: " + e.getMessage();
			return;
		}
		
		PropertyHandler propHandler = new PropertyHandler(); 
		GenericParser loader = new GenericParser(pr.in, propHandler);
		
		try {
			loader.parse();
		}
		catch (Exception e) {
			pr.disconnect();
			error = "Error parsing server response: " + e.getMessage();
			return;
		}
		
		pr.disconnect();
		
		if(propHandler.error.trim().length()>0){
			error = "received error from server: "+propHandler.error.trim();
			return;
		}
		
		// The lists are cleared only after the response parsed without a server error, so an
		// earlier failure leaves them as they were.
		warehouses.clear();
		transactions.clear();
		
		//now the data is in propHandler
		try {
			// Values are deleted along with their definitions for all three property kinds, t, p
			// and c.
			dbHelper.doUpdate("delete from t_prop_values");
			
			dbHelper.doUpdate("delete from t_properties");
			dbHelper.doUpdate("delete from transaction_types");
			
			dbHelper.doUpdate("delete from p_prop_values");
			dbHelper.doUpdate("delete from p_properties");
			dbHelper.doUpdate("delete from warehouse");
			
			dbHelper.doUpdate("delete from c_prop_values");
			dbHelper.doUpdate("delete from c_properties");
			
			//transactions
			for(int i=0; i< propHandler.transactions.size(); i++){
				Transaction t = propHandler.transactions.get(i);
				String sql;
				String from_type = t.from_type.trim();
				String to_type = t.to_type.trim();
				String from_group = t.from_group.trim();
				String to_group = t.to_group.trim();
				
				// An incoming type with no destination type gets a warehouse destination, and an
				// outgoing type with no source type gets a warehouse source. The filled-in values
				// go into both the table and the list.
				if(t.in_out.trim().equals("in") && to_type.equals("")) to_type = "warehouse";
				else if(t.in_out.trim().equals("out") && from_type.equals("")) from_type = "warehouse";
				
				
				// Every value passes through sqlText, which quotes it and doubles any embedded
				// single quotes.
				sql = "insert into transaction_types (ID,in_out,t_name,money_transfer,track_returns,from_type,to_type,from_group,to_group) values ("
					+ sqlText(t.ID.trim()) + "," + sqlText(t.in_out.trim()) + "," + sqlText(t.t_name.trim()) + "," + sqlText(t.money_transfer.trim()) + "," + sqlText(t.track_returns.trim()) 
					+ "," + sqlText(from_type) + "," + sqlText(to_type) + "," + sqlText(from_group) + "," + sqlText(to_group) + ")";
				
				dbHelper.doUpdate(sql);
				
				transactions.add(new Transaction(t.ID.trim(), t.t_name.trim(), t.in_out.trim(), t.money_transfer.trim(), t.track_returns.trim(), from_type, to_type, from_group, to_group));
			}
			//warehouses
			for(int i=0; i< propHandler.warehouses.size(); i++){
				Warehouse w = propHandler.warehouses.get(i);
				String sql;
				
				sql = "insert into warehouse (ID,location, group_name) values (" + sqlText(w.ID.trim()) + "," + sqlText(w.location.trim()) + "," + sqlText(w.group_name.trim()) + ")";
				dbHelper.doUpdate(sql);
				
				warehouses.add(new Warehouse(w.ID.trim(), w.location.trim(), w.group_name.trim()));
			}
			//properties
			for(int i=0; i< propHandler.properties.size(); i++){
				Property p = propHandler.properties.get(i);
				
				String sql;
				String prop_type = p.prop_type.trim();
				// The trimmed type must be exactly 'p' or 'c', and the untrimmed value must also
				// start with that letter, so ' p' with a leading space is rejected. The letter
				// becomes the table prefix: 'c' writes to c_properties.
				if((p.prop_type.charAt(0)=='p' || p.prop_type.charAt(0)=='c') && (prop_type.equals("p") || prop_type.equals("c"))){
					sql = "insert into "+prop_type+"_properties (ID,prop_name,selection,type,required,product_groups,product_type) values (" + sqlText(p.ID.trim()) + "," + sqlText(p.prop_name.trim()) + "," + sqlText(p.selection.trim()) + 
					"," + sqlText(p.type.trim()) + "," + sqlText(p.required.trim()) + "," + sqlText(p.product_groups.trim()) + "," + sqlText(p.product_type.trim()) + ")";
				}
				else{
					// Transaction-level properties have their own columns, type_id and plevel, in
					// place of product groups and product type.
					if(p.prop_type.charAt(0)=='t' && prop_type.equals("t")){
						sql = "insert into t_properties (ID,prop_name,selection,type,required,type_id,plevel) values (" + sqlText(p.ID.trim()) + "," + sqlText(p.prop_name.trim()) + "," + 
						sqlText(p.selection.trim()) + "," + sqlText(p.type.trim()) + "," + sqlText(p.required.trim()) + "," + sqlText(p.type_id.trim()) + "," + sqlText(p.plevel.trim()) + ")";
					}
					else{
						dbHelper.closeDatabase();
						// Reopened: the screen goes on using the helper.
						dbHelper.openDatabase();
						error = "Unknown property type delivered from server: " + p.prop_type.trim();
						return;
					}
				}
				dbHelper.doUpdate(sql);
				
				// Each value is stored against the property ID in the values table with the same
				// prefix, such as t_prop_values.
				for(int j=0; j<p.values.size(); j++){
					String v = p.values.get(j).trim();
					sql = "insert into "+ prop_type + "_prop_values (prop_id, prop_value) values (" + 
						sqlText(p.ID.trim()) + "," + sqlText(v) + ")";
					dbHelper.doUpdate(sql);
				}
				
			}
			
			
			
			
		} catch (Exception e3) {
			error = "Error writing data to local database: " + e3.getMessage();
			return;
		}
		
		
		
	}
	
	/**
	 * Reports the download. On success the freshly filled lists are cleared, so the next Inventory
	 * Transaction click reads types and locations back from the local tables.
	 */
	private void FormsDone(){
		
		if(!error.equals("")){
			final ShowAlert d = new ShowAlert();
			d.alert(error, this,b_UpdateFormsButton);
			return;
		}
		warehouses.clear();
		transactions.clear();
		
		final ShowAlert d = new ShowAlert();
		d.alert("Transaction forms were downloaded successfully!", this,b_UpdateFormsButton);
		
	}
	
	/**
	 * Resets every selection and hides the from/to controls, then opens the transaction type
	 * picker; doStringSelected shows the controls the chosen type needs.
	 */
	private void WarehouseDone(){
		
		Button b = (Button)findViewById(R.id.InventoryTransaction1);
		b.setText("Inventory Transaction");
		
		
		curTransaction = null;
		fromID = "";
		toID = "";
		b_warehouse1.setVisibility(View.GONE);
		b_warehouse2.setVisibility(View.GONE);
		nextButton.setVisibility(View.GONE);
		text_from.setVisibility(View.GONE);
		text_to.setVisibility(View.GONE);
		edit_from.setVisibility(View.GONE);
		edit_to.setVisibility(View.GONE);
		
		scan_from.setVisibility(View.GONE);
		scan_to.setVisibility(View.GONE);
		
		scan_from11.setVisibility(View.GONE);
		scan_to11.setVisibility(View.GONE);
		
		selected_assemblies = null;
		if(table != null){
			table.dismiss();
			table = null;
		}
		
		showSpinner("t");
		
	}
	
	/**
	 * Builds a single-choice dialog for the given code. 'w' and 'w2' list locations filtered by
	 * the transaction's from or to group, 'a' and 'a2' list assemblies, and the last branch lists
	 * transaction type names. The tapped position, not the text, goes to doStringSelected, which
	 * must apply the same filter to find the element again.
	 */
	private void showSpinner(String what){
		
		// Any other code opens nothing.
		if(!what.equals("w") && !what.equals("t") && !what.equals("w2") && !what.equals("a") && !what.equals("a2")) return;
		
		ArrayList<String> slist = new ArrayList<String>();
		
		String title;
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		int i;
		
		if(what.equals("w")){//warehouses - FROM
			title = "Select From Location";
			
			//put warehouses in the string array
			for(i=0; i<warehouses.size(); i++){
				
				String g = warehouses.get(i).group_name;
				// An empty group allows every location; otherwise only exact group matches are
				// listed.
				if(curTransaction.from_group.length()>0 && !curTransaction.from_group.equals(g)) continue;//restricted group
				
				slist.add(warehouses.get(i).location);
			}
			
		}
		else{
			if(what.equals("w2")){//warehouses - TO
				title = "Select To Location";
				
				//put warehouses in the string array
				for(i=0; i<warehouses.size(); i++){
					
					String g = warehouses.get(i).group_name;
					if(curTransaction.to_group.length()>0 && !curTransaction.to_group.equals(g)) continue;//restricted group
					
					slist.add(warehouses.get(i).location);
				}
				
			}
			else if(what.equals("a2") && curTransaction.t_name.equals("Build Assembly")){//inventory assembly - TO (for Build Assembly only) no multiple inventory assemblies
				title = "Select Assembly";
				for(i=0; i<assemblies.size(); i++){
					slist.add(assemblies.get(i).location);
				}
				
			}
			else if((what.equals("a2") || what.equals("a")) && !curTransaction.t_name.equals("Build Assembly")){//asset assemblies - FROM or TO
				title = "Select Assembly";
				for(i=0; i<aassemblies.size(); i++){
					slist.add(aassemblies.get(i).location);
				}
				
			}
			else{//transactions
				title = "Select Transaction Type";
				
				//put transactions in the string array
				for(i=0; i<transactions.size(); i++){
					slist.add(transactions.get(i).t_name);
				}
				
			}
		}
		
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, slist);
		builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
		.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				// The listener reads the captured parameter 'what', which Java allows because the
				// parameter is never reassigned.
				doStringSelected(what, which);
			}
		});
		
		alertDialog = builder.create();
		alertDialog.show();
		
	}
	
	/**
	 * Applies a picker choice. 't' sets the transaction type and lays out the from and to
	 * controls; 'w', 'w2', 'a' and 'a2' fill fromID or toID and the matching button label.
	 */
	private void doStringSelected(String what, int which) {
		
		if(what.equals("t")){
			//here we selected transaction type....
			curTransaction = transactions.get(which);
			
			Button b = (Button)findViewById(R.id.InventoryTransaction1);
			b.setText(curTransaction.t_name);
			b_warehouse1.setVisibility(View.GONE);
			b_warehouse2.setVisibility(View.GONE);
			nextButton.setVisibility(View.VISIBLE);
			text_from.setVisibility(View.GONE);
			text_to.setVisibility(View.GONE);
			edit_from.setVisibility(View.GONE);
			edit_to.setVisibility(View.GONE);
			
			scan_from.setVisibility(View.GONE);
			scan_to.setVisibility(View.GONE);
			
			if(curTransaction.from_type.equals("assembly")) scan_from11.setVisibility(View.VISIBLE);
			else scan_from11.setVisibility(View.GONE);
			
			if(curTransaction.to_type.equals("assembly")) {
				scan_to11.setVisibility(View.VISIBLE);
				
			}
			else scan_to11.setVisibility(View.GONE);
			
			fromID = "";
			toID = "";
			// The assembly lists and the multiple selection belong to the previous type, so they
			// are dropped and fetched again when needed.
			assemblies = null;
			aassemblies = null;
			
			selected_assemblies = null;
			if(table != null){
				table.dismiss();
				table = null;
			}
			
			// startsWith also matches 'Initial Entry (Lumber)'; both types get no from or to
			// controls.
			if(curTransaction.t_name.startsWith("Initial Entry")){
				//no fromID/toID selection
				return;
			}
			
			String customer_to_loc = "";
			
			//check if we need to display name box
			//first, we have to inquire from the database
			if(curTransaction.from_type.equals("person") || curTransaction.to_type.equals("person")){
				
				// Counts required 'Customer' properties whose type_id contains this type's ID as a
				// substring, so type_id can list several types. A count above zero marks the
				// person side as the customer: 'to' when the destination is a person, otherwise
				// 'from'.
				String sql = "select count(*) from t_properties where type_id like "+sqlText("%"+curTransaction.ID+"%")+" and prop_name='Customer' and required='Y'";
				
				try {
					dbHelper.doSearch(sql);
					String[] result = dbHelper.getResult();
					dbHelper.closeCursor();
					
					if(result!=null){
						if(Integer.parseInt(result[0])>0){
							if(curTransaction.to_type.equals("person")) customer_to_loc = "to";
							else customer_to_loc = "from";
						}
					}
				} catch (Exception e) {
					
					final ShowAlert d = new ShowAlert();
					d.alert("Database error: " + e.getMessage(), this,b_UpdateFormsButton);
					return;
				}
				
			}
			
			// Saved even when empty, so no value from an earlier type carries over; the Next
			// button and LoadNextActivity read it back.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("customer_to_loc", customer_to_loc);//"" - no, from - customer is from , to - customer is to
			editor.commit();
			
			//from
			if(curTransaction.in_out.equals("transfer") || curTransaction.in_out.equals("out")){
				
				if(curTransaction.from_type.equals("warehouse")){
					b_warehouse1.setVisibility(View.VISIBLE);
					//if there is only one warehouse in the forms list, then put its name into the button
					if(warehouses.size()==1 && curTransaction.from_group.length()==0){
						b_warehouse1.setText(warehouses.get(0).location);
						fromID = warehouses.get(0).ID;
						
					}
					else b_warehouse1.setText("Select From Location");
				}
				else{
					if(curTransaction.from_type.equals("assembly")) {
						
						b_warehouse1.setVisibility(View.VISIBLE);
						b_warehouse1.setText("Select From Assembly");
						
					}
					else{
						if(curTransaction.from_type.equals("site") || curTransaction.from_type.equals("container")){
							text_from.setVisibility(View.VISIBLE);
							edit_from.setVisibility(View.VISIBLE);
							scan_from.setVisibility(View.VISIBLE);
							edit_from.setText("");
						}
						else{
							
								if(curTransaction.from_type.equals("person")){
									
									// When the customer is the from side nothing is typed, and
									// LoadNextActivity stores 'customer' instead.
									if(!customer_to_loc.equals("from")){
										text_from.setVisibility(View.VISIBLE);
										edit_from.setVisibility(View.VISIBLE);
										scan_from.setVisibility(View.VISIBLE);
										edit_from.setText("");
									}
								}
							
						}
					}
				}
			}
			
			//to
			if(curTransaction.in_out.equals("transfer") || curTransaction.in_out.equals("in")){
				
				if(curTransaction.to_type.equals("warehouse")){
					b_warehouse2.setVisibility(View.VISIBLE);
					//if there is only one warehouse in the forms list, then put its name into the button
					if(warehouses.size()==1 && curTransaction.to_group.length()==0){
						b_warehouse2.setText(warehouses.get(0).location);
						toID = warehouses.get(0).ID;
					}
					else b_warehouse2.setText("Select To Location");
				}
				else{
					if(curTransaction.to_type.equals("assembly")) {
						b_warehouse2.setVisibility(View.VISIBLE);
						if(curTransaction.t_name.equals("Add To Multiple Assemblies")){
							b_warehouse2.setText("Multiple Assemblies");
						}
						else b_warehouse2.setText("Select To Assembly");
					}
					else{
						if(curTransaction.to_type.equals("site") || curTransaction.to_type.equals("container")){
							text_to.setVisibility(View.VISIBLE);
							edit_to.setVisibility(View.VISIBLE);
							scan_to.setVisibility(View.VISIBLE);
							edit_to.setText("");
						}
						else{
							
								if(curTransaction.to_type.equals("person")){
									
									if(!customer_to_loc.equals("to")){
										text_to.setVisibility(View.VISIBLE);
										edit_to.setVisibility(View.VISIBLE);
										scan_to.setVisibility(View.VISIBLE);
										edit_to.setText("");
									}
								}
								
							
						}
					}
				}
			}
			
			return;
		}
		
		if(what.equals("w")){
			//here we selected from warehouse...
			int j;
			Warehouse selected=null;
			// With a group filter the picker index counts only matching locations, so the loop
			// counts matches until it reaches the tapped one. Example: for A(g1), B(g2), C(g1) and
			// from_group g1 the picker shows A, C; which 1 skips B and selects C.
			if(curTransaction.from_group.length()!=0){
				//remove unwanted warehouses
				j=0;
				for(int i=0; i<warehouses.size(); i++){
					Warehouse w = warehouses.get(i);
					if(w.group_name.equals(curTransaction.from_group)){
						if(j==which) selected = w;
						j++;
					}
					if(selected!=null) break;
				}
			}
			else selected = warehouses.get(which);
			
			// Reached only when no matching location has that position.
			if(selected==null){
				final ShowAlert d = new ShowAlert();
				d.alert("Cannot find correct from location", this,b_UpdateFormsButton);
				return;
			}
			b_warehouse1.setText(selected.location);
			fromID = selected.ID;
			
			return;
		}
		
		if(what.equals("w2")){
			//here we selected toID
			int j;
			Warehouse selected=null;
			if(curTransaction.to_group.length()!=0){
				//remove unwanted warehouses
				j=0;
				for(int i=0; i<warehouses.size(); i++){
					Warehouse w = warehouses.get(i);
					if(w.group_name.equals(curTransaction.to_group)){
						if(j==which) selected = w;
						j++;
					}
					if(selected!=null) break;
				}
			}
			else selected = warehouses.get(which);
			
			if(selected==null){
				final ShowAlert d = new ShowAlert();
				d.alert("Cannot find correct to location", this,b_UpdateFormsButton);
				return;
			}
			b_warehouse2.setText(selected.location);
			toID = selected.ID;
			
			return;
		}
		
		if(what.equals("a")){
			//here we selected FROM assembly...
			Warehouse selected = aassemblies.get(which);
			
			b_warehouse1.setText(selected.location);
			fromID = selected.ID;
			
			return;
		}
		
		if(what.equals("a2")){
			//here we selected TO assembly...
			Warehouse selected;
			// Reads the same list showSpinner used for 'a2', so the index matches.
			if(curTransaction.t_name.equals("Build Assembly")){
				selected = assemblies.get(which);//inventory assembly
			}
			else{
				selected = aassemblies.get(which);//asset assembly
			}
			
			
			b_warehouse2.setText(selected.location);
			toID = selected.ID;
			
			return;
		}
		
		
	}
	
	/**
	 * Validates the chosen transaction, settles fromID and toID, saves them as the single row of
	 * the transactions table and starts the next screen. That is the component list screen when a
	 * component list applies, the properties screen when the type has transaction-level
	 * properties, and otherwise the scan menu. Every validation failure shows an alert and returns
	 * before the transactions table is touched.
	 */
	private void LoadNextActivity(){
		
		boolean show_props = false;
		
		try {
			
			String comp_list_id = "";
			String assembly_id = "";
			
			if(curTransaction==null){
				final ShowAlert d = new ShowAlert();
				d.alert("Cannot find transaction in the list", this,b_UpdateFormsButton);
				return;
			}
			
			if(curTransaction.t_name.equals("Add To Multiple Assemblies")){
				//check that all assemblies are of the same type, or are not added
				
				if(selected_assemblies==null || selected_assemblies.size()==0){
					final ShowAlert d = new ShowAlert();
					d.alert("Please scan assemblies to add items to", this,b_UpdateFormsButton);
					return;
				}
				// Rebuilds toID from the selection: ['7','9'] becomes '7,9', the form the saved
				// row and FillData use.
				toID = "";
				
				for(int i=0; i<selected_assemblies.size(); i++){
					if(toID.length()>0) toID += ",";
					toID += selected_assemblies.get(i);
				}
				
				int j = 0;
				// Walks the asset list and checks each selected assembly in it. Any that has a
				// component list and already has items is rejected, and all must share the same
				// component list ID, an empty one included. Example: 7 with list L1 and 9 with no
				// list fail on 9, because '' differs from 'L1'.
				for(int i=0; i<aassemblies.size(); i++){
					
					Warehouse w = aassemblies.get(i);
					if(selected_assemblies.contains(w.ID)){
						if(w.group_name.length()>0 && w.added){
							
							final ShowAlert d = new ShowAlert();
							d.alert("When you are building multiple assemblies with components list attached, you can only include assemblies with the same components list and no items added so far. \n"
									+"At lease one assembly that you included has items added to it. Please, add items to these assemblies one by one, using Add To Assembly transaction", this,b_UpdateFormsButton);
							return;
						}
						
						if(j==0){
							comp_list_id = w.group_name;
						}
						else{
							if(!comp_list_id.equals(w.group_name)){
								final ShowAlert d = new ShowAlert();
								d.alert("When you are building multiple assemblies with components list attached, you can only include assemblies with the same components list and no items added so far. \n"
										+"You included a mix of assemblies with different component lists, or with and without list. Please, add items to these assemblies one by one, using Add To Assembly transaction", this,b_UpdateFormsButton);
								return;
							}
						}
						
						j++;
					}
				}
				
				// The ID of the first selected assembly is passed as assemblyID.
				assembly_id = selected_assemblies.get(0);//take and pass the first one
				
			}
			
			
			// Add To Assembly takes its component list from the asset assembly chosen as toID; an
			// empty group name means no list, and the properties path follows.
			if(curTransaction.t_name.equals("Add To Assembly")){
				boolean found = false;
				for(int i=0; i<aassemblies.size(); i++){
					Warehouse w = aassemblies.get(i);
					if(w.ID.equals(toID)){
						comp_list_id = w.group_name;
						found = true;
						break;
					}
				}
				if(!found){
					final ShowAlert d = new ShowAlert();
					d.alert("Cannot find assembly", this,b_UpdateFormsButton);
					return;
				}
				assembly_id = toID;
			}
			
			// Both initial entry types go to their own screens before any from or to checks, and
			// they save no transactions row.
			if(curTransaction.t_name.equals("Initial Entry")){
				
				SharedPreferences.Editor editor = prefs.edit();
				
				editor.putString("action", "initial_entry");
				editor.commit();
				Intent intent = new Intent(this, ScanMenu3.class);
				startActivity(intent);
				return;
			}
			
			if(curTransaction.t_name.equals("Initial Entry (Lumber)")){
				
				SharedPreferences.Editor editor = prefs.edit();
				
				editor.putString("action", "initial_entry");
				editor.commit();
				Intent intent = new Intent(this, NewLumberEntry.class);
				startActivity(intent);
				return;
			}
			
			//check fromID and toID
			/*
			 * fromID = "customer" - no user entry is required
			 * fromID = "current" - user selected him/herself
			 * fromID = "" - ERROR
			*/
			
			String customer_to_loc = prefs.getString("customer_to_loc", "");
			
			if(curTransaction.in_out.equals("transfer") || curTransaction.in_out.equals("out")){
				
				// Picker-based sides must already have an ID. Typed sides are read from the text
				// field now, with the same characters stripped as in the verification step.
				if((curTransaction.from_type.equals("warehouse") || curTransaction.from_type.equals("assembly")) && fromID.length()==0){
					
					final ShowAlert d = new ShowAlert();
					d.alert("Please Select From Location", this,b_UpdateFormsButton);
					return;
				}
				
				if((curTransaction.from_type.equals("site") || curTransaction.from_type.equals("container")) ){
					fromID = edit_from.getText().toString().replaceAll("[\"\'&<>;]", "");
					if(fromID.length()==0){
						
						final ShowAlert d = new ShowAlert();
						d.alert("Please fill out from where  do you want to transfer this item", this,b_UpdateFormsButton);
						return;
					}
				}
				
				if(curTransaction.from_type.equals("person")){
					if(customer_to_loc.equals("from")){//skip entry of from
						fromID = "customer";
					}
					else{
						fromID = edit_from.getText().toString().replaceAll("[\"\'&<>;]", "");
						if(fromID.length()==0){
							
							final ShowAlert d = new ShowAlert();
							d.alert("Please fill out from whom do you want to transfer this item", this,b_UpdateFormsButton);
							return;
						}
					}
					
				}
				
				// 'self' uses the login and 'current' a fixed marker, so neither needs input.
				if(curTransaction.from_type.equals("self")){
					fromID = prefs.getString("login", "");
				}
				
				if(curTransaction.from_type.equals("current")){
					fromID = "current";
				}
				
			}
			
			//to
			if(curTransaction.in_out.equals("transfer") || curTransaction.in_out.equals("in")){
				
				if((curTransaction.to_type.equals("warehouse") || curTransaction.to_type.equals("assembly")) && toID.length()==0){
					
					final ShowAlert d = new ShowAlert();
					d.alert("Please Select To Location", this, b_UpdateFormsButton);
					return;
				}
				
				if((curTransaction.to_type.equals("site") || curTransaction.to_type.equals("container"))){
					toID = edit_to.getText().toString().replaceAll("[\"\'&<>;]", "");
					if(toID.length()==0){
						
						final ShowAlert d = new ShowAlert();
						d.alert("Please fill out where do you want to transfer this item", this, b_UpdateFormsButton);
						return;
					}
				}
				
				if(curTransaction.to_type.equals("person")){
					if(customer_to_loc.equals("to")){//skip entry of to
						toID = "customer";
					}
					else{
						toID = edit_to.getText().toString().replaceAll("[\"\'&<>;]", "");
						if(toID.length()==0){
							
							final ShowAlert d = new ShowAlert();
							d.alert("Please fill out to whom do you want to transfer this item", this, b_UpdateFormsButton);
							return;
						}
					}
					
				}
				
				if(curTransaction.to_type.equals("self")){
					toID = prefs.getString("login", "");
				}
				
			}
			
			// Compares the final strings, so picking location 3 on both sides stops here.
			if(fromID.equals(toID)){
				final ShowAlert d = new ShowAlert();
				d.alert("Your from and to values for transfer transaction are the same - please correct this.", this, b_UpdateFormsButton);
				return;
			}
			
			// Emptied first, so the table holds only the current transaction.
			dbHelper.doUpdate("delete from transactions");
			//in loaded transaction, we put correct warehouse ID always
			String correct_warehouse_id = "";
			// warehouse_id is filled only for out types from a warehouse and in types to a
			// warehouse. Transfers leave it empty, and their IDs go into from_id and to_id.
			if(curTransaction.in_out.equals("out") && curTransaction.from_type.equals("warehouse")) correct_warehouse_id = fromID;
			else if(curTransaction.in_out.equals("in") && curTransaction.to_type.equals("warehouse")) correct_warehouse_id = toID;
			
			String sql = "insert into transactions (warehouse_id,in_or_out,transaction_type,trans_type_id,from_type,to_type,from_id,to_id) values ("
				+ sqlText(correct_warehouse_id) + "," + sqlText(curTransaction.in_out) + "," + sqlText(curTransaction.t_name) + "," + sqlText(curTransaction.ID) + "," + sqlText(curTransaction.from_type) + "," +
				sqlText(curTransaction.to_type) + "," + sqlText(fromID) + "," + sqlText(toID) + ")";
			
			dbHelper.doUpdate(sql);
			
			//if assembly list is used here, skip properties
			if(comp_list_id.length()>0){
				
				// The component list and assembly IDs are passed through preferences. For multiple
				// assemblies only the first ID goes here, while the full list sits in to_id of the
				// saved row.
				SharedPreferences.Editor editor = prefs.edit();	
				editor.putString("compListID", comp_list_id);
				editor.putString("assemblyID", assembly_id);
				editor.commit();
								
				
				Intent intent = new Intent(this, AssemblyList.class);
				startActivity(intent);
				
				return;
			}
			
			// Counts level-'T' properties linked to this type, using the same substring match on
			// type_id as the customer check.
			String sql2 = "select count(*) from t_properties where type_id like "+sqlText("%"+curTransaction.ID+"%")+" and plevel='T'";
			
				dbHelper.doSearch(sql2);
				String[] stringDetails = dbHelper.getResult();
				dbHelper.closeCursor();
				
				// A count query returns one row, so stringDetails[0] holds the number.
				if(Integer.parseInt(stringDetails[0])>0) show_props = true;
			
				
			
		} catch (Exception e) {
			
			final ShowAlert d = new ShowAlert();
			d.alert("Database error: " + e.getMessage(), this,b_UpdateFormsButton);
			return;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		// Bulk Assets Entry runs as a transaction but stores a different action; FromID is stored
		// for every type.
		if(curTransaction.t_name.equals("Bulk Assets Entry")){
			editor.putString("action", "bulk_initial_entry");
		}
		else editor.putString("action", "transaction");
		editor.putString("FromID", fromID);
		editor.commit();
		
		Intent intent;
		if(show_props){
			intent = new Intent(this, TransactionProperties2.class);
		}
		else{
			//else scan barcode
			intent = new Intent(this, ScanMenu3.class);
			
			try {
				// Only on the direct path to scanning is transaction_breakdown_t emptied first,
				// and a failure there stops before the scan menu opens.
				dbHelper.doUpdate("delete from transaction_breakdown_t");
			} catch (Exception e) {
				
				final ShowAlert d = new ShowAlert();
				d.alert("Database error..: " + e.getMessage(), this,b_UpdateFormsButton);
				return;
			}
		}
		startActivity(intent);
		
		return;
		
	}
	
	/**
	 * Opens the capture screen when the camera permission is held. Otherwise it explains the
	 * permission and asks for it, and onRequestPermissionsResult calls doScan again once granted.
	 * The scan window size is passed in pixels, converted from density-independent units.
	 */
	private void doScan(){
		
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ShowAlertDialog();
			return;
		}
		
		Intent intent = new Intent(getApplicationContext(), MyCaptureActivity.class);
		intent.setAction(SCANNER);
		intent.setPackage(PACKAGE);
		intent.putExtra(SCAN_MODE, SCAN_MODE);
		intent.putExtra("SCAN_WIDTH", dip(this,400));
		intent.putExtra("SCAN_HEIGHT", dip(this,300));
		
		startActivityForResult(intent, REQUEST_CODE);
		return;
	}
	
	/**
	 * Produces a quoted SQL literal: DatabaseUtils.sqlEscapeString wraps the text in single quotes
	 * and doubles any inside, so O'Neil becomes 'O''Neil'. String.valueOf turns a null argument
	 * into the text null, which is then quoted as 'null'.
	 */
	private static String sqlText(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Converts density-independent units to pixels, rounding to nearest by adding 0.5 before the
	 * cast: 400 at density 1.5 gives 600.5 and then 600, and 300 at density 2.0 gives 600.
	 */
	private int dip(Context ctx, int dipValue) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		return (int)(dipValue * metrics.density + 0.5f);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Cancelled or failed scans return another result code and change nothing.
		if (resultCode == RESULT_OK) {
			String contents = intent.getStringExtra("SCAN_RESULT");
			
			// ScanTag was written just before the scan: 1 for the from side and 2 for the to side.
			// The default 0 matches neither, so the result is dropped.
			int ScanTag = prefs.getInt("ScanTag",0);
			
			
			// Utilities.GetID reduces the scanned text to an ID before it is matched or shown.
			String ID = Utilities.GetID(contents);
			
			if(ScanTag==1){
				//from
				
				if(curTransaction.from_type.equals("assembly")){
					boolean found = false;
					
					// The from side picks from the asset assemblies, as its dropdown does.
					if(aassemblies!=null){
						for(int n=0; n<aassemblies.size(); n++){
							Warehouse w = aassemblies.get(n);
							if(w.ID.equals(ID)){
								found = true;
								b_warehouse1.setText(w.location);
								fromID = w.ID;
								break;
							}
						}
					}
					if(found==false){
						final ShowAlert d = new ShowAlert();
						d.alert("Cannot find scanned assembly "+ID, this, b_UpdateFormsButton);
						return;
					}
					
				}
				else edit_from.setText(ID);
			}
			else{
				if(ScanTag==2){
					//to
					if(curTransaction.to_type.equals("assembly")){
						boolean found = false;
						
						ArrayList<Warehouse> lst;
						
						// The to side searches the same list its picker would use: inventory
						// assemblies for Build Assembly, asset assemblies otherwise.
						if(curTransaction.t_name.equals("Build Assembly")) lst = assemblies;
						else lst = aassemblies;
						
						if(lst!=null){
							for(int n=0; n<lst.size(); n++){
								Warehouse w = lst.get(n);
								if(w.ID.equals(ID)){
									found = true;
									
									// For multiple assemblies a match is added to the selection
									// only once, and the table opens so the user sees the current
									// list.
									if(curTransaction.t_name.equals("Add To Multiple Assemblies")){
										
										if(selected_assemblies==null) selected_assemblies = new ArrayList<String>();
										if(!selected_assemblies.contains(ID)) selected_assemblies.add(ID);
										
										ShowTable();
										
									}
									else{
										b_warehouse2.setText(w.location);
										toID = w.ID;
									}
									break;
								}
							}
						}
						if(found==false){
							final ShowAlert d = new ShowAlert();
							d.alert("Cannot find scanned assembly "+ID, this, b_UpdateFormsButton);
							return;
						}
						
					}
					else edit_to.setText(ID);
					
				}
			}
		}
		
		return;
	}
	
	
	/**
	 * Shows the selected assembly IDs, each prefixed with 'x ', in a dialog that cannot be
	 * cancelled, so it closes only through OK or a row tap handled by listener. An empty selection
	 * shows a hint to scan instead.
	 */
	private void ShowTable(){
		
		// Only one table is open at a time.
		if(table != null) return;
		
		if(selected_assemblies==null || selected_assemblies.size()==0){
			final ShowAlert d = new ShowAlert();
			d.alert("Please click QR Code icon on the right to scan asset type assemblies to which you will be adding items", this, b_UpdateFormsButton);
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Added Assemblies");
		builder.setCancelable(false);
		
		builder.setPositiveButton("OK", listener);
		
		ArrayList<String> slist = new ArrayList<String>();
		
		for(int i=0; i<selected_assemblies.size(); i++){
			slist.add("x "+selected_assemblies.get(i));
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, slist);
		builder.setAdapter(adapter, listener);
		
		// builder.show creates the dialog, shows it and returns it, and table stays non-null until
		// a click clears it.
		table = builder.show();
		
		return;
	}
	
	/**
	 * Explains why the camera is needed first; the system request is made only after the user
	 * presses OK.
	 */
	private void ShowAlertDialog(){
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("Camera Permission Is Required");
		dialog.setMessage("QR Inventory needs a camera permission in order to scan barcodes / QR codes. After you dismiss this dialog, you will be shown camera permission request dialog - please grant this permission.");
		
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new  AlertDialog.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{ 
				dialog.dismiss();
				AskForPermission();
			} 
		});
		
		dialog.show();
		
		return;
	}
	
	private void AskForPermission(){
		// Request code 1; onRequestPermissionsResult does not compare it.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
		return;
	}
	
	/**
	 * Checks only the first result, since only the camera permission is requested. On grant the
	 * scan goes ahead with the ScanTag stored before the request.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		
		if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			
			doScan();
	    } else {
	        final ShowAlert d = new ShowAlert();
			d.alert("You won't be able to scan barcodes without camera permission! Please grant camera permission at Settings->App Manager->QR Inventory->permissions, then you can continue using the application.", this, b_UpdateFormsButton);
	    }
		
		return;
	}
}
