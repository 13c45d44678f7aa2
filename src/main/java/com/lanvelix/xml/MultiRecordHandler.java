/*
 * SAX handler that collects repeated records, named by the tag passed to the constructor, as maps
 * from child tag name to its text. Each record start tag begins a new map, and its end tag adds
 * that map to list. Text of error, title and on_hand_total goes to their own fields instead.
 * Results are set only in the constructor and not in startDocument, so a handler reused for a
 * second parse keeps adding to the first.
 */
package com.lanvelix.xml;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MultiRecordHandler extends DefaultHandler {
	private HashMap<String,String> xmlData;
	public ArrayList<HashMap<String,String>> list;
	String current_tag;
	
	String recordName;
	public String title;
	public String on_hand_total;
	public String error;
	
	public MultiRecordHandler(String name) {
		// The initial map takes any text seen before the first record, so characters never meets a
		// null map.
		xmlData=new HashMap<String,String>();
		list=new ArrayList<HashMap<String,String>>();
		recordName=name;
		error="";
		title="";
		on_hand_total="";
	}
		
	@Override
	public void startDocument() throws SAXException {

	}
	
   @Override
   public void startElement(String uri,String localName,String qName, Attributes attributes) throws SAXException {
        current_tag=localName;
        if (current_tag.equals(recordName))
        	xmlData=new HashMap<String,String>();
    }
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		current_tag=localName;
		if (current_tag.equals(recordName))
				list.add(xmlData);
	}
	
	@Override
    public void characters(char ch[], int start, int length) {
		if(current_tag.equals("error")) 
			error+=new String(ch, start, length);
		else if (current_tag.equals("title")) {
			title+=new String(ch, start, length);
		} 
		else if (current_tag.equals("on_hand_total")) {
			on_hand_total+=new String(ch, start, length);
		} 
		else {
			String curValue = xmlData.get(current_tag);
			curValue = (curValue == null)?"":curValue;
			curValue=curValue+new String(ch, start, length);
			xmlData.put(current_tag, curValue);
		}
	}
}
