/*
 * Moves image, signature and PDF files between the app and either Google Drive or a configured web
 * server. The constructor picks the target once, from a stored version string. In Drive mode
 * getToken must run first: it trades the stored OAuth client credentials and refresh token for an
 * access token, which each later Drive request sends as a Bearer header. The fields con and in
 * hold the current connection and response stream. Each method opens them, reads or writes, and
 * calls disconnect on its error paths, which closes and nulls both. Failures are rethrown as plain
 * Exceptions carrying the cause or HTTP code.
 */
package GoogleDrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.lanvelix.common.StreamToString;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

public class GoogleDrive_2 {
    
   Context context;
   /**
    * Holds the one open connection; every request method overwrites it, so calls on one instance
    * must not overlap.
    */
   HttpURLConnection con = null;
   /**
    * Set only by getToken; every Drive request sends it as the Bearer credential, so getToken must
    * have succeeded before any of them.
    */
   private String token = null;
   /**
    * Response stream of the current request; after GetImageData returns, the caller reads the
    * download from here. disconnect closes and nulls it.
    */
   public InputStream in = null;

   /**
    * Filled by SendImageData, which replaces it with a new map on each call, keyed by local file
    * name with the stored id as value.
    */
   public  HashMap <String,String> filedata = null;
   SharedPreferences prefs;
   boolean google_drive;
    public GoogleDrive_2(Context context)
    {
    	this.context = context;
    	
    	prefs = context.getSharedPreferences("QRIPrefs",Context.MODE_PRIVATE);
    	// A '2' at position 7 of the version selects the own web server instead of Google Drive
    	String version = prefs.getString("program_version","");
    	// A version shorter than eight characters, such as a missing preference, keeps Drive mode;
    	// only a '2' at index 7 switches to the web server.
    	if( version.length() >= 8 && version.charAt(7) == '2')
	         	google_drive = false; 
    	else
    		google_drive = true;

    }
    /**
     * Does nothing in server mode. In Drive mode it posts a refresh_token grant to the OAuth token
     * endpoint and scans the JSON reply for access_token, storing it in token.
     */
    public void getToken() throws Exception
    {
    	if( !google_drive )
    		return;
    	
    	SharedPreferences prefs = context.getSharedPreferences("QRIPrefs",Context.MODE_PRIVATE);
    	
    	String CLIENT_ID = prefs.getString("clientid","");
    	String CLIENT_SECRET = prefs.getString("clientsecret","");
    	String REFRESH_TOKEN = prefs.getString("rtoken","");
    	// Any of the three values missing stops here, before a connection is opened.
    	if( CLIENT_ID.length() == 0 || CLIENT_SECRET.length() == 0 || REFRESH_TOKEN.length() == 0)
    		throw new Exception("No credentials");

    	try
    	{
    		con = (HttpURLConnection) (new URL("https://www.googleapis.com/oauth2/v3/token")).openConnection();
    		if( con == null)
    			throw new Exception("Could not connect to the server, please retry.");
    		con.setConnectTimeout(20000);		
    		con.setReadTimeout(20000);

  		   con.setRequestMethod("POST");
 		   con.setRequestProperty("Connection", "Close");
 		   con.setDoInput(true);
 		   con.setDoOutput(true);
 		   
           // Builds the form body by joining the four fields with '&', in the same key=value form
           // the Content-Type header below declares.
           String post = "client_id="+CLIENT_ID + "&" + "client_secret="+CLIENT_SECRET + "&" + "refresh_token="+REFRESH_TOKEN + "&" + "grant_type=refresh_token";
 		   con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
 		   
  		   DataOutputStream wr = new DataOutputStream(con.getOutputStream());
  		
  		   wr.writeBytes(post);
  		   wr.flush();
  		   wr.close();


    		// Only 500 is checked here; other error codes make getInputStream throw IOException,
    		// which the handler below reports together with the code.
    		if( con.getResponseCode() == 500)
    		{
    			disconnect();
                throw new Exception("Got resp code 500");
    		}
    		
    		in = con.getInputStream(); 
    		if( in == null )
    		{
    			disconnect();
    			throw new Exception("Could not get input stream from the server, please retry...");
    		}
    	}
    	catch(java.net.SocketTimeoutException e)
    	{
    		disconnect();
    		throw new Exception("Connection timed out, please retry "+e.getMessage());
    	}
    	catch(IOException e)
    	{
    		int resp_code;
    		try
    		{
    			// Reading the code can itself fail after an IOException; the message then reports
    			// 0.
    			resp_code = con.getResponseCode();
    		}
    		catch(Exception e1)
    		{
    			resp_code = 0;
    		}
    		disconnect();
    		throw new Exception("IO Exception, resp code= "+resp_code);
    	}
    	catch(Exception e)
    	{
    		disconnect();
    		throw new Exception("general connection exception "+e.getMessage());
    	}
    
    
    	
	    String response="";
	    try
	    {
	    	response = StreamToString.convertStreamToString(in);
	    }
	    catch(Exception e)
	    {
    		disconnect();
            throw new Exception("Cannot convert response to string: "+e.getMessage());
	    }
		// Closing before parsing means a format exception below leaves no connection open.
		disconnect();
	    
	    	// Scans text instead of parsing JSON. Example: {"access_token": "abc123", ...} puts i
	    	// after the colon, skips the space, checks the opening quote, and takes everything up
	    	// to the next quote, giving abc123.
	    	String search_for = "\"access_token\":";
	    	int i = response.indexOf(search_for);
	    	if( i < 0)
	    		throw new Exception("Wrong response format");
	        i += search_for.length();
	        while( response.charAt(i) == ' ')
	        	i++;
	    	if( response.charAt(i) != '"')
	    		throw new Exception("Wrong response format...");
	    	i++;
	    	int i2 = response.indexOf('"',i);
	    	if( i2 < 0)
	    		throw new Exception("Wrong response format......");
	    	token = response.substring(i,i2);


    

    }

    /**
     * Opens a download and leaves it open on success. The caller reads in and must call disconnect
     * afterwards. Drive mode GETs the file media by id; server mode POSTs to Download with login
     * and fileid.
     */
    public void GetImageData(String fileId) throws Exception
    {
    	try
    	{
    		URL u;
    		if( google_drive )
    		{
    			u = new URL("https://www.googleapis.com/drive/v3/files/"+fileId + "?alt=media");
    		}
    		else
    		{
    			String url = prefs.getString("EnterCodeURL","");
    			if( !url.startsWith("http"))
    	 			url = "https://qrinventory.example:8443/QRInventoryWebv2";
    	 		else
    	 			url += "/QRInventoryWeb";
    			String user = prefs.getString("login","");
       			u = new URL(url +"/Download?login="+user+"&fileid="+fileId);
    		}
    		con = (HttpURLConnection) u.openConnection();
    		if( con == null)
    			throw new Exception("Could not connect to the server, please retry.");
    		con.setConnectTimeout(20000);		
    		con.setReadTimeout(20000);
    		con.setRequestProperty("Connection", "Close");
    		con.setDoInput(true);
    		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

    		if( google_drive )
    		{
    			con.setRequestMethod("GET");
    			con.setRequestProperty("Authorization", "Bearer "+token);
    		}
    		else
	    		   con.setRequestMethod("POST");

    		// Unlike getToken, any code other than 200 fails here.
    		if( con.getResponseCode() != 200)
    		{
    			int resp_code = con.getResponseCode();
    			disconnect();
                throw new Exception("Got resp code "+resp_code);
    		}
    		in = con.getInputStream(); 
    		// No disconnect on success, because the caller still has to read the body from in.
    		if( in == null )
    		{
    			disconnect();
    			throw new Exception("Could not get input stream from the server, please retry...");
    		}

    		
    	}
    	catch(java.net.SocketTimeoutException e)
    	{
    		disconnect();
    		throw new Exception("Connection timed out, please retry "+e.getMessage());
    	}
    	catch(IOException e)
    	{
    		int resp_code;
    		try
    		{
    			resp_code = con.getResponseCode();
    		}
    		catch(Exception e1)
    		{
    			resp_code = 0;
    		}
    		disconnect();
    		throw new Exception("IO Exception, resp code= "+resp_code);
    	}
    	catch(Exception e)
    	{
    		disconnect();
    		throw new Exception("general connection exception "+e.getMessage());
    	}
    }
/**
 * Downloads one PDF to a newly named file in the app's files directory and returns its absolute
 * path. In server mode the file is requested by name, fileId plus ".pdf".
 */
public String GetPDF(String fileId) throws Exception
{
	try
	{

		URL u;
		if( google_drive )
		{
			u = new URL("https://www.googleapis.com/drive/v3/files/"+fileId + "?alt=media");
		}
		else
		{
			String url = prefs.getString("EnterCodeURL","");
			if( !url.startsWith("http"))
	 			url = "https://qrinventory.example:8443/QRInventoryWebv2";
	 		else
	 			url += "/QRInventoryWeb";
			String user = prefs.getString("login","");
   			u = new URL(url +"/Download?login="+user+"&filename="+fileId + ".pdf");
		}
		con = (HttpURLConnection) u.openConnection();
		if( con == null)
			throw new Exception("Could not connect to the server, please retry.");
		con.setConnectTimeout(20000);		
		con.setReadTimeout(20000);
		con.setRequestProperty("Connection", "Close");
		con.setDoInput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		if( google_drive )
		{
			con.setRequestMethod("GET");
			con.setRequestProperty("Authorization", "Bearer "+token);
		}
		else
    	   con.setRequestMethod("POST");

		// In Drive mode 403 is let through here so the request can be repeated below; any other code
		// other than 200 fails.
		if( con.getResponseCode() != 200 && !(google_drive && con.getResponseCode() == 403))
		{
			int resp_code = con.getResponseCode();
			disconnect();
            throw new Exception("Got resp code "+resp_code);
		}
		// 403: retry the download with acknowledgeAbuse set
		if( con.getResponseCode() == 403)
		{
			// In server mode a 403 was already thrown above, so only Drive mode reaches this
			// branch. The first connection is closed before con is replaced.
			disconnect();
			
			URL u1 = new URL("https://www.googleapis.com/drive/v3/files/"+fileId + "?alt=media&acknowledgeAbuse=true");
    		con = (HttpURLConnection) u1.openConnection();
    		if( con == null)
    			throw new Exception("Could not connect to the server, please retry.");
    		con.setConnectTimeout(20000);		
    		con.setReadTimeout(20000);
    		con.setRequestMethod("GET");
    		con.setRequestProperty("Connection", "Close");
    		con.setDoInput(true);
    		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Authorization", "Bearer "+token);
			// The retried request must return 200; a second 403 or any other code fails with the
			// "2..." message.
			if( con.getResponseCode() != 200)
			{
				int resp_code = con.getResponseCode();
				disconnect();
                throw new Exception("Got resp code 2..."+resp_code);
			}
		}
		
		in = con.getInputStream(); 
		if( in == null )
		{
			disconnect();
			throw new Exception("Could not get input stream from the server, please retry...");
		}
		// A random UUID with its dashes turned into underscores makes a name unlikely to collide:
		// 32 hex digits in five groups, plus ".pdf".
		String path = UUID.randomUUID().toString().replace("-","_");	
		String filename = path+".pdf";
		path = context.getFilesDir().getAbsolutePath()+"/"+ filename;
		
    	try
    	{
 		   FileOutputStream fo = new FileOutputStream (new File(path));
 		   byte[] buffer = new byte[1024];
 		   int b = in.read( buffer );
 		   // read returns -1 at end of stream, which ends the copy.
 		   while ( b > 0)
 		   {
 			   fo.write(buffer, 0, b);
 			   b = in.read( buffer );
 		   }
 		   fo.close();
	   }
    	catch (Exception ex)
    	{
    		disconnect();
    		throw new Exception("Could not save pdf to file "+ex.getMessage());
    	}
    	
	    // The stream is fully copied before closing, so the returned path points to a complete
	    // file.
	    disconnect();
	    
	    return path;
	    
			
	}
	catch(java.net.SocketTimeoutException e)
	{
		disconnect();
		throw new Exception("Connection timed out, please retry "+e.getMessage());
	}
	catch(IOException e)
	{
		int resp_code;
		try
		{
			resp_code = con.getResponseCode();
		}
		catch(Exception e1)
		{
			resp_code = 0;
		}
		disconnect();
		throw new Exception("IO Exception, resp code= "+resp_code);
	}
	catch(Exception e)
	{
		disconnect();
        throw new Exception("general connection exception "+e.getMessage());
	}
}
/**
 * Takes Drive file ids joined by "::" and merges their PDFs into one file, returning its path. It
 * always uses Drive URLs, whatever the mode. "A::B::C" gives three downloads merged in that order.
 * A list without "::" gives one id.
 */
public String GetMultiplePDF(String list) throws Exception
{
	String [] ids = list.split("::");
	
	PDFMergerUtility pdfs = new PDFMergerUtility();
	
	for( int i = 0; i < ids.length; i++)
	{
		String fileId = ids[i];
		try {
			
			URL u = new URL("https://www.googleapis.com/drive/v3/files/"+fileId + "?alt=media");
				
		    con = (HttpURLConnection) u.openConnection();
    		if( con == null)
    		{
    		    disconnect();
    			throw new Exception("Could not connect to the server, please retry.");
    		}
    		con.setConnectTimeout(20000);		
    		con.setReadTimeout(20000);
    		con.setRequestMethod("GET");

    		con.setRequestProperty("Connection", "Close");
    		con.setDoInput(true);
    		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Authorization", "Bearer "+token);
			// As in GetPDF, 403 is let through so the acknowledgeAbuse retry below can run; any
			// other non-200 code fails.
			if( con.getResponseCode() != 200 && con.getResponseCode() != 403)
			{
			     int resp_code = con.getResponseCode();
			     disconnect();
			     throw new Exception("Got resp code "+resp_code);
			}
			// 403: retry the download with acknowledgeAbuse set
			if( con.getResponseCode() == 403)
			{
				disconnect();
				
				URL u1 = new URL("https://www.googleapis.com/drive/v3/files/"+fileId + "?alt=media&acknowledgeAbuse=true");
	    		con = (HttpURLConnection) u1.openConnection();
	    		if( con == null)
	    			throw new Exception("Could not connect to the server, please retry.");
	    		con.setConnectTimeout(20000);		
	    		con.setReadTimeout(20000);
	    		con.setRequestMethod("GET");
	    		con.setRequestProperty("Connection", "Close");
	    		con.setDoInput(true);
	    		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.setRequestProperty("Authorization", "Bearer "+token);
				if( con.getResponseCode() != 200)
				{
					int resp_code = con.getResponseCode();
					disconnect();
	                throw new Exception("Got resp code 2..."+resp_code);
				}
			}
			
			// This local stream shadows the field. disconnect() below closes the connection, so the
			// document is read into memory before it.
			InputStream in = con.getInputStream(); 
			if( in == null )
			{
				disconnect();
				throw new Exception("Could not get input stream from the server, please retry...");
			}
			
			// Pages come out in the order the ids appear in the list.
			pdfs.addSource(new java.io.ByteArrayInputStream(org.apache.pdfbox.io.IOUtils.toByteArray(in)));
				
		}
		catch(java.net.SocketTimeoutException e)
		{
			disconnect();
			throw new Exception("Connection timed out, please retry "+e.getMessage());
		}
		catch(IOException e)
		{
			int resp_code;
			try
			{
				resp_code = con.getResponseCode();
			}
			catch(Exception e1)
			{
				resp_code = 0;
			}
			disconnect();
			throw new Exception("IO Exception, resp code= "+resp_code);
		}
		catch(Exception e)
		{
			disconnect();
	        throw new Exception("general connection exception "+e.getMessage());
		}
		// Each id's connection is closed before the next iteration opens its own.
		disconnect();
	    
		
	}
	
	// Named the same way as in GetPDF: random UUID, underscores, ".pdf" suffix, under the app's
	// files directory.
	String path = UUID.randomUUID().toString().replace("-","_");	
	String filename = path+".pdf";
	path = context.getFilesDir().getAbsolutePath()+"/"+ filename;
	
	FileOutputStream out = null;
	try
	{
		out = new FileOutputStream(new File(path));
		pdfs.setDestinationStream(out);
		// Merging buffers in temporary files rather than main memory. The documents themselves are
		// already held as byte arrays from the loop.
		pdfs.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
		out.close();
	}
	catch (Exception ex)
	{
		// Closes the output if it was opened, so a failed merge does not leave the file handle
		// open.
		if( out != null )
			try { out.close(); } catch (IOException e) {}
		disconnect();
		throw new Exception("Could not save pdf to file");
	}
	disconnect();
	
	return path;



}
/**
 * Uploads each named file from the app's files directory and records the id it was stored under in
 * filedata. A null list returns without touching filedata. The first failure throws; the map then
 * holds only the files uploaded before it.
 */
public void SendImageData(ArrayList<String> files) throws Exception
{   
	
	if( files == null )
		return;
		
	// Created only after the null check; a call with a null list keeps the previous map.
	filedata = new HashMap <String,String>();
	    
	    URL url = null;
	    
		String user = prefs.getString("login","");

		String server_url = "";
		
	    if( google_drive )
	    {
	    	// Drive mode posts raw media to one fixed upload URL for every file. Server mode
	    	// builds a URL per file inside the loop.
	    	url = new URL("https://www.googleapis.com/upload/drive/v3/files?uploadType=media");
	    }
	    else
	    {
			String urlname = prefs.getString("EnterCodeURL","");
			if( !urlname.startsWith("http"))
	 			urlname = "https://qrinventory.example:8443/QRInventoryWebv2";
	 		else
	 			urlname += "/QRInventoryWeb";
		   server_url = urlname +"/Upload";
	    }
	    
	    for( int ii = 0; ii < files.size(); ii++)
	    {
	    
		try 
	    {
	  	   if( !google_drive)
	  	   {
	  		   String filename = files.get(ii);
	  		   // The uploaded name drops every dash: "ab-cd.jpg" is sent as "abcd.jpg".
	  		   filename = filename.replace("-","");
	  		   url = new URL(server_url+"?login="+user+"&filename="+filename);
	  	   }
	      // Entries are names relative to the files directory, not full paths.
	      String filename = context.getFilesDir().getAbsolutePath() + "/" + files.get(ii);

	      File f = new File (filename);
	      FileInputStream fis = new FileInputStream (f);
	  	
	      con = (HttpURLConnection) url.openConnection();
	      
			if( con == null) {
			fis.close();
			throw new Exception("Could not connect to the server, please retry.");
			}
			con.setConnectTimeout(20000);		
			con.setReadTimeout(20000);
	     con.setRequestMethod("POST");
		   con.setRequestProperty("Connection", "Close");
	  	   con.setRequestProperty("Content-Type", "image/jpeg");
	  		if( google_drive )
	  		   con.setRequestProperty("Authorization", "Bearer "+token);

		   con.setDoInput(true);
		   con.setDoOutput(true);
		
		   // The file is streamed in 1 KB chunks as the whole request body; read returning -1 ends
		   // the loop.
		   DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		
			byte[] buffer = new byte[1024];
			   int b = fis.read( buffer);
			   while ( b > 0)
			   {
				   wr.write(buffer, 0, b);
				   b = fis.read( buffer);
				  
			   }  
			
		   wr.flush();
		   wr.close();
		   fis.close();


			// Only 500 is checked; other error codes surface as IOException from getInputStream
			// below.
			if( con.getResponseCode() == 500)
			{
				disconnect();
	               throw new Exception("Got resp code 500");
			}
			
			in = con.getInputStream(); 
			if( in == null )
			{
				disconnect();
				throw new Exception("Could not get input stream from the server, please retry.");
			}
	    }
	    catch(java.net.SocketTimeoutException e)
	    {
			disconnect();
			throw new Exception("Connection timed out, please retry "+e.getMessage());
		}
	    catch(IOException e)
	    {
			int resp_code;
			try
			{
				resp_code = con.getResponseCode();
			}
			catch(Exception e1)
			{
				resp_code = 0;
			}
			disconnect();
			throw new Exception("IO Exception, resp code= "+resp_code+";message="+e.getMessage());
		}
	    catch(Exception e)
	    {
	    	disconnect();
	        throw new Exception("general connection exception "+e.getMessage());
		}


	   
	    
	    
		    String response="";
		    try
		    {
		    	response = StreamToString.convertStreamToString(in);
		    }
		    catch(Exception e)
		    {
        		disconnect();
                throw new Exception("Cannot convert response to string: "+e.getMessage());
 		    }
		    
			disconnect();
		    
		    if( !google_drive)
		    {
		    	// The server answers with text: "ERROR:" followed by a reason, or a reply starting
		    	// with "OK". Anything else counts as a failure.
		    	if( response.startsWith("ERROR:"))
		    		throw new Exception("Error uploading image: "+response.substring("ERROR:".length()));
		    	
		    	if( !response.startsWith("OK"))
		    		throw new Exception("Error uploading image");
		    	
		    	String name = files.get(ii);
		    	// Derives the id from the local name to match what was uploaded: "ab-cd.jpg"
		    	// splits into "ab-cd" and "jpg", and the first part without dashes gives "abcd".
		    	String [] parts = name.split("\\.");
		    	String id = parts[0];
		    	id = id.replace("-","");
		    	
		    	filedata.put(files.get(ii), id);
		    }
		    else
		    {
		    	// Drive replies with JSON holding the new file's id, found by the same quote scan
		    	// as in getToken.
		    	String search_for = "\"id\":";
		    	int i = response.indexOf(search_for);
		    	if( i < 0)
		    		throw new Exception("Wrong response format");
		        i += search_for.length();
		        while( response.charAt(i) == ' ')
		        	i++;
		    	if( response.charAt(i) != '"')
		    		throw new Exception("Wrong response format...");
		    	i++;
		    	int i2 = response.indexOf('"',i);
		    	if( i2 < 0)
		    		throw new Exception("Wrong response format......");
		    		filedata.put(files.get(ii), response.substring(i,i2));
		    }

	    }
	    
}

/**
 * Uploads a scaled copy of a signature bitmap and returns the id it was stored under. Server mode
 * makes the id itself and sends it as the file name with ".png". Drive mode takes the id from the
 * JSON reply.
 */
public String SendSignature(Bitmap bmp) throws Exception
{   
	
	    URL url = null;
	    String file_id = null;
		if( google_drive )
		{
			url = new URL("https://www.googleapis.com/upload/drive/v3/files?uploadType=media");

		}
		else
		{
			String user = prefs.getString("login","");
			// A random UUID with dashes removed, 32 hex digits, doubles as the returned id and the
			// uploaded file's base name.
			file_id = UUID.randomUUID().toString().replace("-","");		
			String urlname = prefs.getString("EnterCodeURL","");
			if( !urlname.startsWith("http"))
	 			urlname = "https://qrinventory.example:8443/QRInventoryWebv2";
	 		else
	 			urlname += "/QRInventoryWeb";
		    url = new URL(urlname +"/Upload?login="+user+"&filename="+file_id+".png");
		}
	    

		try
		{
		con = (HttpURLConnection) url.openConnection();
		if( con == null)
		throw new Exception("1Could not connect to the server, please retry.");
		con.setConnectTimeout(20000);		
		con.setReadTimeout(20000);
      con.setRequestMethod("POST");
	   con.setRequestProperty("Connection", "Close");
  	   con.setRequestProperty("Content-Type", "image/jpeg");
  		if( google_drive )
  		   con.setRequestProperty("Authorization", "Bearer "+token);
  		
	   con.setDoInput(true);
	   con.setDoOutput(true);
	
	   DataOutputStream wr = new DataOutputStream(con.getOutputStream());
	   
	   // Scales the longer side to 600 pixels before encoding, so the upload size stays bounded
	   // whatever the source size.
	   Bitmap resized_bm = getResizedBitmap(bmp,600);
	   // PNG is lossless, so the quality argument has no effect here; the encoded image is written
	   // straight into the request body.
	   resized_bm.compress(Bitmap.CompressFormat.PNG,90, wr);
	
	
	   wr.flush();
	   wr.close();


		// Only 500 is checked; other error codes surface as IOException from getInputStream.
		if( con.getResponseCode() == 500)
		{
			disconnect();
               throw new Exception("1Got resp code 500");
		}
		
		in = con.getInputStream(); 
		if( in == null )
		{
			disconnect();
			throw new Exception("1Could not get input stream from the server, please retry.");
		}
    }
    catch(java.net.SocketTimeoutException e)
    {
		disconnect();
		throw new Exception("1Connection timed out, please retry "+e.getMessage());
	}
    catch(IOException e)
    {
		int resp_code;
		try
		{
			resp_code = con.getResponseCode();
		}
		catch(Exception e1)
		{
			resp_code = 0;
		}
		disconnect();
		throw new Exception("1IO Exception, resp code= "+resp_code+";message="+e.getMessage());
	}
    catch(Exception e)
    {
    	disconnect();
        throw new Exception("1general connection exception "+e.getMessage());
	}


   
    
    
	    String response="";
	    try
	    {
	    	response = StreamToString.convertStreamToString(in);
	    }
	    catch(Exception e)
	    {
    		disconnect();
            throw new Exception("1Cannot convert response to string: "+e.getMessage());
	    }
	    
		disconnect();
	    
	    // In server mode the OK reply carries no id, so the locally made file_id is returned.
	    if( !google_drive)
	    {
	    	if( response.startsWith("ERROR:"))
	    		throw new Exception("Error uploading image: "+response.substring("ERROR:".length()));
	    	
	    	if( !response.startsWith("OK"))
	    		throw new Exception("Error uploading image");
	    	
	    	return file_id;	
	    }
	    else
	    {
	    	// Same quote scan as getToken, reading the Drive file id from the upload reply.
	    	String search_for = "\"id\":";
	    	int i = response.indexOf(search_for);
	    	if( i < 0)
	    		throw new Exception("1Wrong response format");
	        i += search_for.length();
	        while( response.charAt(i) == ' ')
	        	i++;
	    	if( response.charAt(i) != '"')
	    		throw new Exception("1Wrong response format...");
	    	i++;
	    	int i2 = response.indexOf('"',i);
	    	if( i2 < 0)
	    		throw new Exception("1Wrong response format......");
	    	return response.substring(i,i2);
	    }


}
 /**
  * Closes the stream before the connection and nulls both, so calling it again, or with nothing
  * open, does nothing. Every exception is swallowed, so cleanup inside a handler cannot replace
  * the exception being thrown.
  */
 public void disconnect()
 {
	   try
	   {
		  if( in != null)
		  {
			  in.close();
			  in = null;
		  }
		  if( con != null)
		  {			
	    	   con.disconnect();
			   con = null;
		   }
	   }
	   catch(Exception e){}
       
 }


/**
 * Scales so the longer side equals maxSize and keeps the aspect ratio; smaller images are scaled
 * up. 1200x800 has ratio 1.5, giving 600x400. 800x1200 goes to the else branch, giving 400x600. A
 * square image also takes the else branch and becomes 600x600.
 */
public Bitmap getResizedBitmap(Bitmap bm, int maxSize) 
{
    int width = bm.getWidth();
    int height = bm.getHeight();
    float bitmapRatio = (float)width / (float) height;
    if (bitmapRatio > 1) 
    {
        width = maxSize;
        // The cast truncates, so 1000x333 (ratio about 3.003) gives a height of 199, not 200.
        height = (int) (width / bitmapRatio);
    }
    else 
    {
        height = maxSize;
        width = (int) (height * bitmapRatio);
    }
    return Bitmap.createScaledBitmap(bm, width, height, true);
}
    
    
}
