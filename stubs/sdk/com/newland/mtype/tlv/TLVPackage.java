/* Stand-in for the Newland mtype SDK (a card-reader device): BER-TLV data (tag, length, value). */
package com.newland.mtype.tlv;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.TestReader;

public class TLVPackage {
	private final Map<String, byte[]> values = new LinkedHashMap<String, byte[]>();

	private static String tag(int tag) {
		String s = Integer.toHexString(tag).toUpperCase();
		return s.length() % 2 == 0 ? s : "0" + s;
	}

	public void append(int tag, byte[] value) {
		values.put(tag(tag), value);
	}

	/** value: digits as BCD (hex text) */
	public void append(int tag, String value) {
		append(tag, TestReader.hex(value));
	}

	public byte[] getValue(int tag) {
		return values.get(tag(tag));
	}

	public byte[] pack() {
		return TestReader.tlv(values);
	}
}
