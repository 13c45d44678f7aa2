/*
 * Holds the nine string fields of one transaction; PropertyHandler fills them by appending parsed
 * text. Every constructor sets each field it does not take as a parameter to an empty string, so a
 * field is null only if null is passed in.
 */
package com.lanvelix.xml;

public class Transaction {

	public String ID;
	public String t_name;
	public String in_out;
	public String money_transfer;
	public String track_returns;
	
	public String from_type;
	public String to_type;
	public String from_group;
	public String to_group;
	
	/**
	 * Starting every field empty matters to PropertyHandler, which builds each field with += and
	 * so would otherwise produce text prefixed with "null".
	 */
	public Transaction()
	{
		ID = "";
		t_name = "";
		in_out = "";
		money_transfer = "";
		track_returns = "";
		
		from_type = "";
		to_type = "";
		from_group = "";
		to_group = "";		
	}
	
	public Transaction(String ID, String t_name, String in_out, String money_transfer, String track_returns)
	{
		this.ID = ID;
		this.t_name = t_name;
		this.in_out = in_out;
		this.money_transfer = money_transfer;
		this.track_returns = track_returns;
		
		from_type = "";
		to_type = "";
		from_group = "";
		to_group = "";
	}

	/**
	 * The from and to types are given here while both group fields stay empty.
	 */
	public Transaction(String ID, String t_name, String in_out, String money_transfer, String track_returns, String from_type, String to_type)
	{
		this.ID = ID;
		this.t_name = t_name;
		this.in_out = in_out;
		this.money_transfer = money_transfer;
		this.track_returns = track_returns;
		
		this.from_type = from_type;
		this.to_type = to_type;
		
		this.from_group = "";
		this.to_group = "";
	}
	
	public Transaction(String ID, String t_name, String in_out, String money_transfer, String track_returns, String from_type, String to_type, String from_group, String to_group)
	{
		this.ID = ID;
		this.t_name = t_name;
		this.in_out = in_out;
		this.money_transfer = money_transfer;
		this.track_returns = track_returns;
		
		this.from_type = from_type;
		this.to_type = to_type;
		this.from_group = from_group;
		this.to_group = to_group;		
	}
}
