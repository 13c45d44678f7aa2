package com.lanvelix.xml;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Flat reply: maps each element name to its text. An element that never came stays absent, so
 * callers check for null; a repeated element appends to the same entry.
 */
public class GenericHandler extends DefaultHandler {
	public HashMap<String,String> xmlData;
	String current_tag;
	
	public GenericHandler() {
		xmlData=new HashMap<String,String>();
		current_tag=null;
	}
	
	@Override
	public void startElement(String uri,String localName,String qName, Attributes attributes) throws SAXException {
		current_tag=localName;
		// An element that came empty is still present, as "".
		if (!xmlData.containsKey(current_tag))
			xmlData.put(current_tag, "");
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Text after a closing tag (whitespace between elements) is dropped.
		current_tag=null;
	}
	
	@Override
	public void characters(char ch[], int start, int length) {
		if (current_tag==null) return;
		xmlData.put(current_tag, xmlData.get(current_tag)+new String(ch, start, length));
	}
}
