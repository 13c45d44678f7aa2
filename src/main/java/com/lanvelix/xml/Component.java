/*
 * Holds one component line as public strings plus a was_added flag; the constructor fills them all
 * in and callers read them directly.
 */
package com.lanvelix.xml;

public class Component {
	public Component(String ID,String desc,String qty,String uom,boolean was_added,String comp_line_id) {
		this.ID=ID;
		this.desc=desc;
		this.qty=qty;
		this.uom=uom;
		this.was_added=was_added;
		this.comp_line_id=comp_line_id;
	}
	
	public String ID;
	public String desc;
	public String qty;
	public String uom;
	public boolean was_added;
	public String comp_line_id;
}
