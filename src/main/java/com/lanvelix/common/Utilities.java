package com.lanvelix.common;

public class Utilities {
	
	/**
	 * Turns scanned text into an item id the way ScanMenu3 does: a URL keeps only the text after
	 * its last "/", e.g. "https://host/items/A12" gives "A12"; any other text is kept whole.
	 */
	public static String GetID(String contents) {
		if (contents == null) return contents;
		if (contents.toLowerCase().startsWith("http")) {
			int pos = contents.lastIndexOf("/");
			if (pos > 0)
				contents = contents.substring(pos + 1);
		}
		return contents;
	}
}
