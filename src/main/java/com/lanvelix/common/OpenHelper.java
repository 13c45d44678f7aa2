/*
 * Creates and migrates the local SQLite database that holds property definitions and their allowed
 * values, transaction types, recorded transactions with their products and property breakdowns,
 * warehouses and a product list with available quantities. Android calls onCreate on a fresh
 * install and onUpgrade when the stored version is lower than DATABASE_VERSION. onCreate builds
 * the version 11 schema in one pass, while onUpgrade replays only the steps that are missing. Both
 * paths must end with the same tables and columns.
 */
package com.lanvelix.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OpenHelper extends SQLiteOpenHelper {
	
	/**
	 * The file name and version are handed to SQLiteOpenHelper, which compares the version with
	 * the one stored in the file to decide between onCreate and onUpgrade.
	 */
	private static final String DATABASE_NAME = "qrinventory.db";
	/**
	 * Raising this number is what makes onUpgrade run on existing installs. Each new schema step
	 * needs a matching block in onUpgrade and the same change in onCreate.
	 */
	private static final int DATABASE_VERSION = 11;
	
	/**
	 * Package-private, so only classes in com.lanvelix.common can open the database through this
	 * helper.
	 */
	OpenHelper(Context context){
		// A null CursorFactory makes SQLite use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	/**
	 * Runs only when the database file does not exist yet, so it creates every column that the
	 * upgrade steps add, already at its final default. SQLite does not enforce the char(n) lengths
	 * below; those columns simply get text affinity.
	 */
	public void onCreate(SQLiteDatabase db){
		
		// p_properties and c_properties share one column layout. The matching *_prop_values tables
		// link back to them only through prop_id, with no foreign key.
		String qry = "create table if NOT exists p_properties "
				+ "(ID char(80) primary key,"
				+ "prop_name char(80) default '',"
				+ "selection char(1) default 'N',"
				+ "type char(10) default 'text',"
				+ "required char(1) default 'Y',"
				+ "product_groups text, "
				+ "product_type char(2) default 'IA')";
		db.execSQL(qry);

		qry = "create table if NOT exists p_prop_values "
				+ "(prop_id char(80),"
				+ "prop_value text)";
		db.execSQL(qry);
		
		qry = "create table if NOT exists transaction_types "
				+ "(ID char(80) primary key,"
				+ "in_out char(5) default 'in',"
				+ "t_name char(80) default '',"
				+ "money_transfer char(1) default 'N',"
				+ "track_returns char(1) default 'N',"
				+ "from_type char(15) default '',"
				+ "to_type char(15) default '', "
				+ "from_group char(200) default '',"
				+ "to_group char(200) default ''"
				+ ")";
		db.execSQL(qry);
		
		qry = "create table if NOT exists t_properties "
				+ "(ID char(80) primary key,"
				+ "type_id text,"
				+ "prop_name char(80) default '',"
				+ "selection char(1) default 'N',"
				+ "type char(10) default 'text',"
				+ "required char(1) default 'Y', "
				+ "plevel char(1) default 'T')";
		db.execSQL(qry);

		qry = "create table if NOT exists t_prop_values "
				+ "(prop_id char(80),"
				+ "prop_value text default '')";
		db.execSQL(qry);
		
		// The from and to type and id columns here are the same ones that onUpgrade adds for
		// databases created at version 1.
		qry = "create table if not exists transactions "
				+ "(warehouse_id char(80),"
				+ "in_or_out char(5),"
				+ "transaction_type char(80),"
				+ "trans_type_id char(80), "
				+ "from_type char(15) default '',"
				+ "to_type char(15) default '',"
				+ "from_id char(150) default '',"
				+ "to_id char(150) default '')";
		db.execSQL(qry);

		// Every column after product_name also appears in a later upgrade step: product_type at 4,
		// uom at 7, has_properties, product_group and t_date at 8, sale_price at 9 and avail_qty
		// at 11.
		qry = "create table if not exists transaction_products "
				+ "(ID char(80), "
				+ "product_id char(80),"
				+ "product_name char(200),"
				+ "qty float,"
				+ "orig_trans_id char(80),"
				+ "product_type text default 'product',"
				+ "uom text default '',"
				+ "has_properties int default 0,"
				+ "product_group text default '',"
				+ "t_date int, "
				+ "sale_price float default 0, "
				+ "avail_qty text default 'NA')";

		db.execSQL(qry);
		
		qry = "create table if not exists transaction_breakdown_p "
				+ "(trans_product_id char(80),"
				+ "prop_name char(80),"
				+ "prop_value text,"
				+ "prop_id char(80),"
				+ "prop_type char(10),"
				+ "prop_rel char(1) default 'P')";
		db.execSQL(qry);
		
		qry = "create table if not exists transaction_breakdown_t "
				+ "(prop_name char(80),"
				+ "prop_value text,"
				+ "prop_id char(80),"
				+ "prop_type char(10))";
		db.execSQL(qry);
		
		qry = "create table if not exists warehouse "
				+ "(ID char(80) primary key,"
				+ "location char(200) default '', "
				+ "group_name char(200) default '')";
		db.execSQL(qry);

		qry = "create table if NOT exists c_properties "
				+ "(ID char(80) primary key,"
				+ "prop_name char(80) default '',"
				+ "selection char(1) default 'N',"
				+ "type char(10) default 'text',"
				+ "required char(1) default 'Y',"
				+ "product_groups text, "
				+ "product_type char(2) default 'IA')";
		db.execSQL(qry);

		qry = "create table if NOT exists c_prop_values "
				+ "(prop_id char(80),"
				+ "prop_value text)";
		db.execSQL(qry);

		// crib_list is keyed on product_id, so inserting an existing product id fails unless the
		// statement says how to resolve the conflict.
		qry = "create table if not exists crib_list "
			+ "(product_id char(80) primary key,"
				+ "product_name char(200),"
				+ "avail_qty float default 0,"
				+ "product_type text default 'product',"
				+ "uom text default '',"
				+ "product_group text default '',"
				+ "sale_price float default 0)";
		db.execSQL(qry);

	}
	/**
	 * The blocks run top to bottom, and each one fires when the old version is below its target
	 * and the new version is at or above it. For example, going from 7 to 11 runs the blocks for
	 * 8, 9, 10 and 11 in that order, and going from 1 to 11 runs all of them.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		
        // This block matches an old version of exactly 1, so a database stored at version 2 skips
        // it and gets no from/to columns from here.
        if (oldVersion == 1 && newVersion > 1) {
    		
    		String qry = "alter table transaction_types add column from_type char(15) default ''";
    		db.execSQL(qry);

    		qry = "alter table transaction_types add column to_type char(15) default ''";
    		db.execSQL(qry);

    		qry = "alter table transactions add column from_type char(15) default ''";
    		db.execSQL(qry);

    		qry = "alter table transactions add column to_type char(15) default ''";
    		db.execSQL(qry);

    		qry = "alter table transactions add column from_id char(150) default ''";
    		db.execSQL(qry);

    		qry = "alter table transactions add column to_id char(150) default ''";
    		db.execSQL(qry);
        }
        
        // The product_type, plevel and prop_rel defaults fill existing rows, so older rows read as
        // 'IA', 'T' and 'P'.
        if (oldVersion < 3 && newVersion >= 3) {
    		
    		String qry = "alter table p_properties add column product_type char(2) default 'IA'";
    		db.execSQL(qry);

    		qry = "alter table t_properties add column plevel char(1) default 'T'";
    		db.execSQL(qry);

    		qry = "alter table transaction_breakdown_p add column prop_rel char(1) default 'P'";
    		db.execSQL(qry);

        }

        if (oldVersion < 4 && newVersion >= 4) {
    		
    		String qry = "alter table transaction_products add column product_type text default 'product'";
    		db.execSQL(qry);

        }

        // The create statements use "if not exists" and repeat the onCreate definitions, so they
        // leave tables that are already there unchanged. The alter statements have no such guard.
        if (oldVersion < 5 && newVersion >= 5) {
    		String qry = "create table if NOT exists c_properties "
    				+ "(ID char(80) primary key,"
    				+ "prop_name char(80) default '',"
    				+ "selection char(1) default 'N',"
    				+ "type char(10) default 'text',"
    				+ "required char(1) default 'Y',"
    				+ "product_groups text, "
    				+ "product_type char(2) default 'IA')";
    		db.execSQL(qry);

    		qry = "create table if NOT exists c_prop_values "
    				+ "(prop_id char(80),"
    				+ "prop_value text)";
    		db.execSQL(qry);
        }
        
        if (oldVersion < 6 && newVersion >= 6) {
    		
    		String qry = "alter table transaction_types add column from_group char(200) default ''";
    		db.execSQL(qry);

    		qry = "alter table transaction_types add column to_group char(200) default ''";
    		db.execSQL(qry);

    		qry = "alter table warehouse add column group_name char(200) default ''";
    		db.execSQL(qry);
        }

        if (oldVersion < 7 && newVersion >= 7) {
    		
    		String qry = "alter table transaction_products add column uom text default ''";
    		db.execSQL(qry);

        }

        if (oldVersion < 8 && newVersion >= 8) {
    		
    		String qry = "alter table transaction_products add column has_properties int default 0";
    		db.execSQL(qry);

    		qry = "alter table transaction_products add column product_group text default ''";
    		db.execSQL(qry);

    		// t_date has no default, so rows that existed before version 8 read NULL in this
    		// column.
    		qry = "alter table transaction_products add column t_date int";
    		db.execSQL(qry);

        }

        if (oldVersion < 9 && newVersion >= 9) {
    		
    		String qry = "alter table transaction_products add column sale_price float default 0";
    		db.execSQL(qry);

        }

        // Creates crib_list with the same columns as onCreate, since a database older than version
        // 10 has no such table.
        if (oldVersion < 10 && newVersion >= 10) {
    		
    		String qry = "create table if not exists crib_list "

    				+ "(product_id char(80) primary key,"
    				+ "product_name char(200),"
    				+ "avail_qty float default 0,"
    				+ "product_type text default 'product',"
    				+ "uom text default '',"
    				+ "product_group text default '',"
    				+ "sale_price float default 0)";

    		db.execSQL(qry);

        }

        // avail_qty is text here and in onCreate, with 'NA' as the default for older rows, while
        // crib_list stores avail_qty as float.
        if (oldVersion < 11 && newVersion >= 11) {
    		
    		String qry = "alter table transaction_products add column avail_qty text default 'NA'";
    		db.execSQL(qry);

        }

	}

}
