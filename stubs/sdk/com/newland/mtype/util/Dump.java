/* Stand-in for the Newland mtype SDK (a card-reader device): hex text for logs. */
package com.newland.mtype.util;

public class Dump {
	public static String getHexDump(byte[] data) {
		return data == null ? "null" : ISOUtils.hexString(data);
	}
}
