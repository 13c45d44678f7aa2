/*
 * Lets the user set or clear the server base URL and code kept in QRIPrefs, where CribItemsList
 * reads EnterCodeURL. Submitting with an empty URL clears both values at once without contacting
 * the server. Otherwise a progress dialog and a worker thread run CheckCode, which posts the url
 * and code as XML to a fixed check address and classifies the plain-text reply. CheckCodeDone then
 * runs on the main thread and saves both values only when error is empty. A non-null pDialog
 * blocks a second submit while a check runs.
 */
package com.lanvelix.qrinventory;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.StreamToString;
import com.lanvelix.xml.PostXML;

public class EnterCode extends Activity implements View.OnClickListener {

	EditText URLField, CodeField;
	CustProgress pDialog;
	Handler mHandler;
	SharedPreferences prefs;
	Button submitBtn, closeBtn;
	
	/**
	 * url and code are captured at submit time and read by the worker thread; error is set by
	 * CheckCode.
	 */
	String url, code, error;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        prefs = getSharedPreferences("QRIPrefs", Context.MODE_PRIVATE);
       
		setContentView(R.layout.enter_code);

		URLField = (EditText)findViewById(R.id.EnterCodeURL);
		CodeField = (EditText)findViewById(R.id.EnterCodeCode);
		
		submitBtn = (Button)findViewById(R.id.EnterCodeSubmit);
		submitBtn.setOnClickListener(this);
		closeBtn = (Button)findViewById(R.id.EnterCodeClose);
		closeBtn.setOnClickListener(this);

		mHandler = new Handler(Looper.getMainLooper());

		// Fields start with the saved values, empty if none were saved.
		url=prefs.getString("EnterCodeURL", "");
		code=prefs.getString("EnterCodeCode", "");
		
		URLField.setText(url);
		CodeField.setText(code);
		
		pDialog=null;
        
	}
	   
	@Override
	public void onClick(View v) {	
		if (v.getId()==R.id.EnterCodeClose)
			finish();
		else if (v.getId()==R.id.EnterCodeSubmit) {
			// Ignores taps while a check is still running.
			if (pDialog!=null) return;
			
			url = URLField.getText().toString();
			code = CodeField.getText().toString();
			
			// process according to url
			if (url.length()==0) {
				// An empty URL also clears the saved code.
				SharedPreferences.Editor editor = prefs.edit();
				
				editor.putString("EnterCodeURL", "");
				editor.putString("EnterCodeCode", "");
		        editor.commit(); // Very important to save the preference
		        
		        new ShowAlert().alert("URL was erased successfully!", this,submitBtn);
				return;
			}
			
	        pDialog = new CustProgress(this);
			pDialog.setMessage("Checking...");
	        pDialog.showDialog();
	        
	        new Thread() {
	            public void run() {
	            	CheckCode();
	         
	                // CheckCode is done - get back on the main thread
	                mHandler.post(new Runnable() {
	                	public void run() {
	                		pDialog.dismissDialog();
	                		pDialog = null;
	                		CheckCodeDone();
	                    }
	                });
	            }
	          }.start();
		}
	}
	    
	private void CheckCode() {
		error = "";
		String strXML;
		
		strXML="<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<root>\n";
		// Markup characters are removed rather than escaped, so a URL containing a=1&b=2 is sent
		// as a=1b=2, while the saved value keeps the original text.
		strXML+="<url>"+url.replaceAll("[<>\"&;]", "")+"</url>\n";
		strXML+="<code>"+code.replaceAll("[<>\"&;]", "")+"</code>\n";
		strXML+="</root>\n";
		
        PostXML poster = new PostXML("https://inventory-server.example:8443/QRInventoryWebv2/check_code",strXML, "xml");
    	
    	try {
			poster.post();
		} catch (Exception e2) {
			poster.disconnect();
			error="Error getting info from the server: "+e2.getMessage();
			return;
		}
		
		String resp;
		try {
			resp = StreamToString.convertStreamToString(poster.in);
		} catch (Exception e2) {
			poster.disconnect();
			error="Error parsing server response: "+e2.getMessage();
			return;
		}
		
		poster.disconnect();
      
		// A reply starting "ERROR:" reports the text after those six characters; only the trimmed
		// replies YES (success) and NO (rejected) are recognised, anything else is an unknown
		// error.
		if (resp.startsWith("ERROR:")) {
            error="Error submitting data: "+resp.substring(6);
			return;
        }
        else if (resp.trim().equals("YES")) {
            return;
        }
        else if (resp.trim().equals("NO")) {
            error="The data you submitted are incorrect - please try again.";
            return ;
        }					
		else {
            error="Unknown error during connection - please, try later.";
            return ;
        }
	}
	
    /**
     * On failure the saved preferences are left unchanged; on success both values are committed
     * before the confirmation alert.
     */
    private void CheckCodeDone() {
    	if (!error.equals("")) {
    		new ShowAlert().alert(error, this,submitBtn);
    		return;
    	}
    	
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString("EnterCodeURL", url);
		editor.putString("EnterCodeCode", code);
        editor.commit(); // Very important to save the preference
        
        new ShowAlert().alert("URL was set successfully!", this,submitBtn);
    }


}
