/*
 * Takes the scanned text passed in the launching intent and resolves it to product data, either by
 * parsing it as XML or by posting it to a server. It saves the product fields in the QRIPrefs
 * preferences and then opens the next screen according to the stored "action" preference. The work
 * runs on a background thread that starts the first time the window gains focus; that thread sets
 * the error field and the preferences, then posts DataReceived to the main looper. For the
 * transaction and bulk-entry actions, CheckAsset uses the local database to add a cart line or
 * raise an existing line's quantity. Failures are shown on screen with a close button, and the
 * product preferences are cleared.
 */
package com.lanvelix.qrreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.qrinventory.Lookup1;
import com.lanvelix.qrinventory.LookupAssembly;
import com.lanvelix.qrinventory.MyWebView;
import com.lanvelix.qrinventory.NewProductEntry;
import com.lanvelix.qrinventory.ProductEntry;
import com.lanvelix.qrinventory.ProductsList5;
import com.lanvelix.qrinventory.R;
import com.lanvelix.xml.GenericHandler;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.PostXML;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

public class ProgressScreen extends Activity{
	// default server used when no EnterCodeURL is configured
	private static final String INVENTORY_URL="https://inventory.example:8443";

	Button cButton;
	TextView mText;
	ProgressBar pBar;
	Handler mHandler;
	/**
	 * Raw scan text from the intent; ProcessScan reads it, and it is stored as productUPC when an
	 * initial-entry lookup finds no product.
	 */
	String contents;
	/**
	 * An empty string means success. The background thread sets it before posting DataReceived,
	 * which reads it on the main thread.
	 */
	String error;
	/**
	 * Makes processing start only on the first focus gain, not each time focus returns, for
	 * example after a dialog closes.
	 */
	boolean first_time;
	SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_screen);
		
		this.first_time=true;
		
		contents=getIntent().getStringExtra("com.lanvelix.SCAN_RESULT");
		// finish() only requests closing, so the rest of onCreate still runs.
		if(contents==null) finish();
		
		mText = (TextView) findViewById(R.id.progress_text);
		cButton = (Button) findViewById(R.id.progress_button);
		pBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		// Stays hidden until doError shows it; tapping it only closes the screen.
		cButton.setVisibility(View.INVISIBLE);
		cButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		
		// Shared preferences that carry login, action, FromID and noWarning in, and the product
		// fields out to later screens.
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
		// Bound to the main looper so the background thread can hand UI work back to it.
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Starting here rather than in onCreate lets the progress layout be drawn before the slow
		// work begins.
		if(hasFocus && this.first_time){
			this.first_time=false;
			
			Thread mThread = new Thread(){
				@Override
				public void run(){
					// Must finish before the post below, because DataReceived reads the error and
					// preference values that ProcessScan writes.
					ProcessScan();    // this is the long process thread
					mHandler.post(new Runnable(){
						public void run(){
							mText.setText("Processing information...");
							DataReceived();
						}
					});
				}
			};
			mThread.start();
		}
	}
	
	

	/**
	 * Text that starts with "<?xml" is treated as the product record itself. Any other text is
	 * treated as an ID and sent to the server, whose reply goes through the same parser.
	 */
	private void ProcessScan(){
		// Reset so that a successful pass leaves the empty string that DataReceived checks for.
		error="";
		if(contents.startsWith("<?xml")){
			ProcessXML(new ByteArrayInputStream(contents.getBytes()));
		} else {
			String mURL=prefs.getString("EnterCodeURL",  "");
			if(!mURL.startsWith("http")){
				mURL=INVENTORY_URL+"/QRInventoryWebv2/get_product_info";
			} else {
				mURL+="/QRInventoryWeb/get_product_info";
			}
			String login=prefs.getString("login",  "");
			String from_id=prefs.getString("FromID", "");
			String mAction=prefs.getString("action", "");
			String post_string;
			try{
				// Form-encoded body with the scan trimmed; login "a b" and scan "X1 " give
				// "login=a+b&ID=X1".
				post_string="login="+URLEncoder.encode(login,"UTF-8")+"&ID="+URLEncoder.encode(contents.trim(),"UTF-8");
				// from_id is sent only for the transaction action and only when FromID is
				// non-empty.
				if(mAction.equals("transaction") && from_id.length()>0){
					post_string+="&from_id="+URLEncoder.encode(from_id, "UTF-8");
				}
			}catch(Exception e){
				error="Cannot encode url string.";
				return;
			}
			PostXML xml=new PostXML(mURL,post_string,"form");
			try{
				xml.post();
			}catch(Exception e){
				// On a post failure the connection is released and the exception message goes into
				// error, so nothing is parsed.
				xml.disconnect();
				error="Error obtaining product info: "+e.getMessage();
				return;
			}
			// The response stream is parsed before disconnect, which would otherwise close it.
			ProcessXML(xml.in);
			xml.disconnect();
		}
	}
	
	/**
	 * Parses the XML into the handler's xmlData map. On success it writes every product key with a
	 * default. On a server error it either records a blank new-product entry or sets error.
	 */
	private void ProcessXML(InputStream in){
		GenericHandler xmlHandler=new GenericHandler();
		GenericParser parser = new GenericParser(in, xmlHandler);
		
		try{
			parser.parse();
		}catch(Exception e){
			error="Error parsing server response: "+e.getMessage();
			return;
		}
		// A missing or blank error element counts as success.
		if(xmlHandler.xmlData.get("error")==null ||
			 xmlHandler.xmlData.get("error").trim().equals("")){
			Editor edit = prefs.edit();
			// ID and name are trimmed with no null check, so a successful response must contain
			// both.
			edit.putString("productID", xmlHandler.xmlData.get("ID").trim());
			edit.putString("productName", xmlHandler.xmlData.get("name").trim());
			if(xmlHandler.xmlData.get("group")!=null){
				edit.putString("productGroup", xmlHandler.xmlData.get("group").trim());
			} else {
				edit.putString("productGroup", "");
			}
			if(xmlHandler.xmlData.get("type")!=null){
				edit.putString("productType", xmlHandler.xmlData.get("type").trim());
			} else {
				edit.putString("productType", "product");
			}
			if(xmlHandler.xmlData.get("uom")!=null){
				edit.putString("uom", xmlHandler.xmlData.get("uom").trim());
			} else {
				edit.putString("uom", "");
			}
			// Cleared because a found product is identified by its ID, not by the scanned code.
			edit.putString("productUPC", "");
			if(xmlHandler.xmlData.get("sale_price")!=null){
				edit.putFloat("sale_price", Float.parseFloat(xmlHandler.xmlData.get("sale_price").trim()));
			} else {
				edit.putFloat("sale_price", 0);
			}
			if(xmlHandler.xmlData.get("avail_qty")!=null){
				edit.putString("avail_qty", xmlHandler.xmlData.get("avail_qty").trim());
			} else {
				edit.putString("avail_qty", "NA");
			}
			// commit writes synchronously on this background thread, so the values are saved
			// before DataReceived reads them.
			edit.commit();
		} else {
			String mAction = prefs.getString("action", "");
			// endsWith matches both initial_entry and bulk_initial_entry. In either case a "Cannot
			// find product" reply is not an error: a blank record keeps the scan as productUPC and
			// error stays empty. DataReceived then sees an empty productID.
			if(mAction.endsWith("initial_entry") && xmlHandler.xmlData.get("error").startsWith("Cannot find product")){
				Editor edit = prefs.edit();
				edit.putString("productID", "");
				edit.putString("productName", "");
				edit.putString("productGroup", "");
				edit.putString("productType", "product");
				edit.putString("productUPC", contents);
				edit.putString("uom", "");
				edit.putFloat("sale_price", 0);
				edit.putString("avail_qty", "NA");
				edit.commit();
				return;
			}
			error="Error getting data from the server: "+xmlHandler.xmlData.get("error").trim();
			return;
		}
	}
	
	/**
	 * Runs on the main thread. It shows the message, swaps the progress bar for the close button
	 * and clears the product keys so later screens can't see a stale product.
	 */
	private void doError(String err){
		mText.setText(err);
		pBar.setVisibility(View.GONE);
		cButton.setVisibility(View.VISIBLE);
		Editor editor = prefs.edit();
		editor.putString("productID", "");
		editor.putString("productName", "");
		editor.putString("productGroup", "");
		editor.putString("productType", "");
		editor.putString("uom", "");
		editor.putString("productUPC", "");
		editor.putFloat("sale_price", 0);
		editor.commit();
	}

	/**
	 * The Cancel, Yes and Always Yes buttons pass 0, 1 and 2 to doStringSelected, matching the
	 * order of items.
	 */
	private void showSpinner(){
		String items[]=new String[3];
		items[0]="Cancel";
		items[1]="Yes";
		items[2]="Always Yes";

		ArrayAdapter<String>spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Alert!");
		alert.setMessage("This item already exists in the system, do you want to assign item to a location / add stock?");
		alert.setNegativeButton("Cancel", new OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1){
				arg0.dismiss();
				doStringSelected(0);
			}
		});
		alert.setNeutralButton("Yes", new OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1){
				arg0.dismiss();
				doStringSelected(1);
			}
		});
		alert.setPositiveButton("Always Yes", new OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1){
				arg0.dismiss();
				doStringSelected(2);
			}
		});
		alert.create();
		alert.show();
	}


	/**
	 * 0 closes the screen, 1 opens ProductEntry, and 2 does the same after saving noWarning, so
	 * DataReceived skips this dialog on later scans.
	 */
	private void doStringSelected(int selected){
		if(selected == 0){
			finish();
		} else if(selected ==1){
			startActivity(new Intent(this, ProductEntry.class));
			finish();
		} else if(selected ==2){
			Editor edit = prefs.edit();
			edit.putBoolean("noWarning", true);
			edit.commit();
			startActivity(new Intent(this, ProductEntry.class));
			finish();
		}
	}

	/**
	 * Routes on the main thread after ProcessScan. An error containing "Not Authorized" opens
	 * MyWebView instead of showing the message.
	 */
	private void DataReceived(){
		String mAction;

		if(!this.error.equals("")){
			if(this.error.indexOf("Not Authorized")<0){
				doError(this.error);
			} else {
				startActivity(new Intent(this, MyWebView.class));
				finish();
			}
			return;
		}
		mAction=prefs.getString("action", "");
		String prodType=prefs.getString("productType", "");
		// An empty productID means the product wasn't found, so NewProductEntry opens. A found
		// product opens ProductEntry directly only when noWarning is set; otherwise the dialog
		// asks first.
		if(mAction.equals("initial_entry")){
			if(prefs.getString("productID", "").equals("")){
				startActivity(new Intent(this, NewProductEntry.class));
				finish();
			} else if(prefs.getBoolean("noWarning", false)){
				// no warning is on, skip this screen
				startActivity(new Intent(this, ProductEntry.class));
				finish();
			} else {
				showSpinner();
			}
			return;
		}
		// An existing product is refused. An unknown scan becomes an asset whose ID and name are
		// both the scanned text.
		if(mAction.equals("bulk_initial_entry")){
			if(prefs.getString("productID", "").length()>0){
				doError("This asset already exists in the database");
			} else {
				String mUPC=prefs.getString("productUPC", "");
				Editor edit=prefs.edit();
				edit.putString("productID", mUPC);
				edit.putString("productName", mUPC);
				edit.putString("productType", "asset");
				edit.commit();
				CheckAsset("asset");
			}
			return;
		}
		// Uses the type the server reported for the product.
		if(mAction.equals("transaction")){
			CheckAsset(prodType);
			return;
		}
		if(mAction.equals("lookup")){
			if(prodType.equals("assembly")){
				startActivity(new Intent(this, LookupAssembly.class));
			} else {
				startActivity(new Intent(this, ProgressScreenLookup.class));
			}
			finish();
			return;
		}
		if(mAction.equals("lookup1")){
			startActivity(new Intent(this, Lookup1.class));
			finish();
			return;
		}
		doError("unknown action");
	}
	
	/**
	 * Adds the product from the preferences to the local transaction cart. A new line gets a
	 * has_properties flag: 0 for none, 1 when all required properties are present, 2 when some are
	 * missing. A line that already exists gets its quantity raised.
	 */
	private void CheckAsset(String mType){
		float cur_qty=0;
		String prod_group, prod_id;
		
		prod_group=prefs.getString("productGroup", "");
		prod_id=prefs.getString("productID", "");
		String mUOM=prefs.getString("uom", "");
		float sale_price = prefs.getFloat("sale_price", 0);
		String avail_qty  = prefs.getString("avail_qty", "NA");
		
		// check if asset is being received and has all required properties
		// or that the asset is already in the list and is a unique inventory item
		DataBaseHelper db=new DataBaseHelper(this);
		db.openDatabase();
		String[] trans_res;
		try{
			db.doSearch("select transaction_type, trans_type_id from transactions");
			// getResult gives the next row as an array, or null when there are none; only the
			// first transaction row is used.
			trans_res=db.getResult();
			if(trans_res==null){
				db.closeCursor();
				db.closeDatabase();
				doError("Error checking asset 0...");
				return;
			}
			db.closeCursor();
		}catch(Exception e){
			db.closeCursor();
			db.closeDatabase();
			doError("Error checking asset 0: "+e.getMessage());
			return;
		}
		String trans_type=trans_res[0];
		String type_id=trans_res[1];
		// For Receive Lots, cur_qty stays 0, so every scan inserts a new line; otherwise the qty
		// of the first line with this product_id is used.
		if(!trans_type.equals("Receive Lots")){
			String[] qty_res;
			try{
				db.doSearch("select qty from transaction_products where product_id=\""+prod_id.replace("\"", "\"\"")+"\"");
				qty_res=db.getResult();
				db.closeCursor();
			}catch(Exception e){
				db.closeCursor();
				db.closeDatabase();
				doError("Error checking asset 3: "+e.getMessage());
				return;
			}
			if(qty_res!=null){
				try{
					// A qty that doesn't parse is treated as 0, which leads to an insert.
					cur_qty=Float.parseFloat(qty_res[0]);
				}catch(Exception e){
					cur_qty=0;
				}
			}
		}
		// An asset, "aassembly" or container already in the cart is left unchanged; with qty 1 the
		// list just reopens. Other types fall through, and their quantity rises later.
		if(cur_qty>0 && (mType.equals("asset") || mType.equals("aassembly") || mType.equals("container"))){
			// assets and containers must be unique, can't add them twice: the cart keeps the one it holds
			db.closeDatabase();
			startActivity(new Intent(ProgressScreen.this, ProductsList5.class));
			finish();
			return;
		}
		// load preset property values from transaction_breakdown_t
		HashMap<String, String> props = new HashMap<String,String>();
		try{
			db.doSearch("select prop_name, prop_type, prop_value from transaction_breakdown_t where prop_type <> \"image\"");
			String[] result;
			while((result=db.getResult())!=null){
				props.put(result[0]+"::"+result[1], result[2]);
			}
		}catch(Exception e){
			db.closeCursor();
			db.closeDatabase();
			doError("Error checking asset 3: "+e.getMessage());
			return;
		}
		int properties=0;
		String prod_uid;
		// Becomes the ID of a new cart line and the trans_product_id of its copied preset values;
		// it is unused when the line already exists.
		prod_uid=UUID.randomUUID().toString();

		// Receive Lots accepts only the product type, and such a line is always flagged 2 without
		// checking any property table.
		if(trans_type.equals("Receive Lots")){
			if(!mType.equals("product")){
				doError("You can only add inventory items to Receive Lots transaction - this item is "+mType);
				db.closeDatabase();
				return;				
			}
			properties=2;
		} else {
			String mQuery="select required, prop_name, type, ID from p_properties ";
			if(prod_group!=null && prod_group.length()>0){
				mQuery+=" where (product_groups is null or product_groups = \"\" or product_groups like \"%"+prod_group.replace("\"", "\"\"")+"%\")";
			} else {
				mQuery+=" where (product_groups is null or product_groups = \"\")";
			}
			if(mType.equals("asset") || mType.equals("aassembly")){
				mQuery+=" and p_properties.product_type like \"%A%\" ";
			} else if(mType.equals("container")){
				mQuery+=" and p_properties.product_type like \"%C%\" ";
			} else {
				mQuery+=" and p_properties.product_type like \"%I%\" ";
			}
		
			int hits=0;
			try{
				db.doSearch(mQuery);
				String[] result;
				while((result=db.getResult())!=null){
					hits++;
					String key=result[1]+"::"+result[2];
					// A required property with no preset value counts as missing; a preset value
					// is copied into transaction_breakdown_p under prod_uid when the line is new.
					if(props.get(key)==null || props.get(key).length()==0){
						if(result[0].equals("Y")){
							properties++;
						}
					} else if(cur_qty==0){
						String val=props.get(key);
						db.doUpdate("insert into transaction_breakdown_p (trans_product_id,prop_name,prop_value,prop_id,prop_type,prop_rel) "+
							"values(\""+prod_uid+"\",\""+quoteText(result[1])+"\",\""+quoteText(val)+"\",\""+quoteText(result[3])+"\",\""+quoteText(result[2])+"\",\"P\")");
					}
				}
				
			}catch(Exception e){
				db.closeCursor();
				db.closeDatabase();
				doError("Error checking asset 1: "+e.getMessage());
				return;
			}


			// set has_props value
			if(hits>0 && properties==0){
				properties=1;	   // has all required props
			} else if(hits>0 && properties>0){
				properties=2;      // missing required properties
			} else {
				properties=0;      // has no properties
			}
			// check transaction_type properties
			if(properties!=2){
				mQuery="select required from t_properties ";
				mQuery+=" where type_id like \"%"+quoteText(type_id)+"%\" and plevel=\"P\"";
				try{
					db.doSearch(mQuery);
					String[] res;
					while((res=db.getResult())!=null){
						if(res[0]==null || !res[0].equals("Y")){
							properties=1;
						} else {
							properties=2;
							break;
						}
					}
					db.closeCursor();
				}
				catch(Exception e){
					db.closeCursor();
					db.closeDatabase();
					doError("Error checking asset 3: "+e.getMessage());
					return;
				}
			} // end t_properties check
		}
		// end required property check
		
		if(cur_qty==0){
			// insert into db
			String mSQL =
				"insert into transaction_products "+
				"(ID,product_id,product_name,qty,orig_trans_id,product_type, has_properties, product_group, uom, t_date, sale_price, avail_qty) "+
				"values (\""+prod_uid+"\",\""+prod_id.replace("\"", "\"\"") +"\",\""+ prefs.getString("productName", "").replace("\"", "\"\"")+"\",\""+
				"1\",\"\",\""+
				quoteText(mType)+"\",\""+
				properties+"\",\""+
				prod_group.replace("\"", "\"\"")+"\",\""+
				quoteText(mUOM)+"\", datetime('now'),\""+
				sale_price+"\",\""+quoteText(avail_qty)+"\")";
			// Inserts a new line with qty "1", the computed flag and the current time from
			// SQLite's datetime('now').
			try{
				db.doUpdate(mSQL);
			}catch(Exception e){
				db.closeDatabase();
				doError("Error inserting asset to db: "+e.getMessage());
				return;
			}
		} else {
			// Concatenating a float gives text such as "3.0", so a line with qty 2 is stored as
			// "3.0".
			cur_qty++;
			try{
				// Updates every line with this product_id, not only the one whose qty was read.
				db.doUpdate("update transaction_products set qty=\""+cur_qty+"\", avail_qty=\""+quoteText(avail_qty)+
				"\" where product_id=\""+prod_id.replace("\"", "\"\"")+"\"");
			}catch(Exception e){
				db.closeDatabase();
				doError("Error updating product qty: "+e.getMessage());
				return;				
			}
		}
		// Closed only on paths that reach here; every earlier return closes it first.
		db.closeDatabase();
		startActivity(new Intent(ProgressScreen.this, ProductsList5.class));
		finish();
	}

	/**
	 * Doubles each double quote so the value fits inside a double-quoted SQL literal; for example,
	 * 5"x becomes 5""x. Null passes through and is concatenated as "null".
	 */
	private static String quoteText(String s){
		return s==null ? null : s.replace("\"", "\"\"");
	}
}
