/*
 * Runs 3DES in ECB mode with no padding through the JCE for both directions. des3 stretches any
 * key to 24 bytes first. The String overload encrypts the default-charset bytes of both arguments
 * and returns hex through ISOUtils.
 */
package com.zalraria.core.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES（DESede/ECB/NoPadding）加解密。8字节密钥按K1K1K1、16字节按K1K2K1扩展，数据须为8字节的整数倍。
 */
public class DesUtils {

	private static byte[] des3(int mode, byte[] data, byte[] key) throws Exception {
		byte[] k = new byte[24];
		// Repeating the key cyclically turns 16 bytes K1K2 into K1K2K1 and 8 bytes K1 into K1K1K1;
		// a 24-byte key is used as is, and an empty key throws ArithmeticException.
		for (int i = 0; i < 24; i++) {
			k[i] = key[i % key.length];
		}
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(k, "DESede"));
		// Without padding, data whose length is not a multiple of 8 makes doFinal throw
		// IllegalBlockSizeException.
		return cipher.doFinal(data);
	}

	public static byte[] encodeDESede(byte[] data, byte[] key) throws Exception {
		return des3(Cipher.ENCRYPT_MODE, data, key);
	}

	/** 字符串的字节按字符串的字节作密钥加密，返回大写十六进制 */
	public static String encodeDESede(String data, String key) throws Exception {
		return ISOUtils.hexString(encodeDESede(data.getBytes(), key.getBytes()));
	}

	public static byte[] decodeDESede(byte[] data, byte[] key) throws Exception {
		return des3(Cipher.DECRYPT_MODE, data, key);
	}
}
