/*
 * Fetches the products of a scanned group code from the server and writes them into the local
 * transaction_products table, copying the current transaction's property values onto new products.
 * On first window focus a worker thread posts the group code, login and, for transactions, the
 * FromID, then parses the returned records. Before writing them it reads the transaction type and
 * the non-image transaction property values into t_props, which WriteToDb matches against each
 * product's property definitions. The worker closes the database and posts back to the main
 * thread, which shows any error with a close button or opens the product list.
 */
package com.lanvelix.qrreader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.qrinventory.ProductsList5;
import com.lanvelix.qrinventory.R;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;

public class GroupProgressScreen extends Activity {
	String transaction_type;
	String transactionTypeID;
	/**
	 * Transaction property values keyed as "name::type", e.g. "Color::text" to "red"; built in
	 * ProcessXML and read by WriteToDb.
	 */
	HashMap<String,String> t_props;
	boolean first_time;
	TextView mText;
	Button cButton;
	ProgressBar pBar;
	SharedPreferences prefs;
	String error;
	/**
	 * Raw scanned text, sent trimmed to the server as the group code.
	 */
	String contents;
	Handler mHandler;
	DataBaseHelper d;
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.progress_screen);
        
        first_time = true;
        
        Intent scanresult = getIntent();
        contents = scanresult.getStringExtra("com.lanvelix.SCAN_RESULT"); 
        
        if (contents == null) finish();
        
        mText = (TextView)findViewById(R.id.progress_text);
        cButton = (Button)findViewById(R.id.progress_button);
        pBar = (ProgressBar)findViewById(R.id.progress_bar);
        cButton.setVisibility(View.INVISIBLE);
        cButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		finish();
        	}
        });
        prefs = getSharedPreferences("QRIPrefs",MODE_PRIVATE);
        // Bound to the main looper so the worker thread can hand the UI update back to the main
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
        d = null;
        transaction_type = null;
        transactionTypeID = null;
        t_props = null;
    }
	
	public void onStart() {
    	super.onStart();
    	if (d == null) {
    		d = new DataBaseHelper(this);
        	d.openDatabase();
    	}  	
    }
    
    // The worker thread closes the database when done, so leaving the screen does not cut off its
    // writes; unused, it is closed here.
    public void onDestroy() {
    	super.onDestroy();
    	// Once the worker has started, first_time is false and the worker closes the database
    	// itself.
    	if (d != null && first_time) {
    		d.closeDatabase();
    		d = null;
    	}
    }
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus can be gained many times; the flag limits the work to a single worker thread.
		if (hasFocus && first_time) {
			first_time = false;
			Thread thread = new Thread() {
				@Override
				public void run() {
					ProcessScan();
					// Closed whether ProcessScan succeeded or set an error, before handing control
					// to the main thread.
					d.closeDatabase();
					mHandler.post(new Runnable() {
						public void run() {
							mText.setText("Processing information...");
							DataReceived();
						}
					});					
				}
			};
			thread.start();
		}
	}
		
	private void ProcessScan() {
	    // Reset so that DataReceived only reports errors from this run.
	    error = "";
		
		String url_addr = "";
		
		String get_url = prefs.getString("EnterCodeURL","");
		// An address not starting with "http", including the empty default, falls back to the
		// built-in address with the v2 path.
		if (!get_url.startsWith("http"))
			url_addr = "https://qrinventory.example:8443"+"/QRInventoryWebv2/get_trans_groups";
		else {
			get_url += "/QRInventoryWeb/get_trans_groups";
			url_addr = get_url;
		}
		
		String login = prefs.getString("login","");
        String from_id = prefs.getString("FromID", "");
        String cur_action = prefs.getString("action","");
		
		PostXML r;
		String post_params = null;
			
		try {
			post_params = java.net.URLEncoder.encode("login","UTF-8")+"="+java.net.URLEncoder.encode(login,"UTF-8")+"&"
    			+java.net.URLEncoder.encode("group","UTF-8")+"="+java.net.URLEncoder.encode(contents.trim(),"UTF-8");
            // from_id is added only when the saved action is "transaction" and FromID is set,
            // giving login=..&group=..&from_id=..
            if (cur_action.equals("transaction") && from_id.length()>0)
    			post_params += "&"+java.net.URLEncoder.encode("from_id","UTF-8")+"="+java.net.URLEncoder.encode(from_id,"UTF-8");
		}
		catch (Exception e) {
			error = "Cannot encode url string.";
			return;
		}
		r = new PostXML(url_addr,post_params,"form");
				
	    try {
	    	r.post();
	    }
	    catch (Exception e) {
	    	r.disconnect();
	    	error = "Error obtaining product info: "+e.getMessage();
	    	return;
	    }
	    // The response is parsed while the connection is still open and only disconnected
	    // afterwards.
	    ProcessXML(r.in);
	    r.disconnect();
	}
	
	private void ProcessXML(InputStream in) {
		MultiRecordHandler rec = new MultiRecordHandler("record");
		GenericParser p = new GenericParser(in,rec);
		try {
			p.parse();
		}
		catch (Exception e) {
			error = "Error parsing server response: "+e.getMessage();
			return;
		}
		
		if (rec.error!=null && !rec.error.trim().equals("")) {
			error = "Error getting data from the server: "+rec.error.trim();
			return;
		}
		// Get current transaction_type and trans_type_id
		try {
			String sql = "select transaction_type, trans_type_id from transactions";
			d.doSearch(sql);			
			String values[] = d.getResult();
			d.closeCursor();
			transaction_type = values[0];
			transactionTypeID = values[1];
		}
		catch (Exception e) {
			d.closeCursor();
	    	error = "Error checking asset 2: "+e.getMessage();
	    	return;
	    }
		// Get current transaction property values - transaction_breakdown_t
		t_props = new HashMap<String,String>();
		try {
			String sql = "select prop_name, prop_type, prop_value from transaction_breakdown_t where prop_type <> \"image\"";
			d.doSearch(sql);
			while (true) {
				String[] values = d.getResult();
				if (values == null) break;
				String pt = values[0]+"::"+values[1];
				t_props.put(pt,values[2]);
			}
		}
		catch (Exception e) {
			d.closeCursor();
	    	error = "Error checking asset 3: "+e.getMessage();
	    	return;
	    }
		
		
		// Records are written in order and the loop stops at the first one that sets error; rows
		// already written stay.
		for (int i=0;i<rec.list.size();i++) {
			WriteToDb(rec.list.get(i));
			if (error.length()>0) return;
		}
	}
	

	private static String quoteText(String s) {
		if (s == null) return null;
		return s.replace("\"", "\"\"");
	}

	private void doError(String msg) {
		mText.setText(msg);
		pBar.setVisibility(View.GONE);
		cButton.setVisibility(View.VISIBLE);
	}
	
	private void DataReceived() {
		if (!error.equals("")) doError(error);
		else {
			Intent intent = new Intent(this,ProductsList5.class);
			this.startActivity(intent);
			this.finish();
		}
	}
	private void WriteToDb(HashMap<String,String> map) {
		
		String product_id   = map.get("ID").trim();
		String product_name = map.get("name").trim();
		String gr = map.get("group");
		String group = (gr==null)?"":gr.trim();
		String t = map.get("type");
		String type = (t==null)?"":t.trim();
		String u = map.get("uom");
		String uom = (u==null)?"":u.trim();
		String pr = map.get("sale_price");
		String price = (pr==null)?"":pr.trim();
		String ar = map.get("avail_qty");
		String avail_qty = (ar==null)?"":ar.trim();
		String q = map.get("qty");
		// A record with no qty counts as one unit.
		String qty = (q==null)?"1":q.trim();
		
		String sql;
		float cur_qty = 0;
		
		// For Receive Lots, or when the product is not yet listed, cur_qty stays 0 and the record
		// takes the insert path.
		if (!transaction_type.equals("Receive Lots")) {
			// check if the product was already found on the list
			try {
				sql = "select qty from transaction_products where product_id=\""+quoteText(product_id)+"\"";
				d.doSearch(sql);			
				String[] values = d.getResult();
				d.closeCursor();
				if (values != null) {
					try {
						cur_qty = Float.parseFloat(values[0]);
					} 
					catch (Exception e) {}
				}
			}
			catch (Exception e) {
				d.closeCursor();
		    	error = "Error checking asset 3: "+e.getMessage();
		    	return;
		    }
		}
		// An asset, aassembly or container already on the list is skipped without an error, so one
		// unit is never listed twice.
		if (cur_qty>0 && (type.equals("asset") || type.equals("aassembly") || type.equals("container"))) return;
				
		int p_has_properties = 0; // 0 - no properties, 1 - optional, 2 - required
		String pname, ptype, pvalue;
		String pRequired;
		int cnt = 0;
		int cntReq = 0;
		
		// Made before the property loop because copied property rows reference it as
		// trans_product_id, and the product row inserted later uses the same value as its ID.
		UUID uuid = UUID.randomUUID();
		
		if (transaction_type.equals("Receive Lots")) {
			if (!type.equals("product")) { // if not Inventory Item type
				error = "You can only add inventory items to Receive Lots transaction - this item is "+type;
				return;
			}
			else p_has_properties = 2; // required
		}
		else { // not a receive lots
			
			sql = "select required, prop_name, type, ID from p_properties ";			
			if (group!=null && group.length()>0) {
				sql += " where (product_groups is null or product_groups = \"\" or product_groups like \"%"+quoteText(group)+"%\")";
			}
			else sql += " where (product_groups is null or product_groups = \"\")";
			
			if (type.equals("asset") || type.equals("aassembly")) sql += " and p_properties.product_type like \"%A%\" ";
			else if (type.equals("container")) sql += " and p_properties.product_type like \"%C%\" ";
			else sql += " and p_properties.product_type like \"%I%\" ";	
			
			try {
				d.doSearch(sql);
				while (true) {
					String[] values = d.getResult();
					if (values == null) break;
					// cnt counts matching properties; cntReq counts required ones the transaction
					// has no value for. Three properties, one required and unfilled, give cnt 3
					// and cntReq 1, so properties become required.
					cnt++;
					pname = values[1];
					ptype = values[2];
					pRequired = values[0];
					// copy matching transaction property values to the product
					String pt = pname+"::"+ptype;
					pvalue = t_props.get(pt);
					if (pvalue == null || pvalue.length()==0) {
						if (pRequired.equals("Y")) cntReq++;
					}
					else if (cur_qty == 0) { // only a new product row takes the copied values
						sql =  "insert into transaction_breakdown_p ";
						sql += "(trans_product_id,prop_name,prop_value,prop_id,prop_type,prop_rel) values(";
						sql += "\""+uuid.toString()+"\"";
						sql += ",\""+quoteText(pname)+"\"";
						sql += ",\""+quoteText(pvalue)+"\"";
						sql += ",\""+quoteText(values[3])+"\"";
						sql += ",\""+quoteText(ptype)+"\"";
						sql += ",\""+"P"+"\"";
						sql += ")";
						d.doUpdate(sql);
					}
				}
			}
			catch (Exception e) {
				d.closeCursor();
		    	error = "Error checking asset 1: "+e.getMessage();
		    	return;
		    }
		    // A required property filled from the transaction does not raise cntReq, so the
		    // product can end up optional; with no matching rows it stays 0.
		    if (cnt>0) {
				if (cntReq==0) p_has_properties = 1;
				else p_has_properties = 2;
			}
		}
			
		// Transaction-level properties can still upgrade the level when the product properties did
		// not make it required.
		if (p_has_properties != 2) {
			sql = "select required from t_properties ";
			sql += " where type_id like \"%"+quoteText(transactionTypeID)+"%\" and plevel=\"P\"";
			
			try {
				d.doSearch(sql);
				while (true) {
					String[] values = d.getResult();
					if (values == null) break;
					if (values[0]!=null && values[0].equals("Y")) {
						p_has_properties = 2;
						break;
					}
					p_has_properties = 1;
				}
				d.closeCursor();
			}
			catch (Exception e) {
				d.closeCursor();
		    	error = "Error checking asset 3: "+e.getMessage();
		    	return;
		    }
		}
		
		// A new row keeps the record's qty text as given, along with its avail_qty.
		if (cur_qty == 0) {
			sql = "insert into transaction_products ";
			sql += "(ID,product_id,product_name,qty,orig_trans_id,product_type, has_properties, product_group, uom, t_date, sale_price, avail_qty) values (";
			sql += "\"" + uuid.toString() + "\"";
			sql += ",\"" + quoteText(product_id) + "\"";
			sql += ",\"" + product_name.replace("\"","\"\"") + "\"";
			sql += ",\"" + quoteText(qty) + "\"";
			sql += ",\"" + "" + "\"";
			sql += ",\"" + quoteText(type) + "\"";
			sql += ",\"" + p_has_properties + "\"";
			sql += ",\"" + quoteText(group) + "\"";
			sql += ",\"" + quoteText(uom) + "\"";
			sql += ", datetime('now')";
			sql += ",\"" + quoteText(price) + "\"";
			sql += ",\"" + quoteText(avail_qty) + "\"";
			sql += ")";
			
			try {
				d.doUpdate(sql);
			}
			catch (Exception e) {
				error = "Error inserting asset to db: "+e.getMessage();
				return;
			}
		}
		else {
			// otherwise update
			try {
				// Adds to the stored count: stored 2 plus record qty "3" gives 5.0; a non-numeric
				// record qty sets error and stops the batch.
				cur_qty +=   Float.parseFloat(qty);
			}
			catch (Exception e) {
				error = "Error updating product qty: "+e.getMessage();
				return;
			}
			sql = "update transaction_products set ";
			// avail_qty is overwritten with the latest record's value, while qty accumulates.
			sql += "qty=\"" + cur_qty + "\", avail_qty=\"" + quoteText(avail_qty) + "\"";
			sql += " where product_id=\""+quoteText(product_id)+"\"";
			
			try {
				d.doUpdate(sql);
			}
			catch (Exception e) {
				error = "Error updating product qty: "+e.getMessage();
				return;
			}
		}
	}
}
