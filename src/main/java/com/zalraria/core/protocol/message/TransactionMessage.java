/*
 * Builds and parses ISO 8583 messages from a single table, FORMATS, which gives each field's
 * encoding, fixed length and length prefix. Values live in a TreeMap keyed by field number, so
 * iterating it yields ascending order, the order the wire format needs. The getters and setters
 * only read or write that map. TransactionRequest.pack writes the MTI, a bitmap and each listed
 * non-null field through write. TransactionResponse.unpack reads the bitmap and decodes each
 * present field back into the map. A MAC is packed only if its field was set before pack and is
 * listed in the request's bits.
 */
package com.zalraria.core.protocol.message;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * ISO8583报文（银联POS格式，无TPDU和报文头）：消息类型 2字节BCD，主位图 8字节，然后按域号升序排列各域。
 * 数字域为BCD：定长的先左补0到域长，各数字左靠、奇数位末尾补半字节0，磁道的"="记作D；字符域为ASCII，定长的右补空格；
 * 变长域前有BCD长度：两位（1字节）或三位（2字节），数字域计位数，其余计字节数。
 */
public class TransactionMessage {
	/**
	 * Codes for the second column of FORMATS, which selects how write and unpack encode a field.
	 */
	private static final int BCD = 0, ASCII = 1, BINARY = 2;

	/** 域号, 类型, 定长长度(0为变长), 长度前缀字节数(1为LLVAR, 2为LLLVAR) */
	private static final int[][] FORMATS = { { 2, BCD, 0, 1 }, { 3, BCD, 6, 0 }, { 4, BCD, 12, 0 },
			{ 11, BCD, 6, 0 }, { 12, BCD, 6, 0 }, { 13, BCD, 4, 0 }, { 14, BCD, 4, 0 }, { 15, BCD, 4, 0 },
			{ 22, BCD, 3, 0 }, { 23, BCD, 3, 0 }, { 25, BCD, 2, 0 }, { 26, BCD, 2, 0 }, { 32, BCD, 0, 1 },
			{ 35, BCD, 0, 1 }, { 36, BCD, 0, 2 }, { 37, ASCII, 12, 0 }, { 38, ASCII, 6, 0 },
			{ 39, ASCII, 2, 0 }, { 41, ASCII, 8, 0 }, { 42, ASCII, 15, 0 }, { 44, ASCII, 0, 1 },
			{ 46, ASCII, 0, 2 }, { 48, BCD, 0, 2 }, { 49, ASCII, 3, 0 }, { 52, BINARY, 8, 0 },
			{ 53, BCD, 16, 0 }, { 54, ASCII, 0, 2 }, { 55, BINARY, 0, 2 }, { 60, BCD, 0, 2 },
			{ 61, BCD, 0, 2 }, { 62, BINARY, 0, 2 }, { 63, ASCII, 0, 2 }, { 64, BINARY, 8, 0 } };

	/**
	 * Four BCD digits, which pack and unpack turn into exactly two bytes.
	 */
	protected String mti;
	/** 域号 -> 值（BCD/ASCII域为String，二进制域为byte[]） */
	protected final Map<Integer, Object> fields = new TreeMap<Integer, Object>();

	/**
	 * A linear scan of FORMATS; an unlisted field number throws IllegalArgumentException, but only
	 * when it is packed or unpacked, not when it is put in the map.
	 */
	private static int[] format(int field) {
		for (int[] f : FORMATS) {
			if (f[0] == field) {
				return f;
			}
		}
		throw new IllegalArgumentException("不支持的域：" + field);
	}

	/**
	 * A cast that throws ClassCastException if the field holds a byte[].
	 */
	private String str(int field) {
		return (String) fields.get(field);
	}

	private byte[] bin(int field) {
		return (byte[]) fields.get(field);
	}

	/**
	 * An odd digit count gets a trailing 0 nibble, so "123" becomes "1230", which gives bytes 0x12
	 * 0x30 with the value left-aligned.
	 */
	private static byte[] bcd(String s) {
		if (s.length() % 2 != 0) {
			s = s + "0";
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) ((nibble(s.charAt(2 * i)) << 4) | nibble(s.charAt(2 * i + 1)));
		}
		return b;
	}

	private static int nibble(char c) {
		return c == '=' ? 0x0D : Character.digit(c, 16);
	}

	/**
	 * Reads only digits nibbles, high nibble first, so bytes 0x12 0x30 with 3 digits give "123"
	 * and the pad nibble is dropped; nibble D turns back into '='.
	 */
	private static String unbcd(byte[] data, int offset, int digits) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits; i++) {
			int n = (data[offset + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F;
			sb.append(n == 0x0D ? '=' : Character.toUpperCase(Character.forDigit(n, 16)));
		}
		return sb.toString();
	}

	/**
	 * Only lengthens: a string already at or past len is returned unchanged, so an overlong fixed
	 * field writes more bytes than its format length.
	 */
	private static String pad(String s, int len, char c, boolean left) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			if (left) {
				sb.insert(0, c);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Encodes one field according to its FORMATS row; for example amount "100" in field 4 is
	 * left-padded to "000000000100" and written as 6 BCD bytes with no prefix.
	 */
	protected static void write(ByteArrayOutputStream out, int field, Object value) {
		int[] f = format(field);
		byte[] data;
		int count;
		if (f[1] == BINARY) {
			data = (byte[]) value;
			count = data.length;
		} else if (f[1] == ASCII) {
			// getBytes uses the default charset, so a non-ASCII character can take several bytes,
			// and count is a byte count.
			data = (f[2] > 0 ? pad((String) value, f[2], ' ', false) : (String) value).getBytes();
			count = data.length;
		} else {
			String s = f[2] > 0 ? pad((String) value, f[2], '0', true) : (String) value;
			data = bcd(s);
			// For BCD the prefix counts digits, not bytes: a 19-digit PAN gives prefix 0x19
			// followed by 10 data bytes.
			count = s.length();
		}
		if (f[3] > 0) {
			// The count is padded to two or four digits and only f[3] bytes are kept, so an LLVAR
			// length must stay below 100 and an LLLVAR length below 10000; for example 3 becomes
			// 0x00 0x03.
			out.write(bcd(pad(String.valueOf(count), f[3] * 2, '0', true)), 0, f[3]);
		}
		out.write(data, 0, data.length);
	}

	public String getPan() {
		return str(2);
	}

	public void setPan(String pan) {
		fields.put(2, pan);
	}

	public String getProcessCode() {
		return str(3);
	}

	public void setProcessCode(String processCode) {
		fields.put(3, processCode);
	}

	/** 交易金额，单位分 */
	public String getAmount() {
		return str(4);
	}

	public void setAmount(String amount) {
		fields.put(4, amount);
	}

	public String getTraceNumber() {
		return str(11);
	}

	public void setTraceNumber(String traceNumber) {
		fields.put(11, traceNumber);
	}

	public String getEffectiveDate() {
		return str(14);
	}

	public void setEffectiveDate(String effectiveDate) {
		fields.put(14, effectiveDate);
	}

	public String getEntryMode() {
		return str(22);
	}

	public void setEntryMode(String entryMode) {
		fields.put(22, entryMode);
	}

	public String getCardSerialNum() {
		return str(23);
	}

	public void setCardSerialNum(String cardSerialNum) {
		fields.put(23, cardSerialNum);
	}

	/**
	 * Stored as text, so setting 0 stores "0", which write pads to "00" because field 25 has fixed
	 * length 2.
	 */
	public Integer getServiceCondCode() {
		return str(25) == null ? null : Integer.valueOf(str(25));
	}

	public void setServiceCondCode(Integer serviceCondCode) {
		// A null value keeps the key in the map, but pack skips null values, so the field is left
		// out of the bitmap.
		fields.put(25, serviceCondCode == null ? null : String.valueOf(serviceCondCode));
	}

	public void setSecondTrackData(String secondTrackData) {
		fields.put(35, secondTrackData);
	}

	public String getRefNo() {
		return str(37);
	}

	public void setRefNo(String refNo) {
		fields.put(37, refNo);
	}

	public void setAuthorizationCode(String authorizationCode) {
		fields.put(38, authorizationCode);
	}

	public String getResponseCode() {
		return str(39);
	}

	public void setResponseCode(String responseCode) {
		fields.put(39, responseCode);
	}

	public void setTerminalNo(String terminalNo) {
		fields.put(41, terminalNo);
	}

	public void setMerchantNo(String merchantNo) {
		fields.put(42, merchantNo);
	}

	public void setAdditionalData(String additionalData) {
		fields.put(48, additionalData);
	}

	public String getCurrencyCode() {
		return str(49);
	}

	public void setCurrencyCode(String currencyCode) {
		fields.put(49, currencyCode);
	}

	/**
	 * Binary fixed fields are written as given with no padding, so the PIN block must be exactly 8
	 * bytes or every later field shifts.
	 */
	public void setPin(byte[] pin) {
		fields.put(52, pin);
	}

	/** 54域：余额 */
	public String getAdditionalAmount() {
		return str(54);
	}

	public byte[] getIcCardTranData() {
		return bin(55);
	}

	public void setIcCardTranData(byte[] icCardTranData) {
		fields.put(55, icCardTranData);
	}

	/** 60域：交易类型码2位 + 批次号6位 + 网络管理信息码等 */
	public String getCustomField() {
		return str(60);
	}

	public void setCustomField(String customField) {
		fields.put(60, customField);
	}

	/** 61域：原批次号 + 原流水号 */
	public void setOriginalInfoDomain(String originalInfoDomain) {
		fields.put(61, originalInfoDomain);
	}

	/** 62域：密钥、终端信息、IC卡参数 */
	public byte[] getTerminalKey() {
		return bin(62);
	}

	public void setTerminalKey(byte[] terminalKey) {
		fields.put(62, terminalKey);
	}

	public void setOperatorNo(String operatorNo) {
		fields.put(63, operatorNo);
	}

	public void setMsgAuthCode(byte[] msgAuthCode) {
		fields.put(64, msgAuthCode);
	}

	/**
	 * 请求报文：只打包构造时给出的域中已赋值的域
	 */
	public static class TransactionRequest extends TransactionMessage implements Authentic {
		/**
		 * Field numbers this message type may carry; fields set outside this list stay in the map
		 * but are never packed.
		 */
		private final int[] bits;
		private String appFlowNo;

		public TransactionRequest(String mti, int[] bits) {
			this.mti = mti;
			this.bits = bits;
		}

		public String getAppFlowNo() {
			return appFlowNo;
		}

		public void setAppFlowNo(String appFlowNo) {
			this.appFlowNo = appFlowNo;
		}

		@Override
		public byte[] pack() {
			byte[] bitmap = new byte[8];
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// TreeMap order gives ascending fields. The bit for field n is in byte (n-1)/8 with
			// mask 0x80>>>(n-1)%8, so field 2 sets 0x40 in byte 0 and field 64 sets 0x01 in byte
			// 7.
			for (Map.Entry<Integer, Object> e : fields.entrySet()) {
				int field = e.getKey();
				boolean listed = false;
				for (int bit : bits) {
					listed |= bit == field;
				}
				if (listed && e.getValue() != null) {
					bitmap[(field - 1) / 8] |= 0x80 >>> ((field - 1) % 8);
					write(body, field, e.getValue());
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// bcd(mti) must yield two bytes, so mti has to be four digits.
			out.write(bcd(mti), 0, 2);
			out.write(bitmap, 0, 8);
			byte[] b = body.toByteArray();
			out.write(b, 0, b.length);
			return out.toByteArray();
		}
	}

	/**
	 * 响应报文
	 */
	public static class TransactionResponse extends TransactionMessage {

		/**
		 * Decodes into the existing map without clearing it, so reusing one instance merges
		 * fields. Parsing starts at offset 10, after 2 MTI bytes and 8 bitmap bytes. A set bit for
		 * field 1 or any unlisted field throws in format. A buffer shorter than the fields it
		 * declares ends in an index exception.
		 */
		public void unpack(byte[] data) {
			mti = unbcd(data, 0, 4);
			int pos = 10;
			for (int field = 1; field <= 64; field++) {
				if ((data[2 + (field - 1) / 8] & (0x80 >>> ((field - 1) % 8))) == 0) {
					continue;
				}
				int[] f = format(field);
				int count = f[2];
				if (f[3] > 0) {
					// The prefix is read as f[3]*2 BCD digits; for example bytes 0x00 0x12 give a
					// count of 12.
					count = Integer.parseInt(unbcd(data, pos, f[3] * 2));
					pos += f[3];
				}
				// A BCD count is in digits, so 19 digits take 10 bytes; for ASCII and binary
				// fields the count is already in bytes.
				int size = f[1] == BCD ? (count + 1) / 2 : count;
				if (f[1] == BCD) {
					fields.put(field, unbcd(data, pos, count));
				} else if (f[1] == ASCII) {
					fields.put(field, new String(data, pos, size));
				} else {
					byte[] b = new byte[size];
					System.arraycopy(data, pos, b, 0, size);
					fields.put(field, b);
				}
				pos += size;
			}
		}
	}
}
