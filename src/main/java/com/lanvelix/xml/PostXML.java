/*
 * Sends a request to a URL and exposes the server's reply as the public in stream for the caller
 * to read. Callers construct it with the URL, a body and a type ("form" gives form-urlencoded,
 * anything else text/xml). They call post, parse in, then call disconnect, which closes the stream
 * and the connection after success or failure. A non-null body is written as UTF-8 and makes the
 * request a POST; a null body sends nothing. Every failure surfaces as a plain Exception whose
 * message callers use as the error text.
 */
package com.lanvelix.xml;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class PostXML {
	String urlStr;
	String xmlStr;
	String content_type;
	public InputStream in;
	HttpURLConnection con=null;

	public PostXML(String urlS,String xmlS,String ctype) {
		urlStr=urlS;
		xmlStr=xmlS;
		in=null;
		if (ctype.equals("form"))
			content_type="application/x-www-form-urlencoded";
		else
			content_type="text/xml";
	}
	
	public void post() throws Exception {

		DataOutputStream dStream = null;
		// Twenty seconds in milliseconds, used both for connecting and for each read.
		int timeout=20000;
		
		try {
			URL url=new URL(urlStr);
     	
			con = (HttpURLConnection) url.openConnection();
			if (con==null) throw new Exception("Could not connect to the server, please retry.");
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setRequestProperty("Connection", "Close");
			con.setDoInput(true);
	    	if (xmlStr!= null) {
	    		con.setDoOutput(true);
	    		con.setRequestProperty("Content-Type",content_type);
	    		try {
	    			if (con==null) return;
	    			dStream = new DataOutputStream(con.getOutputStream());
	    		}
	    		catch (Exception ex)
	    		{
	    			// A timeout or refused connection is reported below with its own message.
	    			throw ex;
	    		}
    			if (dStream==null) throw new Exception("Output stream is null");
	    		dStream.write(xmlStr.getBytes("UTF-8"));
	    		dStream.flush();
	    		dStream.close();
	    	}
			// On a 500 reply the error stream is kept in in so that disconnect can close it. The
			// exception thrown here reaches the last catch and comes out as "general connection
			// exception Got resp code 500".
			if (con.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				in=con.getErrorStream();
				throw new Exception("Got resp code 500");
			}
			in=con.getInputStream();
		    if (in==null) throw new Exception("Could not get input stream from the server, please retry.");
		} 
		catch(SocketTimeoutException e)
    	{
    		throw new Exception("Connection timed out, please retry "+e.getMessage());            	
    	}
		catch(IOException e)
    	{
			// con is null when the URL is malformed, and getResponseCode fails again once the
			// connection is refused; 0 is reported then.
			int resp_code;
			try
			{
				resp_code = con.getResponseCode();
			}
			catch(Exception e1)
			{
				resp_code = 0;
			}
			throw new Exception("IO Exception, resp code= "+resp_code);
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("general connection exception "+ex.getMessage());
    	}   	
	}
	
	public void disconnect() {
		try {
			if (in!=null) in.close();
			if (con!=null) con.disconnect();
		} catch (Exception ex) { }
	}
}
