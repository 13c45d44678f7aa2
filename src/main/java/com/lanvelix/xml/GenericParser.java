package com.lanvelix.xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs one SAX parse of a server reply into the given handler.
 */
public class GenericParser {
	InputStream in;
	DefaultHandler handler;
	
	public GenericParser(InputStream is, DefaultHandler h) {
		in=is;
		handler=h;
	}
	
	/**
	 * Namespace-aware, because every handler matches on localName, which is empty otherwise.
	 */
	public void parse() throws Exception {
		SAXParserFactory factory=SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser=factory.newSAXParser();
		parser.parse(in, handler);
	}
}
