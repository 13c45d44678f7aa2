/*
 * Holds a property name with a list of ValueW entries and renders both as one string.
 */
package com.lanvelix.xml;

import java.util.ArrayList;

public class PropertyW {
	
	public String name;	
	public ArrayList<ValueW> values;
	
	public PropertyW()
	{
		this.name = "";
		this.values = new ArrayList<ValueW>();
	}

	public String get_property_name()
	{
		return this.name;
	}
	
	public void set_property_name(String name)
	{
		this.name = name;
	}
	
	public ArrayList<ValueW> getValues() {
		return values;
	}

	/**
	 * Stores the given list itself, not a copy, so later changes to that list show through here.
	 */
	public void setValues(ArrayList<ValueW> values) {
		this.values = values;
	}

	public String toString()
	{
		// Example: name "Size" with values a and b gives "PropertyW:: Name=Size::a||b||", each
		// value in its own toString form.
		String s = "PropertyW:: Name=" + this.name + "::";
		for (ValueW v: values)
			s += v.toString() + "||";
		return s;	
	}
		
}
