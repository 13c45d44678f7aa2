package com.lanvelix.ble;

public class Conversion {
	
	/**
	 * Big-endian and unsigned, as iBeacon major/minor are sent: { 0x01, 0x02 } gives 258.
	 */
	public static int byteArrayToInteger(byte[] bytes) {
		int value = 0;
		for (int i = 0; i < bytes.length; i++) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}
	
	/**
	 * "e2c56db5-dffb-48d2-b060-d0f5a71096e0" gives its 16 bytes in order; the dashes are dropped.
	 */
	public static byte[] UuidStringToByteArray(String uuid) {
		String hex = uuid.replace("-", "");
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
