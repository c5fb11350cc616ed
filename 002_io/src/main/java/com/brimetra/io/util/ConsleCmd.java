package com.brimetra.io.util;

import java.util.ArrayList;

public class ConsleCmd {
	private String cmd;
	private String[] paras;
	/**
	 * Splits a console line on JS whitespace into a command and its arguments. Quotes group text
	 * and accept C-style escapes. Input that is all blanks throws.
	 */
	public ConsleCmd(String input) throws Exception{
		ArrayList<String> arr = new ArrayList<String>();
		
		String buff = "";
		int i = 0;
		boolean force = false;
		while(true) {
			int c = input.codePointAt(i++);
			if(StringOp.isJSSpace(c)) {
				if(!buff.equals("") || force) {
					force = false;
					arr.add(buff);
				}
				buff = "";
			}else if(c == '"' || c == '\'') {
				// Marks that a quoted token was seen, so "" still yields an empty argument.
				force = true;
				
				int quoteChar = c;
				c = input.codePointAt(i++);
				quoted:
				while (c != quoteChar && i < input.length()) {
					if(c == '\\') {
						c = input.codePointAt(i++);
						switch (c) {
						case 'u': {
							int escapeStart = buff.length();
							buff += String.valueOf((char)0x11);
							int escapeVal = 0;
							for (int n = 0; n != 4; ++n) {
								c = input.codePointAt(i++);
								escapeVal = StringOp.xDigitToInt(c, escapeVal);
								if (escapeVal < 0) {
									continue quoted;
								}
								buff += String.valueOf((char)0x11);
							}
							buff = buff.substring(0, escapeStart);
							c = escapeVal;
							break;
						}
						case 'x': {
							c = input.codePointAt(i++);
							int escapeVal = StringOp.xDigitToInt(c, 0);
							// A non-hex character after \x keeps the x literally. For example,
							// \x41 gives 'A' but \xg gives "xg".
							if(escapeVal < 0) {
								buff += String.valueOf((char)'x');
								continue;
							}
							int c1 = c;
							
							c = input.codePointAt(i++);
							escapeVal = StringOp.xDigitToInt(c, escapeVal);
							if(escapeVal < 0) {
								buff += String.valueOf((char)'x');
								buff += String.valueOf((char)c1);
								continue;
							}
							c = escapeVal;
							break;
						}
						case 't':
							c = ((char) 9);
							break;
						case 'n':
							c = ((char) 10);
							break;
						case 'v':
							c = ((char) 11);
							break;
						case 'f':
							c = ((char) 12);
							break;
						case 'r':
							c = ((char) 13);
							break;
						case 'b':
							c = ((char) 8);
							break;
						// Backslash-newline is a line continuation and adds nothing.
						case '\n':
							c = input.codePointAt(i++);
							continue;
						default:
							// Octal escape of up to three digits. The third digit is taken only
							// while val <= 0x1F, which keeps the result within 0377. For example,
							// \101 gives 65 ('A').
							if ('0' <= c && c < '8') {
								int val = c - '0';
								c = input.codePointAt(i++);

								if ('0' <= c && c < '8') {
									val = val * 8 + c - '0';
									c = input.codePointAt(i++);

									if ('0' <= c && c < '8' && val <= 0x1F) {
										val = val * 8 + c - '0';
										c = input.codePointAt(i++);
									}
								}
								// Steps back over the one character read past the last octal
								// digit.
								i--;
								c =(char) val;
							}
							break;
						}
					}
					buff += String.valueOf((char)c);
					c = input.codePointAt(i++);
				}
			}else {
				buff += String.valueOf((char)c);
			}
			if(i >= input.length()) {
				if(!buff.equals("") || force) {
					force = false;
					arr.add(buff);
				}
				break;
			}
		}
		if(arr.isEmpty()) {
			throw new Exception("error consle cmd["+input+"]");
		}
		cmd = arr.get(0);
		paras = new String[arr.size() - 1];
		if(arr.size() > 1) {
			for(i = 1; i < arr.size(); i++) {
				paras[i - 1] = arr.get(i);
			}
		}
	}
	public String getCmd() {
		return this.cmd;
	}
	public String[] getArgs() {
		return this.paras;
	}
}
