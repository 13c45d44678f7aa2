/*
 * Shows one image in a zoomable view, chosen by the preference keys FileID, FileName and FileUrl.
 * onCreate only builds the screen; the load starts on the first window focus, which reads the keys
 * and picks one source: a drive file id first, then a file in the app's files directory, then a
 * URL. The two remote loads run on a worker thread behind a progress dialog. The worker fills
 * bitmap and error, then posts to the main-looper handler, which dismisses the dialog and lets
 * DataReceived show the picture or an alert. A non-null pDialog means a load is running.
 */
package com.lanvelix.qrinventory;

import GoogleDrive.GoogleDrive_2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.FilesManager;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.xml.PostXML;

public class ItemImage extends Activity {

	// Progress Dialog
	CustProgress pDialog;
	Handler mHandler;
		
	String error;
	SharedPreferences prefs;
	boolean first_time;
	
	String fileid;
	String filename;
	String fileurl;
	Bitmap bitmap;
	
	ZoomableImageView imageview;
	GoogleDrive_2 gd;
	
	
	@Override
	 public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.item_image);
    	
    	// Bound to the main looper so worker threads can hand their results back to the UI thread.
    	mHandler = new Handler(Looper.getMainLooper());
    	
		// -------  get preferences ---------------------------------------------
        prefs = getSharedPreferences("QRIPrefs",MODE_PRIVATE);
        
        first_time = true;
        pDialog = null;
                
        Button btn = (Button)findViewById(R.id.close_image1);
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        imageview = (ZoomableImageView)findViewById(R.id.image1);
        imageview.setMaxZoom(10f);
        
        // Empty strings, not null, so the length tests in onWindowFocusChanged work.
        fileid = "";
        filename = "";
        fileurl = "";
        bitmap = null;
	}
	
	

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Focus can return many times, for example after an alert or the progress dialog closes;
		// first_time and the pDialog check keep the load to a single run.
		if ( hasFocus && first_time && (pDialog==null) )
		{
			//-------- read info about the image ------------------------
			
			fileid = prefs.getString("FileID","");
			filename = prefs.getString("FileName","");
			fileurl = prefs.getString("FileUrl","");
			
			// All three keys empty or missing means there is nothing to load.
			if ( fileid.length() == 0 && filename.length() == 0 && fileurl.length() == 0 )
			{
				// Shown once: the focus that comes back when the alert closes must not show it again.
				first_time = false;
				new ShowAlert().alert("Not enough information to process request",this,imageview);
				return;
			}
			
	        // Cleared before any load starts, so the focus that returns when the progress dialog
	        // closes does not start a second load.
	        first_time = false;
	        
	        // ------ get the image data from google drive ------------------------
	        
	        if ( fileid.length() > 0 )
	        {
	        	pDialog = new CustProgress(this);
	        	pDialog.setMessage("Loading Image...");
	        	pDialog.showDialog();
	        	
	        	new Thread()   {
	                public void run() {
	                    
	                	GetDataFromDrive();
	                
	                	// View and dialog calls must run on the UI thread, so the worker posts
	                	// here; pDialog is reset to null before DataReceived runs.
	                	mHandler.post(new Runnable()  {
		                    public void run()   {
		                    	pDialog.dismissDialog();
	                    		pDialog = null;
	                    		
	                    		DataReceived();
		                    }
	                	});
	                }
	        	}.start();
	        }else if (filename.length() > 0 )
	        {
	        	// Decoded right away on the UI thread, with no progress dialog.
	        	ShowImageFromFile();
	        }
	        else if ( fileurl.length() > 0 )
	        {
	        	pDialog = new CustProgress(this);
	            
	        	pDialog.setMessage("Loading Image...");
	        	pDialog.showDialog();
	        	
	        	new Thread()   {
		            public void run() {
		                    
		            	GetDataFromUrl();
		                
		                mHandler.post(new Runnable()  {
		                    public void run()   {
		                    	pDialog.dismissDialog();
		                    	pDialog = null;
		                    		
		                    	DataReceived();
		                	}
		                });
		            }
	        	}.start();
	            
	        }
		}	
	}

	/**
	 * Runs on the worker thread: the URL is requested with no post data and the response stream is
	 * decoded into bitmap. On failure only error is set, and bitmap stays null.
	 */
	private void GetDataFromUrl()
	{
		error = "";

		PostXML engine = new PostXML(fileurl,null,"form");
		try  {
			engine.post();
		}catch(Exception e){
			engine.disconnect();
			error = "Error getting drawing from procore...: " + e.getMessage();
			return;
		}
		
		// decodeStream gives null when the bytes are not an image; DataReceived reports that case.
		bitmap = BitmapFactory.decodeStream(engine.in);
		engine.disconnect();
	}
	
	/**
	 * Runs on the worker thread in two steps, token then image data. Each failing step puts its
	 * message in error and returns before any decoding.
	 */
	private void GetDataFromDrive()
	{
		error = "";
		
		gd = new GoogleDrive_2(this);
		
		try {
			gd.getToken();
		}  catch (Exception e) {
			error = e.getMessage();
			return;
		}
		
		try{
			gd.GetImageData(fileid);
		}  catch (Exception e) {
			error = e.getMessage();
			gd.disconnect();
			return;
		}
		
		bitmap = BitmapFactory.decodeStream(gd.in);
		gd.disconnect();
		gd=null;
	}
	
	/**
	 * Runs on the UI thread once the worker finishes; a reported error is checked before a null
	 * bitmap.
	 */
	private void DataReceived()
	{
		if (error.length() > 0)  {
			new ShowAlert().alert(error,this,imageview);
			return;
		}
		
		if ( bitmap==null)  {
			new ShowAlert().alert("bitmap is null",this,imageview);
			return;
		}
		
		imageview.setImageBitmap(bitmap);
	}
	

	/**
	 * The path is the files directory plus "/" plus the name, so "photo.jpg" becomes
	 * <filesDir>/photo.jpg. The local bitmap hides the field of the same name.
	 */
	private void ShowImageFromFile()  {
		if ( ! FilesManager.fileExists(getFilesDir().getAbsolutePath()+"/"+filename) )  {
			new ShowAlert().alert("Image file does not exist",this,imageview);
			return;
		}
		
		Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath()+"/"+filename);
		imageview.setImageBitmap(bitmap);
	}

	
}
