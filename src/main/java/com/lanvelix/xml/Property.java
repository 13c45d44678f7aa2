/*
 * Data holder for one property definition. Every string field starts as "" and values as an empty
 * list, so fields can be read or appended to without null checks.
 */
package com.lanvelix.xml;

import java.util.ArrayList;

public class Property {
	
	public 	String ID;
	public	String prop_type;
	public	String prop_name;
	public  String selection;
	public  String type;
	public	String required;
	public	String product_groups;
	public  String type_id;
	public  String product_type;
	public  String plevel;
	
	public ArrayList<String> values;
	
	public Property() {
	  ID="";
	  prop_type="";
	  prop_name="";
	  selection="";
	  type="";
	  required="";
	  product_groups="";
	  type_id="";
	  product_type="";
	  plevel="";
	  values=new ArrayList<String>();
	}
}
