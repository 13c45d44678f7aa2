package com.lanvelix.xml;

/**
 * Record for one component line. All values are kept as the strings received.
 */
public class Component {
	public Component(String i,String d,String q,String u,boolean addit,String compid) {
		ID=i;
		desc=d;
		qty=q;
		uom=u;
		was_added=addit;
		comp_line_id=compid;
	}
	
	public String ID;
	public String desc;
	public String qty;
	public String uom;
	public boolean was_added;
	public String comp_line_id;
}
