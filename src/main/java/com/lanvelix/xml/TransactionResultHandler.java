/*
 * Reads a transaction result response with SAX into a map from trans_id to message and a second
 * map from trans_id to below_zero text, plus the error and lastTransactionID text. Each Result
 * element clears the three per-result strings when it opens and stores them when it closes;
 * characters() appends text by the name of the element opened last. All state is set up in the
 * constructor, not in startDocument, so one instance keeps collecting across every parse it is
 * used for.
 */
package com.lanvelix.xml;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TransactionResultHandler extends DefaultHandler
{
	
	public HashMap<String,String> xmlData;
	public HashMap<String,String> belowZeroQty;
	
	/**
	 * Per-result text, cleared at each opening Result tag.
	 */
	String curID;
	String curMessage;
	String below_zero;
	
	String current_tag;
	
	public String error;
	public String lastTransactionID;
	
	
	public TransactionResultHandler()
	{
	    this.xmlData = new HashMap<String,String>();
	    this.belowZeroQty = new HashMap<String,String>();
	    this.error = "";
	    lastTransactionID = "";
	}


	  public void startElement(String uri, String name, String qName, Attributes atts) 
	              throws SAXException 
	  {
			current_tag = name;	  
			
			if (name.equals("Result"))
			{
				curID = "";
				curMessage = "";
				below_zero = "";
			}
			
	  }

	  
	  public void endElement(String uri, String name, String qName) throws SAXException 
	  {	
		  current_tag = name;

		  // A repeated trans_id overwrites the earlier entry. belowZeroQty gets one only when
		  // below_zero is present and does not start with "N".
		  if (name.equals("Result"))
		  {
				// Example: trans_id " 12 ", message "OK" and below_zero "5" give xmlData 12->OK
				// and belowZeroQty 12->5. A below_zero of "No" gives only the first entry.
				this.xmlData.put(curID.trim(), curMessage.trim());
				if ((below_zero.length() > 0) && !below_zero.startsWith("N"))
					this.belowZeroQty.put(curID.trim(), below_zero.trim());
		  }
		  // Text after a closing tag, such as indentation, belongs to no field.
		  current_tag = "";
		  		  
	  } // endElement
	  

	  public void characters(char[] ch, int start, int length) 
	  {
		  
		  // SAX may split one text node over several calls, so each field is appended to rather
		  // than assigned.
		  if (current_tag.equals("error"))
		  			this.error += new String(ch, start, length);
		  else if (current_tag.equals("lastTransactionID"))
			  		this.lastTransactionID += new String(ch, start, length);
		  else if (current_tag.equals("trans_id"))
			  		this.curID += new String(ch, start, length);
		  else if (current_tag.equals("message"))
			  		this.curMessage += new String(ch, start, length);
		  else if (current_tag.equals("below_zero"))
			  		this.below_zero += new String(ch, start, length);
		  
	  } //characters()

} //class TransactionResultHandler
