package com.lanvelix.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamToString {
	
	/**
	 * Reads the stream to its end and decodes it as UTF-8. The caller still closes the stream.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1)
			out.write(buf, 0, n);
		return out.toString("UTF-8");
	}
}
