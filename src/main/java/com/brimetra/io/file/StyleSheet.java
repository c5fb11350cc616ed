/*
 * Holds CSS rules as selector-to-property maps, renders them to a CSS string and fills them by
 * parsing CSS text. Every mutating method clears cache, so createCSS rebuilds the string only
 * after a change.
 */
package com.brimetra.io.file;

import com.brimetra.io.util.StringOp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * CSS类的仿制品
 * 
 */
public class StyleSheet {

	private HashMap<String, HashMap<String, String>> styles;
	private String cache = null;

	public StyleSheet() {
		styles = new HashMap<String, HashMap<String, String>>();
	}

	/**
	 * Output follows HashMap order with no spaces, e.g. selector p with color red gives
	 * "p{color:red;}"; a selector with all properties removed still renders as "p{}".
	 */
	public String createCSS() {
		if (cache == null) {
			cache = "";
			Iterator<Map.Entry<String, HashMap<String, String>>> i = styles.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, HashMap<String, String>> en = i.next();
				cache += en.getKey() + "{";
				Iterator<Map.Entry<String, String>> j = en.getValue().entrySet().iterator();

				while (j.hasNext()) {
					Map.Entry<String, String> enj = j.next();
					cache += enj.getKey() + ":" + enj.getValue() + ";";
				}
				cache += "}";
			}
		}
		return cache;
	}

	public void clear() {
		cache = null;
		styles.clear();
	}

	public void removeAttribute(String styleName, String attName) {
		if (!styles.containsKey(styleName)) {
			return;
		}
		cache = null;
		styles.get(styleName).remove(attName);
	}

	public String getAttribute(String styleName, String attName) {
		if (!styles.containsKey(styleName)) {
			return null;
		}
		return styles.get(styleName).get(attName);
	}

	public void setAttribute(String styleName, String attName, String value) {
		cache = null;

		HashMap<String, String> att;
		if (!styles.containsKey(styleName)) {
			att = new HashMap<String, String>();
			styles.put(styleName, att);
		} else {
			att = styles.get(styleName);
		}

		att.put(attName, value);
	}
	
	/**
	 * 根据一段CSS代码创建CSS，自动识别是否是非法字符
	 * 
	 * @param css 一段CSS代码
	 */
	public void parseCSS(String css) {
		cache = null;

		// Outside braces, characters accepted by StringOp.isJsIdentifierPart build the selector;
		// inside, text before ':' builds the property name and the value runs to ';', '}' or the
		// end.
		int i = 0;
		int c;
		String attName;
		String styleName = "";
		String value;
		while (i != css.length()) {
			c = css.codePointAt(i++);
			if (c == '{') {
				attName = "";

				while (true) {
					if (i == css.length()) {
						break;
					}
					c = css.codePointAt(i++);
					if (c == '}') {
						break;
					}

					if (c == ':') {
						// Values keep every character, so "color: red;" stores " red".
						value = "";
						while (true) {
							if (i == css.length()) {
								break;
							}
							c = css.codePointAt(i++);
							if (c == ';') {
								break;
							}
							if (c == '}') {
								// The '}' is pushed back so the enclosing loop reads it and closes
								// the block.
								i--;
								break;
							}
							value += (char) c;
						}
						setAttribute(styleName, attName, value);
						attName = "";
					}

					// Property names keep their hyphens, as in font-size.
					if (!StringOp.isJsIdentifierPart(c) && c != '-') {
						continue;
					}
					attName += (char) c;
				}

				styleName = "";
			}

			// Unlike property names, selector names get no hyphen allowance.
			if (!StringOp.isJsIdentifierPart(c)) {
				continue;
			}
			styleName += (char) c;
		}
	}
}
