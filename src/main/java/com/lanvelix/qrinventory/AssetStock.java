/*
 * Lets the user search stock by keywords and lists what the server returns, grouped by asset name.
 * A button click checks the keywords, shows a progress dialog, and starts a worker thread that
 * runs DoSearch: it posts the login and keywords as a form, then parses the XML reply into
 * recordHandler. The worker then posts back to the main thread, which dismisses the dialog and
 * calls SearchDone, which either shows an alert or runs Show to rebuild the list. The fields error
 * and recordHandler are written on the worker thread and read only after that post. The database
 * helper is opened and closed with the activity's visibility.
 */
package com.lanvelix.qrinventory;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;
import java.util.HashMap;

public class AssetStock extends Activity implements View.OnClickListener {
	Button button;
	/**
	 * An empty string means the last search succeeded; any other value is the message SearchDone
	 * shows in an alert.
	 */
	String error;
	EditText editKeywords;
    /**
     * Non-null only while a search is running; onClick uses it to ignore further clicks, and the
     * posted runnable clears it.
     */
    CustProgress progressDialog;
    Handler uiHandler;
    /**
     * Replaced by each search; its list holds one map per record with the keys name, location, qty
     * and ids, which Show reads.
     */
    MultiRecordHandler recordHandler;
    DataBaseHelper database;
    LinearLayout mLayout;
    ScrollView scroller;
    SharedPreferences prefs;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	setContentView(R.layout.activity_asset_stock);
	prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
    mLayout = (LinearLayout) findViewById(R.id.AssetStock_Layout);
    scroller = (ScrollView) findViewById(R.id.AssetStock_Scroll);
	button = (Button)findViewById(R.id.AssetStock_Button);
	button.setOnClickListener(this);
	editKeywords = (EditText)findViewById(R.id.AssetStock_Keywords);
    // Bound to the main looper so the worker thread can hand its result back to code that touches
    // views.
    uiHandler = new Handler(Looper.getMainLooper());
    recordHandler = null;
    progressDialog = null;
    // onStop closes the helper and sets it to null, and onStart reopens it, so it is open only
    // while the activity is visible.
    database = new DataBaseHelper(this);
    database.openDatabase();
}

@Override
public void onDestroy() {
	super.onDestroy();
	// Usually already null here because onStop closed it first.
	if(database != null){
		database.closeDatabase();
		database = null;
	}
}

@Override
public void onStart(){
	super.onStart();
	// The null check avoids opening a second helper on the first start, since onCreate has already
	// opened one.
	if(database == null){
		database = new DataBaseHelper(this);
		database.openDatabase();
	}		
}

@Override
public void onStop(){
	super.onStop();
	if(database != null){
		database.closeDatabase();
		database = null;
	}		
}

/**
 * Rebuilds the result list from recordHandler. A bold heading is added only when a record's name
 * differs from the one before it, so records must arrive sorted by name to be grouped. For
 * example, names A, A, B give two headings, but A, B, A give three. Each record becomes a striped
 * block with LOC., QTY and IDs rows, followed by a 1 dp black divider.
 */
private void Show() {
    LinearLayout.LayoutParams linearParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    linearParams1.setMargins(dip(this,0), dip(this,2), dip(this,0), dip(this,2));
    // Labels get a fixed 60 dp column with a 10 dp gap, values take the remaining width through
    // weight 1, and linearParams4 is the 1 dp high divider.
    LinearLayout.LayoutParams linearParams2 = new LinearLayout.LayoutParams(dip(this,60), LinearLayout.LayoutParams.WRAP_CONTENT);
    linearParams2.setMargins(dip(this,0), dip(this,0), dip(this,10), dip(this,0));
    LinearLayout.LayoutParams linearParams3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    linearParams3.setMargins(dip(this,0), dip(this,0), dip(this,0), dip(this,0));
    LinearLayout.LayoutParams linearParams4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(this,1));
    linearParams4.setMargins(dip(this,0), dip(this,0), dip(this,0), dip(this,0));
	// Clears the earlier results so each search replaces them instead of adding to them.
	mLayout.removeAllViews();
	String[] ids;
	String previousName = null;
	String name;
	String location;
	String qty;
	for(int i = 0; i < recordHandler.list.size(); i++){
		HashMap<String,String> assetStockData = recordHandler.list.get(i);
		name = assetStockData.get("name");
		name = name.trim();	
		location = assetStockData.get("location");
		location = location.trim();	
		qty = assetStockData.get("qty");
		qty = qty.trim();	
		// The ids field is split on "::". For example, "A1::A2" gives A1 next to the label and A2
		// on its own line. An empty field still gives one element, so ids[0] always exists.
		ids = assetStockData.get("ids").trim().split("::");
		if(previousName == null || !name.equals(previousName)){
			previousName = name;
			TextView textView = new TextView(this);
			textView.setText(name);
			textView.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(),R.color.teal));
			textView.setTextSize(17);
			textView.setTypeface(null,Typeface.BOLD);
			textView.setLayoutParams(linearParams1);
			textView.setPadding(dip(this,0), dip(this,5), dip(this,0), dip(this,5));
			mLayout.addView(textView);
		}	
		int color;
		// The stripe follows the overall record index, not the position inside a group, so the
		// alternation carries on across headings.
		if(i % 2 == 0)
			color = ContextCompat.getColor(getApplication().getApplicationContext(),R.color.lightbluegray);
		else
			color = ContextCompat.getColor(getApplication().getApplicationContext(),R.color.white);
        LinearLayout vLayout = new LinearLayout(this);
        vLayout.setLayoutParams(linearParams1);
        vLayout.setOrientation(LinearLayout.VERTICAL);
        vLayout.setBackgroundColor(color);
        vLayout.setPadding(dip(this,5), dip(this,5), dip(this,5), dip(this,5));
        LinearLayout hLayout = new LinearLayout(this);
        hLayout.setLayoutParams(linearParams1);
        hLayout.setOrientation(LinearLayout.HORIZONTAL);
        hLayout.setGravity(Gravity.TOP|Gravity.LEFT);
        hLayout.setPadding(dip(this,0), dip(this,2), dip(this,0), dip(this,4));
		TextView textLabelView = new TextView(this);
		textLabelView.setText("LOC.: ");
		textLabelView.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(),R.color.teal));
		textLabelView.setTextSize(16);
		textLabelView.setTypeface(null,Typeface.NORMAL);
		textLabelView.setLayoutParams(linearParams2);
		hLayout.addView(textLabelView);
		TextView textResultView = new TextView(this);
		textResultView.setText(location);
		textResultView.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(),R.color.black));
		textResultView.setTextSize(15);
		textResultView.setTypeface(null,Typeface.NORMAL);
		textResultView.setLayoutParams(linearParams3);
		hLayout.addView(textResultView);
		vLayout.addView(hLayout);
        LinearLayout hLayout2 = new LinearLayout(this);
        hLayout2.setLayoutParams(linearParams1);
        hLayout2.setOrientation(LinearLayout.HORIZONTAL);
        hLayout2.setGravity(Gravity.TOP|Gravity.LEFT);
        hLayout2.setPadding(dip(this,0), dip(this,2), dip(this,0), dip(this,4));
		TextView textLabelView2 = new TextView(this);
		textLabelView2.setText("QTY: ");
		textLabelView2.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(),R.color.teal));
		textLabelView2.setTextSize(16);
		textLabelView2.setTypeface(null,Typeface.NORMAL);
		textLabelView2.setLayoutParams(linearParams2);
		hLayout2.addView(textLabelView2);
		TextView textResultView2 = new TextView(this);
		textResultView2.setText(qty);
		textResultView2.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(),R.color.black));
		textResultView2.setTextSize(15);
		textResultView2.setTypeface(null,Typeface.NORMAL);
		textResultView2.setLayoutParams(linearParams3);
		hLayout2.addView(textResultView2);
		vLayout.addView(hLayout2);
        LinearLayout hLayout3 = new LinearLayout(this);
        hLayout3.setLayoutParams(linearParams1);
        hLayout3.setOrientation(LinearLayout.HORIZONTAL);
        hLayout3.setGravity(Gravity.TOP|Gravity.LEFT);
        hLayout3.setPadding(dip(this,0), dip(this,2), dip(this,0), dip(this,4));
		TextView textLabelView3 = new TextView(this);
		textLabelView3.setText("IDs: ");
		textLabelView3.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(),R.color.teal));
		textLabelView3.setTextSize(16);
		textLabelView3.setTypeface(null,Typeface.NORMAL);
		textLabelView3.setLayoutParams(linearParams2);
		hLayout3.addView(textLabelView3);
		TextView textResultView3 = new TextView(this);
		textResultView3.setText(ids[0]);
		textResultView3.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(),R.color.black));
		textResultView3.setTextSize(15);
		textResultView3.setTypeface(null,Typeface.NORMAL);
		textResultView3.setLayoutParams(linearParams3);
		hLayout3.addView(textResultView3);
		vLayout.addView(hLayout3);
		for(int j = 1; j < ids.length; j++){
			textResultView3 = new TextView(this);
			textResultView3.setText(ids[j]);
			textResultView3.setTextColor(ContextCompat.getColor(getApplication().getApplicationContext(),R.color.black));
			textResultView3.setTextSize(15);
			textResultView3.setTypeface(null,Typeface.NORMAL);
			textResultView3.setLayoutParams(linearParams1);
			// A left padding of 70 dp matches the 60 dp label width plus its 10 dp right margin,
			// so extra IDs line up under the first one.
			textResultView3.setPadding(dip(this,70), dip(this,2), dip(this,0), dip(this,4));
			vLayout.addView(textResultView3);
		}
		mLayout.addView(vLayout);		
        View view = new View(this);
        view.setLayoutParams(linearParams4);
		view.setBackgroundColor(ContextCompat.getColor(getApplication().getApplicationContext(),R.color.black));
		mLayout.addView(view);
	}
	ScrollToTop();
}

@Override
public void onClick(View v) {
    switch(v.getId()) {
    case R.id.AssetStock_Button:
		// ignore clicks while a search is still running
    	if(progressDialog != null)
			return;
		// Quotes, ampersands and angle brackets are removed before the length check, so input made
		// only of these characters counts as empty. DoSearch applies the same filter.
		if(editKeywords.getText().toString().replaceAll("[\"'&><]", "").length() == 0){
			new ShowAlert().alert("Please, enter the beginning of asset ID or name", this, button);
			break;
		}
        progressDialog = new CustProgress(this);
    	progressDialog.setMessage("Getting Assets...");
    	progressDialog.showDialog();
        // The network call and parsing run off the main thread. Only the runnable posted to
        // uiHandler touches the dialog and the views.
        Thread thread = new Thread() {
            public void run() {
                DoSearch();
                uiHandler.post(new Runnable() {
                    public void run() {
                    	progressDialog.dismissDialog();
                    	// Resetting to null turns the button back on for the next search.
                    	progressDialog = null;
                    	SearchDone();
                    }
                });  //end uiHandler.post()
            } // end run()
        };  // end new Thread()
        thread.start();
        break;
    }  //  end switch(v.getId())
}  //  end onClick(View v)

private void DoSearch(){
	error = "";
	// A stored URL that starts with "http" gets the asset_stock path added. Otherwise a built-in
	// server address with a different path is used.
	String URL = prefs.getString("EnterCodeURL", "");
	if(URL.startsWith("http"))
		URL += "/QRInventoryWeb/asset_stock";
	else
		URL= "https://inventory-server.example:8443" + "/QRInventoryWebv2/asset_stock";
	String urlParameters = "";
	try {
		// Both values are URL-encoded as UTF-8. An encoding failure sets error and returns before
		// any network call.
		urlParameters = "login=" + URLEncoder.encode(prefs.getString("login", ""), "UTF-8") + "&keywords=" + URLEncoder.encode(editKeywords.getText().toString().replaceAll("[\"'&><]", ""), "UTF-8");
	} catch (Exception e) {
		error = "Cannot encode url string.";
		return;
	}
	PostXML poster = new PostXML(URL, urlParameters, "form");
	try {
		poster.post();
	} catch (Exception e) {
		// Each failure path disconnects before returning, as does the success path below.
		poster.disconnect();
		error = "Error getting info from the server: " + e.getMessage();
		return;
	}
	// A fresh handler collects each "record" element from the response stream. If parsing fails,
	// error is set, so its partial contents are never shown.
	recordHandler = new MultiRecordHandler("record");
	GenericParser parser = new GenericParser(poster.in, recordHandler);
	try {
		parser.parse();
	} catch (Exception e1) {
		poster.disconnect();
		error = "Error parsing server response: " + e1.getMessage();
		return;
	}
	poster.disconnect();
	// Text the server reports inside the response turns an otherwise successful search into an
	// error.
	if(recordHandler.error.trim().length() > 0){
		error = "received error from server: " + recordHandler.error.trim();
	}
}

private void SearchDone(){
	// On error the alert is shown and Show is skipped, so the previous results stay on screen.
	if(!error.equals("")){
		new ShowAlert().alert(error, this, button);
		return;
	}
	Show();
}

/**
 * Converts dp to pixels by multiplying by the screen density and rounding half up. For example, 5
 * dp at density 1.5 gives 7.5 + 0.5 = 8.0, which is 8 px.
 */
private int dip(Context ct, int dp){
	float scale= ct.getResources().getDisplayMetrics().density;
	return (int) (dp * scale + 0.5f);
}

private void ScrollToTop(){
	// Posting defers the scroll until after the current UI work, so it runs once the rows Show
	// just added are in place.
	scroller.post(new Runnable() {
		@Override
		public void run() {
			scroller.fullScroll(ScrollView.FOCUS_UP);
		}
	});
}

}
