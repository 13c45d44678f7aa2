/*
 * Shows the items of the transaction being built, which are stored in local database tables, and
 * lets the user edit quantities, delete items, open item properties, preview a sales ticket, add
 * items by camera scan or NFC tag, and submit. Submitting runs as a chain: location permission,
 * then a location request through the GPSLocationListener callback, then an image upload on a
 * worker thread when any image properties exist, then XML building and posting on another worker
 * thread, and finally TransactionDone on the main thread. Rows built by showCart are tied to
 * database rows through ids, keyed by row index; the same index is encoded in the widget ids of
 * each row's controls. The fields error, message and xmlBody carry results from worker threads to
 * main-thread callbacks, and pDialog together with submit_clicked blocks a second submit while one
 * is running.
 */
package com.lanvelix.qrinventory;

import GoogleDrive.GoogleDrive_2;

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
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.FilesManager;
import com.lanvelix.common.GPSLocationListener;
import com.lanvelix.common.GPSLocationManager;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.qrreader.ProgressScreen;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.PostXML;
import com.lanvelix.xml.TransactionResultHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is the click handler for the fixed layout buttons and receives GotLocationData
 * after SubmitTransaction starts a location request.
 */
public class ProductsList5 extends Activity implements OnClickListener,GPSLocationListener
{
	/**
	 * These request codes are saved under "reqCode" in prefs so onRequestPermissionsResult knows
	 * whether to resume submitting or scanning; QR_SCAN is also the startActivityForResult code.
	 */
	private static final int LOCATION = 2;
	private static final int QR_SCAN = 3;
	/**
	 * Opened in onCreate and closed in onDestroy; every query in this class goes through it,
	 * including those made on the worker threads in DoSendImages, MakeXML and doSubmitTransaction.
	 */
	private DataBaseHelper d;
	Button clearButton;
	/**
	 * Non-null only while a submit is running. SubmitTransaction starts only when it is null, and
	 * each way a submit ends (the error branch in GotLocationData, ImagesDone on error, or the
	 * post at the end of SubmitTransaction2) dismisses it and sets it back to null.
	 */
	CustProgress pDialog;
	/**
	 * Bound to the main looper so that worker threads can post their follow-up UI work back to the
	 * main thread.
	 */
	Handler mHandler;
	/**
	 * Filled on the worker thread by doSubmitTransaction and read by TransactionDone, which passes
	 * it to Success6 through prefs together with success.
	 */
	String message;
	boolean success;
	/**
	 * Holds the single permission that AskForPermission will request; set just before the
	 * explanation dialog is shown.
	 */
	String[] permissions;
	SharedPreferences	prefs;
	/**
	 * Index of the next row being built. In showCart it is also the key into ids and the base of
	 * widget ids: row for the qty field, row+500 for Properties and row+1000 for Delete.
	 */
	int				rowCounter;
	/**
	 * Maps row index to the transaction_products ID as text. It is rebuilt by every showCart, and
	 * its size is the number of items last listed, which the Submit check and DeleteItem rely on.
	 */
	HashMap<Integer,String> ids=new HashMap<Integer,String>();
	ScrollView scroller;
	/**
	 * Built by MakeXML and posted by doSubmitTransaction, both on the same worker thread.
	 */
	String xmlBody;
	/**
	 * An empty string means the last worker step succeeded. SendImages and SubmitTransaction2
	 * reset it before starting, because ImagesDone, the submit thread and TransactionDone treat
	 * any non-empty value as failure.
	 */
	String error;
	/**
	 * Set when a submit starts; reset on every error path and in onStart so that the user can
	 * retry.
	 */
	boolean submit_clicked;
	String lastTransactionID;
	/**
	 * Number of rows in the last showCart whose has_properties is 2; SubmitTransaction refuses to
	 * submit while it is above zero.
	 */
	int 		required_not_filled;
	/**
	 * Qty field of the last editable row built, focused by ScrollToBottom; null when no row has a
	 * qty field.
	 */
	EditText 	lastEdit;
	/**
	 * Set when a location request starts and cleared in GotLocationData.
	 */
	GPSLocationManager m;
	/**
	 * Latitude, longitude and city are copied from GotLocationData and written into the XML by
	 * MakeXML.
	 */
	double		latitude;
	double		longitude;
	String		city;
	/**
	 * Null on devices without NFC; every NFC call checks it and also checks whether it is enabled.
	 */
	NfcAdapter adapter;
	/**
	 * Created in DoSendImages only when images exist. MakeXML reads gd.filedata to turn local
	 * image names into "image::" values; while gd is null, image properties are left out of the
	 * XML.
	 */
	GoogleDrive_2 gd;

	int SCAN_RESULT=0;

    /**
     * Wires all seven layout buttons to onClick, opens the database and creates the main-thread
     * handler. The list itself is built in onStart, not here, so it is rebuilt each time the
     * screen becomes visible again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.products_list5);	
        // Keeps the keyboard hidden on entry, even though the rows contain EditText fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		clearButton = (Button) findViewById(R.id.ClearButton5);
		clearButton.setOnClickListener(this);
		Button b=(Button) findViewById(R.id.AddButton5);
		b.setOnClickListener(this);
		b=(Button) findViewById(R.id.SubmitButton5);
		b.setOnClickListener(this);
		b=(Button) findViewById(R.id.ScanButton5);
		b.setOnClickListener(this);
		b=(Button) findViewById(R.id.PreviewButton5);
		b.setOnClickListener(this);
		b=(Button) findViewById(R.id.SubmitButton25);
		b.setOnClickListener(this);
		b=(Button) findViewById(R.id.CancelButton25);
		b.setOnClickListener(this);
		
		d = new DataBaseHelper(this);
		d.openDatabase();
		mHandler=new Handler(Looper.getMainLooper());
		
		pDialog=null;
		m=null;
		gd=null;
		
		TextView tv=(TextView)findViewById(R.id.NFCText5);
		// getDefaultAdapter returns null when the device has no NFC hardware; in that case, or
		// when NFC is off, the NFC hint is hidden.
		adapter=NfcAdapter.getDefaultAdapter(this);
		if (adapter == null || !adapter.isEnabled())
		{
				tv.setVisibility(View.GONE);
		}
		
		submit_clicked=false;
		// The "QRIPrefs" file is the channel this screen uses to pass product selection,
		// permission request codes and submit results to other screens.
		prefs = getSharedPreferences("QRIPrefs",MODE_PRIVATE);
		required_not_filled=0;
		scroller=(ScrollView)findViewById(R.id.Scroll5);
    }

    @Override
    public void onDestroy() 
    {
	    // Closing here pairs with openDatabase in onCreate; d is then set to null.
	    super.onDestroy();
		if (d!=null)
		{
			d.closeDatabase();
			d=null;
		}
	}
		
    @Override
    public void onStart() 
    {
	    // Rebuilding on every start makes the list, ids and required_not_filled match the database
	    // after returning from other screens. Exceptions are ignored here; showCart already alerts
	    // on database errors while reading rows.
	    super.onStart();
	    try {showCart();}
		catch (Exception ex) {}
		submit_clicked=false;
	}

    @Override
    protected void onResume()
    { 
	   // Foreground dispatch is enabled only while the activity is resumed and disabled in
	   // onPause, the pairing that NfcAdapter requires.
	   super.onResume(); 
	   if (adapter != null && adapter.isEnabled())setupForegroundDispatch(this);
	}
   
    @Override
    protected void onPause()
    { 
       // Disabling has to happen before super.onPause completes.
       if (adapter != null && adapter.isEnabled())stopForegroundDispatch(this);
       super.onPause(); 
	}

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Because the NFC PendingIntent uses FLAG_ACTIVITY_SINGLE_TOP, tag intents arrive here on
        // the existing instance.
        handleIntent(intent);
    }
    
    /**
     * Switches to cart mode (button bar 15 shown, bar 25 hidden) and rebuilds the table from
     * transaction_products ordered by t_date. Each item becomes a coloured block with ID and Item
     * lines, an optional Qty editor with unit, an optional available-qty line, the Properties
     * marker and button, and a Delete button, followed by a 1dp black divider. It finishes by
     * scrolling to the bottom and focusing the last qty field.
     */
    private void showCart() throws Exception
    {
		LinearLayout ll15=(LinearLayout)findViewById(R.id.ButtonsLayout15);
		LinearLayout ll25=(LinearLayout)findViewById(R.id.ButtonsLayout25);
		TextView tv=(TextView)findViewById(R.id.ProductListTitle5);
		ll15.setVisibility(View.VISIBLE);
		ll25.setVisibility(View.GONE);
		tv.setText("Items In Transaction");
		
		// Resetting before the rebuild restarts ids keys and widget ids at 0, so no stale entry
		// can point to a row that was deleted.
		rowCounter=0;
		ids.clear();
		required_not_filled=0;
		lastEdit=null;
		
		LinearLayout table_view = (LinearLayout) findViewById(R.id.TableLayout5);
        // llp is for full-width rows, llp1 is a fixed 100dp label column, llp2 takes the rest of
        // the width with weight 1, llp7 wraps the unit label, and llp4 is the 1dp-high divider.
        LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    llp.setMargins(dip(this,2),dip(this,2),dip(this,2),dip(this,2));
		LinearLayout.LayoutParams llp1=new LinearLayout.LayoutParams(dip(this,100),LinearLayout.LayoutParams.WRAP_CONTENT);
	    llp1.setMargins(dip(this,0),dip(this,0),dip(this,10),dip(this,0));
		LinearLayout.LayoutParams llp2=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
	    llp2.setMargins(dip(this,0),dip(this,0),dip(this,10),dip(this,0));
		LinearLayout.LayoutParams llp7=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    llp7.setMargins(dip(this,0),dip(this,0),dip(this,10),dip(this,0));
		LinearLayout.LayoutParams llp4=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dip(this,1));
        llp4.setMargins(dip(this,0),dip(this,2),dip(this,0),dip(this,2));
        
        table_view.removeAllViews();
        // A non-empty FromID turns on the available-qty lines and the note under the list.
        String from_id=prefs.getString("FromID", "");
        try
        {
        // The indexes used below depend on this column order: 0 ID, 1 product_id, 2 product_name,
        // 3 qty, 4 product_type, 5 uom, 6 has_properties, 7 t_date, 8 avail_qty.
        d.doSearch("select ID, product_id, product_name, qty, product_type, uom, has_properties, t_date, avail_qty from transaction_products order by t_date");
		// Rows are read until getResult returns null.
		while (true)
        {
			String[] data;
			try
			{
				data=d.getResult();
			}
			catch (Exception ex) 
			{
				throw ex;
			}
			if (data==null)break;
			
			int color;
			// Rows alternate in colour: even rows (0, 2, ...) are lightbluegray and odd rows are
			// white.
			if ((rowCounter%2)!=0)color=ContextCompat.getColor(getApplication().getApplicationContext(), R.color.white);
			else color=ContextCompat.getColor(getApplication().getApplicationContext(), R.color.lightbluegray);
			// The row index maps to the database ID; the widget ids set below encode the same
			// index so that listeners can find the row again.
			ids.put(rowCounter,data[0]);
			
			LinearLayout ll=new LinearLayout(this);
	        ll.setLayoutParams(llp);
	        ll.setOrientation(LinearLayout.VERTICAL);
	        ll.setBackgroundColor(color);
	        ll.setPadding(dip(this,5),dip(this,5),dip(this,5),dip(this,10));
	        
	        LinearLayout ll1=new LinearLayout(this);
	        ll1.setLayoutParams(llp);
	        ll1.setOrientation(LinearLayout.HORIZONTAL);
	        ll1.setGravity(Gravity.TOP|Gravity.LEFT);
	        ll1.setPadding(dip(this,2),dip(this,2),dip(this,2),dip(this,4));
	        TextView prop_name=new TextView(this);
	        prop_name.setText("ID: ");
	        prop_name.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.teal));
	        prop_name.setTextSize(16);
			prop_name.setTypeface(null,Typeface.BOLD);
	        prop_name.setLayoutParams(llp1);
	        ll1.addView(prop_name);

	        TextView prop_value=new TextView(this);
	        prop_value.setText(data[1]);
	        prop_value.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
	        prop_value.setTextSize(15);
			prop_value.setTypeface(null,Typeface.NORMAL);
	        prop_value.setLayoutParams(llp2);
	        ll1.addView(prop_value);
	        
		    ll.addView(ll1);
	
	        LinearLayout ll2=new LinearLayout(this);
	        ll2.setLayoutParams(llp);
	        ll2.setOrientation(LinearLayout.HORIZONTAL);
	        ll2.setGravity(Gravity.TOP|Gravity.LEFT);
	        ll2.setPadding(dip(this,2),dip(this,2),dip(this,2),dip(this,10));
	        TextView prop_name1=new TextView(this);
	        prop_name1.setText("Item: ");
	        prop_name1.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.teal));
	        prop_name1.setTextSize(16);
			prop_name1.setTypeface(null,Typeface.BOLD);
	        prop_name1.setLayoutParams(llp1);
	        ll2.addView(prop_name1);

	        TextView prop_value1=new TextView(this);
	        prop_value1.setText(data[2]);
	        prop_value1.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
	        prop_value1.setTextSize(15);
			prop_value1.setTypeface(null,Typeface.NORMAL);
	        prop_value1.setLayoutParams(llp2);
	        ll2.addView(prop_value1);
	        
		    ll.addView(ll2);
		    
			// Only types other than these three get a Qty line with an editable field; rows of
			// those types have no qty editor.
			if (!data[4].equals("asset") && !data[4].equals("aassembly") && !data[4].equals("container"))
			{
		        LinearLayout ll3=new LinearLayout(this);
		        ll3.setLayoutParams(llp);
		        ll3.setOrientation(LinearLayout.HORIZONTAL);
		        ll3.setGravity(Gravity.TOP|Gravity.LEFT);
		        ll3.setPadding(dip(this,2),dip(this,2),dip(this,2),dip(this,10));
		        TextView prop_name2=new TextView(this);
		        prop_name2.setText("Qty: ");
		        prop_name2.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.teal));
		        prop_name2.setTextSize(16);
				prop_name2.setTypeface(null,Typeface.BOLD);
		        prop_name2.setLayoutParams(llp1);
		        ll3.addView(prop_name2);
		        
		        EditText et=new EditText(this);
		        et.setLayoutParams(llp1);
		        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		        // The row index becomes the field id, and changeQty reads it back. For example,
		        // the third row's field gets id 2, so ids.get(2) gives its database ID.
		        et.setId(rowCounter);
		        et.setText(data[3]);
		        et.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		        // A final copy so the anonymous watcher can pass this field to changeQty.
		        final EditText e=et;
		        et.setBackgroundResource(R.drawable.bg_edittext);
		        et.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
				et.setTextAppearance(R.style.TableText);
		        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	
		        // Overwritten for each editable row, so after the loop it holds the last one.
		        lastEdit=et;
		        
 			    et.addTextChangedListener(new TextWatcher()
			    {
			    	// Saves the typed quantity after every change, except when the text is empty,
			    	// ends with "." (as when typing "2." on the way to "2.5"), cannot be parsed,
			    	// or is zero. For example, "2.5" stores 2.5, while "0" is ignored and the
			    	// stored qty is kept.
			    	public void afterTextChanged(Editable s)
			    	{
			    		// The text is read from whichever view has focus; when nothing has focus,
			    		// nothing is saved.
			    		TextView tv=(TextView)ProductsList5.this.getCurrentFocus();
			    		if (tv==null)return;
		     	    	String value=tv.getText().toString();
		    	    	if (value.equals("") || value.endsWith("."))return;
		    	    	float f=0;
				    	try {f=Float.parseFloat(value);}
				    	catch (Exception ex) {return;}
				    	
				    	if (f==0)return;
				    	changeQty(f,e);
				    	e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			    	}
			 
			    	public void onTextChanged(CharSequence s, int start, int before, int count) {}
			 
			    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			    });

			    ll3.addView(et);
		        
		        // The unit label is added only when uom is non-empty.
		        if (data[5]!=null && data[5].length()>0)
		        {
		 	        TextView uom_tv=new TextView(this);
			        uom_tv.setText(data[5]);
			        uom_tv.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
			        uom_tv.setTextSize(15);
					uom_tv.setTypeface(null,Typeface.NORMAL);
			        uom_tv.setLayoutParams(llp7);
			        ll3.addView(uom_tv);
		        }	        
			    ll.addView(ll3);
			}
			// The available quantity is shown only when FromID is set and avail_qty is not "NA".
			if (from_id.length()>0 && !data[8].equals("NA"))
			{
		        LinearLayout ll4=new LinearLayout(this);
		        ll4.setLayoutParams(llp);
		        ll4.setOrientation(LinearLayout.HORIZONTAL);
		        ll4.setGravity(Gravity.TOP|Gravity.LEFT);
		        ll4.setPadding(dip(this,2),dip(this,2),dip(this,2),dip(this,4));
		        TextView prop_name3=new TextView(this);
		        prop_name3.setText("Av. qty: ");
		        prop_name3.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.teal));
		        prop_name3.setTextSize(16);
				prop_name3.setTypeface(null,Typeface.BOLD);
		        prop_name3.setLayoutParams(llp1);
		        ll4.addView(prop_name3);

		        TextView prop_value3=new TextView(this);
		        prop_value3.setText(data[8]);
		        prop_value3.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
		        prop_value3.setTextSize(15);
				prop_value3.setTypeface(null,Typeface.NORMAL);
		        prop_value3.setLayoutParams(llp1);
				prop_value3.setGravity(Gravity.RIGHT);
		        ll4.addView(prop_value3);
		        
		        if (data[5]!=null && data[5].length()>0)
		        {
		 	        TextView uom_tv=new TextView(this);
			        uom_tv.setText(data[5]);
			        uom_tv.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
			        uom_tv.setTextSize(15);
					uom_tv.setTypeface(null,Typeface.NORMAL);
			        uom_tv.setLayoutParams(llp7);
			        ll4.addView(uom_tv);
		        }	        
		        
			    ll.addView(ll4);
			}			    
			    
			LinearLayout ll_btns=new LinearLayout(this);
			ll_btns.setLayoutParams(llp);
			ll_btns.setOrientation(LinearLayout.HORIZONTAL);
			ll_btns.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);


			// A missing or non-numeric value leaves 0. A value of 2 adds the required-form icon
			// and counts the row; any positive value adds the Properties button.
			int has_properties=0;
			try {has_properties=Integer.parseInt(data[6]);}
			catch (Exception ex) {}
			if (has_properties==2)
			{
				ImageView bb1 = new ImageView(this);
		        LinearLayout.LayoutParams llp5=new LinearLayout.LayoutParams(dip(this,30),dip(this,30));
		        llp5.setMargins(0,0,dip(this,10),0);
		        bb1.setLayoutParams(llp5);
		        bb1.setImageResource(R.drawable.filloutocon);
		        bb1.setScaleType(ImageView.ScaleType.CENTER);
		        ll_btns.addView(bb1);
		        // This count is what makes SubmitTransaction block until the required properties
		        // are filled.
		        required_not_filled++;
			}

			if (has_properties>0)
			{
					Button bb = new Button(this);
			        LinearLayout.LayoutParams llp6=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			        llp6.setMargins(0,0,dip(this,10),0);
			        bb.setLayoutParams(llp6);
			        bb.setText("  Properties  ");
			        bb.setPadding(15,0,15,0);
			        bb.setBackgroundResource(R.drawable.button_grey);
			        int color2 = Color.red(255);
			        int alpha = Color.alpha(255);
			        color = ColorUtils.setAlphaComponent(color2, alpha);
			        Drawable top = getApplicationContext().getDrawable(R.drawable.propertiesbtn2);
					bb.setCompoundDrawablesWithIntrinsicBounds(top,null,null,null);
			        bb.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.white));
			        bb.setTextSize(16);
			        // The +500 offset keeps Properties ids apart from qty field ids;
			        // OpenProperties subtracts it, so row 3 becomes 503 and then ids.get(3).
			        bb.setId(rowCounter+500);
			        bb.setOnClickListener(propListener);
			        ll_btns.addView(bb);
			}
			
			Button bb = new Button(this);
	        LinearLayout.LayoutParams llp5=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        llp5.setMargins(0,0,dip(this,10),0);
	        bb.setLayoutParams(llp5);
	        bb.setText("  Delete  ");
	        bb.setPadding(15,0,15,0);
	        bb.setBackgroundResource(R.drawable.button_grey);
	        Drawable top = getApplicationContext().getDrawable(R.drawable.garbage_white);
			bb.setCompoundDrawablesWithIntrinsicBounds(top,null,null,null);
	        bb.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.white));
	        bb.setTextSize(16);
	        // The +1000 offset is undone in DeleteItem; row 3 becomes 1003.
	        bb.setId(rowCounter+1000);
	        bb.setOnClickListener(trashcanListener);
	        ll_btns.addView(bb);
	        
	        ll.addView(ll_btns);
			
		    table_view.addView(ll);
		    
	        View l=new View(this);
	        l.setLayoutParams(llp4);
	        l.setBackgroundColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
	        table_view.addView(l);

		    rowCounter++;
        }
        }
		catch (Exception ex) {new ShowAlert().alert("Cannot clear transaction, db exception: "+ex.getMessage(),ProductsList5.this,clearButton);return;}

		if (from_id.length()>0)
		{
	        TextView avail_note_label=new TextView(this);
	        avail_note_label.setText("Avail. qty is at scan time");
	        avail_note_label.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
	        avail_note_label.setTextSize(15);
	        avail_note_label.setTypeface(null,Typeface.ITALIC);
	        avail_note_label.setLayoutParams(llp);
		    table_view.addView(avail_note_label);
		}
		// Posted, so it runs after the new rows are laid out.
		ScrollToBottom();
    }
    
    /**
     * Switches to preview mode (bar 25 shown) and lists every non-image transaction property with
     * a non-empty value, then each product with quantity, unit price and line price, then a grand
     * total. Exceptions go up to onClick, which shows them in an alert.
     */
    private void showPreview() throws Exception
    {
		LinearLayout ll15=(LinearLayout)findViewById(R.id.ButtonsLayout15);
		LinearLayout ll25=(LinearLayout)findViewById(R.id.ButtonsLayout25);
		TextView tv=(TextView)findViewById(R.id.ProductListTitle5);
		ll15.setVisibility(View.GONE);
		ll25.setVisibility(View.VISIBLE);
		tv.setText("Sales Ticket Preview");
		
		// Used only for row colours here; ids is left as the last showCart built it, so Submit
		// from the preview still sees the cart's item count.
		rowCounter=0;
		
		LinearLayout table_view = (LinearLayout) findViewById(R.id.TableLayout5);
        LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    llp.setMargins(dip(this,2),dip(this,2),dip(this,2),dip(this,2));
		LinearLayout.LayoutParams llp5=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    llp5.setMargins(dip(this,1),dip(this,1),dip(this,1),dip(this,20));
		LinearLayout.LayoutParams llp1=new LinearLayout.LayoutParams(dip(this,80),LinearLayout.LayoutParams.WRAP_CONTENT);
	    llp1.setMargins(dip(this,0),dip(this,0),dip(this,10),dip(this,0));
		LinearLayout.LayoutParams llp2=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
	    llp2.setMargins(dip(this,0),dip(this,0),dip(this,10),dip(this,0));
		LinearLayout.LayoutParams llp7=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    llp7.setMargins(dip(this,0),dip(this,0),dip(this,10),dip(this,0));
		LinearLayout.LayoutParams llp4=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dip(this,1));
        llp4.setMargins(dip(this,0),dip(this,2),dip(this,0),dip(this,2));
        
        table_view.removeAllViews();
        
	    // Counts the properties printed, so the divider under them appears only when at least one
	    // was shown.
	    int c_preview=0;
        try {d.doSearch("select prop_name, prop_value from transaction_breakdown_t where prop_type <> 'image'");}
		catch (Exception ex) {throw ex;}
		while (true)
        {
			String[] data;
			try
			{
				data=d.getResult();
			}
			catch (Exception ex) 
			{
				throw ex;
			}
			if (data==null)break;
			
			// Properties with an empty value are skipped.
			if (data[1].equals(""))continue;

			c_preview++;
	        
	 	    TextView prop_name=new TextView(this);
	        prop_name.setText(data[0]);
	        prop_name.setTextAppearance(R.style.FormLabel);
		    prop_name.setLayoutParams(llp);
		    table_view.addView(prop_name);


	 	    TextView prop_value=new TextView(this);
	 	    prop_value.setTextAppearance(R.style.NormalTextLeft);
	 	    prop_value.setSingleLine(false);
	        prop_value.setText(data[1]);
		    prop_value.setLayoutParams(llp5);
		    table_view.addView(prop_value);
        }
        if (c_preview>0)
        {
	        View l=new View(this);
	        l.setLayoutParams(llp4);
	        l.setBackgroundColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
	        table_view.addView(l);
        }
        
        float total=0;
        
        // Columns: 0 ID, 1 product_id, 2 product_name, 3 qty, 4 uom, 5 sale_price.
        try {d.doSearch("select ID, product_id, product_name, qty, uom, sale_price from transaction_products order by t_date");}
		catch (Exception ex) {throw ex;}
		while (true)
        {
			String[] data;
			try
			{
				data=d.getResult();
			}
			catch (Exception ex) 
			{
				throw ex;
			}
			if (data==null)break;
			
			int color;
			if ((rowCounter%2)!=0)color=ContextCompat.getColor(getApplication().getApplicationContext(), R.color.white);
			else color=ContextCompat.getColor(getApplication().getApplicationContext(), R.color.lightbluegray);
			
			LinearLayout ll=new LinearLayout(this);
	        ll.setLayoutParams(llp);
	        ll.setOrientation(LinearLayout.VERTICAL);
	        ll.setBackgroundColor(color);
	        ll.setPadding(dip(this,5),dip(this,5),dip(this,5),dip(this,10));
	        
	        LinearLayout ll1=new LinearLayout(this);
	        ll1.setLayoutParams(llp);
	        ll1.setOrientation(LinearLayout.HORIZONTAL);
	        ll1.setGravity(Gravity.TOP|Gravity.LEFT);
	        ll1.setPadding(dip(this,2),dip(this,2),dip(this,2),dip(this,4));
	        TextView prop_name=new TextView(this);
	        prop_name.setText("ID: ");
	        prop_name.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.teal));
	        prop_name.setTextSize(16);
			prop_name.setTypeface(null,Typeface.BOLD);
	        prop_name.setLayoutParams(llp1);
	        ll1.addView(prop_name);

	        TextView prop_value=new TextView(this);
	        prop_value.setText(data[1]);
	        prop_value.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
	        prop_value.setTextSize(15);
			prop_value.setTypeface(null,Typeface.NORMAL);
	        prop_value.setLayoutParams(llp2);
	        ll1.addView(prop_value);
	        
		    ll.addView(ll1);
	
	        LinearLayout ll2=new LinearLayout(this);
	        ll2.setLayoutParams(llp);
	        ll2.setOrientation(LinearLayout.HORIZONTAL);
	        ll2.setGravity(Gravity.TOP|Gravity.LEFT);
	        ll2.setPadding(dip(this,2),dip(this,2),dip(this,2),dip(this,10));
	        TextView prop_name1=new TextView(this);
	        prop_name1.setText("Item: ");
	        prop_name1.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.teal));
	        prop_name1.setTextSize(16);
			prop_name1.setTypeface(null,Typeface.BOLD);
	        prop_name1.setLayoutParams(llp1);
	        ll2.addView(prop_name1);

	        TextView prop_value1=new TextView(this);
	        prop_value1.setText(data[2]);
	        prop_value1.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
	        prop_value1.setTextSize(15);
			prop_value1.setTypeface(null,Typeface.NORMAL);
	        prop_value1.setLayoutParams(llp2);
	        ll2.addView(prop_value1);
	        
		    ll.addView(ll2);
		    
	        // A qty or sale_price that is not numeric throws here and ends the preview. For
	        // example, qty "3" and sale_price "2.5" give f = 7.5, shown as "3 <uom> @ $2.50" and
	        // "$7.50".
	        float q=Float.parseFloat(data[3]);
	        float p=Float.parseFloat(data[5]);

	        float f=q*p;

	        LinearLayout ll3=new LinearLayout(this);
	        ll3.setLayoutParams(llp);
	        ll3.setOrientation(LinearLayout.HORIZONTAL);
	        ll3.setGravity(Gravity.TOP|Gravity.LEFT);
	        ll3.setPadding(dip(this,2),dip(this,2),dip(this,2),dip(this,10));
	        TextView prop_name2=new TextView(this);
	        prop_name2.setText("Qty: ");
	        prop_name2.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.teal));
	        prop_name2.setTextSize(16);
			prop_name2.setTypeface(null,Typeface.BOLD);
	        prop_name2.setLayoutParams(llp1);
	        ll3.addView(prop_name2);
	        TextView prop_valueq=new TextView(this);
	        prop_valueq.setText(String.format("%s %s @ $%.2f",data[3],data[4],p));
	        prop_valueq.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
	        prop_valueq.setTextSize(15);
			prop_valueq.setTypeface(null,Typeface.NORMAL);
	        prop_valueq.setLayoutParams(llp2);
	        ll3.addView(prop_valueq);        
	        ll.addView(ll3);
	        
	        LinearLayout ll4=new LinearLayout(this);
	        ll4.setLayoutParams(llp);
	        ll4.setOrientation(LinearLayout.HORIZONTAL);
	        ll4.setGravity(Gravity.TOP|Gravity.LEFT);
	        ll4.setPadding(dip(this,2),dip(this,2),dip(this,2),dip(this,10));
	        TextView prop_name3=new TextView(this);
	        prop_name3.setText("Price: ");
	        prop_name3.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.teal));
	        prop_name3.setTextSize(16);
			prop_name3.setTypeface(null,Typeface.BOLD);
	        prop_name3.setLayoutParams(llp1);
	        ll4.addView(prop_name3);

	        TextView prop_value4=new TextView(this);
	        prop_value4.setText(String.format("$%.2f",f));
	        prop_value4.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
	        prop_value4.setTextSize(15);
			prop_value4.setTypeface(null,Typeface.NORMAL);
	        prop_value4.setLayoutParams(llp2);
	        ll4.addView(prop_value4);        
	        ll.addView(ll4);
	        // The total is summed as a float and printed with two decimals.
	        total+=f;
		    
		    table_view.addView(ll);
	    
	        View l=new View(this);
	        l.setLayoutParams(llp4);
	        l.setBackgroundColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
	        table_view.addView(l);

		    rowCounter++;
        }

        LinearLayout ll=new LinearLayout(this);
        ll.setLayoutParams(llp);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.TOP|Gravity.LEFT);
        ll.setPadding(dip(this,2),dip(this,2),dip(this,2),dip(this,10));
        TextView prop_name=new TextView(this);
        prop_name.setText("Total: ");
        prop_name.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.teal));
        prop_name.setTextSize(16);
		prop_name.setTypeface(null,Typeface.BOLD);
        prop_name.setLayoutParams(llp1);
        ll.addView(prop_name);

        TextView prop_value=new TextView(this);
        prop_value.setText(String.format("$%.2f",total));
        prop_value.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.black));
        prop_value.setTextSize(15);
		prop_value.setTypeface(null,Typeface.NORMAL);
        prop_value.setLayoutParams(llp2);
        ll.addView(prop_value);
        
        table_view.addView(ll);
        // The preview scrolls to the top, unlike the cart, which scrolls to the bottom.
        scroller.post(new Runnable()
        {
    	    @Override
            public void run() 
    	    {
        	    scroller.fullScroll(ScrollView.FOCUS_UP);
  	        }
        });
    }

    /**
     * Shared by all Properties buttons; the clicked view's id tells OpenProperties which row it
     * is.
     */
    private OnClickListener propListener = new OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
        	OpenProperties(v);
	    }
    };
    
    /**
     * Shared by all Delete buttons; the view id carries the row index plus 1000.
     */
    private OnClickListener trashcanListener = new OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
        	DeleteItem(v);
	    }
    };

	/**
	 * Dispatches clicks from the fixed layout buttons by view id; row buttons use the two
	 * listeners above.
	 */
	public void onClick(View v)
	{
    	int id=v.getId();
    	
    	if (id==R.id.ClearButton5)
    	{
    		Intent intent;
    		try
    		{
    			// Files are cleaned up first, then the four transaction tables are emptied in this
    			// order. If any step throws, an alert is shown and the screen stays; steps already
    			// done are not undone.
    			FilesManager.RemoveAllFilesExcept(null,getFilesDir());
	        	d.doUpdate("delete from transaction_breakdown_p");
	        	d.doUpdate("delete from transaction_products");
	        	d.doUpdate("delete from transaction_breakdown_t");
	        	d.doUpdate("delete from transactions");
    		}
    		catch (Exception ex) 
    		{
    			new ShowAlert().alert("Cannot clear transaction, db exception: "+ex.getMessage(),ProductsList5.this,v);
    			return;
    		}
    		
    		intent = new Intent(this,SelectAction1.class);
    		// With CLEAR_TOP, when SelectAction1 is already in the task, the activities above it
    		// are finished.
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    	}
        else if (id==R.id.AddButton5)
	    {
			Intent intent;
			intent = new Intent(this,ScanMenu3.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	    }
        else if (id==R.id.SubmitButton5 || id==R.id.SubmitButton25)
	    {
        	// ids reflects the last showCart, so an empty map means nothing was listed to submit.
        	if (ids.size()==0)
        	{
        		new ShowAlert().alert("Please add item(s) to transaction",ProductsList5.this,v);
	    		return;
        	}
            SubmitTransaction();
        }
		else if (id==R.id.ScanButton5)
		{
			doScan();
		}
		else if (id==R.id.PreviewButton5)
		{
			// Errors from the preview are shown to the user instead of escaping from onClick.
			try {showPreview();}
			catch (Exception ex) {new ShowAlert().alert("Error showing preview: "+ex.getMessage(),this,v);}
		}
		else if (id==R.id.CancelButton25)
		{
			try {showCart();}
			catch (Exception ex) {new ShowAlert().alert("Error showing items in transaction: "+ex.getMessage(),this,v);}
		}
    }
    
    /**
     * Passes through three gates in order: location permission, required properties filled, and no
     * submit already running. When permission is missing, an explanation dialog leads to the
     * system request, and once it is granted onRequestPermissionsResult calls this method again.
     * On success it shows progress and asks for a location, and the flow continues in
     * GotLocationData.
     */
    private void SubmitTransaction()
    {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			permissions=new String[1];
			permissions[0]=Manifest.permission.ACCESS_FINE_LOCATION;
 	    	// commit writes synchronously, so reqCode is stored before the permission dialog can
 	    	// return.
 	    	SharedPreferences.Editor editor = prefs.edit();
    		editor.putInt("reqCode",LOCATION);
    		editor.commit();

    		String title="Location Permission Is Required";
    		String message="QR Inventory  needs a location permission in order to record GPS location of the transactions. After you dismiss this dialog, you will be shown location permission request dialog - please grant this permission.";
    		ShowAlertDialog(title,message);
    		return;
		}

		if (required_not_filled>0)
		{
			new ShowAlert().alert("Please fill out all required properties before submitting transaction. Items that need to have properties filled out have a form icon next to the Properties button.",ProductsList5.this, clearButton);
			return;
		}
    	// Guards against a double tap starting two submits.
    	if (pDialog==null && !submit_clicked)
		{
    		submit_clicked=true;
			pDialog=new CustProgress(this);
			pDialog.setMessage("Getting Location...");
			pDialog.showDialog();
			
			m=new GPSLocationManager(this);
			m.SetListener(this);
			m.GetLocation();
		}
    }

	/**
	 * Converts dp to pixels using the screen density, rounding to the nearest pixel. For example,
	 * at density 2.75, 10dp gives 27.5 + 0.5 = 28.0, which is 28px.
	 */
	private int dip(Context context, int dp)
	{
	    float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dp * scale + 0.5f);
	}

	/**
	 * Subtracting 500 recovers the row index. The product row is read and its id, name, group
	 * (empty when null) and type ("product" when null) are stored in prefs before
	 * ProductProperties4 is started.
	 */
	private void OpenProperties(View v)
	{
        int id=v.getId()-500;
        
        String productID=ids.get(id);
        // sqlEscapeString quotes the ID as an SQL string literal.
        String query2="select product_id, product_name, product_type, product_group from transaction_products where ID="+DatabaseUtils.sqlEscapeString(productID);
        try
        {
	        d.doSearch(query2);
	        String[] result=d.getResult();
	        // Only one row is needed, so the cursor is closed right away, before the prefs are
	        // written.
	        d.closeCursor();
	        if (result==null)
			{
				new ShowAlert().alert("Cannot find clicked item",this,v);
				return;
			}
			SharedPreferences.Editor editor = prefs.edit();
        	editor.putString("productID",result[0]);
        	editor.putString("productName",result[1]);

			if (result[3]!=null)editor.putString("productGroup",result[3]);
			else editor.putString("productGroup","");

			if (result[2]!=null)editor.putString("productType",result[2]);
            else editor.putString("productType","product");
        	editor.commit();
        }
        catch (Exception ex) 
        {
        	new ShowAlert().alert("Cannot open properties, db exception: "+ex.getMessage(),ProductsList5.this,v);
    		return;
        }
        
    	Intent intent=new Intent(ProductsList5.this,ProductProperties4.class);
    	startActivity(intent);
	 }

	/**
	 * Subtracting 1000 recovers the row index. The property rows are deleted before the product
	 * row that they reference by trans_product_id. If that was the last listed item, the app
	 * returns to SelectAction1; otherwise showCart rebuilds the list so that row indexes and ids
	 * are renumbered.
	 */
	private void DeleteItem(View view)
	{
        int id=view.getId()-1000;
        
        String productID=ids.get(id);
        String query1="delete from transaction_breakdown_p where trans_product_id="+DatabaseUtils.sqlEscapeString(productID);
        String query2="delete from transaction_products where ID="+DatabaseUtils.sqlEscapeString(productID);

        try
        {
        	d.doUpdate(query1);
        	d.doUpdate(query2);
        }
        catch (Exception ex)
        {
    		new ShowAlert().alert("Cannot delete item, db exception: "+ex.getMessage(),ProductsList5.this,view);
    		return;
        }
        
        // ids still holds the count from before the delete, so a size of 1 or less means the list
        // is now empty.
        if (ids.size()<=1)
        {
        	Intent intent;
        	intent = new Intent(this,SelectAction1.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
		}
        else
        {
			try {showCart();}
			catch (Exception ex) {new ShowAlert().alert("Cannot load items in transaction: "+ex.getMessage(),ProductsList5.this,clearButton);}
        }
	}

	/**
	 * Location callback: stores the coordinates and city, then branches on HasImages. 2 is an
	 * error, so the dialog is closed, an alert is shown and a retry is allowed; 1 uploads images
	 * first; 0 submits directly.
	 */
	public void GotLocationData(double lat, double lon, String loc,boolean gotLocation)
	{
        latitude=lat;
        longitude=lon;
        city=loc;
        m=null;
        int hasImages=HasImages();
        if (hasImages==2)
        {
        	error="Error checking for images";
        	pDialog.dismissDialog();
        	pDialog=null;
        	new ShowAlert().alert(error,ProductsList5.this,clearButton);
        	submit_clicked=false;
        	return;
        }
        else if (hasImages==1)
        {
        	SendImages();
        	return;
        }
        SubmitTransaction2();
	}

    /**
     * Runs DoSendImages on a new thread and then posts ImagesDone to the main thread. error is
     * cleared first so that only a failure from this step is seen.
     */
    private void SendImages()
    {
    	error="";
		pDialog.setMessage("Uploading Images...");
		
		new Thread()
		{
			public void run()
			{
				DoSendImages();
				mHandler.post(new Runnable()
				{
					public void run()
					{
						ImagesDone();
					}
				});
			}
		}.start();
    }
    
    /**
     * Runs on a worker thread. It gathers every non-empty image prop_value from both property
     * tables and hands the list to gd.SendImageData. Each failure records a message in error and
     * returns. gd is created here so that MakeXML can later read gd.filedata.
     */
    private void DoSendImages()
    {
    	gd=new GoogleDrive_2(this);
		try  {gd.getToken();} 
		catch (Exception ex) {error=ex.getMessage();	return;}
		
		ArrayList<String> image_names=new ArrayList<>();
        try
        {
            d.doSearch("select prop_value from transaction_breakdown_t where prop_type='image' and prop_value is not NULL and prop_value != ''");
            while (true)
            {
                String[] data;
			    try {data=d.getResult();}
        		catch (Exception ex) {throw ex;}
		        if (data==null)break;
		        image_names.add(data[0]);
	        }
	        
            d.doSearch("select prop_value from transaction_breakdown_p where prop_type='image' and prop_value is not NULL and prop_value != ''");
            while (true)
            {
                String[] data;
			    try {data=d.getResult();}
        		catch (Exception ex) {throw ex;}
		        if (data==null)break;
		        image_names.add(data[0]);
	        }
        }
        catch (Exception ex)
        {
        	error="Error retreiving image files: "+ex.getMessage();
            return;
        }
        
        // With no image names found, it returns with error still empty, so the submit goes ahead.
        if (image_names.size()==0)return;
        
        try {gd.SendImageData(image_names);}
        catch (Exception ex) {error="Error uploading images: "+ex.getMessage();}
    }
    
    /**
     * Runs on the main thread after the image step; an error ends the submit, otherwise the
     * transaction is sent.
     */
    private void ImagesDone()
    {
		if (!error.equals(""))
		{
			pDialog.dismissDialog();
			pDialog=null;
			new ShowAlert().alert(error,ProductsList5.this,clearButton);
			submit_clicked=false;
			return;
		}
		SubmitTransaction2();
    }
    
    /**
     * Clears xmlBody and error, then on a new thread builds the XML and posts it only when
     * building left no error. The dismissal of the dialog and TransactionDone are always posted
     * back to the main thread. pDialog must still be open here, which both callers ensure.
     */
    private void SubmitTransaction2()
    {
    	xmlBody="";
		error="";
		pDialog.setMessage("Submitting Transaction...");
		
		new Thread()
		{
			public void run()
			{
				MakeXML();
				if (error.equals(""))doSubmitTransaction();
				mHandler.post(new Runnable()
				{
					public void run()
					{
						pDialog.dismissDialog();
						pDialog=null;
						TransactionDone();
					}
				});
			}
		}.start();
    }
    
    /**
     * Returns 1 when either property table holds a non-empty image value, 0 when neither does, and
     * 2 when a count row is missing or a query throws. The transaction table is checked first; for
     * example, counts of 0 and then 3 return 1 from the second query.
     */
    private int HasImages()
    {
        try
        {
            d.doSearch("select count(*) from transaction_breakdown_t where prop_type='image' and prop_value is not NULL and prop_value != ''");
            String[] result=d.getResult();
            d.closeCursor();
            if (result==null)return 2;
            if (Integer.parseInt(result[0])>0)return 1;
            
            d.doSearch("select count(*) from transaction_breakdown_p where prop_type='image' and prop_value is not NULL and prop_value != ''");
            result=d.getResult();
            d.closeCursor();
            if (result==null)return 2;
            if (Integer.parseInt(result[0])>0)return 1;
            return 0;
        }
        catch (Exception ex)
        {
        	return 2;
        }
    }
    
    /**
     * Builds the request in this order: XML header, Transaction with location, fields from the
     * transactions row, one TransactionProperty per non-empty property, then one Product per
     * transaction_products row with its ProductProperty children. Text values are escaped with
     * htmlEncode; ids, types and numbers are inserted as they are.
     */
    private void MakeXML()
    {
        SharedPreferences prefs = getSharedPreferences("QRIPrefs",MODE_PRIVATE);
        String warehouse_id, in_out, transaction_type, trans_type_id, from_type, to_type, from_id, to_id;
        String current_product_id="";

        String login=prefs.getString("login","");
        // Without a login, it stops before writing anything, leaving xmlBody empty and error set.
        if (login.length()==0)
        {
			error="Cannot get login info";
            return;
		}
		xmlBody="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n";
		xmlBody+="<Transaction>\n";
		xmlBody+="<longitude>"+longitude+"</longitude>\n";
		xmlBody+="<latitude>"+latitude+"</latitude>\n";
		xmlBody+="<loccity>"+TextUtils.htmlEncode(city)+"</loccity>\n";
        try
        {
            d.doSearch("select warehouse_id,in_or_out,transaction_type,trans_type_id, from_type, to_type, from_id, to_id from transactions");
            // Only the first row of transactions is used.
            String[] result=d.getResult();
            d.closeCursor();
            if (result==null)
            {
				error="No active transactions found";
                return;
			}
			warehouse_id=result[0];
			in_out=result[1];
			transaction_type=result[2];
			trans_type_id=result[3];
			from_type=result[4];
			to_type=result[5];
			from_id=result[6];
			to_id=result[7];
			
			xmlBody+="<warehouse_id>"+warehouse_id+"</warehouse_id>\n";
			xmlBody+="<login>"+TextUtils.htmlEncode(login)+"</login>\n";
			xmlBody+="<in_out>"+in_out+"</in_out>\n";
			xmlBody+="<transaction_type>"+TextUtils.htmlEncode(transaction_type)+"</transaction_type>\n";
			xmlBody+="<trans_type_id>"+trans_type_id+"</trans_type_id>\n";
			xmlBody+="<from_type>"+from_type+"</from_type>\n";
			xmlBody+="<to_type>"+to_type+"</to_type>\n";
			xmlBody+="<from_id>"+TextUtils.htmlEncode(from_id)+"</from_id>\n";
			xmlBody+="<to_id>"+TextUtils.htmlEncode(to_id)+"</to_id>\n";
        }
        catch (Exception ex) {error="Database exception 1: "+ex.getMessage();return;}
        
        try
        {
            d.doSearch("select prop_name, prop_value, prop_id, prop_type from transaction_breakdown_t");
            while (true)
            {
                String[] data=d.getResult();
                if (data==null) break;
                String value=null;
			    // An image property's value becomes "image::" plus the gd.filedata entry for its
			    // local name; while gd or filedata is null the value stays null and the property
			    // is skipped.
			    if (data[3].equals("image"))
			    {
				    if (gd!=null && gd.filedata!=null)value="image::"+gd.filedata.get(data[1]);
			    }
			    else value=data[1];
			    
			    if (value==null || value.length()==0)continue;

				xmlBody+="<TransactionProperty>\n";
				xmlBody+="<tprop_name>"+TextUtils.htmlEncode(data[0])+"</tprop_name>\n";
				xmlBody+="<tprop_value>"+TextUtils.htmlEncode(value)+"</tprop_value>\n";
				xmlBody+="<tprop_id>"+data[2]+"</tprop_id>\n";
				xmlBody+="<tprop_type>"+data[3]+"</tprop_type>\n";
				xmlBody+="</TransactionProperty>\n";
            }
        }
        catch (Exception ex) {error="Database exception 2: "+ex.getMessage();return;}
        
        try
        {
            // The LEFT JOIN yields one row per product and property pair, or one row with null
            // property columns for a product without properties. Ordering by ID groups each
            // product's rows together. For example, product A with two properties and product B
            // with none give rows A, A, B, which produce A with two properties, its closing tag,
            // then B.
            d.doSearch("select transaction_products.ID, transaction_products.product_id,transaction_products.qty,transaction_products.orig_trans_id,transaction_breakdown_p.prop_name,transaction_breakdown_p.prop_value,transaction_breakdown_p.prop_id,transaction_breakdown_p.prop_type, transaction_breakdown_p.prop_rel from transaction_products LEFT JOIN transaction_breakdown_p  on transaction_products.ID=transaction_breakdown_p.trans_product_id order by transaction_products.ID");
            while (true)
            {
                String[] data=d.getResult();
                if (data==null) break;
			    // current_product_id starts as "", so the first row never emits a closing tag.
			    if (!data[0].equals(current_product_id))
			    {
				    if (current_product_id.length()>0)xmlBody+="</Product>\n";
				    xmlBody+="<Product>\n";
				    xmlBody+="<ID>"+data[0]+"</ID>\n";
				    xmlBody+="<product_id>"+TextUtils.htmlEncode(data[1])+"</product_id>\n";
				    xmlBody+="<qty>"+data[2]+"</qty>\n";
				    xmlBody+="<orig_trans_id>"+data[3]+"</orig_trans_id>\n";
				    current_product_id=data[0];
			    }
			    
			    // A null prop_name comes from the join when a product has no properties; the
			    // Product element is still written.
			    if (data[4]==null || data[4].length()<=0)continue;
			    
			    String value=null;
			    if (data[7].equals("image"))
			    {
				    if (gd!=null && gd.filedata!=null)value="image::"+gd.filedata.get(data[5]);
			    }
			    else value=data[5];
			    
			    if (value==null || value.length()==0)continue;

				xmlBody+="<ProductProperty>\n";
				xmlBody+="<pprop_name>"+TextUtils.htmlEncode(data[4])+"</pprop_name>\n";
				xmlBody+="<pprop_value>"+TextUtils.htmlEncode(value)+"</pprop_value>\n";
				xmlBody+="<pprop_id>"+data[6]+"</pprop_id>\n";
				xmlBody+="<pprop_type>"+data[7]+"</pprop_type>\n";
				xmlBody+="<pprop_rel>"+data[8]+"</pprop_rel>\n";
				xmlBody+="</ProductProperty>\n";
            }
            // Closes the last Product, if there was one.
            if (current_product_id.length()>0)xmlBody+="</Product>\n";
        }
        catch (Exception ex) {error="Database exception 3: "+ex.getMessage();return;}
		xmlBody+="</Transaction>\n</root>";
    }

    /**
     * Runs on a worker thread. It picks the server action from transaction_type, posts xmlBody,
     * and parses the reply with TransactionResultHandler. For each product in h.xmlData, "OK"
     * deletes that product locally and may add a below-zero note, while any other reply counts an
     * error and adds its text to message. Only when no product failed are the transaction-level
     * rows deleted too.
     */
    private void doSubmitTransaction()
    {
 		String[] result;
		PostXML xml;
		String enter_code_url=getSharedPreferences("QRIPrefs",MODE_PRIVATE).getString("EnterCodeURL","");

        try
        {
            d.doSearch("select transaction_type from transactions");
            result=d.getResult();
            d.closeCursor();
            if (result==null)
            {
				error="No active transactions found";
                return;
			}
        }
        catch (Exception ex)
        {
			error="DB error getting current transaction: "+ex.getMessage();
            return;
        }
        String action;
        
        // Each group of transaction types has its own action path; any other type uses
        // submit_transaction2.
        if (result[0].equals("Build Assembly") || result[0].equals("Add To Assembly") || result[0].equals("Remove From Assembly"))action="submit_assembly";
        else if (result[0].equals("Add To Multiple Assemblies"))action="submit_assembly_multiple";
        else if (result[0].equals("Crib Items Inventory Request") || result[0].equals("Purchase Order Request"))action="submit_request";
		else if (result[0].equals("Receive Lots"))action="submit_lots";
        else if (result[0].equals("Bulk Assets Entry"))action="submit_bulk_assets";
        else action="submit_transaction2";
        
        String url;
        // When EnterCodeURL does not start with "http" (including when it is empty), a fixed
        // default server path with "QRInventoryWebv2" is used; otherwise the stored base is used
        // with "/QRInventoryWeb/" and the action. For "Receive Lots" that gives the base plus
        // "/QRInventoryWeb/submit_lots".
        if (!enter_code_url.startsWith("http"))url="https://inventory-server.example:8443/QRInventoryWebv2/"+action;
        else url=enter_code_url+"/QRInventoryWeb/"+action;

        xml=new PostXML(url,xmlBody,"xml");
        try {xml.post();}
        catch (Exception ex)
        {
            // The connection is closed before returning on a failed post, and likewise after a
            // parse error or after success.
            xml.disconnect();
			error="Error getting info from the server: "+ex.getMessage();
            return;
        }
        TransactionResultHandler h=new TransactionResultHandler();
        GenericParser p=new GenericParser(xml.in,h);
        try {p.parse();}
        catch  (Exception ex)
        {
        	xml.disconnect();
			error="Error parsing server response: "+ex.getMessage();
            return;
        }
        xml.disconnect();
        // An error reported by the server stops processing before anything is deleted locally.
        if (h.error.trim().length()>0)
        {
			error="received error from server: "+h.error.trim();
            return;
        }
        message="";
        String[] data;
        int c_errors=0;
		lastTransactionID=h.lastTransactionID.trim();
        // Keys are transaction_products IDs, used in the WHERE clauses below. Each product
        // accepted with "OK" is removed locally, so a resubmit sends only the products that
        // failed.
        for(Map.Entry<String,String> entry : h.xmlData.entrySet())
		{
			String pid=entry.getKey();
			String response=entry.getValue();
			// An entry in belowZeroQty means the server reported that this product's quantity fell
			// below zero.
			String new_qty=h.belowZeroQty.get(pid);
			
			if (response.equals("OK"))
			{
				if (new_qty!=null)
				{
					String qry="select product_name from transaction_products where ID="+DatabaseUtils.sqlEscapeString(pid);
			        try
			        {
			            d.doSearch(qry);
			            data=d.getResult();
			            d.closeCursor();
			            // A product that can no longer be found stops the whole loop with error
			            // set; products already deleted stay deleted.
			            if (data==null || data[0]==null)
			            {
							error="Cannot find product transaction with id "+pid;
				            return;
						}
						message+="Note: Qty of item "+data[0]+" fell below zero to  "+new_qty+"\n";
			        }
			        catch (Exception ex)
			        {
			        	error="received database exception: "+ex.getMessage();
			        	return;
			        }
				}
		        try
		        {
		        	String qry="delete from transaction_breakdown_p where trans_product_id="+DatabaseUtils.sqlEscapeString(pid);
		        	d.doUpdate(qry);
		        	qry="delete from transaction_products where ID="+DatabaseUtils.sqlEscapeString(pid);
		        	d.doUpdate(qry);
		        }
		        catch (Exception ex)
		        {
		        	error="received database exception deleting products from transaction: "+ex.getMessage();
		        	return;
		        }
			}
			else
			{
				String qry="select product_name from transaction_products where ID="+DatabaseUtils.sqlEscapeString(pid);
		        try
		        {
		            d.doSearch(qry);
		            data=d.getResult();
		            d.closeCursor();
		            if (data==null || data[0]==null)
		            {
						error="Cannot find product transaction with id "+pid;
			            return;
					}
					c_errors++;
					message+="Error submitting transaction for "+data[0]+": "+response+"\n";
		        }
		        catch (Exception ex)
		        {
		        	error="received database exception deleting products from transaction: "+ex.getMessage();
		        	return;
		        }
			}
		}
		// Failed products are kept together with the transaction header and its properties, so the
		// user can correct them and resubmit.
		if (c_errors>0)
		{
			message+="\n\nProducts with errors were not deleted from the current transaction - you can try to correct the error and resubmit, or clear the transaction.";
			success=false;
		}
		else
		{
			try
	        {
		        // Every returned product succeeded and was already deleted in the loop, so the
		        // transaction-level rows are removed as well.
		        d.doUpdate("delete from transaction_breakdown_t");
		        d.doUpdate("delete from transactions");
	        }
	        catch (Exception ex)
	        {
	        	error="received database exception deleting transaction: "+ex.getMessage();
	        	return;
	        }
			message+="Transaction was submitted successfully!";
			success=true;
		}
    }
    
    /**
     * Runs on the main thread. On error it alerts and allows another submit; otherwise it stores
     * message, lastTransactionID, success and showpdf=false in prefs, committed synchronously,
     * before starting Success6.
     */
    private void TransactionDone()
    {
    	if (!error.equals(""))
		{
			new ShowAlert().alert(error,ProductsList5.this,clearButton);
			submit_clicked=false;
			return;
		}
		Intent intent = new Intent(ProductsList5.this,Success6.class);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("message",message);
    	editor.putString("lastTransactionID",lastTransactionID);
    	editor.putBoolean("success",success);
    	editor.putBoolean("showpdf",false);
    	editor.commit();
		startActivity(intent);    	
    }
    
    /**
     * Writes the quantity to the transaction_products row whose index is the field's id. The float
     * is turned into text with Float.toString, so typing 3 stores "3.0" and typing 2.5 stores
     * "2.5". The caller ignores the return value.
     */
    private boolean changeQty(Float qty, EditText et)
    {
		String qry;
        Integer id=et.getId();

		String productID=ids.get(id);
        qry="update transaction_products set qty=\""+qty+"\" where ID="+DatabaseUtils.sqlEscapeString(productID);
        try {d.doUpdate(qry);}
        catch (Exception ex)
        {
    		new ShowAlert().alert("Cannot update qty, db exception: "+ex.getMessage(),ProductsList5.this,et);
    		return false;
        }
        return false;
    }

    /**
     * Routes NDEF tags with text/plain content to this activity while it is in the foreground. The
     * PendingIntent uses SINGLE_TOP so that tags arrive in onNewIntent, and it is mutable because
     * the system adds the tag extras to it.
     */
    public void setupForegroundDispatch(final Activity activity)
    {
    	android.content.Intent filteredIntent=new android.content.Intent(activity.getApplicationContext(), activity.getClass());
		filteredIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
		final PendingIntent pendingIntent=PendingIntent.getActivity(activity.getApplicationContext(),0,filteredIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE); 

		IntentFilter[] filters=new IntentFilter[1];
		// The empty tech list leaves the intent filter as the only matching rule.
		String[][] techList=new String[][] {};

		filters[0]=new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		filters[0].addCategory(Intent.CATEGORY_DEFAULT);
		try 
		{
			// addDataType throws only for a malformed MIME type, so the exception is ignored.
			filters[0].addDataType("text/plain");
		}
		catch (Exception e)
		{
		}

		adapter.enableForegroundDispatch(activity,pendingIntent,filters,techList);
	}

	/**
	 * Must be paired with setupForegroundDispatch; it is called from onPause.
	 */
	public void stopForegroundDispatch(final Activity activity)
	{
		adapter.disableForegroundDispatch(activity);
	}
    
    /**
     * Accepts only NDEF_DISCOVERED intents with type text/plain. It decodes the first well-known
     * Text record from the cached NDEF message, and a non-empty result opens ProgressScreen with
     * the text as SCAN_RESULT and UPC_OR_ID set to "UPC". Unlike the camera path, this activity
     * stays open.
     */
    private void handleIntent(Intent intent)
    {
   		if (intent==null || intent.getAction()==null || !intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED))return;
        if (!intent.getType().equals("text/plain"))return;
        
        Tag tag=intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		Ndef mndef=Ndef.get(tag);

		if (mndef==null)
		{
			new ShowAlert().alert("This tag is not ndef formatted",ProductsList5.this,clearButton);
			return;
		}
		NdefRecord[] records=mndef.getCachedNdefMessage().getRecords();
		String text=null;
		for (NdefRecord msg:records)
		{
			// Non-Text records are skipped; the loop stops at the first Text record even if
			// decoding it fails, leaving text null.
			if (msg.getTnf()!=NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(msg.getType(),NdefRecord.RTD_TEXT))continue;
			final byte[] payload=msg.getPayload();
			//Get the Text Encoding
			String textEncoding=((payload[0]&128)==0)?"UTF-8":"UTF-16";
			
			//Get the Language Code length (low 6 bits of the status byte)
        	int languageCodeLength=payload[0]&0x3F;
        	// The text starts after the status byte and the language code. For example, a status
        	// byte of 0x02 with language "en" gives offset 3 and length payload.length - 3.
        	try {text=new String(payload,languageCodeLength+1, payload.length-languageCodeLength-1, textEncoding);}
        	catch (Exception ex) {}
			break;
	    }
		if (text!=null && text.length()>0)
		{
			Intent intent2=new Intent(ProductsList5.this,ProgressScreen.class);
			intent2.putExtra("com.lanvelix.SCAN_RESULT",text);
			intent2.putExtra("com.lanvelix.UPC_OR_ID","UPC");
			startActivity(intent2);
		}
    }

 	/**
 	 * Camera permission is checked the same way as location permission, and
 	 * onRequestPermissionsResult calls this method again once it is granted. It then launches
 	 * MyCaptureActivity explicitly with the SCAN action, this app's package, and a scan box of 400
 	 * by 300 dp converted to pixels; the result comes back to onActivityResult.
 	 */
 	private void doScan()
 	{
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			permissions=new String[1];
			permissions[0]=Manifest.permission.CAMERA;
 	    	SharedPreferences.Editor editor = prefs.edit();
    		editor.putInt("reqCode",QR_SCAN);
    		editor.commit();

    		String title="Camera Permission Is Required";
    		String message="QR Inventory  needs a camera permission in order to scan barcodes / QR codes. After you dismiss this dialog, you will be shown camera permission request dialog - please grant this permission.";
    		ShowAlertDialog(title,message);
    		return;
		}
    	Intent intent=new Intent(getApplicationContext(),MyCaptureActivity.class);
		intent.setAction(SCANNER);
		intent.setPackage(PACKAGE);
		// The extra's key and value are the same constant.
		intent.putExtra(SCAN_MODE,SCAN_MODE);
		
		intent.putExtra("SCAN_WIDTH",dip(this,400));
		intent.putExtra("SCAN_HEIGHT",dip(this,300));
		
		startActivityForResult(intent,QR_SCAN);
 	}
	private static final String PACKAGE="com.lanvelix.qrinventory";
	private static final String SCANNER="com.google.zxing.client.android.SCAN";
	private static final String SCAN_MODE="SCAN_MODE";

	/**
	 * requestCode is not checked; any OK result is treated as a scan. Values starting with "http"
	 * keep only the text after the last "/", so a URL whose path ends in /ABC123 becomes ABC123.
	 * When "/" is missing or only at index 0 the value is left as it is. Afterwards this screen
	 * finishes; results that are not OK do nothing.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (resultCode==RESULT_OK)
        {
	        String scanResult=intent.getStringExtra("SCAN_RESULT");
	        Intent intent2=new Intent(ProductsList5.this,ProgressScreen.class);
	        if (scanResult.toLowerCase().startsWith("http"))
	        {
		        int pos=scanResult.lastIndexOf("/");
		        if (pos>0)scanResult=scanResult.substring(pos+1);
	        }
	        
	        intent2.putExtra("com.lanvelix.SCAN_RESULT",scanResult);
	        startActivity(intent2);
	        finish();
        }
    }
    
	/**
	 * Explains why a permission is needed; pressing OK closes the dialog and then calls
	 * AskForPermission, so the system prompt follows the explanation.
	 */
	private void ShowAlertDialog(String title, String message)
	{
		AlertDialog ad=new AlertDialog.Builder(this).create();
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				AskForPermission();
			}
		});
		ad.show();
	}
	
	/**
	 * Uses the request code saved in prefs, LOCATION or QR_SCAN, and the permissions array set
	 * just before the dialog.
	 */
	private void AskForPermission()
	{
		int reqCode=prefs.getInt("reqCode",0);
		ActivityCompat.requestPermissions(this,permissions,reqCode);
	}
	
	/**
	 * An empty result, as when the request is interrupted, or any denial shows the same alert.
	 * When everything is granted, the action is resumed from the reqCode saved in prefs, not from
	 * the requestCode parameter; SubmitTransaction and doScan check the permission again
	 * themselves.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
		if (grantResults.length==0)
		{
			new ShowAlert().alert("You need camera permission to scan barcodes, and location permission to capture GPS location of the transaction. Please enable these permissions in the QR Inventory app permissions setting before continuing. Settings->App Manager->QR Inventory->permissions.", ProductsList5.this, clearButton);
			return;
		}
		
		for(int i=0;i<grantResults.length;i++)
		{
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
			{
				new ShowAlert().alert("You need camera permission to scan barcodes, and location permission to capture GPS location of the transaction. Please enable these permissions in the QR Inventory app permissions setting before continuing. Settings->App Manager->QR Inventory->permissions.", ProductsList5.this, clearButton);
				return;
			}
		}
		int reqCode=prefs.getInt("reqCode", 0);
		switch (reqCode)
		{
			case LOCATION:
				SubmitTransaction();
				break;
			case QR_SCAN:
				doScan();
				break;
			default:
				new ShowAlert().alert("Unknown request code, please repeat the action again.", ProductsList5.this, clearButton);
                break;
		}
    }
	
	/**
	 * Posted so that the scroll runs after the new rows are measured; scrolling at once would stop
	 * short of the new bottom. The last qty field then gets focus.
	 */
	private void ScrollToBottom()
	{
		scroller.post(new Runnable()
		{
			public void run() 
			{
				scroller.fullScroll(ScrollView.FOCUS_DOWN);
    			if (lastEdit!=null)lastEdit.requestFocus();
			}
		});
	}
}
