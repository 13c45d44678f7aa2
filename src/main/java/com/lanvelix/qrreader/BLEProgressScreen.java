/*
 * Turns a comma-separated list of beacon sightings from the launching intent into rows of the
 * local transaction_products table. On first window focus a worker thread counts the sightings per
 * beacon id, posts the distinct ids with the saved login to the server, parses the returned
 * records and writes each one to the database, stopping at the first failure. Failures are kept as
 * text in the shared error field. The worker then closes the database and posts back to the main
 * thread, which either shows the error with a close button or opens the product list and finishes.
 * The first_time flag makes the work start once and tells onDestroy whether the worker now owns
 * the database.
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

public class BLEProgressScreen extends Activity {
	String transaction_type;
	String transactionTypeID;
	/**
	 * True until the worker thread is started; read by onDestroy to decide who closes the
	 * database.
	 */
	boolean first_time;
	TextView mText;
	Button cButton;
	ProgressBar pBar;
	SharedPreferences prefs;
	/**
	 * Empty means success; any text is shown to the user by DataReceived instead of moving on.
	 */
	String error;
    /**
     * Raw sighting entries; only the part before the first ':' of each entry is used, as the
     * beacon id.
     */
    String[] beacons;
	Handler mHandler;
	DataBaseHelper d;
    /**
     * Number of times each beacon id appears in beacons, filled by ProcessScan and read by
     * WriteToDb.
     */
    HashMap<String,Integer> beacon_qty;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.progress_screen);

        first_time = true;

        Intent scanresult = getIntent();
        // Example: "A1:x,B2:y,A1:z" gives three entries, two of them for beacon A1.
        beacons = scanresult.getStringExtra("com.lanvelix.SCAN_RESULT").split(",");

        if (beacons == null || beacons.length==0) finish();

        beacon_qty = new HashMap<String,Integer>();


        mText = (TextView)findViewById(R.id.progress_text);
        cButton = (Button)findViewById(R.id.progress_button);
        pBar = (ProgressBar)findViewById(R.id.progress_bar);
        // Hidden while work runs; doError makes it visible, and clicking it only closes this
        // screen.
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
    }

    public void onStart() {
        super.onStart();
        // The database is opened when the activity first starts. The worker thread closes it when
        // done, so leaving the screen does not cut off its writes; unused, it is closed at destroy.
        if (d == null) {
            d = new DataBaseHelper(this);
            d.openDatabase();
        }
    }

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
        // Focus can be gained many times; the flag limits the work to one thread, started once the
        // progress layout is on screen.
        if (hasFocus && first_time) {
            first_time = false;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    ProcessScan();
                    // Runs after ProcessScan whether it succeeded or set an error, so the database
                    // is closed on both paths.
                    d.closeDatabase();
                    // Views may only be changed on the main thread, so the result is handled
                    // there.
                    mHandler.post(new Runnable() {
                        public void run() {
                            mText.setText("Processing beacons data...");
                            DataReceived();
                        }
                    });
                }
            };
            thread.start();
        }
    }

    private void ProcessScan() {
        // Reset so that DataReceived only sees errors from this run.
        error = "";

        // count how many times each beacon was seen and collect the distinct ids
        String ids = "";
        // Tracing "A1:x","B2:y","A1:z": ids becomes "A1,B2" and beacon_qty becomes {A1=2, B2=1},
        // so each id is sent once.
        for (int i=0;i<beacons.length;i++) {
            String [] bprops = beacons[i].split(":");
            Integer qty = beacon_qty.get(bprops[0]);
            if (qty == null) {
                if (ids.length()>0) ids += ",";
                ids += bprops[0];
                beacon_qty.put(bprops[0],1);
            }
            else {
                beacon_qty.put(bprops[0],++qty);
            }
        }


        String url_addr = "";

        String get_url = prefs.getString("EnterCodeURL","");
        // A saved address that does not start with "http", including the empty default, falls back
        // to the built-in address with the v2 path; otherwise the non-v2 path is appended to the
        // saved base.
        if (!get_url.startsWith("http"))
            url_addr = "https://qrinventory.example:8443"+"/QRInventoryWebv2/get_product_info_ble";
        else {
            get_url += "/QRInventoryWeb/get_product_info_ble";
            url_addr = get_url;
        }

        String login = prefs.getString("login","");

        String post_params = null;
        try {
            // Form-encoded body login=<login>&ID=<ids>; the commas in ids are percent-encoded.
            post_params = java.net.URLEncoder.encode("login","UTF-8")+"="+java.net.URLEncoder.encode(login,"UTF-8")+"&"
                    +java.net.URLEncoder.encode("ID","UTF-8")+"="+java.net.URLEncoder.encode(ids,"UTF-8");
        }
        catch (Exception e) {
            error = "Cannot encode url string.";
            return;
        }

        PostXML r = new PostXML(url_addr,post_params,"form");
        try {
            r.post();
        }
        catch (Exception e) {
            // The connection is released before returning on a failed post.
            r.disconnect();
            error = "Error obtaining assets info: "+e.getMessage();
            return;
        }
        // The response is read while the connection is still open and only disconnected
        // afterwards.
        ProcessXML(r.in);
        r.disconnect();
    }
    private void ProcessXML(InputStream in) {
        // Each "record" element is collected as one name-to-value map in rec.list; a server-side
        // error message ends up in rec.error.
        MultiRecordHandler rec = new MultiRecordHandler("record");
        GenericParser p = new GenericParser(in,rec);
        try {
            p.parse();
        }
        catch (Exception e) {
            error = "Error parsing server response: "+e.getMessage();
            return;
        }

        // Blank error text from the server counts as no error.
        if (rec.error!=null && !rec.error.trim().equals("")) {
            error = "Error getting data from the server: "+rec.error.trim();
            return;
        }
        // Get current transaction_type and trans_type_id
        try {
            // Only the first row of transactions is read; its two columns decide the rules
            // WriteToDb applies to every record.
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
        // Records are written in order and the loop stops at the first one that sets error; rows
        // already written stay.
        for (int i=0;i<rec.list.size();i++) {
            WriteToDb(rec.list.get(i));
            if (error.length()>0) return;
        }
    }
    /**
     * Doubles each double quote so the value fits inside a double-quoted SQL literal, e.g. a"b
     * becomes a""b; null is returned as null.
     */
    private static String quoteText(String s) {
        if (s == null) return null;
        return s.replace("\"", "\"\"");
    }

    /**
     * Called only from DataReceived, which runs on the main thread.
     */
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

        // ID and name are trimmed without a null check, so every record must carry both; the other
        // text fields default to empty.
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
        String ui =map.get("UPC_ID");
        // A record without UPC_ID is skipped without setting error, so the loop carries on with
        // the next one.
        if (ui == null || ui.length()==0) return;
        String upc = ui.trim();
        String sql;

        int p_has_properties = 0; // 0 - no properties, 1 - optional, 2 - required
        // Receive Lots accepts only the product type, and such items always need properties.
        if (transaction_type.equals("Receive Lots")) {
            if (!type.equals("product")) {
                error = "You can only add inventory items to Receive Lots transaction - this item is "+type;
                return;
            }
            else p_has_properties = 2;
        }
        else { // not a receive lots
            // Looks at product properties for this group or for no group, limited to product types
            // containing I.
            sql = "select required from p_properties ";
            if (group!=null && group.length()>0) {
                sql += " where (product_groups is null or product_groups = \"\" or product_groups like \"%"+quoteText(group)+"%\") ";
            }
            else sql += " where (product_groups is null or product_groups = \"\") ";

            sql += " and p_properties.product_type like \"%I%\" ";

            try {
                d.doSearch(sql);
                // Any row makes properties optional; the first row marked Y makes them required
                // and ends the loop. Rows N, N, Y give 1, 1, then 2.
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
                error = "Error checking asset 1: "+e.getMessage();
                return;
            }
        }

        // Transaction-level properties are checked only when the product did not already require
        // some, with the same upgrade rule as above.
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

        // For these types a rescanned product replaces its earlier row; the breakdown rows go
        // first because their subquery needs the transaction_products rows still present.
        if (type.equals("asset") || type.equals("aassembly") || type.equals("container")) {
            // delete existing product (and its properties) if rescanned
            try {
                sql = "delete from transaction_breakdown_p where trans_product_id in (select ID from transaction_products where product_id=\""+quoteText(product_id)+"\")";
                d.doUpdate(sql);
                sql = "delete from transaction_products where product_id=\""+quoteText(product_id)+"\"";
                d.doUpdate(sql);
            }
            catch (Exception e) {
                error = "Error deleting asset from db: "+e.getMessage();
                return;
            }
        }
        float qty = 0;
        // Quantity is looked up by UPC_ID, not by ID, so a record's UPC_ID must equal a scanned
        // beacon id; e.g. UPC_ID A1 gives 2.
        Integer iqty = beacon_qty.get(upc);
        if (iqty==null) {
            error = "Scanned qty is null";
            return;
        }
        else qty = iqty;

        boolean isUpdate = false;

        // For countable types outside Receive Lots an existing row is added to: stored 3 plus 2
        // sightings gives 5, written by the update below. An unparsable stored qty is ignored,
        // leaving just the scanned count.
        if ((type.equals("product") || type.equals("assembly") || type.equals("kit"))
                && !transaction_type.equals("Receive Lots")) {
            // check if the product was already found on the list
            try {
                sql = "select qty from transaction_products where product_id=\""+quoteText(product_id)+"\"";
                d.doSearch(sql);
                String[] values = d.getResult();
                d.closeCursor();
                if (values != null) {
                    try {
                        qty += Float.parseFloat(values[0]);
                    } catch (Exception e) {
                    }
                    isUpdate = true;
                }
            }
            catch (Exception e) {
                d.closeCursor();
                error = "Error checking asset 3: "+e.getMessage();
                return;
            }
        }

        // A new row gets a random UUID as its ID, the sighting count as qty, an empty
        // orig_trans_id and the current SQLite time as t_date.
        if (!isUpdate) {
            // otherwise insert
            UUID uuid = UUID.randomUUID();
            sql = "insert into transaction_products ";
            sql += "(ID,product_id,product_name,qty,orig_trans_id,product_type, has_properties, product_group, uom, t_date,sale_price) values (";
            sql += "\"" + uuid.toString() + "\"";
            sql += ",\"" + quoteText(product_id) + "\"";
            sql += ",\"" + product_name.replace("\"", "\"\"") + "\"";
            sql += ",\"" + iqty + "\"";
            sql += ",\"" + "" + "\"";
            sql += ",\"" + quoteText(type) + "\"";
            sql += ",\"" + p_has_properties + "\"";
            sql += ",\"" + quoteText(group) + "\"";
            sql += ",\"" + quoteText(uom) + "\"";
            sql += ", datetime('now')";
            sql += ",\"" + quoteText(price) + "\"";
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
            sql = "update transaction_products set ";
            // qty is a float here, so it is stored as text such as "5.0".
            sql += "qty=\"" + qty + "\"";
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
