package com.brimetra.io.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;

/**
 * 字符串工具
 */
public class StringOp {

	/**
	 * JavaScript white space and line terminators.
	 */
	public static boolean isJSSpace(int c) {
		switch (c) {
		case ' ':
		case '\t':
		case '\n':
		case '\r':
		case 0x0B:
		case 0x0C:
		case 0xA0:
		case 0xFEFF:
		case 0x2028:
		case 0x2029:
			return true;
		default:
			return Character.getType(c) == Character.SPACE_SEPARATOR;
		}
	}

	/**
	 * For an ASCII hex digit returns accumulator * 16 plus its value, otherwise -1.
	 */
	public static int xDigitToInt(int c, int accumulator) {
		int digit = Character.digit(c, 16);
		if (digit < 0 || c > 'f') {
			return -1;
		}
		return accumulator * 16 + digit;
	}

	/**
	 * Letters, digits, '$' and '_'.
	 */
	public static boolean isJsIdentifierPart(int c) {
		return Character.isLetterOrDigit(c) || c == '$' || c == '_';
	}

	/**
	 * Splits on the separator as plain text. With removeEmpty false every empty field is kept,
	 * trailing ones too.
	 */
	public static String[] split(String src, String separator, boolean removeEmpty) {
		ArrayList<String> result = new ArrayList<String>();
		int start = 0;
		while (true) {
			int end = src.indexOf(separator, start);
			String field = end < 0 ? src.substring(start) : src.substring(start, end);
			if (!removeEmpty || !field.equals("")) {
				result.add(field);
			}
			if (end < 0) {
				break;
			}
			start = end + separator.length();
		}
		return result.toArray(new String[0]);
	}

	/**
	 * MD5 of the UTF-8 bytes as 32 hex digits.
	 */
	public static String encodeMD5(String src) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return HexFormat.of().formatHex(md.digest(src.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
