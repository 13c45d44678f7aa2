/*
 * Provides a compound view that inflates the home button layout into itself and returns to the
 * SelectAction1 screen when the button is tapped. It is created from XML through the (Context,
 * AttributeSet) constructor.
 */
package com.lanvelix.buttonsmenu;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvelix.qrinventory.R;
import com.lanvelix.qrinventory.SelectAction1;

public class HomeButtonActivity extends LinearLayout {
	private LayoutInflater inflater;
	Button homeButton;

	public HomeButtonActivity(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.home_button_activity, this, true);
		homeButton = (Button)findViewById(R.id.b_home);
		homeButton.setOnClickListener(HomeButtonListener);
	}

	private OnClickListener HomeButtonListener = new OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(HomeButtonActivity.this.getContext(), SelectAction1.class);
			// CLEAR_TOP brings an existing SelectAction1 in the task to the front and finishes
			// every activity above it, instead of stacking a second copy.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			HomeButtonActivity.this.getContext().startActivity(i);
		}
	};
}
