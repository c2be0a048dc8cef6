/*
 * Returns lower-case hex by lowering ISOUtils' upper-case output, and rethrows any checked failure
 * as a RuntimeException.
 */
package com.zalraria.core.util;

import java.security.MessageDigest;

/**
 * MD5摘要
 */
public class MD5Utils {

	/** 字符串UTF-8字节的MD5，32位小写十六进制 */
	public static String encrypt(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return ISOUtils.hexString(d).toLowerCase();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
