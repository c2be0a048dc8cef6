/* Stand-in helper shared by the card-reader SDK stand-ins: the one test card that a stand-in reader reads,
 * and the DES/3DES work of a reader's key memory (check values, UnionPay ECB MAC, X9.8 PIN block, the test IC
 * card's application cryptograms). Not part of any SDK. Settings (system properties): "reader.card" = "ic"
 * (a chip card is inserted) or "magnetic" (default: a stripe card is swiped); "reader.keys" = what is keyed
 * on a reader's own keypad, the PIN or other asked input (default "123456"); "reader.sn" = the reader's serial
 * number (each SDK stand-in gives its default); "reader.swipe" = "chip": the chip card's stripe is swiped once
 * (service code 201) before it is inserted (BBPOS and Newland stand-ins). */
package standin;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class TestReader {
	/** 测试卡：卡号、有效期(YYMM)；磁条卡服务代码 101，IC卡 201 */
	public static final String PAN = "6299990000000000012";
	public static final String EXPIRY = "3012";
	/** 测试IC卡里发卡行给的卡片密钥，用来算应用密文 */
	private static final byte[] CARD_KEY = hex("0123456789ABCDEFFEDCBA9876543210");
	/** 读卡器出厂时装入的主密钥（收单主机也知道），主密钥下载后被替换 */
	public static final byte[] FACTORY_TMK = hex("0123456789ABCDEF0123456789ABCDEF");
	private static int atc;

	public static boolean icCard() {
		return "ic".equalsIgnoreCase(System.getProperty("reader.card", "magnetic"));
	}

	/** 芯片卡先被刷了磁条：只报一次，之后按插卡读 */
	public static boolean chipSwiped() {
		return icCard() && "chip".equals(System.clearProperty("reader.swipe"));
	}

	public static String keys() {
		return System.getProperty("reader.keys", "123456");
	}

	public static String sn(String defaultSn) {
		return System.getProperty("reader.sn", defaultSn);
	}

	/** 二磁（IC卡为二磁等效数据），sep 为卡号与有效期间的分隔符 */
	public static String track2(char sep) {
		return PAN + sep + EXPIRY + (icCard() ? "201" : "101") + "0000000";
	}

	/** DES/3DES ECB：8 字节密钥为单 DES，16 字节为双倍长 3DES；数据不足 8 的倍数时补 0 */
	public static byte[] des(byte[] key, byte[] data, boolean encrypt) {
		try {
			byte[] k = new byte[24];
			System.arraycopy(key, 0, k, 0, 8);
			System.arraycopy(key, key.length >= 16 ? 8 : 0, k, 8, 8);
			System.arraycopy(key, 0, k, 16, 8);
			byte[] in = new byte[(data.length + 7) / 8 * 8];
			System.arraycopy(data, 0, in, 0, data.length);
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
			return cipher.doFinal(in);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 密钥校验值：用密钥加密 8 字节 0 */
	public static byte[] kcv(byte[] key) {
		return des(key, new byte[8], true);
	}

	/** 银联 ECB MAC：各块异或，结果转 16 位十六进制，前 8 字节加密后与后 8 字节异或再加密，取前 8 位十六进制 */
	public static byte[] ecbMac(byte[] mak, byte[] data) {
		byte[] block = new byte[8];
		for (int i = 0; i < data.length; i++) {
			block[i % 8] ^= data[i];
		}
		byte[] text = hexString(block).getBytes();
		byte[] enc = des(mak, Arrays.copyOf(text, 8), true);
		for (int i = 0; i < 8; i++) {
			enc[i] ^= text[8 + i];
		}
		return hexString(des(mak, enc, true)).substring(0, 8).getBytes();
	}

	/** ANSI X9.8 PIN 块，用 PIN 密钥加密 */
	public static byte[] pinBlock(byte[] pik, String pin, String pan) {
		String field = (pin.length() < 10 ? "0" : "") + pin.length() + pin + "FFFFFFFFFFFFFF";
		String digits = pan.substring(0, pan.length() - 1);
		byte[] block = hex(field.substring(0, 16));
		byte[] account = hex("0000" + digits.substring(digits.length() - 12));
		for (int i = 0; i < 8; i++) {
			block[i] ^= account[i];
		}
		return des(pik, block, true);
	}

	/**
	 * 插入测试IC卡走到联机：卡片数据与终端数据，9F26 为用卡片密钥算出的 ARQC。
	 * 键为十六进制标签，按 55 域的常用顺序。
	 */
	public static Map<String, byte[]> emvOnline(long amountFen, String transType) {
		Map<String, byte[]> d = new LinkedHashMap<String, byte[]>();
		byte[] un = new byte[4];
		new SecureRandom().nextBytes(un);
		synchronized (TestReader.class) {
			atc++;
			d.put("9F36", new byte[] { (byte) (atc >> 8), (byte) atc });
		}
		d.put("9F27", new byte[] { (byte) 0x80 });
		d.put("9F37", un);
		d.put("95", new byte[5]);
		d.put("9A", hex(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date())));
		d.put("9C", hex(transType));
		d.put("9F02", hex(String.format(Locale.US, "%012d", amountFen)));
		d.put("5F2A", hex("0156"));
		d.put("9F1A", hex("0156"));
		d.put("9F03", new byte[6]);
		d.put("9F33", hex("E0E1C8"));
		d.putAll(cardRecords());
		d.put("9F26", cryptogram(d));
		return d;
	}

	/** 测试IC卡记录里的应用与账户数据 */
	public static Map<String, byte[]> cardRecords() {
		Map<String, byte[]> d = new LinkedHashMap<String, byte[]>();
		d.put("82", hex("7C00"));
		d.put("84", hex("A000000333010101"));
		d.put("9F10", hex("07010103A00000010A01000000000000000000"));
		d.put("5A", hex(PAN + "F"));
		d.put("5F24", hex(EXPIRY + "31"));
		d.put("5F34", new byte[] { 1 });
		d.put("57", hex(track2('D')));
		return d;
	}

	/** 发卡行应答后卡片第二次生成密文：批准给 TC，否则 AAC */
	public static void emvComplete(Map<String, byte[]> d, boolean approved) {
		d.put("9F27", new byte[] { (byte) (approved ? 0x40 : 0x00) });
		d.put("9F26", cryptogram(d));
	}

	/** 卡片密文：对金额、国家码、TVR、币种、日期、类型、随机数、AIP、ATC、CID 做 3DES CBC MAC */
	private static byte[] cryptogram(Map<String, byte[]> d) {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		for (String tag : new String[] { "9F02", "9F03", "9F1A", "95", "5F2A", "9A", "9C", "9F37", "82", "9F36", "9F27" }) {
			byte[] v = d.get(tag);
			if (v != null) {
				in.write(v, 0, v.length);
			}
		}
		byte[] data = in.toByteArray();
		byte[] mac = new byte[8];
		for (int i = 0; i < data.length; i += 8) {
			for (int j = 0; j < 8 && i + j < data.length; j++) {
				mac[j] ^= data[i + j];
			}
			mac = des(CARD_KEY, mac, true);
		}
		return mac;
	}

	/** 按 BER-TLV 打包 */
	public static byte[] tlv(Map<String, byte[]> d) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> e : d.entrySet()) {
			byte[] tag = hex(e.getKey());
			byte[] v = e.getValue();
			out.write(tag, 0, tag.length);
			if (v.length > 0xFF) {
				out.write(0x82);
				out.write(v.length >> 8);
			} else if (v.length > 0x7F) {
				out.write(0x81);
			}
			out.write(v.length);
			out.write(v, 0, v.length);
		}
		return out.toByteArray();
	}

	public static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	public static String hexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}
}
