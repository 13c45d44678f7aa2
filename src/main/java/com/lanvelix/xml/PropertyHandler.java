/*
 * Builds lists of Transaction, Property and Warehouse objects, plus any error text, from one SAX
 * parse. startElement creates a fresh object when its element opens. characters appends text to
 * the matching field of that object. endElement adds the finished object to its list. The lists
 * and error are replaced only in startDocument, so they must be read after a parse and before the
 * handler is used for the next one.
 */
package com.lanvelix.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects transactions, properties and warehouses from one response. Text is
 * routed by the name of the element opened last and dropped after a closing tag, so field elements
 * are expected to hold text only.
 */
public class PropertyHandler extends DefaultHandler
{
	
	/**
	 * Filled in document order, one entry per closing Transaction tag; null until startDocument
	 * runs.
	 */
	public ArrayList<Transaction> transactions; 
	  
	public ArrayList<Property> properties;
	
	public ArrayList<Warehouse> warehouses;
	
	/**
	 * Concatenated text of every error element in the response; stays empty when there is none.
	 */
	public String error;
	
	/**
	 * The object being built; each field element writes into whichever of these was opened last,
	 * whatever its parent element is.
	 */
	Transaction curTransaction;
	Property curProperty;
	Warehouse curWarehouse;
	/**
	 * Local name of the element whose text characters() is currently receiving.
	 */
	String current_tag;
	
	/**
	 * Text of the value element being read; cleared when a value opens, then added trimmed to the
	 * current property's values when it closes.
	 */
	String curValue;
	

	  public void startDocument() throws SAXException 
	  {
		  
	    transactions = new ArrayList<Transaction>();
	    properties =  new ArrayList<Property>();
	    warehouses =  new ArrayList<Warehouse>();
	    this.error = "";
	    this.curValue = "";
	    
	  } //startDocument()


	  /**
	   * Matching uses the local name argument, not qName.
	   */
	  public void startElement(String uri, String name, String qName, Attributes atts) 
	              throws SAXException 
	  {
			// Set before the checks below so that characters() routes the text that follows this
			// tag.
			current_tag = name;	  
			// A CustomField element builds the same kind of Property as a Property element and
			// lands in the same list.
			if (name.equals("Transaction"))
				curTransaction = new Transaction();
			else if (current_tag.equals("Property") || current_tag.equals("CustomField"))
				curProperty = new Property();
			else if (current_tag.equals("Warehouse"))
				curWarehouse = new Warehouse();
			else if (current_tag.equals("value"))
				curValue = "";
			
	  }

	  
	  public void endElement(String uri, String name, String qName) throws SAXException 
	  {	
		  current_tag = name;

		  if (name.equals("Transaction"))
				transactions.add(curTransaction);
		  else if (current_tag.equals("Property") || current_tag.equals("CustomField"))
		  {
			  //fall back to defaults for fields missing from the xml
			  if (curProperty.product_type.length() == 0)
				  curProperty.product_type = "IA";
			  if (curProperty.plevel.length() == 0)
				  curProperty.plevel = "T";
			  // Example: a Property with no product_type or plevel child is stored with "IA" and
			  // "T". A plevel holding only spaces is kept as it is, since the check is on length
			  // and not on trimmed content.
			  properties.add(curProperty);
		  }
		  else if (current_tag.equals("Warehouse"))
				warehouses.add(curWarehouse);
		  else if (current_tag.equals("value"))
			  curProperty.values.add(curValue.trim());
		  // Text after a closing tag, such as indentation, belongs to no field.
		  current_tag = "";
		  		  
	  } // endElement
	  

	  /**
	   * SAX may deliver one text node over several calls, so every field is appended to rather
	   * than assigned. Each element name maps to exactly one field; for example, wgroup text goes
	   * to the warehouse's group_name.
	   */
	  public void characters(char[] ch, int start, int length) 
	  {
		  
		  if (current_tag.equals("error"))
		  			this.error += new String(ch, start, length);

		  else if (current_tag.equals("tID"))
		  			this.curTransaction.ID += new String(ch, start, length);
			
		  else if (current_tag.equals("t_name"))
			  this.curTransaction.t_name += new String(ch, start, length);
		  else if (current_tag.equals("in_out"))
			  this.curTransaction.in_out += new String(ch, start, length);
		  else if (current_tag.equals("money_transfer"))
			  this.curTransaction.money_transfer += new String(ch, start, length);
		  else if (current_tag.equals("track_returns"))
			  this.curTransaction.track_returns += new String(ch, start, length);
		  else if (current_tag.equals("from_type"))
			  this.curTransaction.from_type += new String(ch, start, length);
		  else if (current_tag.equals("to_type"))
			  this.curTransaction.to_type += new String(ch, start, length);
		  else if (current_tag.equals("from_group"))
			  this.curTransaction.from_group += new String(ch, start, length);
		  else if (current_tag.equals("to_group"))
			  this.curTransaction.to_group += new String(ch, start, length);
		  
		  else if (current_tag.equals("pID"))
			  this.curProperty.ID += new String(ch, start, length);
		  else if (current_tag.equals("prop_name"))
			  this.curProperty.prop_name += new String(ch, start, length);
		  else if (current_tag.equals("selection"))
			  this.curProperty.selection += new String(ch, start, length);
		  else if (current_tag.equals("type"))
			  this.curProperty.type += new String(ch, start, length);
		  else if (current_tag.equals("prop_type"))
			  this.curProperty.prop_type += new String(ch, start, length);
		  else if (current_tag.equals("required"))
			  this.curProperty.required += new String(ch, start, length);
		  else if (current_tag.equals("product_groups"))
			  this.curProperty.product_groups += new String(ch, start, length);
		  else if (current_tag.equals("type_id"))
			  this.curProperty.type_id += new String(ch, start, length);
		  else if (current_tag.equals("product_type"))
			  this.curProperty.product_type += new String(ch, start, length);
		  else if (current_tag.equals("plevel"))
			  this.curProperty.plevel += new String(ch, start, length);
		  else if (current_tag.equals("value"))
			  this.curValue += new String(ch, start, length);
		  
		  else if (current_tag.equals("wID"))
			  this.curWarehouse.ID += new String(ch, start, length);
		  else if (current_tag.equals("location"))
			  this.curWarehouse.location += new String(ch, start, length);
		  else if (current_tag.equals("wgroup"))
			  this.curWarehouse.group_name += new String(ch, start, length);
		  
	  } //characters()

} //class PropertyHandler
