/*
 * Reads a PEM public key from a stream as UTF-8 text and skips every line starting with five
 * dashes, which drops the BEGIN and END lines. It joins the trimmed remaining lines and
 * Base64-decodes them into X.509-encoded key bytes. The stream is closed before decoding, and any
 * failure propagates to the caller.
 */
package com.zalraria.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA工具类
 */
public class RSAUtils {

	/**
	 * 从PEM格式的输入流读取公钥
	 */
	public static PublicKey loadPublicKey(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		try {
			for (String line; (line = reader.readLine()) != null; ) {
				if (!line.startsWith("-----")) {
					sb.append(line.trim());
				}
			}
		} finally {
			reader.close();
		}
		// Trimming and joining removes line breaks and edge spaces before the Base64 decode.
		byte[] key = Base64.decode(sb.toString(), Base64.DEFAULT);
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
	}
}
