/*
 * Stand-in for the acquirer's ISO8583 host (not the real one), at /epay-app-v1: reads the form the app posts
 * (packageData = Base64 of the message, serialNo = the reader's SN) with its own small 8583 parser and answers
 * {respCode, respMsg, packageData}. Each reader leaves the factory holding FACTORY_TMK. Main key (0820, 60 ends 102):
 * a new random TMK, sent in 62 as status byte + 3DES(PK, 3DES(klk, TMK)) + 3DES(TMK, 8 zero bytes). Sign-in (0800,
 * 003): new random PIN key (16) and MAC key (8) under the TMK in 62 (PIN key | KCV 4 | MAC key | 8 zero | KCV 4), the
 * next batch in 60. IC parameters: AID (382/381/380) and CA key (372/371/370) lists, two entries a reply ('2' = more
 * follow, '1' = last). Balance, sale and void check the MAC (UnionPay ECB MAC with the MAC key; none or wrong -> A0,
 * sign in again) and the PIN (ANSI X9.8; the test cards' PIN is 123456, else 55), and work on the card's balance
 * (10000.00 yuan to start; a sale above it -> 51). Keys and batches are kept in State.isoTerminals, balances in
 * State.balances, approved sales in State.sales; a reader's record in State.readers gets its new batch and trace.
 * Each request goes to Backend.requests (service "iso") with what the host made of it: "op" (MTI/processing code or
 * MTI/network code, e.g. 0800/003) and "respCode".
 */
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class IsoHost implements HttpHandler {
	/** The master key every reader is delivered with, until a main-key download replaces it. */
	public static final String FACTORY_TMK = "0123456789ABCDEF0123456789ABCDEF";
	/** MainKeyTrans's transport key. */
	private static final byte[] PK = "YOUR_DES_KEY_002".getBytes(StandardCharsets.US_ASCII);
	/** The issuer's key of the test IC cards (their ARPC). */
	private static final byte[] CARD_KEY = hex("0123456789ABCDEFFEDCBA9876543210");
	public static final String CARD_PIN = "123456";
	static final long OPENING_BALANCE = 1000000;
	private static final String[] AIDS = { "A000000333010101", "A000000333010102", "A000000333010103" };
	/** CA public keys: RID + index. */
	private static final String[] CAPKS = { "A00000033380", "A00000033381" };
	private static final Map<String, String> MESSAGES = new HashMap<>();
	static {
		String[] m = { "00", "承兑或交易成功", "12", "无效交易", "25", "未能找到原始交易", "30", "报文格式错误", "51", "余额不足",
				"55", "密码错误", "A0", "MAC校验错，请重新签到" };
		for (int i = 0; i < m.length; i += 2)
			MESSAGES.put(m[i], m[i + 1]);
	}
	/** Field formats: n BCD, a ASCII, b binary; a number is the fixed length, ".." LLVAR, "..." LLLVAR. */
	private static final Map<Integer, String[]> FORMATS = new HashMap<>();
	static {
		Matcher f = Pattern.compile("(\\d+)([nab])(\\d+|\\.+)").matcher("2n.. 3n6 4n12 11n6 12n6 13n4 14n4 15n4 22n3 23n3 "
				+ "25n2 26n2 32n.. 35n.. 36n... 37a12 38a6 39a2 41a8 42a15 44a.. 46a... 48n... 49a3 52b8 53n16 54a... 55b... "
				+ "60n... 61n... 62b... 63a... 64b8");
		while (f.find())
			FORMATS.put(Integer.valueOf(f.group(1)), new String[] { f.group(2), f.group(3) });
	}
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Backend b;
	private final AtomicInteger refSeq = new AtomicInteger();
	private final Map<String, byte[][]> capks = new HashMap<>();

	IsoHost(Backend b) {
		this.b = b;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Backend.Request r = new Backend.Request("iso", new LinkedHashMap<>(), new LinkedHashMap<>());
		Backend.readBody(ex, r);
		b.requests.add(r);
		JSONObject reply = new JSONObject(true);
		String code;
		Map<Integer, Object> resp = new TreeMap<>();
		try {
			byte[] raw = Base64.getMimeDecoder().decode(r.get("packageData"));
			Map<Integer, Object> req = unpack(raw);
			String mti = (String) req.get(0);
			resp.put(0, mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + mti.charAt(3));
			for (int n : new int[] { 2, 3, 4, 11, 14, 22, 23, 25, 41, 42, 49, 60 })
				if (req.containsKey(n))
					resp.put(n, req.get(n));
			Date now = new Date();
			resp.put(12, new SimpleDateFormat("HHmmss").format(now));
			resp.put(13, new SimpleDateFormat("MMdd").format(now));
			code = answer(r, raw, req, resp, now);
		} catch (Exception e) {
			code = "30";
		}
		resp.put(39, code);
		r.fields.put("respCode", code);
		reply.put("respCode", code);
		reply.put("respMsg", MESSAGES.get(code));
		if (resp.containsKey(0))
			reply.put("packageData", Base64.getEncoder().encodeToString(pack(resp)));
		if ("00".equals(code) && "0200/000000".equals(r.get("op")) && b.state.lostIsoReplies.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
			// the sale is booked, its reply lost: the gateway in between times out
			Backend.send(ex, 504, "text/plain", "Gateway Timeout".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Backend.send(ex, 200, "application/json;charset=UTF-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private String answer(Backend.Request r, byte[] raw, Map<Integer, Object> req, Map<Integer, Object> resp, Date now) throws Exception {
		State s = b.state;
		String sn = r.get("serialNo");
		JSONObject t = s.isoTerminals.computeIfAbsent(sn, k -> new JSONObject().fluentPut("tmk", FACTORY_TMK));
		JSONObject reader = s.readers.get(sn);
		String mti = (String) req.get(0), f60 = (String) req.get(60);
		String op = mti + "/" + (mti.equals("0200") ? req.get(3) : f60.substring(8, 11));
		r.fields.put("op", op);
		byte[] tmk = hex(t.getString("tmk"));
		if (reader != null && req.containsKey(11))
			reader.put("traceNo", next((String) req.get(11)));
		switch (op) {
		case "0820/102": {
			byte[] klk = Arrays.copyOf((byte[]) req.get(62), 16), newTmk = random(16);
			t.put("tmk", hexString(newTmk));
			t.remove("pik");
			t.remove("mak");
			resp.put(62, concat(new byte[] { '0' }, des(PK, des(klk, newTmk, true), true), des(newTmk, new byte[8], true)));
			return "00";
		}
		case "0800/003": {
			byte[] pik = random(16), mak = random(8);
			t.put("pik", hexString(pik));
			t.put("mak", hexString(mak));
			String batch = next(f60.substring(2, 8));
			t.put("batchNo", batch);
			if (reader != null)
				reader.put("batchNo", batch);
			resp.put(60, "00" + batch + "003");
			resp.put(62, concat(des(tmk, pik, true), Arrays.copyOf(des(pik, new byte[8], true), 4), des(tmk, mak, true),
					new byte[8], Arrays.copyOf(des(mak, new byte[8], true), 4)));
			return "00";
		}
		case "0820/382":
			resp.put(62, list(AIDS, req, id -> tlv("9F06", hex(id))));
			return "00";
		case "0820/372":
			resp.put(62, list(CAPKS, req, id -> concat(tlv("9F06", hex(id.substring(0, 10))), tlv("9F22", hex(id.substring(10))))));
			return "00";
		case "0800/381":
		case "0800/371":
			return "00";
		case "0800/380": {
			String aid = tags((byte[]) req.get(62)).get("9F06");
			if (!Arrays.asList(AIDS).contains(aid))
				return "25";
			resp.put(62, concat(new byte[] { '1' }, tlv("9F06", hex(aid)), tlv("DF01", hex("00")), tlv("9F09", hex("0030")),
					tlv("DF11", hex("D84000A800")), tlv("DF12", hex("D84004F800")), tlv("DF13", hex("0010000000")),
					tlv("DF14", hex("9F3704")), tlv("9F1B", hex("00005000")), tlv("DF15", hex("00000000")), tlv("DF16", hex("99")),
					tlv("DF17", hex("99")), tlv("DF18", hex("01")), tlv("DF10", hex("00"))));
			return "00";
		}
		case "0800/370": {
			Map<String, String> e = tags((byte[]) req.get(62));
			String id = e.get("9F06") + e.get("9F22");
			if (!Arrays.asList(CAPKS).contains(id))
				return "25";
			byte[][] key = capk(id);
			resp.put(62, concat(new byte[] { '1' }, tlv("9F06", hex(id.substring(0, 10))), tlv("9F22", hex(id.substring(10))),
					tlv("DF05", "20301231".getBytes(StandardCharsets.US_ASCII)), tlv("DF06", hex("01")), tlv("DF07", hex("01")),
					tlv("DF02", key[0]), tlv("DF04", key[1]), tlv("DF03", key[2])));
			return "00";
		}
		}
		if (!mti.equals("0200"))
			return "12";
		// 联机交易：MAC、PIN，再按账户余额处理
		String mak = t.getString("mak");
		if (mak == null || !Arrays.equals(mac(hex(mak), Arrays.copyOf(raw, Math.min(raw.length - 8, 1000))), (byte[]) req.get(64)))
			return "A0";
		String track = (String) req.get(35);
		String pan = req.containsKey(2) ? (String) req.get(2) : track.substring(0, track.indexOf('='));
		if (req.containsKey(52) && !CARD_PIN.equals(pin(hex(t.getString("pik")), (byte[]) req.get(52), pan)))
			return "55";
		long balance = s.balances.getOrDefault(pan, OPENING_BALANCE);
		String ref = new SimpleDateFormat("HHmmss").format(now) + String.format("%06d", refSeq.incrementAndGet() % 1000000);
		String auth = String.format("%06d", RANDOM.nextInt(1000000));
		switch ((String) req.get(3)) {
		case "310000":
			resp.put(37, ref);
			resp.put(54, "1002156C" + String.format("%012d", balance));
			return "00";
		case "000000": {
			long amount = Long.parseLong((String) req.get(4));
			if (amount > balance)
				return "51";
			s.balances.put(pan, balance - amount);
			JSONObject sale = new JSONObject(true);
			sale.put("amount", String.valueOf(amount));
			sale.put("cardNo", pan);
			sale.put("refNo", ref);
			sale.put("authCode", auth);
			sale.put("batchNo", f60.substring(2, 8));
			sale.put("traceNo", req.get(11));
			sale.put("dateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
			sale.put("status", "1");
			sale.put("appFlowNo", r.get("transNo"));
			sale.put("serialNo", sn);
			sale.put("merchantId", reader == null ? null : reader.getString("merchantId"));
			sale.put("chMerchantId", req.get(42));
			sale.put("chTerminalId", req.get(41));
			sale.put("scene", req.get(48));
			s.sales.add(sale);
			if ("3".equals(sale.getString("scene"))) // 理财充值：记入商户的理财账户
				Financing.recharge(s, sale.getString("merchantId"), amount);
			break;
		}
		case "200000": {
			String original = (String) req.get(61);
			JSONObject sale = null;
			synchronized (s.sales) {
				for (JSONObject x : s.sales)
					if (x.getString("refNo").equals(req.get(37)) && "1".equals(x.getString("status")) && sn.equals(x.getString("serialNo"))
							&& (x.getString("batchNo") + x.getString("traceNo")).equals(original)
							&& x.getLongValue("amount") == Long.parseLong((String) req.get(4)))
						sale = x;
			}
			if (sale == null)
				return "25";
			sale.put("status", "2");
			s.balances.put(pan, balance + sale.getLongValue("amount"));
			break;
		}
		default:
			return "12";
		}
		resp.put(37, ref);
		resp.put(38, auth);
		// IC卡：发卡行认证数据 91 = ARPC（ARQC 异或应答码后用卡片密钥加密）+ 应答码
		String arqc = req.containsKey(55) ? tags((byte[]) req.get(55)).get("9F26") : null;
		if (arqc != null) {
			byte[] arc = "00".getBytes(StandardCharsets.US_ASCII);
			resp.put(55, tlv("91", concat(des(CARD_KEY, xor(hex(arqc), Arrays.copyOf(arc, 8)), true), arc)));
		}
		return "00";
	}

	/** A list reply: flag ('2' more follow, '1' last) and two entries from the offset the app sends in 62 ("1" + NN). */
	private static byte[] list(String[] ids, Map<Integer, Object> req, Function<String, byte[]> entry) {
		int from = Integer.parseInt(new String((byte[]) req.get(62), StandardCharsets.US_ASCII).substring(1));
		int to = Math.min(ids.length, from + 2);
		byte[] out = { (byte) (to < ids.length ? '2' : '1') };
		for (int i = from; i < to; i++)
			out = concat(out, entry.apply(ids[i]));
		return out;
	}

	/** A CA public key (RSA 1024, exponent 3) made for the RID and index: modulus, exponent, SHA-1 check value. */
	private synchronized byte[][] capk(String id) throws Exception {
		byte[][] k = capks.get(id);
		if (k == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F0));
			RSAPublicKey pub = (RSAPublicKey) g.generateKeyPair().getPublic();
			byte[] mod = unsigned(pub.getModulus()), exp = unsigned(pub.getPublicExponent());
			capks.put(id, k = new byte[][] { mod, exp, MessageDigest.getInstance("SHA-1").digest(concat(hex(id), mod, exp)) });
		}
		return k;
	}

	private static byte[] unsigned(BigInteger v) {
		byte[] x = v.toByteArray();
		return x[0] == 0 ? Arrays.copyOfRange(x, 1, x.length) : x;
	}

	/** UnionPay ECB MAC: blocks XORed, as 16 hex chars; first half encrypted, XOR second half, encrypted; 8 hex chars. */
	static byte[] mac(byte[] mak, byte[] data) throws Exception {
		byte[] x = new byte[8];
		for (int i = 0; i < data.length; i++)
			x[i % 8] ^= data[i];
		byte[] h = hexString(x).getBytes(StandardCharsets.US_ASCII);
		byte[] e = xor(des(mak, Arrays.copyOf(h, 8), true), Arrays.copyOfRange(h, 8, 16));
		return hexString(des(mak, e, true)).substring(0, 8).getBytes(StandardCharsets.US_ASCII);
	}

	/** The PIN in an ANSI X9.8 block, or null if it does not decode. */
	static String pin(byte[] pik, byte[] block, String pan) throws Exception {
		String digits = pan.substring(0, pan.length() - 1);
		String h = hexString(xor(des(pik, block, false), hex("0000" + digits.substring(digits.length() - 12))));
		int n = Character.digit(h.charAt(1), 16);
		return h.charAt(0) == '0' && n >= 4 && n <= 12 ? h.substring(2, 2 + n) : null;
	}

	static Map<Integer, Object> unpack(byte[] m) {
		Map<Integer, Object> f = new TreeMap<>();
		f.put(0, bcd(m, 0, 4));
		int pos = 10;
		for (int n = 1; n <= 64; n++) {
			if ((m[2 + (n - 1) / 8] & (0x80 >>> ((n - 1) % 8))) == 0)
				continue;
			String[] fmt = FORMATS.get(n);
			int len, w = fmt[1].startsWith(".") ? fmt[1].length() - 1 : 0;
			if (w > 0) {
				len = Integer.parseInt(bcd(m, pos, 2 * w));
				pos += w;
			} else {
				len = Integer.parseInt(fmt[1]);
			}
			int size = fmt[0].equals("n") ? (len + 1) / 2 : len;
			f.put(n, fmt[0].equals("n") ? bcd(m, pos, len)
					: fmt[0].equals("a") ? new String(m, pos, size, StandardCharsets.UTF_8) : Arrays.copyOfRange(m, pos, pos + size));
			pos += size;
		}
		return f;
	}

	static byte[] pack(Map<Integer, Object> f) {
		byte[] bitmap = new byte[8];
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<Integer, Object> e : f.entrySet()) {
			int n = e.getKey();
			if (n == 0)
				continue;
			String[] fmt = FORMATS.get(n);
			int w = fmt[1].startsWith(".") ? fmt[1].length() - 1 : 0, fixed = w > 0 ? 0 : Integer.parseInt(fmt[1]);
			bitmap[(n - 1) / 8] |= 0x80 >>> ((n - 1) % 8);
			byte[] data;
			int count;
			if (fmt[0].equals("b")) {
				data = (byte[]) e.getValue();
				count = data.length;
			} else if (fmt[0].equals("a")) {
				data = String.format("%-" + Math.max(fixed, 1) + "s", e.getValue()).getBytes(StandardCharsets.UTF_8);
				count = data.length;
			} else {
				String v = (String) e.getValue();
				while (v.length() < fixed)
					v = "0" + v;
				data = bcd(v);
				count = v.length();
			}
			if (w > 0)
				body.writeBytes(bcd(String.format("%0" + 2 * w + "d", count)));
			body.writeBytes(data);
		}
		return concat(bcd((String) f.get(0)), bitmap, body.toByteArray());
	}

	private static String bcd(byte[] m, int pos, int digits) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits; i++) {
			int v = (m[pos + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 15;
			sb.append(v == 13 ? '=' : Character.toUpperCase(Character.forDigit(v, 16)));
		}
		return sb.toString();
	}

	private static byte[] bcd(String s) {
		if (s.length() % 2 != 0)
			s += "0";
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			b[i / 2] |= (c == '=' ? 13 : Character.digit(c, 16)) << (i % 2 == 0 ? 4 : 0);
		}
		return b;
	}

	/** TLVs (tags of one or more bytes, short or 81/82 lengths) as tag -> value, in upper-case hex. */
	static Map<String, String> tags(byte[] d) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int pos = 0; pos < d.length;) {
			int start = pos;
			if ((d[pos++] & 0x1F) == 0x1F)
				while ((d[pos++] & 0x80) != 0) {
				}
			String tag = hexString(Arrays.copyOfRange(d, start, pos));
			int len = d[pos++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				while (n-- > 0)
					len = (len << 8) | (d[pos++] & 0xFF);
			}
			m.put(tag, hexString(Arrays.copyOfRange(d, pos, pos + len)));
			pos += len;
		}
		return m;
	}

	private static byte[] tlv(String tag, byte[] v) {
		byte[] len = v.length > 0xFF ? new byte[] { (byte) 0x82, (byte) (v.length >> 8), (byte) v.length }
				: v.length > 0x7F ? new byte[] { (byte) 0x81, (byte) v.length } : new byte[] { (byte) v.length };
		return concat(hex(tag), len, v);
	}

	/** 3DES-ECB (K1K2K1; an 8-byte key is single DES). */
	static byte[] des(byte[] key, byte[] data, boolean encrypt) throws Exception {
		byte[] k = new byte[24];
		for (int i = 0; i < 24; i++)
			k[i] = key[i % key.length];
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	/** The next 6-digit trace or batch number (999999 wraps to 000001). */
	private static String next(String n) {
		return String.format("%06d", Long.parseLong(n) % 999999 + 1);
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] x = a.clone();
		for (int i = 0; i < x.length; i++)
			x[i] ^= b[i];
		return x;
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String hexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}
}
