/*
 * Shows the product-entry success screen; its single button goes back to the scan menu.
 */
package com.lanvelix.qrinventory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ProductEntrySuccess extends Activity implements View.OnClickListener {

	@Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
      
        setContentView(R.layout.product_success); 
        
        Button b = (Button)findViewById(R.id.ProductSuccess_Button);
        b.setOnClickListener(this);
	}
	
	@Override
	public void onClick (View v) {
		// this is the "ok" button click
		Intent myIntent = new Intent(this, ScanMenu3.class);
		// If `ScanMenu3` is already in the task, the activities above it are closed instead of a
		// new copy being stacked.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
	}
}
