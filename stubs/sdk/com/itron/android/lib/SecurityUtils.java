/* Stand-in for the itron reader SDK (I21B card reader): the key work for a PIN typed on the phone. subKey makes a
 * one-time key from the reader's KSN and a random; encryptoCBCKey2 encrypts with it. The reader's transPin
 * derives the same key to take the PIN block back. */
package com.itron.android.lib;

import java.util.Arrays;

import standin.TestReader;

public class SecurityUtils {
	/** 用 key（16 字节）加密 data（8 字节）得一次性密钥 */
	public byte[] subKey(byte[] key, byte[] data) {
		return TestReader.des(key, data, true);
	}

	/** DES CBC（初始向量为 0）加密，数据补 0 到 8 的倍数 */
	public byte[] encryptoCBCKey2(byte[] data, byte[] key) {
		byte[] in = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		byte[] out = new byte[in.length];
		byte[] block = new byte[8];
		for (int i = 0; i < in.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				block[j] ^= in[i + j];
			}
			block = TestReader.des(key, block, true);
			System.arraycopy(block, 0, out, i, 8);
		}
		return out;
	}
}
