// Stand-in for the dalretro escaper: makes a string safe inside a single-quoted JavaScript literal (null gives "").
package com.dalretro.util;

public class Escaper {
	public static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
}
