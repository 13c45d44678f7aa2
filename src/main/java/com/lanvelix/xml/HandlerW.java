/*
 * SAX handler that turns a stock reply into a list of warehouses, each holding properties that
 * hold value entries. The start tag of a warehouse, property or value opens a new current object,
 * and the matching end tag adds it to its parent. So a value joins the latest property, and a
 * property joins the latest warehouse. Text is appended, chunk by chunk, to the field named by the
 * last tag seen. startDocument resets the results so each parse starts empty.
 */
package com.lanvelix.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandlerW extends DefaultHandler {
	public ArrayList<WarehouseW> warehouses;	
	public	String product_name;
	public  String error;

	String current_tag;
	private WarehouseW curWarehouse; 
	private PropertyW curProperty;
	private ValueW curValue;
	
	public HandlerW() {
	}
		
	@Override
	public void startDocument() throws SAXException {
		warehouses=new ArrayList<WarehouseW>();
		error="";
		product_name="";
	}
	
   @Override
   public void startElement(String uri,String localName,String qName, Attributes attributes) throws SAXException {
        current_tag=localName;
        if (current_tag.equals("warehouse"))
        	curWarehouse=new WarehouseW();
        else if (current_tag.equals("property")) 
        	curProperty=new PropertyW();
        else if (current_tag.equals("value")) 
        	curValue=new ValueW();
    }
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Because the closed tag stays current, whitespace up to the next start tag is added to
		// that tag's text.
		current_tag=localName;
		if (current_tag.equals("warehouse"))
        	warehouses.add(curWarehouse);
        else if (current_tag.equals("property"))
        	curWarehouse.properties.add(curProperty);
        else if (current_tag.equals("value"))
        	curProperty.values.add(curValue);
	}
	
	@Override
    public void characters(char ch[], int start, int length) {
		if(current_tag.equals("error")) 
			error+=new String(ch, start, length);
		else if (current_tag.equals("name")) {
			product_name+=new String(ch, start, length);
		} 
		else if (current_tag.equals("location"))  
			curWarehouse.location+=new String(ch, start, length);
		else if (current_tag.equals("qty"))  
			curWarehouse.qty+=new String(ch, start, length);
		else if (current_tag.equals("property_name"))  
			curProperty.name+=new String(ch, start, length);
		else if (current_tag.equals("pname"))  
			curValue.name+=new String(ch, start, length);
		else if (current_tag.equals("vqty"))  
			curValue.qty+=new String(ch, start, length);
	}
}
