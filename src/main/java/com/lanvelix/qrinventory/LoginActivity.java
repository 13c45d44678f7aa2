/*
 * Login screen. It fills the form from saved preferences, sends the credentials to the server's
 * applogin endpoint, saves the returned settings, and then opens SelectAction1. Credentials are
 * typed in or come from a scanned QR code of the form login::password. Both paths run DoLogin on a
 * worker thread and LoginDone on the UI thread through mHandler, and a non-null pDialog marks a
 * request in flight so further attempts are ignored. Scanning first checks the camera permission;
 * if it is missing, a dialog explains it, the permission is requested, and a grant retries the
 * scan.
 */
package com.lanvelix.qrinventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.xml.GenericHandler;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;

public class LoginActivity extends Activity implements View.OnClickListener {
 
	// preferences
	SharedPreferences prefs;
	
 	// Local Variable
	String login;
 	String password;
 	/**
 	 * The login exactly as entered; login holds the form sent to the server.
 	 */
 	String original_login;
    
	EditText usernameField,passwordField;
	Button loginButton,logoutButton,settingButton;
	
 	// Progress Dialog
 	CustProgress pDialog;
 	Handler mHandler;
 	String error;
   
 	
 	//--------------------------	
 	
	 // QR code variables
	 private static final int REQUEST_CODE = 0;
	 private static final String PACKAGE = "com.lanvelix.qrinventory";
	 private static final String SCANNER = "com.google.zxing.client.android.SCAN";
	 private static final String SCAN_MODE = "SCAN_MODE";


	 //-------------------------

	 
    @Override
 	protected void onCreate(Bundle savedInstanceState) 
    {
 	    super.onCreate(savedInstanceState);
 	    setContentView(R.layout.activity_login);
 	    //no keyboard pops up at start up unless screen is tapped
 	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	    
 	    
 	    // Get action element
 	    usernameField = (EditText)findViewById(R.id.username);
 	    passwordField = (EditText)findViewById(R.id.password);
         loginButton = (Button) findViewById(R.id.LoginButton);
         loginButton.setOnClickListener(this);
         
         logoutButton = (Button) findViewById(R.id.LogoutButton);
         logoutButton.setOnClickListener(this);
           
         settingButton = (Button)findViewById(R.id.SettingsButton);
         settingButton.setOnClickListener(this);
        
         ImageView image =(ImageView) findViewById(R.id.btnLoginScan);
     	 image.setOnClickListener(this);
     	            
         // get preferences
         prefs = getSharedPreferences("QRIPrefs",MODE_PRIVATE);
         
         // Handler to process messages
         mHandler = new Handler(Looper.getMainLooper());
         
         //-----  prepare database ----------------------------
         
         DataBaseHelper myDbHelper = new DataBaseHelper(this);
         // creates the database if it does not exists
         myDbHelper.createDatabase();
         
         // Dialog for communication with server
         pDialog = null;
         
         // fill out the form
         FillForm();      
     }
 
    @Override
	public void onClick(View view){
 		// One listener serves all four controls and dispatches on the view id.
 		if (view.getId() == R.id.LoginButton)
 		{
 			// A login is already running; the tap is dropped.
 			if ( pDialog != null ) return;
 			
 			original_login = usernameField.getText().toString();
 			login = original_login.replace('@','_');
 			login = login.replace('.','_');
 			
 			password = passwordField.getText().toString();
 			// Check if username, password is filled
 			if(login == null || login.equals("") || password == null || password.equals(""))
 			{
 				new ShowAlert().alert("Please enter your username and password",this,loginButton);
 				return;
 			}
 			
 			pDialog = new CustProgress(this);
            
            pDialog.setMessage("Logging in...");
            pDialog.showDialog();
            
            new Thread()   {
	            public void run() {
	                    
	            	DoLogin();
                    // Runs after DoLogin returns, so error is final when LoginDone reads it on the
                    // UI thread.
                    mHandler.post(new Runnable()  {
	                    public void run()   {
	                    	pDialog.dismissDialog();
                    		pDialog = null;
                    		
	                    	LoginDone();
	                	}
	                });
	            }
        	}.start();
		}	
 		else if ( view.getId() == R.id.LogoutButton )
 		{
 			usernameField.setText("");
 			passwordField.setText("");
 			
 			// Only the three credential keys are cleared; client ids, tokens and other saved
 			// settings stay.
 			SharedPreferences.Editor editor = prefs.edit();
 			editor.putString("login","");
 			editor.putString("password","");
 			editor.putString("reallogin","");
 			editor.commit();
 		}
 		else if ( view.getId() == R.id.SettingsButton)
 		{
 			Intent intent = new Intent(this, EnterCode.class);
 			startActivity(intent);
 		}else if ( view.getId()==R.id.btnLoginScan )
 		{
 			doScan();
 		}
	}

 	
    private void FillForm() 
    {
    	// The form shows reallogin, the login as typed, not the converted value stored under
    	// login.
    	String saved_login = prefs.getString("reallogin","" );
    	String saved_password = prefs.getString("password", "");
    	
    	usernameField.setText(saved_login);
    	passwordField.setText(saved_password);
    	
    	// change_image is written by DoLogin from the server reply and defaults to "N". Only the
    	// prefixes "expo" and "cobalt" swap the logo; any other value keeps the layout's image.
    	String cimg = prefs.getString("change_image","N");
    	if ( cimg.startsWith("expo"))
    	{
    		ImageView iv = (ImageView)findViewById(R.id.logo);
    		iv.setImageResource(R.drawable.expologob);
    	}else if ( cimg.startsWith("cobalt") )
    	{
    		ImageView iv = (ImageView)findViewById(R.id.logo);
    		iv.setImageResource(R.drawable.cobaltlogob);
    	}
    }
    
    /**
     * Runs on the worker thread and reports through error: an empty string means success.
     * Preferences are written only on success.
     */
    private void DoLogin()
    {
    	error = "";
    	
    	// -------- get the url ---------------------------------------
    	
		String surl = prefs.getString("EnterCodeURL", "");
		if ( ! surl.startsWith("http"))   surl = "https://server.example:8443" + "/QRInventoryWebv2/applogin";
		else  surl= surl+"/QRInventoryWeb/applogin";
		
		// --------------------------------------------------------------------------
		
		// make poststring
		
		String POST_DATA = "";
		
		try  {
			// Both values are form-encoded with ISO-8859-1, so a space becomes "+" and '&' becomes
			// "%26" and cannot break the field split.
			POST_DATA = "login="+URLEncoder.encode(login,"ISO-8859-1")+"&password="+URLEncoder.encode(password,"ISO-8859-1");
		} catch (Exception e) {
			error = "Cannot encode url string.";
			return;
		}
		
		// -----------------------------------------------------------------------
		
		PostXML engine = new PostXML(surl,POST_DATA,"form");
		
		// ------ post request -----------------------------------------------------
		
		
		try  {
			engine.post();
		}catch(Exception e){
			engine.disconnect();
			error = "Error obtaining login info: " + e.getMessage();
			return;
		}
		
		// ---- parse the response ----------------------------------------------
		
		GenericHandler xmlHandler = new GenericHandler();
		// The parser reads the response stream into xmlHandler.xmlData, which the checks below
		// read by element name.
		GenericParser parser = new GenericParser(engine.in,xmlHandler);
		
		try  {
			parser.parse();
		}catch(Exception e)  {
			engine.disconnect();
			
			error = "Error parsing server response: " + e.getMessage();
			return;
		}
		engine.disconnect();
		
		// --------- check for error --------------------------------
				
		if ( xmlHandler.xmlData.get("error") != null &&  !xmlHandler.xmlData.get("error").trim().equals("")) {
			error = "Error logging in: " + xmlHandler.xmlData.get("error").trim();
			return;
		}	
		
		// --------- login is validated ---------------------------
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("login", login);
		editor.putString("password",password);
		editor.putString("reallogin",original_login);
		if ( xmlHandler.xmlData.get("program_version") != null ) editor.putString("program_version", xmlHandler.xmlData.get("program_version").trim());
		if ( xmlHandler.xmlData.get("ci") != null )  editor.putString("clientid", xmlHandler.xmlData.get("ci").trim());
		if ( xmlHandler.xmlData.get("cs") != null )  editor.putString("clientsecret", xmlHandler.xmlData.get("cs").trim());
		if ( xmlHandler.xmlData.get("rt") != null )  editor.putString("rtoken", xmlHandler.xmlData.get("rt").trim());
		if ( xmlHandler.xmlData.get("ik1") != null)  editor.putString("isn_key1", xmlHandler.xmlData.get("ik1").trim());
		if ( xmlHandler.xmlData.get("ik2") != null )  editor.putString("isn_key2", xmlHandler.xmlData.get("ik2").trim());
		if ( xmlHandler.xmlData.get("priv") != null )  editor.putString("priv", xmlHandler.xmlData.get("priv").trim());
		else editor.putString("priv", "N");
		// Only the exact value "Y" after trimming counts as true.
		if ( xmlHandler.xmlData.get("changed_date") != null && xmlHandler.xmlData.get("changed_date").trim().equals("Y"))  editor.putBoolean("changed_date", true);
		else editor.putBoolean("changed_date", false);
		
		if ( xmlHandler.xmlData.get("divisions") != null )  editor.putString("divisions", xmlHandler.xmlData.get("divisions").trim());
		else editor.putString("divisions","");
		
		if ( xmlHandler.xmlData.get("change_image") != null )  editor.putString("change_image", xmlHandler.xmlData.get("change_image").trim());
		else editor.putString("change_image","N");
		
		
		// Written before the handler post, so SelectAction1 sees the new values.
		editor.commit();
    }
    
    private void LoginDone()
    {	
    	if ( ! error.equals("") )  {
			new ShowAlert().alert(error,this,loginButton);
			return;
		}
		
		
		Intent intent = new Intent(this, SelectAction1.class);
 		startActivity(intent);
    }
    
    //-------------------------------------------------------------------------------------------
    
    
    private void doScan() {
       	
       	// The same permission string as Manifest.permission.CAMERA. Without it the scan stops
       	// here, and the dialog's OK leads to the system request.
       	if ( ContextCompat.checkSelfPermission(this,"android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED )
       	{
       		// we don't have permission, show dialog
       		ShowAlertDialog();
       		return;
       	}

       	// An explicit intent for MyCaptureActivity. Action, package and mode extras are set as
       	// well, and its result arrives in onActivityResult.
       	Intent intentScan = new Intent(getApplicationContext(), MyCaptureActivity.class);
	        
	    intentScan.setAction(SCANNER);
	    intentScan.setPackage(PACKAGE);
	    intentScan.putExtra(SCAN_MODE, SCAN_MODE);
	            
	    // The scan area is given in dp and converted to pixels for this screen.
	    intentScan.putExtra("SCAN_WIDTH", dip(this,400));
        intentScan.putExtra("SCAN_HEIGHT", dip(this,300));
	    
	    startActivityForResult(intentScan, REQUEST_CODE);
	}
	    
    /**
     * dp times screen density, rounded to the nearest pixel: 10 dp at density 2.625 gives 26.25 +
     * 0.5 = 26.75, cast to 26.
     */
    private int dip( Context context, int dp )
	    {
			final float SCALE = context.getResources().getDisplayMetrics().density;
			return (int) (dp*SCALE + 0.5f);		
	    }
	    
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		       
		// Cancelled or failed scans fall through with no message.
		if (resultCode == RESULT_OK)
		{
		    String contents = data.getStringExtra("SCAN_RESULT");
	           
	        // this will parse string  in the format of login::password
            
	        String[] words = contents.split("::");
	        if (words.length != 2 )
	        {
	            new ShowAlert().alert("Incorrect format of lgin QR code", this,loginButton);
	            return;
	        }
		    
	        // The QR format is checked before the in-flight test, so a bad code is still reported
	        // during a running login.
	        if ( pDialog != null ) return;
			
			original_login = words[0];
			login = original_login.replace('@','_');
			login = login.replace('.','_');
			
			password = words[1];
			
			// Check if username, password is filled
			if(login == null || login.equals("") || password == null || password.equals(""))
			{
				new ShowAlert().alert("Incorrect format of QR code...",this,loginButton);
				return;
			}
			
			// From here the flow matches the login button: worker thread, then LoginDone on the UI
			// thread.
			pDialog = new CustProgress(this);
 			
 			pDialog.setMessage("Logging in...");
 			pDialog.showDialog();
 			
 			new Thread()   {
 	            public void run() {
 	                    
 	            	DoLogin();
                         mHandler.post(new Runnable()  {
 	                    public void run()   {
 	                    	pDialog.dismissDialog();
                     		pDialog = null;
                     		
 	                    	LoginDone();
 	                	}
 	                });
 	            }
         	}.start();
        }
    }	
    
    
    /**
     * Explains why the camera is needed; pressing OK dismisses the dialog and starts the system
     * permission request.
     */
    private void ShowAlertDialog()
	{

		AlertDialog dialog;

		dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("Camera Permission Is Required");
		
	    dialog.setMessage("QR Inventory needs a camera permission in order to scan barcodes / QR codes. After you dismiss this dialog, you will be shown camera permission request dialog - please grant this permission.");
	    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",  new DialogInterface.OnClickListener() 
	    { 
	    	@Override
			public void onClick(DialogInterface dialog, int which) 
	    	{  
	    		dialog.dismiss();
	    		AskForPermission();
	        }  	
	    });
	    	    
	    dialog.show();
	}
	
    private void AskForPermission()
	{	
    	// Asks for the camera only; the answer arrives in onRequestPermissionsResult.
    	ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 1);

	}
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only the first result is read, and an empty array counts as a denial; a grant goes
		// straight back into doScan.
		if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			doScan();
		}
		else
		{
			// there is no permission!
			
			new ShowAlert().alert("You won't be able to scan barcodes without camera permission! Please grant camera permission at Settings->App Manager->QR Inventory->permissions, then you can continue using the application.",this,loginButton);

		}
	}
}
