/*
 * Wraps a non-cancelable AlertDialog whose content is the progress_spinner layout. The layout is
 * inflated once and kept, so setMessage changes the same TextView whether the dialog is showing or
 * not, and showDialog and dismissDialog toggle the one dialog.
 */
package com.lanvelix.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanvelix.qrinventory.R;

public class CustProgress {
	Context mContext;
	AlertDialog pDialog;
	View layout;

	public CustProgress(Context context) {
		mContext = context;
		createDialog();
	}

	private void createDialog(){
	    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    layout = inflater.inflate(R.layout.progress_spinner, null);

	    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    pDialog = builder.create();
	    pDialog.setView(layout, 0, 0, 0, 0);
	    // The user cannot dismiss the spinner with back or an outside tap; only dismissDialog
	    // closes it.
	    pDialog.setCancelable(false);
	}

	public void setMessage(String message) {
		TextView tv = (TextView)layout.findViewById(R.id.message);
		tv.setText(message);
	}

	public void showDialog() {
		pDialog.show();
	}

	public void dismissDialog() {
		pDialog.dismiss();
	}

}
