/*
 * Saves a signature drawn on screen: it renders the view to a bitmap, uploads it through
 * GoogleDrive_2, then posts the file ID and the last transaction ID to the inventory server. Save
 * takes the bitmap on the main thread, runs DoSendImages on a worker thread and posts ImagesDone
 * back to the main looper; pDialog doubles as the busy flag. DoSendImages reports failure through
 * error, which ImagesDone shows or, when empty, closes the screen. On success it clears
 * lastTransactionID and stores a message, plus a PDF file ID when the server answers "OK:".
 */
package com.lanvelix.qrinventory;

import GoogleDrive.GoogleDrive_2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.StreamToString;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;

public class SignatureActivity   extends Activity 
                                 implements View.OnClickListener {
	/**
	 * Captured on the main thread before the worker starts, since views are drawn on the UI
	 * thread.
	 */
	Bitmap mBitmap;
	View sView;
	String error;
    Handler  mHandler;
    CustProgress pDialog;
    SharedPreferences  prefs;
    GoogleDrive_2 gd;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.signature_activity);
    	
    	Button b = (Button) findViewById(R.id.SignatureSave);
    	b.setOnClickListener(this);
    	b = (Button) findViewById(R.id.SignatureCancel);
    	b.setOnClickListener(this);
    	sView = findViewById(R.id.SignatureView);
    	mHandler = new Handler(Looper.getMainLooper());
    	pDialog = null;
    	gd = null;
    	prefs = getSharedPreferences("QRIPrefs",MODE_PRIVATE);
     }
     
     @Override
     public void onClick(View v) {
    	 int id = v.getId();
         if (id == R.id.SignatureCancel) {
        	 Cancel();
         } else if (id == R.id.SignatureSave) {
        	 Save();
         }
     }
     private void Cancel() {
    	 finish();
     }
     private void Save() {
          if(pDialog != null) {
			 return;
		  }
          // Sized to the view's current layout; a view with zero width or height makes
          // createBitmap throw.
          mBitmap = Bitmap.createBitmap(sView.getWidth(), sView.getHeight(), Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(mBitmap);
          sView.draw(canvas);
          // Reset before the worker starts so ImagesDone sees only this run's result.
          error = "";
          pDialog = new CustProgress(this);
		  pDialog.setMessage("Uploading signature...");
		  pDialog.showDialog();
		  Thread thread = new Thread() {
			  public void run(){
				DoSendImages();
			  	mHandler.post(new Runnable() {
				   public void run(){
					  pDialog.dismissDialog();
					  pDialog = null;
					  ImagesDone();
				   }
				});
			  }
		  };
		  thread.start();   
     }
     
     private void DoSendImages() {
    	 gd = new GoogleDrive_2(this);
    	 try {
    		 // A token is needed before SendSignature; its failure message is shown unchanged.
    		 gd.getToken();
    	 } catch (Exception e) {
     	    error = e.getMessage();
        	return;
    	 }
    	 
    	 String fileID;
    	 try {
    		 fileID = gd.SendSignature(mBitmap);
    	 } catch (Exception e) {
    		error = "Error uploading signature: " + e.getMessage();
      	    return;
    	 }
    	 
    	 String server_url = prefs.getString("EnterCodeURL", "");
   		 // Same URL rule as the item search: a stored URL is used only if it starts with http.
   		 if(!server_url.startsWith("http")) {
   		   server_url = "https://inventory-host.example:8443" + "/QRInventoryWebv2/upload_signature";
   		 } else {
   		   server_url = server_url + "/QRInventoryWeb/upload_signature";
   		 }
   		 String login = prefs.getString("login", "");
   		 String lastTransactionID = prefs.getString("lastTransactionID", "");
   	     String formData;
   	     
   	     // An empty file ID from the upload counts as a failure.
   	     if (fileID.equals("")) {
   	         error = "Error uploading signature";
   	         return;
   	     }
   	     if (login.equals("") || lastTransactionID.equals("")) {
   	         error = "Cannot read last transaction id";
   	         return;
   	     }
   	  	 boolean need_pdf = prefs.getBoolean("need_pdf", false);
         boolean need_email_pdf = prefs.getBoolean("need_email_pdf", false);
 	     String sNeedPDF;
   	     if(need_pdf) {
   	    	 sNeedPDF = "Y";
   	     } else {
   	    	 sNeedPDF = "N";
   	     }
   	     try {
   	    	 if(!need_email_pdf) {
			    // login is encoded as ISO-8859-1 here while the email fields below use UTF-8; id
			    // and fileid are sent as stored.
			    formData = "login=" + URLEncoder.encode(login, "ISO-8859-1")
    	   		   + "&id=" + lastTransactionID
    	   		   + "&fileid=" + fileID
    	   		   + "&pdf=" + sNeedPDF;
   	    	 } else {
    	 	    String subject = prefs.getString("subject", "");
         	    String emailtext = prefs.getString("emailtext", "");
         	    String curEmail;
         	    String allEmails = "";
         	    // Joins the non-blank entries among email1 to email5 with commas, e.g. values A in
         	    // email1 and C in email3 give "A,C".
         	    for(int i = 0; i < 5; i++) {
         		   curEmail = prefs.getString("email" + (i + 1), "");
         		   if(curEmail.length() == 0) {
         			  continue;
         		   }
         		   if(allEmails.length()> 0) {
         			  allEmails += ",";
         		   }
         		   allEmails += curEmail;
         	    }
		        formData = "login=" + URLEncoder.encode(login, "ISO-8859-1")
	   		        + "&id=" + lastTransactionID
	   		        + "&fileid=" + fileID
	   		        + "&pdf=" + sNeedPDF
	   		        + "&email=" + URLEncoder.encode(allEmails, "UTF-8")
	   		        + "&subject=" + URLEncoder.encode(subject, "UTF-8")
	   		        + "&emailtext=" + URLEncoder.encode(emailtext, "UTF-8");        	
   	    		}
   		    } catch (Exception e) {
                error = "Cannot encode url string.";
                return;
   		    }
   		    PostXML pXML = new PostXML(server_url, formData, "form");
   		    try {
   		        pXML.post();
   		    } catch (Exception e) {
   			  pXML.disconnect();
   			  error = "2Error uploading signature: " + e.getMessage();
   			  return;
   		    }
   		    String result;
   		    try {
   		  	    result = StreamToString.convertStreamToString(pXML.in);
   		    } catch (Exception e) {
   			    pXML.disconnect();
   			  error = "Error parsing server response: " + e.getMessage();
   			  return;
   		   }
   		   pXML.disconnect();
   		   // Reply rules: "ERROR:" carries a message after its six characters; anything not
   		   // starting with "OK" is invalid; "OK:" carries a PDF file ID; plain "OK" means the
   		   // signature alone was stored.
   		   if (result.startsWith("ERROR:")) {
   		     error = "Error submitting data: " + result.substring(6);
   		     return;
   		   } 
   		   if (!result.startsWith("OK")) {
   		     error = "Unknown error during connection - invalid response.";
   		     return;
   		   }
   		   if (result.startsWith("OK:")) {
   		       String pdfFileID = result.substring(3).trim();
   		       SharedPreferences.Editor spe = prefs.edit();
   		       spe.putString("T_Message", "PDF was successfully created.");
   		       // With lastTransactionID empty, a second Save fails the check above until a new
   		       // transaction sets it again.
   		       spe.putString("lastTransactionID", "");
   		       spe.putBoolean("showpdf", true);
   		       spe.putString("PDFFileID", pdfFileID);
 	           spe.commit();
   		   } else {
	           SharedPreferences.Editor spe = prefs.edit();
	           spe.putString("T_Message", "Signature was successfully uploaded");
	           spe.putString("lastTransactionID", "");
	           spe.commit();
   		   }
     }
     
     private void ImagesDone() {
  	   // Runs on the main thread; an empty error means success, so the screen closes.
  	   if (!error.equals("")) {
 		  new ShowAlert().alert(error, this, (Button) findViewById(R.id.SignatureSave));
 		  return;
 	   } else {
		   finish(); 
	   }
     }

}
