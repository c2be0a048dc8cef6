/*
 * Builds one hex string of tag-length-value entries from a map of tag names to hex values, in a
 * fixed tag order chosen by the type argument. Each value goes through getTagValue, so missing
 * tags still emit their tag with a zero length. pack55PartTlv derives each length from the value's
 * hex length. Types 2 and 4 produce the same layout, type 3 swaps the fixed tail for 9F74, and any
 * other type yields an empty string.
 */
package com.zaldalia.p27.lib.model;

import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.Global;

import java.util.Map;

public class Command1C05Entity {
	public static String get55Reg(Map<String, String> mapTlv, int type) {
		// Each lookup goes through getTagValue, so an absent key becomes "" instead of null, which
		// would throw in pack55PartTlv.
		String _82 = getTagValue(mapTlv.get("82"));
		String _84 = getTagValue(mapTlv.get("84"));
		String _95 = getTagValue(mapTlv.get("95"));
		String _9A = getTagValue(mapTlv.get("9A"));
		String _9C = getTagValue(mapTlv.get("9C"));
		String _5F2A = getTagValue(mapTlv.get("5F2A"));
		String _9F02 = getTagValue(mapTlv.get("9F02"));
		String _9F03 = getTagValue(mapTlv.get("9F03"));
		String _9F10 = getTagValue(mapTlv.get("9F10"));
		String _9F1A = getTagValue(mapTlv.get("9F1A"));
		String _9F26 = getTagValue(mapTlv.get("9F26"));
		String _9F27 = getTagValue(mapTlv.get("9F27"));
		String _9F33 = getTagValue(mapTlv.get("9F33"));
		String _9F34 = getTagValue(mapTlv.get("9F34"));
		String _9F35 = getTagValue(mapTlv.get("9F35"));
		String _9F36 = getTagValue(mapTlv.get("9F36"));
		String _9F37 = getTagValue(mapTlv.get("9F37"));
		String _9F41 = getTagValue(mapTlv.get("9F41"));

		String result = "";
		if (type == 4) {
			// 9F41 is prefixed with "0000", adding two bytes, so "00000123" is packed as
			// "000000000123" with length 6. The hex tail after the last entry is appended
			// verbatim.
			result = result
					+ pack55PartTlv("9F33", _9F33)
					+ pack55PartTlv("95", _95)
					+ pack55PartTlv("9F1A", _9F1A)
					+ pack55PartTlv("9A", _9A)
					+ pack55PartTlv("9F37", _9F37)
					+ pack55PartTlv("82", _82)
					+ pack55PartTlv("9F36", _9F36)
					+ pack55PartTlv("9F26", _9F26)
					+ pack55PartTlv("9F10", _9F10)
					+ pack55PartTlv("9C", _9C)
					+ pack55PartTlv("9F02", _9F02)
					+ pack55PartTlv("5F2A", _5F2A)
					+ pack55PartTlv("9F03", _9F03)
					+ pack55PartTlv("9F34", _9F34)
					+ pack55PartTlv("9F27", _9F27)
					+ pack55PartTlv("84", _84)
					+ pack55PartTlv("9F35", _9F35)
					+ pack55PartTlv("9F41", "0000" + _9F41)
					+ "9F090200019F1E083132333435363738";

		} else if (type == 2) {
				// Same tag order, prefix and tail as type 4.
				result = result 
						+ pack55PartTlv("9F33", _9F33) 
						+ pack55PartTlv("95", _95)
						+ pack55PartTlv("9F1A", _9F1A) 
						+ pack55PartTlv("9A", _9A)
						+ pack55PartTlv("9F37", _9F37)
						+ pack55PartTlv("82", _82) 
						+ pack55PartTlv("9F36", _9F36)
						+ pack55PartTlv("9F26", _9F26) 
						+ pack55PartTlv("9F10", _9F10)
						+ pack55PartTlv("9C", _9C) 
						+ pack55PartTlv("9F02", _9F02)
						+ pack55PartTlv("5F2A", _5F2A) 
						+ pack55PartTlv("9F03", _9F03)
						+ pack55PartTlv("9F34", _9F34) 
						+ pack55PartTlv("9F27", _9F27)
						+ pack55PartTlv("84", _84) 
						+ pack55PartTlv("9F35", _9F35)
						+ pack55PartTlv("9F41", "0000" + _9F41)
						+ "9F090200019F1E083132333435363738";
		}else if (type == 3) {
			// Only null is mapped to "" here; a non-null 9F74 is packed as it is.
			String _9F74 = (mapTlv.get("9F74") == null) ? "" : mapTlv.get("9F74");
			result = result + pack55PartTlv("9F33", _9F33) + pack55PartTlv("95", _95)
					+ pack55PartTlv("9F1A", _9F1A) + pack55PartTlv("9A", _9A)
					+ pack55PartTlv("9F37", _9F37) + pack55PartTlv("82", _82)
					+ pack55PartTlv("9F36", _9F36) + pack55PartTlv("9F26", _9F26)
					+ pack55PartTlv("9F10", _9F10) + pack55PartTlv("9C", _9C)
					+ pack55PartTlv("9F02", _9F02) + pack55PartTlv("5F2A", _5F2A)
					+ pack55PartTlv("9F03", _9F03) + pack55PartTlv("9F34", _9F34)
					+ pack55PartTlv("9F27", _9F27) + pack55PartTlv("84", _84)
					+ pack55PartTlv("9F74", _9F74);
		}
		// Any type other than 2, 3 or 4 returns "".
		return result;
	}
	
	private static String getTagValue(String value) {
		// Both null and whatever Global.isEmpty accepts become "", giving a zero length in
		// pack55PartTlv.
		return Global.isEmpty(value)?"":value;
	}
	
	// tag, then the value's byte length as a single byte, then the value
	private static String pack55PartTlv(String tag, String data) {
		// The hex digit count halved gives the byte count: "000000001000" has 12 digits, so len is
		// 6. An odd count rounds down. The count is turned into a one-character string and
		// formatted to hex by DCCharUtils.
		int len = data.length() / 2;
		return tag + DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray((char) len + "")) + data;
	}
	
	
}
