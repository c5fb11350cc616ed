package com.brimetra.io.util;

import java.io.IOException;
import java.util.zip.CRC32;

/**
 * 数据转换与命令校验
 */
public class Convert {

	/**
	 * The text without the spaces around it; an empty cell reads as 0.
	 */
	private static String number(String str) {
		str = str.trim();
		return str.equals("") ? "0" : str;
	}

	public static byte parseByte(String str) {
		return Byte.parseByte(number(str));
	}

	public static short parseShort(String str) {
		return Short.parseShort(number(str));
	}

	public static int parseInt(String str) {
		return Integer.parseInt(number(str));
	}

	public static long parseLong(String str) {
		return Long.parseLong(number(str));
	}

	public static float parseFloat(String str) {
		return Float.parseFloat(number(str));
	}

	public static double parseDouble(String str) {
		return Double.parseDouble(number(str));
	}

	/**
	 * The check value of a command's first len bytes sent as the index-th command: 1 to 255, so
	 * never the 0 that marks a compressed block.
	 */
	public static int createVerification(byte[] data, int index, int len) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, len);
		crc.update(index >> 24);
		crc.update(index >> 16);
		crc.update(index >> 8);
		crc.update(index);
		return (int) (crc.getValue() % 255) + 1;
	}

	/**
	 * frame[0] holds the check value the sender stored for data.
	 */
	public static void checkVerification(int index, byte[] frame, byte[] data, int len) throws IOException {
		if (frame[0] != (byte) createVerification(data, index, len)) {
			throw new IOException("command verification failed");
		}
	}
}
