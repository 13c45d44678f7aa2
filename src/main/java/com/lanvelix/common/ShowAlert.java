/*
 * Shows a centered popup that holds a message, and optionally a title, sized from the default
 * display. Only one popup per instance is tracked in pw1, and a new alert dismisses the one before
 * it. The OK button closes the popup and clears pw1. redraw closes the current popup and reopens
 * it with the same message, for example against a different parent view.
 */
package com.lanvelix.common;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvelix.qrinventory.R;

public class ShowAlert {
	/**
	 * Holds the popup that was last shown. It is set to null when that popup is closed through the
	 * OK button, redraw, or a new alert call.
	 */
	public PopupWindow pw1 = null;
	private TextView mMessage;
	private Button button_alert;
	private TextView mTitle;
	public void alert(String msg, Context cntx, View parentLayout){
		// Closing the previous popup first keeps at most one alert from this instance on screen.
		if (pw1!=null){
			pw1.dismiss();
			pw1 = null;
		}
    	WindowManager wm = (WindowManager) cntx.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	Point p = new Point();
    	display.getSize(p);
    	int width = p.x;
    	int height = p.y;

        LayoutInflater inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
	       	View layout = inflater.inflate(R.layout.alert_dialog, null, false);
        // The popup takes 80% of the display width and 60% of its height, so a 1080x1920 display
        // gives 864x1152 pixels. The final true makes it focusable.
        pw1 = new PopupWindow(layout,(int)(width * .8f), (int)(height * .6f), true);
        pw1.setFocusable(true);
        pw1.setTouchable(true);
        pw1.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
        // The views are looked up inside the popup's own content view, so the ids must exist in
        // alert_dialog.
        button_alert = (Button)pw1.getContentView().findViewById(R.id.alert_ok_button);
        button_alert.setOnClickListener(mListener);
        mMessage = (TextView)pw1.getContentView().findViewById(R.id.message);
        mMessage.setText(msg);
	}
	
	/**
	 * Works like the message-only overload and also sets the alerttitle text view.
	 */
	public void alert(String msg, Context cntx, View parentLayout, String title){
		if (pw1!=null){
			pw1.dismiss();
			pw1 = null;
		}
    	WindowManager wm = (WindowManager) cntx.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	Point p = new Point();
    	display.getSize(p);
    	int width = p.x;
    	int height = p.y;

        LayoutInflater inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
	       	View layout = inflater.inflate(R.layout.alert_dialog, null, false);
        pw1 = new PopupWindow(layout,(int)(width * .8f), (int)(height * .6f), true);
        pw1.setFocusable(true);
        pw1.setTouchable(true);
        pw1.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
        button_alert = (Button)pw1.getContentView().findViewById(R.id.alert_ok_button);
        button_alert.setOnClickListener(mListener);
        mMessage = (TextView)pw1.getContentView().findViewById(R.id.message);
        mMessage.setText(msg);
        mTitle = (TextView)pw1.getContentView().findViewById(R.id.alerttitle);
        mTitle.setText(title);
	}

	/**
	 * Both overloads share this listener, and it acts on whatever popup pw1 holds when the button
	 * is pressed.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
        public void onClick(View v) {
            pw1.dismiss();
            pw1=null;
        }
    };
    /**
     * Does nothing when no popup is tracked. It reads the message back from the text view before
     * dismissing, then reopens through the message-only overload, so no title is passed again.
     */
    public void redraw(Context cntx, View the_layout){
		if (pw1==null) return;
		String msg = mMessage.getText().toString();
		pw1.dismiss();
		pw1=null;
		alert(msg, cntx, the_layout);
    }
}
