/*
 * Fetches a catalogue of items from a server, shows it grouped with a quantity field for each
 * item, and turns the typed quantities into transaction_products rows before opening
 * ProductsList5. The first window focus starts LoadList, which shows a progress dialog and runs
 * DoLoadList on a worker thread to post the login, parse "record" elements and replace crib_list.
 * ListDone then runs back on the main thread and either alerts the error or calls ShowList, which
 * builds the rows from crib_list left-joined with transaction_products. Typed quantities collect
 * in entered_qty, keyed by product id through ids and each field's view id. Submit rewrites
 * transaction_products from entered_qty via WriteToDB, sharing the database helper d and the error
 * string with the loader.
 */
package com.lanvelix.qrinventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CribItemsList extends Activity implements View.OnClickListener {

	/**
	 * Opened in onCreate and onStart, closed and set to null in onStop or onDestroy; null means
	 * closed.
	 */
	private DataBaseHelper d;
	Button button;
	/**
	 * Product id to the quantity text typed by the user; kept across ShowList rebuilds so typed
	 * values are shown again.
	 */
	HashMap<String, String> entered_qty;
	EditText lastEdit;
	/**
	 * Non-null only while a list load is running; LoadList and onStop both test it.
	 */
	CustProgress pDialog;
	/**
	 * Empty string means the last load or write succeeded; otherwise holds the message to alert.
	 */
	String error;
	Handler mHandler;
	SharedPreferences prefs;
	/**
	 * Set only after a successful load; while false, each focus gain retries the server load.
	 */
	boolean list_loaded;

	/**
	 * Product ids in display order; index i belongs to the quantity field whose view id is i.
	 */
	ArrayList<String> ids = new ArrayList<String>();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.crib_items_list);
		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		button = (Button) findViewById(R.id.CribSubmitButton);
		button.setOnClickListener(this);

		d = new DataBaseHelper(this);
		d.openDatabase();

		mHandler = new Handler(Looper.getMainLooper());
        
        pDialog=null;
        prefs = getSharedPreferences("QRIPrefs", Context.MODE_PRIVATE);
        
        list_loaded = false;
        entered_qty = new HashMap<String, String>();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (d != null) { d.closeDatabase(); d = null; }
	}

	@Override
    public void onStart() {
        super.onStart();
		// Reopens the helper that onStop closed, so returning to the screen can query again.
		if (d == null) { d = new DataBaseHelper(this); d.openDatabase(); }
	}

	@Override
    public void onStop() {
        super.onStop();
		// While a list load runs (pDialog set) its thread still uses d, so d stays open; onDestroy
		// or a later onStop closes it.
		if (d != null && pDialog == null) { d.closeDatabase(); d = null; }
	}
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // Focus returns after every alert or child screen, so the list is rebuilt each time and
        // picks up current transaction_products quantities.
        if (!hasFocus) return;
        
        if (!list_loaded) LoadList();
        else
        	ShowList();
    }

	private void LoadList() {
		// Repeated focus gains during a load must not start a second worker thread.
		if (pDialog!=null) return;
		
        pDialog = new CustProgress(this);
		pDialog.setMessage("Getting Assemblies....");
        pDialog.showDialog();
        
        new Thread() {
            public void run() {
            	DoLoadList();
         
                // loading is done - get back on the main thread
                mHandler.post(new Runnable() {
                	public void run() {
                		// Dialog and flag are cleared on the main thread before ListDone, so
                		// onStop can close d again afterwards.
                		pDialog.dismissDialog();
                		pDialog = null;
                		ListDone();
                    }
                });
            }
          }.start();
    } 
	
	/**
	 * Runs on the worker thread; stops at the first failure and leaves its message in error.
	 */
	private void DoLoadList() {
		error = "";
		
		String address=prefs.getString("EnterCodeURL", "");
		// A saved URL without an http scheme falls back to the built-in server and the v2 path;
		// otherwise the list path is appended to the saved base.
		if (!address.startsWith("http")) {
			StringBuilder str=new StringBuilder();
			str.append("https://inventory-server.example:8443");
			str.append("/QRInventoryWebv2/get_crib_list");
			address=str.toString();
		}
		else
			address = address + "/QRInventoryWeb/get_crib_list";
		String data;
	    
		try {
			// The saved login is sent as the single form field a.
			data="a="+URLEncoder.encode(prefs.getString("login",""), "UTF-8");
		} catch (Exception e) {
			error="Cannot encode url string.";
			return;
		}
		
    	PostXML poster = new PostXML(address, data, "form");
    	
    	try {
			poster.post();
		} catch (Exception e2) {
			poster.disconnect();
			error="Error getting info from the server...: "+e2.getMessage();
			return;
		}
		
		// Each "record" element of the reply becomes one map in handler.list.
		MultiRecordHandler handler = new MultiRecordHandler("record");
		GenericParser parser = new GenericParser(poster.in, handler);
				
		try {
			parser.parse();
		} catch (Exception e2) {
			poster.disconnect();
			error="Error parsing server response...: "+e2.getMessage();
			return;
		}
		
		poster.disconnect();

		if (handler.error.trim().length()>0) {
			error="received error from server...: "+handler.error.trim();
			return;
		}
		
		// right here we clear the crib list
		try {
			// If a later insert fails, the table keeps only the rows inserted before the failure.
			d.doUpdate("delete from crib_list");
		} catch (Exception e1) {
			error="Cannot clear crib list";
    		return;
		}

	    String id, name, cat, sprice, grp, uom;
		try {
			for (int i=0;i<handler.list.size();i++) {
				HashMap<String,String> map = handler.list.get(i);
				
				// id, name, product_type and sale_price must be present, or the null dereference
				// lands in the catch below as "Cannot insert into list"; group_name and uom
				// default to empty.
				id=map.get("id").trim();
				name=map.get("name").trim();
				cat=map.get("product_type").trim();
				sprice=map.get("sale_price").trim();
				grp=map.get("group_name");
				if (grp==null) grp="";
				grp=grp.trim();
				uom=map.get("uom");
				if (uom==null) uom="";
				uom=uom.trim();
				
				// Values go in as double-quoted SQL literals with embedded quotes doubled, so a
				// name 5" pipe is stored from "5"" pipe".
				String q="insert into crib_list(product_id, product_name, product_type, uom, product_group, sale_price) values ("+
						 "\""+quote(id)+"\","+
						 "\""+name.replace("\"", "\"\"")+"\","+
						 "\""+quote(cat)+"\","+
						 "\""+quote(uom)+"\","+
						 "\""+quote(grp)+"\","+
						 "\""+quote(sprice)+"\")"
						;
				d.doUpdate(q);
			}
		} catch(Exception e1) {
    		error="Cannot insert into list";
    		return;
		}
		
	}
	
	/**
	 * Runs on the main thread; on error list_loaded stays false, so the next focus gain tries the
	 * load again.
	 */
	private void ListDone() {
		if (!error.equals("")) {
			new ShowAlert().alert(error, this, button);
			return;
		}
		
		list_loaded = true;
		ShowList();
	}
	
	
	/**
	 * Rebuilds every view under CribLayout from the database, so it can be called after each focus
	 * gain.
	 */
	private void ShowList() {
		// Row numbers restart at 0 below, so the id list must restart with them.
		ids.clear();
		
        String cols[],col;
        int row=0;
        
        String group="";
        
		LinearLayout top = (LinearLayout)findViewById(R.id.CribLayout);
						
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(dip(this,2), dip(this,2), dip(this,2), dip(this,2));

		// Fixed 80dp width for the labels and the quantity field; tparamsi gives the value text
		// the remaining width, tparamsx fits the unit text, lparams is a 1dp separator.
		LayoutParams tparams = new LayoutParams(dip(this,80), LayoutParams.WRAP_CONTENT);
		tparams.setMargins(dip(this,0), dip(this,0), dip(this,10), dip(this,0));

		LayoutParams tparamsi = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		tparamsi.setMargins(dip(this,0), dip(this,0), dip(this,10), dip(this,0));

		LayoutParams tparamsx = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tparamsx.setMargins(dip(this,0), dip(this,0), dip(this,10), dip(this,0));

		LayoutParams lparams = new LayoutParams(LayoutParams.MATCH_PARENT, dip(this,1));
		lparams.setMargins(dip(this,0), dip(this,2), dip(this,0), dip(this,2));

		top.removeAllViews();
		
		int col_num;
		int color;
		try {
			// The left join lists every crib_list item even without a transaction row (qty is then
			// null); ordering by group then name keeps each group's rows together.
			d.doSearch(
					"select crib_list.product_id, crib_list.product_name, transaction_products.qty, crib_list.product_type, crib_list.uom, crib_list.product_group " + 
					"from " +
					" crib_list left join transaction_products on crib_list.product_id=transaction_products.product_id order by crib_list.product_group, crib_list.product_name");
			while ((cols=d.getResult())!=null) {
				
				// A header is added whenever the group differs from the previous row's; group
				// starts empty, so items with an empty group listed first get no header, e.g.
				// groups "", "", "Bolts" give one header, "Bolts".
				if (!group.equals(cols[5])) {
					group=cols[5];
					
					LinearLayout lin=new LinearLayout(this);
					lin.setLayoutParams(params);
					lin.setOrientation(LinearLayout.HORIZONTAL);
					lin.setBackgroundColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
					lin.setPadding(dip(this,5), dip(this,5), dip(this,5), dip(this,5));
				
					TextView tx=new TextView(this);
					tx.setText(cols[5]);
					tx.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.white));
					tx.setTextSize(16);
					tx.setTypeface(null, Typeface.BOLD);
					tx.setGravity(Gravity.CENTER);
					tx.setLayoutParams(params);
					lin.addView(tx);
				
					top.addView(lin);
				}
				
				// Rows alternate colours: row 0 light blue-grey, row 1 white, row 2 light
				// blue-grey.
				color = (row%2) != 0 ? ContextCompat.getColor(getApplication().getApplicationContext(), R.color.white) : ContextCompat.getColor(getApplication().getApplicationContext(), R.color.lightbluegray);

				
				ids.add(cols[0]);
				
				col_num=0;
				LinearLayout lin=new LinearLayout(this);
				lin.setLayoutParams(params);
				lin.setOrientation(LinearLayout.VERTICAL);
				lin.setBackgroundColor(color);
				lin.setPadding(dip(this,5), dip(this,5), dip(this,5), dip(this,10));
				// Column indexes: 0 id, 1 name, 2 qty, 3 type, 4 uom, 5 group.
				col=cols[col_num];
				TextView tx;
				
				{
					LinearLayout hor=new LinearLayout(this);
					hor.setLayoutParams(params);
					hor.setOrientation(LinearLayout.HORIZONTAL);
					hor.setGravity(Gravity.TOP | Gravity.LEFT);
					hor.setPadding(dip(this,2), dip(this,2), dip(this,2), dip(this,4));

					tx=new TextView(this);
					tx.setText("ID: ");
					tx.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.blue));
					tx.setTextSize(16);
					tx.setTypeface(null, Typeface.BOLD);
					tx.setLayoutParams(tparams);
					hor.addView(tx);
					
					tx=new TextView(this);
					tx.setText(col);
					tx.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
					tx.setTextSize(15);
					tx.setTypeface(null, Typeface.NORMAL);
					tx.setLayoutParams(tparamsi);
					hor.addView(tx);
					
					lin.addView(hor);
				}
				col_num++;
				col=cols[col_num];

				{
					LinearLayout hor=new LinearLayout(this);
					hor.setLayoutParams(params);
					hor.setOrientation(LinearLayout.HORIZONTAL);
					hor.setGravity(Gravity.TOP | Gravity.LEFT);
					hor.setPadding(dip(this,2), dip(this,2), dip(this,2), dip(this,10));

					tx=new TextView(this);
					tx.setText("Item: ");
					tx.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.blue));
					tx.setTextSize(16);
					tx.setTypeface(null, Typeface.BOLD);
					tx.setLayoutParams(tparams);
					hor.addView(tx);
					
					tx=new TextView(this);
					tx.setText(col);
					tx.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
					tx.setTextSize(15);
					tx.setTypeface(null, Typeface.NORMAL);
					tx.setLayoutParams(tparamsi);
					hor.addView(tx);
					
					lin.addView(hor);
				}

				final EditText edit;
				{
					LinearLayout hor=new LinearLayout(this);
					hor.setLayoutParams(params);
					hor.setOrientation(LinearLayout.HORIZONTAL);
					hor.setGravity(Gravity.TOP | Gravity.LEFT);
					hor.setPadding(dip(this,2), dip(this,2), dip(this,2), dip(this,10));

					tx=new TextView(this);
					tx.setText("Qty: ");
					tx.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.blue));
					tx.setTextSize(16);
					tx.setTypeface(null, Typeface.BOLD);
					tx.setLayoutParams(tparams);
					hor.addView(tx);
					
					edit=new EditText(this);
					edit.setLayoutParams(tparams);
					edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
					// The row number doubles as the view id, which changeQty uses as an index into
					// ids.
					edit.setId(row);
					// setText runs before the watcher is attached, so a quantity prefilled from
					// transaction_products does not go into entered_qty unless the field is
					// edited. A quantity typed since then, held in entered_qty, is shown instead.
					edit.setText(entered_qty.getOrDefault(cols[0], cols[2]));
					edit.setGravity(Gravity.CENTER);
					edit.setBackgroundResource(R.drawable.bg_edittext);
					edit.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
					edit.setTextAppearance(R.style.TableText);
					edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					lastEdit = edit;
					
					edit.addTextChangedListener(new TextWatcher () {
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
	    	        
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
	    	        
						public void afterTextChanged(Editable s) {
							// Reads the text of whichever view has focus. Text that doesn't parse
							// as a float is ignored; an empty text removes the item.
							TextView whatchanged = (TextView)getCurrentFocus();
							if (whatchanged==null) return;

							String text=whatchanged.getText().toString();
							
							// first - check if it is a number
							try {
								if (text.length()>0) Float.parseFloat(text);
							} catch (Exception e1) {
								return;
							}
							
							// Stores the text under this field's row; an empty text reaches
							// changeQty and drops the entry.
							changeQty(edit.getId(), text);							

							edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
						}
					});
					
					hor.addView(edit);

					// unit of measure next to the quantity
					col_num=4;
					col=cols[col_num];
					
					// The unit label is added only when the item has a non-empty unit.
					if (col!=null && col.length()>0) {
						tx = new TextView(this);
						tx.setText(col);
						tx.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
						tx.setTextSize(15);
						tx.setTypeface(null, Typeface.NORMAL);
						tx.setLayoutParams(tparamsx);
						hor.addView(tx);
					}

					lin.addView(hor);
				}

				
				top.addView(lin);		
				
				View line1 = new View(this);
				line1.setLayoutParams(lparams);
				line1.setBackgroundColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
				top.addView(line1);
				
		        row++;
			}
		} catch (Exception e) {
			// Any query or view error stops the build; rows already added stay on screen.
			new ShowAlert().alert("Error: "+e.getMessage(),this,button);
			return;
		}
	}

	public void onClick(View v) {
		if (v.getId()==R.id.CribSubmitButton)
			Submit();
	}

	private void Submit() {
		// At least one typed quantity is required; prefilled values that were not edited do not
		// count.
		if (entered_qty.isEmpty()) {
			new ShowAlert().alert("Please enter quantities to the items that you want to order",this,button);
			return;
		}

		try {
			// The whole transaction is replaced by entered_qty, so untouched prefilled quantities
			// are dropped from it.
			d.doUpdate("delete from transaction_products");
		} catch (Exception e) {
			new ShowAlert().alert("Error X: "+e.getMessage(),this,button);
			return;
		}

		
    	// Stops at the first failed write with earlier rows already written; ProductsList5 opens
    	// only when every write succeeds.
    	for (Map.Entry<String, String> entry : entered_qty.entrySet()) {
    		if (!WriteToDB(entry.getKey(),entry.getValue())) {
				new ShowAlert().alert("Error writing items to the transaction: "+error,this,button);
    			return;
   			}
    	}
		
    	Intent intent=new Intent(this, ProductsList5.class);
		startActivity(intent);

	}
		
	/**
	 * Copies the item's crib_list details, works out has_properties and inserts one
	 * transaction_products row; returns false with error set on failure.
	 */
	private boolean WriteToDB(String product_id, String qty) {
		String q="";
		
		String product_name="";
		String product_group="";
		String product_type="";
		String uom="";
		String sale_price="";

		try {
			q="select product_name, product_type, uom, product_group, sale_price from crib_list where product_id="+"\""+quote(product_id)+"\"";
			d.doSearch(q);
			String cols[]=d.getResult();
			d.closeCursor();
			// An unknown product alerts here directly before returning false, and Submit then
			// alerts as well.
			if (cols==null) {
				new ShowAlert().alert("Cannot get product information...",this,button);
				return false;
			}
			
			product_name=cols[0];
			product_group=cols[3];
			product_type=cols[1];
			uom=cols[2];
			sale_price=cols[4];
		
			// 0 means no matching property rows, 1 matching rows but none required, 2 at least one
			// required "Y"; e.g. rows N, Y, N give 1, then 2, and 2 stays.
			int has_properties=0;
			String table_name;
				
					table_name="p_properties";
				
				// A p_properties row applies when its product_groups is null, empty or contains
				// the group text, and its product_type contains I.
				if (product_group!=null && product_group.length()>0)
					q="select required from "+table_name+" " +
						" where (product_groups is null or product_groups = " +
						"\"\" or product_groups like \"%"+quote(product_group)+"%\") ";
				else
					q="select required from "+table_name+" " +
						" where (product_groups is null or product_groups = \"\") ";
				
				q+=" and "+table_name+".product_type like \"%I%\" ";
				
				try {
					d.doSearch(q);
					cols=null;
					while ((cols=d.getResult())!=null) {
						if (cols[0]!=null && cols[0].equals("Y"))
							has_properties=2;
						else
							if (has_properties!=2) has_properties=1;
					}
					d.closeCursor();
				} catch (Exception e) {
					d.closeCursor();
					error="Error checking asset 1: "+e.getMessage();
					return false;
				}
				
				// Transaction-type properties are consulted only when nothing required was found;
				// an empty transactions table makes cols null, and the resulting exception reports
				// "Error checking asset 2".
				if (has_properties!=2) {
					// check transaction type specific list
					String type_id;
					try {
						d.doSearch("select trans_type_id from transactions");
						cols=d.getResult();
						d.closeCursor();
						type_id=cols[0];
					} catch (Exception e) {
						d.closeCursor();
						error="Error checking asset 2: "+e.getMessage();
						return false;
					}
						
					q="select required from t_properties "+
						" where type_id like \"%"+quote(type_id)+"%\" and plevel=\"P\"";
					try {
						d.doSearch(q);
						cols=null;
						while ((cols=d.getResult())!=null) {
							if (cols[0]!=null && cols[0].equals("Y")) has_properties=2;
							else if (has_properties!=2) has_properties=1;
						}
						d.closeCursor();
					} catch (Exception e) {
						d.closeCursor();
						error="Error checking asset 3: "+e.getMessage();
						return false;
					}
				}
								
				// Each row gets a fresh random UUID as ID; orig_trans_id is left empty and t_date
				// comes from SQLite's datetime('now'), which is UTC.
				String guid=UUID.randomUUID().toString(); 
				q="insert into transaction_products (ID,product_id,product_name,qty,orig_trans_id,product_type, has_properties, product_group, uom, t_date,sale_price) values (" +
					"\""+guid+"\"," +
					"\""+quote(product_id)+"\"," +
					"\""+product_name.replace("\"", "\"\"")+"\"," +
					"\""+quote(qty)+"\"," +
					"\"\"," +
					"\""+quote(product_type)+"\"," +
					"\""+has_properties+"\"," +
					"\""+quote(product_group)+"\"," +
					"\""+quote(uom)+"\"," +
					" datetime('now')," +
					"\""+quote(sale_price)+"\""+
					")";

				try {
					d.doUpdate(q);
				} catch (Exception e) {
					error="Error inserting asset to db: "+e.getMessage();
					return false;
				}
		} catch (Exception e) {
			error=e.getMessage();
			return false;
		}
		
		return true;
		
	}

	/**
	 * Converts dp to pixels, rounding to nearest: at density 2.75, 5dp gives 13.75 + 0.5 = 14.25,
	 * so 14.
	 */
	private int dip(Context context, int dp) { return (int)((dp * context.getResources().getDisplayMetrics().density) + 0.5f); }

	/**
	 * Doubles embedded double quotes for use inside a double-quoted SQL literal, e.g. ab"c becomes
	 * ab""c; String.valueOf turns null into the text "null".
	 */
	private static String quote(String value) {
		return String.valueOf(value).replace("\"", "\"\"");
	}

	/**
	 * id is the row index from the field's view id; empty text removes the product, anything else
	 * overwrites its entry.
	 */
	private boolean changeQty(int id, String qty) {
		String pid = ids.get(id);

		if (qty.length()==0)
			entered_qty.remove(pid);
		else
			entered_qty.put(pid,qty);
		
		return false;
	}
}
