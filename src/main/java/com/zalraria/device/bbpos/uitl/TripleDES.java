/*
 * Encrypts hex data with a hex key using 3DES in ECB mode with no padding and returns upper-case
 * hex. A 16-byte key becomes K1K2K1 and a 24-byte key is used as given. Any failure is rethrown as
 * a RuntimeException.
 */
package com.zalraria.device.bbpos.uitl;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * BBPOS 密钥处理用的 3DES（ECB，无填充），数据和密钥都是十六进制串
 */
public class TripleDES {

	/**
	 * @param data 明文，8 字节的整数倍
	 * @param key 16 或 24 字节的密钥
	 * @return 密文的十六进制串（大写）
	 */
	public static String encrypt(String data, String key) {
		try {
			byte[] k = hex2byte(key);
			byte[] k24 = new byte[24];
			// The first 16 bytes become K1K2. The third 8-byte part comes from bytes 16 to 23 only
			// for a 24-byte key; otherwise K1 is reused. A key shorter than 16 bytes throws inside
			// the try and is rethrown.
			System.arraycopy(k, 0, k24, 0, 16);
			System.arraycopy(k, k.length == 24 ? 16 : 0, k24, 16, 8);
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
			byte[] out = cipher.doFinal(hex2byte(data));
			StringBuilder sb = new StringBuilder();
			for (byte b : out) {
				// Formatter treats a negative Byte as unsigned, so each byte gives exactly two
				// digits without masking.
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] hex2byte(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
}
