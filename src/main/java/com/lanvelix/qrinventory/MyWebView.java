/*
 * Shows the web address saved under the preference key "isn_key2" in a WebView. The page loads
 * once, on the first window focus, with JavaScript enabled and file and content access turned off.
 * The back button closes the screen.
 */
package com.lanvelix.qrinventory;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class MyWebView extends Activity {

	SharedPreferences prefs;
	WebView webView;
	boolean first_time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.web_view);
	    
	    webView = (WebView)findViewById(R.id.webview);
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setAllowFileAccess(false);
	    webView.getSettings().setAllowContentAccess(false);
	    first_time = true;
	    prefs = getSharedPreferences("QRIPrefs", Context.MODE_PRIVATE);
	    
	    Button back_button = (Button)findViewById(R.id.back_button);
	    back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoBack();
			}
	    });
	    
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag makes later focus changes leave the loaded page alone.
        if (hasFocus&&first_time) {
        	first_time = false;
        	LoadURL();
        }
	}
	
	private void LoadURL() {
		String ScannedBarCode = prefs.getString("isn_key2", "");
		String scheme = Uri.parse(ScannedBarCode.trim()).getScheme();
		// Only http and https schemes are loaded, compared case-insensitively. An empty or
		// scheme-less value, or any other scheme, leaves the view blank.
		if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
			return;
		}
		webView.loadUrl(ScannedBarCode);
	}
	
	private void GoBack() {
		finish();
	}
}
