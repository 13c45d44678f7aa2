/*
 * Holds one warehouse's ID, location and group name, filled by PropertyHandler from wID, location
 * and wgroup. It also has an added flag, which the four-argument constructor takes as a parameter
 * and every other constructor sets to false.
 */
package com.lanvelix.xml;

public class Warehouse {

	public String ID;
	public String location;
	public String group_name;
	/**
	 * PropertyHandler never sets this, so parsed warehouses keep false.
	 */
	public boolean added;
	
	public Warehouse()
	{
		ID = "";
		location = "";
		group_name = "";
		added = false;
	}
	
	public Warehouse(String ID, String location)
	{
		this.ID = ID;
		this.location = location;
		this.group_name = "";
		added = false;
	}

	public Warehouse(String ID, String location, String group_name)
	{
		this.ID = ID;
		this.location = location;
		this.group_name = group_name;
		added = false;
	}
	
	public Warehouse(String ID, String location, String group_name, boolean added)
	{
		this.ID = ID;
		this.location = location;
		this.group_name = group_name;
		this.added = added;
	}	
}
