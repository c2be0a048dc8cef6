/* Stand-in for the DC (zaldalia) P8 reader SDK: common checks. */
package com.zaldalia.p27.lib.util;

public class Global {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
