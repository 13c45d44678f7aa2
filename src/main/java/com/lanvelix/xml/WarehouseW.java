package com.lanvelix.xml;

import java.util.ArrayList;

/**
 * One stock location from the stock reply, with its quantity and properties.
 */
public class WarehouseW {
	
	public String location;
	public String qty;
	public ArrayList<PropertyW> properties;
	
	/**
	 * Empty strings let HandlerW append parsed text without a null prefix.
	 */
	public WarehouseW()
	{
		this.location = "";
		this.qty = "";
		this.properties = new ArrayList<PropertyW>();
	}
}
