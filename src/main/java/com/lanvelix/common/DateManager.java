/*
 * Gives static helpers that check date and number strings typed by users and that produce date
 * strings for today and the 13 days before it. Each date is formatted as dd/MM/yyyy or MM/dd/yyyy
 * depending on the ddmmyyyy flag.
 */
package com.lanvelix.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateManager {
	public static boolean check_date(String date, boolean ddmmyyyy) {
		// Empty input counts as valid; callers needing a value must test for emptiness themselves.
		if (date.equals("")) return true;
		if (date.length() != 10) return false;
		// Only the shape nn/nn/yyyy is checked here; a non-digit part fails at parseInt and falls
		// into the catch.
		if ( (date.charAt(2) != '/') || (date.charAt(5) != '/') ) return false;
		try {
			int day, month, year;
			if (ddmmyyyy) {
				day = Integer.parseInt(date.substring(0, 2));
				month = Integer.parseInt(date.substring(3, 5));
			}
			else {
				month = Integer.parseInt(date.substring(0, 2));
				day = Integer.parseInt(date.substring(3, 5));
			}
			year = Integer.parseInt(date.substring(6));
			
			if ( (month < 1) || (month > 12) ) return false;
			// The day is checked against 31 for every month, so "31/02/2020" passes.
			if ( (day < 1) || (day > 31) ) return false;
			if ( (year < 1) ) return false;
		}
		catch (Exception e) {
			return false;
		}
		
		return true;
	}

	/**
	 * Accepts digits with at most one '.', so "12.5", "." and "" pass while "1.2.3" and "-1" fail.
	 */
	public static boolean check_num(String num) {
		if (num.equals("")) return true;

		char ch;
		int count = 0;
		for(int i=0; i<num.length(); i++) {
			ch = num.charAt(i);
			if ( (ch < 0x30) || (ch > 0x39) ) {
				if (ch != '.') return false;
			}
			if (ch == '.') count++;
			if (count > 1) return false;
		}
		
		return true;
	}
	
	// can't have . - don't use this unless you have check for empty send
	public static boolean check_int(String num ) {
		if (num.equals("")) return true;

		char ch;
		for(int i=0; i<num.length(); i++) {
			ch = num.charAt(i);
			if ( (ch < 0x30) || (ch > 0x39) ) {
				return false;
			}
		}
		
		return true;
	}

	public static String GetToday(boolean ddmmyyyy) {
		Date todaysDate = new Date();

		SimpleDateFormat sdf;
		if (ddmmyyyy) sdf = new SimpleDateFormat("dd/MM/yyyy");
		else sdf = new SimpleDateFormat("MM/dd/yyyy");
		
		return sdf.format(todaysDate);
	}

	/**
	 * The 14 entries start at today at index 0 and go back one day each, for example from
	 * 01/03/2024 to 29/02/2024.
	 */
	public static String[] GetRecentDates(boolean ddmmyyyy) {
		String dates[] = new String[14];
		int days_in_month[] = { 31,28,31,30,31,30,31,31,30,31,30,31 };
		
		Date todaysDate = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(todaysDate);
		int year = calendar.get(Calendar.YEAR);
		// Calendar months are 0-based, so one is added to get 1 to 12.
		int month = 1 + calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		for (int i=0; i<14; i++) {
			String date = "";
			if (ddmmyyyy) {
				if (day<10) {
					date += "0";
				}
				date += String.valueOf(day);
				date += "/";
				if (month<10) {
					date += "0";
				}
				date += String.valueOf(month);
			}
			else {
				if (month<10) {
					date += "0";
				}
				date += String.valueOf(month);
				date += "/";
				if (day<10) {
					date += "0";
				}
				date += String.valueOf(day);
			}
			date += "/";
			date += String.valueOf(year);
			
			dates[i] = date;
			
			day--;
			if (day <= 0) {
				month--;
				if (month <= 0) {
					year--;
					month = 12;
				}
				day = days_in_month[month-1];
				// February gets 29 days in every year divisible by 4.
				if ( ((year%4)==0) && (month == 2) ) day = 29;
			}
		}
		return dates;
	}
}
