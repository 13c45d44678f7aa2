/*
 * Lets the user search the server's item catalogue by keyword within a chosen field, shows the
 * matches as radio buttons, and acts on the one tapped. At creation the spinner is filled with
 * three fixed item fields plus custom properties from the local database, and each label maps to
 * the value sent as what_keywords. A click runs the HTTP search on a worker thread, parses the XML
 * records into gHandler.list, and posts SearchDone to the main thread to show an error or rebuild
 * the list. Tapping a result copies its fields into shared preferences and then, by the stored
 * action, opens a lookup screen or adds the item to the local transaction in CheckAsset.
 */
package com.lanvelix.qrinventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.qrreader.ProgressScreenLookup;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class ProductSearch  extends Activity 
							implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	Button button;
	EditText editKeywords;
	CustProgress pDialog;
	Handler  mHandler;
	/**
	 * Parsed records of the latest search; a radio button's id minus 1000 is its index into this
	 * list.
	 */
	MultiRecordHandler gHandler;
	/**
	 * Empty string means success; DoSearch sets it on the worker thread and SearchDone reads it on
	 * the main thread.
	 */
	String error;
	SharedPreferences  prefs;
	RadioGroup rg;
	LinearLayout myLinearLayout;
	Spinner sp;
	/**
	 * Reopened in onStart and closed in onStop and onDestroy, so it is null while the activity is
	 * stopped.
	 */
	DataBaseHelper d;
	ArrayList<String> sortedWhatFields;
	/**
	 * Maps each spinner label to what is sent as what_keywords: a products column for fixed
	 * fields, or the c_properties ID for custom ones.
	 */
	HashMap <String, String> whatFields;
	String what_field;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate( savedInstanceState );
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
    	setContentView(R.layout.product_search);
    	prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
    	myLinearLayout = (LinearLayout) findViewById(R.id.ProductSearch_Layout);
    	button = (Button) findViewById(R.id.ProductSearch_Button);
  	    button.setOnClickListener(this);
    	editKeywords = (EditText )findViewById(R.id.ProductSearch_Keywords);
    	mHandler = new Handler(Looper.getMainLooper());
    	gHandler = null;
    	pDialog = null;
    	sp = (Spinner) findViewById(R.id.spinnerWhat);
    	sp.setOnItemSelectedListener(this);
    	d = new DataBaseHelper(this);
        d.openDatabase();
        // Needs d already open, since it queries c_properties.
        FillSpinner();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(d != null) {
			d.closeDatabase();
			d = null;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// On the first start d is already open from onCreate; after onStop it is null and is
		// reopened here.
		if(d == null) {
			d = new DataBaseHelper(this);
	        d.openDatabase();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(d != null) {
			d.closeDatabase();
			d = null;
		}
	}
	
	private void FillSpinner() {
		// Matches the first spinner entry, so a search made before any selection callback still
		// has a field.
		what_field = "Item ID";
		sortedWhatFields = new ArrayList<String>();
		whatFields = new HashMap<String, String> ();
		sortedWhatFields.add("Item ID");
		sortedWhatFields.add("Item Name");
		sortedWhatFields.add("Item Group");
		whatFields.put("Item ID", "products.ID");
		whatFields.put("Item Name", "products.product_name");
		whatFields.put("Item Group", "products.group_name");
		try {
			// Each row gives result[0] as the property ID and result[1] as its name; getResult
			// returns null once the rows run out.
			d.doSearch("select ID, prop_name from c_properties where type <> 'image' order by prop_name");
			String[] result;
			for(;;) {
				result = d.getResult();
				if(result == null) {
					break;
				}
				// A repeated prop_name adds a second spinner entry while the map keeps only the
				// later ID, so both entries send that ID.
				sortedWhatFields.add(result[1]);
				whatFields.put(result[1], result[0]);
			}
		}catch(Exception e) {
			// custom properties are optional; keep the fixed fields only
		}
		ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_dropdown_item2, sortedWhatFields);
		myAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item3);
		sp.setAdapter(myAdapter);
	}
	
	 private void FillData() {
		    // Drops the group from the previous search so results don't stack; this relies on the
		    // layout's child at index 0 being that group.
		    if( myLinearLayout.getChildCount() > 0 ) {
	    	    myLinearLayout.removeViewAt(0);
		    }
		    rg = new RadioGroup(this);
		    rg.setOrientation( RadioGroup.VERTICAL);
		    rg.setPadding(dip(this, 10), dip(this, 2), dip(this, 2), dip(this, 2));
		    for(int i = 0; i < gHandler.list.size(); i++) {
		    	HashMap<String, String> map = gHandler.list.get(i);
		    	RadioButton rb = new RadioButton(this);
		    	// Id is 1000 plus the list index, e.g. the third record gets 1002, which
		    	// radiobuttonListener turns back into row 2.
		    	rb.setId(1000 + i);
		        rb.setText("Item ID: " + map.get("productID").trim()  + "\n" + "Item Name: " + map.get("productName").trim());
		        rb.setTextAppearance(R.style.NormalTextLeft);
		        rb.setButtonDrawable(android.R.drawable.btn_radio);
		        rb.setGravity(Gravity.CENTER_VERTICAL);
		        rb.setPadding(dip(this, 10), dip(this, 2), dip(this, 10), dip(this, 2));
		        rg.addView(rb);
		        rb.setOnClickListener(radiobuttonListener);
		        // One-pixel black divider after each button; it has no listener, so it never
		        // reaches GoNext.
		        View vv = new View( this);
		        vv.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, 1));
		        vv.setBackgroundColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
		        rg.addView(vv);
		     }
		    myLinearLayout.addView(rg);
	 }
	
	

	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ProductSearch_Button) {
			// A live pDialog means a search is still running, so repeat clicks are ignored.
			if(pDialog != null) {
				return;
			}
			// Strips the same characters DoSearch strips, so input made only of them, such as "<>,
			// counts as empty.
			if(((editKeywords.getText().toString()).replaceAll("[\"'&><]", "")).length()== 0 ) {
				new ShowAlert().alert("Please, enter keywords to search for an item", this, button);
				return;
			}
			pDialog = new CustProgress(this);
			pDialog.setMessage("Getting Matching Items...");
			pDialog.showDialog();
			Thread thread = new Thread() {
			   public void run(){
				  DoSearch();
			      // UI work is posted to the main looper because DoSearch ran on the worker
			      // thread.
			      mHandler.post(new Runnable() {
			         public void run(){
			            pDialog.dismissDialog();
						pDialog = null;
						SearchDone();
			         }
			      });
			   }
			};
			thread.start();
		}
	}
	
	private void DoSearch() {
		error = "";
		String server_url = prefs.getString("EnterCodeURL", "");
		if(!server_url.startsWith("http")) {
		   server_url = "https://inventory-host.example:8443" + "/QRInventoryWebv2/search_products";
		} else {
		   server_url = server_url + "/QRInventoryWeb/search_products";
		}
		String fromID = prefs.getString("FromID", "");
		String action = prefs.getString("action", "");
		String formData = "";
		try {
			String name = URLEncoder.encode((editKeywords.getText().toString()).replaceAll("[\"'&><]", ""), "UTF-8");
		   	formData = "login=" + URLEncoder.encode(prefs.getString("login", ""), "UTF-8")
		   		   + "&keywords=" + name
		           + "&action=" + action
		           + "&what_keywords=" + URLEncoder.encode(what_field, "UTF-8");
		   	// from_id is added only for transactions that have a non-empty FromID.
		   	if(action.equals("transaction")) {
		   		if(fromID.length() > 0) {
		    	   formData += "&from_id=" + URLEncoder.encode(fromID, "UTF-8");
		    	}
		    }
		 } catch (Exception e) {
	            error = "Cannot encode url string.";
	            return;
		 }	   
	   PostXML pXML = new PostXML(server_url, formData, "form");
	   try {
	      pXML.post();
	   } catch (Exception e) {
		  // Each failure path disconnects before returning so the connection is released.
		  pXML.disconnect();
		  error = "Error getting info from the server: " + e.getMessage();
		  return;
	   }
	   // The list filled from "record" elements is what FillData and GoNext read by keys such as
	   // productID and productName.
	   gHandler = new MultiRecordHandler("record");
	   GenericParser gp = new GenericParser(pXML.in, gHandler); 
	   try {
	      gp.parse();
	   } catch (Exception e) {
		  pXML.disconnect();
		  error = "Error parsing server response: " + e.getMessage();
		  return;
	   }
	   pXML.disconnect();
	   // A server-side error carried inside a parsed response still counts as a failure.
	   if (gHandler.error.trim().length() > 0) {
		   error = "received error from server: " + gHandler.error.trim();
		}
	}
	
	private void SearchDone() {
		if (!error.equals("")) {
			new ShowAlert().alert(error, this, button);
			return;
		} 
		FillData();
	}
	
	private void GoNext(final int row) {
		// Missing optional fields get defaults: productGroup and uom empty, productType "product",
		// sale_price 0, avail_qty "NA". A non-numeric sale_price makes parseFloat throw, and that
		// is not caught here.
		HashMap<String, String> map = gHandler.list.get(row);
		SharedPreferences.Editor spe = prefs.edit();
		spe.putString("productID", map.get("productID").trim());
		spe.putString("productName", map.get("productName").trim());
		if ( map.get("productGroup") != null) {
			spe.putString("productGroup", map.get("productGroup").trim());
		} else {
			spe.putString("productGroup", "");
		}
		if ( map.get("productType") != null) {
			spe.putString("productType", map.get("productType").trim());
		} else {
			spe.putString("productType", "product");
		}
		if ( map.get("uom") != null) {
			spe.putString("uom", map.get("uom").trim());
		} else {
			spe.putString("uom", "");
		}
		spe.putString("productUPC", "");
		if (map.get("sale_price") != null) {
			spe.putFloat("sale_price", Float.parseFloat(map.get("sale_price").trim()));
		} else {
			spe.putFloat("sale_price", (float) 0.0);
		}
		if (map.get("avail_qty") != null) {
			spe.putString("avail_qty", map.get("avail_qty").trim());
		} else {
			spe.putString("avail_qty", "NA");
		}
		// commit writes synchronously, so CheckAsset reading these keys back right away sees the
		// new values.
		spe.commit();

		Intent i;
		String action = prefs.getString("action", "");
		if(action.equals("lookup")) {
			i = new Intent(this, ProgressScreenLookup.class);
			startActivity(i);
		} else {
		   if(action.equals("lookup1")) {
			   i = new Intent(this, Lookup1.class);
			   startActivity(i);
		   } else {
		      if(action.equals("transaction")) {
		    	  CheckAsset();
		      } else {
			     new ShowAlert().alert("Unknown action", this, button);
		      }
		   }
		}
	}
	
	/**
	 * Adds the item chosen in GoNext to the local transaction: it reads the transaction type,
	 * checks whether the item is already listed, copies earlier property values onto the new line,
	 * works out has_properties, then inserts a line with qty 1 or raises the existing qty by one.
	 * Every error path closes the database and shows an alert; only success opens ProductsList5
	 * and finishes.
	 */
	private void CheckAsset() {
		String assetType = prefs.getString("productType", "");
		String assetGroup = prefs.getString("productGroup", "");
		String assetID = prefs.getString("productID", "");
	    String asset_uom = prefs.getString("uom", "");
	    float sale_price = prefs.getFloat("sale_price", (float) 0.0);
	    String avail_qty = prefs.getString("avail_qty", "NA");
		int has_properties = 0;
		float qty = (float) 0.0;
		float asset_qty = (float) 0.0;
		String transaction_type;
		String trans_type_id;
		String ID, query;
		// This local helper shadows the field and is opened and closed within this method.
		DataBaseHelper d = new DataBaseHelper(this);
		d.openDatabase();
		String[] result;
		try {
			// Only the first row is used; no row at all is treated as an error.
			d.doSearch("select transaction_type, trans_type_id from transactions");
			result = d.getResult();
			if(result == null) {
				d.closeCursor();
				d.closeDatabase();
				doError("Error checking asset 0...");
				return;		
			} 
			d.closeCursor();
		    transaction_type = result[0];
		    trans_type_id = result[1];
		} catch (Exception e) {
			d.closeCursor();
			d.closeDatabase();
			doError("Error checking asset 0: " + e.getMessage());
			return;
		}
		// For Receive Lots the existing quantity is not read, so qty stays 0 and each pick inserts
		// a new line.
		if(!transaction_type.equals("Receive Lots")) {
		    try {
			   d.doSearch("select qty from transaction_products where product_id=\"" + sqlEscape(assetID) + "\"");
			   result = d.getResult();
			   d.closeCursor();
			   if(result != null) {
				  try {
					 qty = Float.parseFloat(result[0]);
			      } catch(Exception e) {
			    	 // unreadable quantity counts as zero
			      }
			   }
		    } catch (Exception e) {
		         d.closeCursor();
		         d.closeDatabase();
		         doError("Error checking asset 3: " + e.getMessage());
		         return;
	        }
		}  
		// an asset, assembly or container already on the list is not added again
		if(qty > 0) {
			if(assetType.equals("asset") || assetType.equals("aassembly") || assetType.equals("container")) {
				d.closeDatabase();
				return;
			}
		}
		
		// Keyed as prop_name::prop_type, e.g. Color::text maps to Red, so values entered earlier
		// are copied onto the new line.
		HashMap <String, String> props_prev = new HashMap <String, String>();
		try { 
			   d.doSearch("select prop_name, prop_type, prop_value from transaction_breakdown_t where prop_type <> \"image\"");
			   for(;;) {
				   result = d.getResult();
				   if(result == null) {
					   break;
				   }
				   props_prev.put(result[0] + "::" + result[1], result[2]);
			   }
		} catch (Exception e) {
			 d.closeCursor();
			 d.closeDatabase();
			 doError("Error checking asset 3: " + e.getMessage());
			 return;
		}
		
		// Used both as the new transaction_products ID and as trans_product_id of the copied
		// property rows.
		ID = UUID.randomUUID().toString();

		if (transaction_type.equals("Receive Lots") ) {
			if(!assetType.equals("product")) {
				doError("You can only add inventory items to Receive Lots transaction" + " - this item is " + assetType);
				d.closeDatabase();
				return;
			}
			// has_properties is 0 with no properties, 1 when some exist but none required is left
			// unfilled, and 2 when a required one still needs a value; Receive Lots always needs
			// 2.
			has_properties = 2;
		} else {
			query = "select required, prop_name, type, ID from p_properties ";
		    if(assetGroup != null && assetGroup.length() > 0) {
		    	// Group match is a substring test, so a group name inside a longer product_groups
		    	// value also matches.
		    	query += " where (product_groups is null or product_groups = \"\" or product_groups like \"%" + sqlEscape(assetGroup) + "%\")";
			} else {
				query += " where (product_groups is null or product_groups = \"\")";
			}
		    if(assetType.equals("asset") || assetType.equals("aassembly")) {
			   query += " and p_properties.product_type like \"%A%\" ";
		    } else if(assetType.equals("container") ) {
			   query += " and p_properties.product_type like \"%C%\" ";
		    } else {
			   query += " and p_properties.product_type like \"%I%\" ";
		    }
		    int properties_required_count = 0;
		    int properties_total_count = 0;
		    try {
			    d.doSearch(query);
			    for(;;) {
			    	result = d.getResult();
			        if(result == null) {
			    	   break;
			        }
			        properties_total_count += 1;
			        String prev_value = props_prev.get(result[1] + "::" + result[2]);
			        if(prev_value != null && prev_value.length() > 0) {
			    	   d.doUpdate("insert into transaction_breakdown_p (trans_product_id,prop_name,prop_value,prop_id,prop_type,prop_rel) values("  
		    			      + "\"" + ID + "\",\"" + sqlEscape(result[1]) + "\",\"" + sqlEscape(prev_value) + "\",\"" + sqlEscape(result[3]) + "\",\"" + sqlEscape(result[2]) + "\",\"P\")" );   
			        } else {
			    	   // A required property counts only when no earlier value was copied, e.g.
			    	   // three properties with one required and unfilled give 2.
			    	   if(result[0].equals("Y")) {
			    		   properties_required_count += 1;
			    	   }
			        }
			    }
		    } catch (Exception e) {
			  d.closeCursor();
			  d.closeDatabase();
			  doError("Error checking asset 1: " + e.getMessage());
			  return;
		    }
		    if(properties_total_count > 0 && properties_required_count == 0) {
		    	has_properties = 1;
		    } else if(properties_total_count > 0 && properties_required_count > 0) {
		    	has_properties = 2;
		    }
		    // Transaction-level properties are checked only if item properties haven't already
		    // forced 2; any required one at plevel P gives 2, otherwise any row gives 1.
		    if(has_properties != 2) {
				query = "select required from t_properties ";
				query += " where type_id like \"%" + sqlEscape(trans_type_id) + "%\" and plevel=\"P\"";
				try {
				  d.doSearch(query);
				  for(;;) {
				    result = d.getResult();
				    if(result == null) {
				      break;
				    }
				    if (result[0] != null && result[0].equals ("Y")) {
				      has_properties = 2;
				      break;
				    } else {
				      has_properties = 1;
				    }
				  }
				  d.closeCursor();
			    } catch (Exception e) {
				   d.closeCursor();
				   d.closeDatabase();
				   doError("Error checking asset 3: " + e.getMessage());
				   return;
			    }
		    }
		}
		   
	    // A new item is inserted with qty 1; an existing one is raised by one, e.g. 2 becomes 3,
	    // stored as the string "3.0".
	    if(qty == 0) {
	      query = "insert into transaction_products (ID,product_id,product_name,qty,orig_trans_id,product_type, has_properties, product_group, uom, t_date, sale_price, avail_qty) " +
		      "values (\"" + ID + "\",\"" + sqlEscape(assetID) + "\",\"" + prefs.getString("productName", "").replace("\"", "\"\"") + "\",\"1\",\"\",\"" + 
	          sqlEscape(assetType) + "\",\"" + has_properties + 
			  "\",\"" + sqlEscape(assetGroup) + "\",\"" + sqlEscape(asset_uom) + "\", datetime('now'),\"" + sale_price + "\",\"" + sqlEscape(avail_qty) + "\")";
	      try {
	    	  d.doUpdate(query);
	      } catch (Exception e) {
	    	  d.closeDatabase();
	    	  doError("Error inserting asset to db: " + e.getMessage());
	    	  return;
	      }
	    } else {
	      asset_qty = qty + 1;
	      // The update touches every transaction_products row with this product_id.
	      query = "update transaction_products set qty=\"" + asset_qty + "\", avail_qty=\"" + sqlEscape(avail_qty) + "\" where product_id=\"" + sqlEscape(assetID) + "\"";
	      try {
	            d.doUpdate(query);
	      } catch (Exception e) {
	    	    d.closeDatabase();
	    	    doError("Error updating product qty: " + e.getMessage());
	    	    return;
	      }
	    }
        d.closeDatabase();
	    Intent i = new Intent(ProductSearch.this, ProductsList5.class);
	    startActivity(i);
	    finish();
	}
	
	//////////////////////////////////////////////////////////
	//                                                      //
	//                   SPINNER PART                       //
	//                                                      //
	//////////////////////////////////////////////////////////
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// position indexes sortedWhatFields, which was given to the adapter in the same order.
		what_field = whatFields.get(sortedWhatFields.get(position));
		if(what_field == null) {
			doError("Cannot find selected field value");
			what_field = "";
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	/////////////////////////////////////////////////
	//                                              //
	// FUNCTIONS                                    //
	//                                              //
	//////////////////////////////////////////////////
	
	private View.OnClickListener radiobuttonListener =
			   new View.OnClickListener() {
			     public void onClick(View v) {
			    	 // radio button ids start at 1000
			    	 GoNext(v.getId() - 1000);
			     }
	};
	
	private void doError(String msg) {
		new ShowAlert().alert(msg, this, button);
	}
	private int dip(Context c, int dp) {
		// Converts dp to pixels with rounding, e.g. 10 dp at density 2.625 gives 26.25 + 0.5,
		// truncated to 26.
		return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5F); 
	}
	// doubles double quotes so the value can sit inside a double-quoted SQL literal
	private String sqlEscape(String s) {
		return s == null ? null : s.replace("\"", "\"\"");
	}
}
