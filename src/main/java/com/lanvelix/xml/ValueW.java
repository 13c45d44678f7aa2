package com.lanvelix.xml;

/**
 * One value under a stock property: its name and quantity, as received.
 */
public class ValueW {
	
	public String name;
	public String qty;
	
	/**
	 * Empty strings let HandlerW append parsed text without a null prefix.
	 */
	public ValueW()
	{
		this.name = "";
		this.qty = "";
	}
	
	public String toString()
	{
		return this.name + "=" + this.qty;
	}
}
