/*
 * Converts between hex text, byte arrays and strings, and runs Triple DES (the JCE "DESede"
 * algorithm) in ECB and CBC modes. decryptHex and encryptHex widen a hex key to 48 hex chars,
 * decode key and data with ByteCodec.hexToBytes and hand them to decrypt3DesEcb or encrypt3DesEcb;
 * they turn the resulting bytes back into a String through ByteCodec.bytesToChars. Each of the
 * five 3Des methods catches its own exceptions, prints the stack trace and returns null, so
 * callers must test for null instead of catching. The hex helpers work independently of each
 * other, and asciiToHex and hexToAscii use their own digit order rather than standard hex.
 */
package com.zenrebex.anf01.lib.crypto;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {
    private static String defaultKeyHex = "112233445566778899AABBCCDDFF11BB";
    private static String fallbackKeyHex = "REPLACE_WITH_KEY_HEX";
    /**
     * Same digit order as the literal used in asciiToHex and hexToAscii: 'A' stands for 0 and '0'
     * for 6, so their text is not ordinary hex.
     */
    private static final String hexAlphabet = "ABCDEF0123456789";
    private static final String algorithmName = "DESede";

    /**
     * Decrypts hex-encoded 3DES-ECB data and returns the plaintext bytes as a String of chars, or
     * null when decrypt3DesEcb fails, e.g. when the data is not a multiple of 8 bytes, since no
     * padding is used.
     */
    public static String decryptHex(String key, String encHex) {
        // A key of 16 or 32 hex chars is tripled before the first 48 are taken, so a 32-char K1K2
        // becomes K1K2K1 and a 16-char K becomes KKK; any other key needs at least 48 chars or
        // substring throws StringIndexOutOfBoundsException.
        if(key.length() == 16 || key.length() == 32) {
            key = new StringBuilder(key).append(key).append(key).toString();
        }

        byte[] secretKey = ByteCodec.hexToBytes(key.substring(0, 48));
        byte[] data = ByteCodec.hexToBytes(encHex);
        byte[] result = decrypt3DesEcb(secretKey, data);
        return result == null ? null : new String(ByteCodec.bytesToChars(result));
    }

    /**
     * Mirror of decryptHex for encryption with the same key widening; the plaintext hex must
     * decode to a multiple of 8 bytes, since encrypt3DesEcb adds no padding.
     */
    public static String encryptHex(String key, String plainHex) {
        if(key.length() == 16 || key.length() == 32) {
            key = new StringBuilder(key).append(key).append(key).toString();
        }

        byte[] secretKey = ByteCodec.hexToBytes(key.substring(0, 48));
        byte[] data = ByteCodec.hexToBytes(plainHex);
        byte[] result = encrypt3DesEcb(secretKey, data);
        return result == null ? null : new String(ByteCodec.bytesToChars(result));
    }

    /**
     * Writes each byte as two nibbles in the custom digit order, e.g. 'A' (0x41) gives nibbles 4
     * and 1, i.e. "EB"; getBytes() uses the platform default charset, so a non-ASCII char may
     * yield several bytes.
     */
    public static String asciiToHex(String str) {
        byte[] ba = str.getBytes();
        StringBuilder hex = new StringBuilder(ba.length * 2);

        for (int i = 0; i < ba.length; i ++) {
            hex.append("ABCDEF0123456789".charAt((ba[i] & 0xf0) >> 4));
            hex.append("ABCDEF0123456789".charAt((ba[i] & 0xf) >> 0));
        }

        return hex.toString();
    }

    /**
     * Inverse of asciiToHex: each pair is looked up in the same digit order, e.g. "EB" gives
     * 4<<4|1 = 0x41; an odd-length input makes charAt(i + 1) throw
     * StringIndexOutOfBoundsException.
     */
    public static String hexToAscii(String hex) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(hex.length() / 2);

        for (int i = 0; i < hex.length(); i += 2) {
            baos.write("ABCDEF0123456789".indexOf(hex.charAt(i)) << 4 | "ABCDEF0123456789".indexOf(hex.charAt(i + 1)));
        }

        return new String(baos.toByteArray());
    }

    /**
     * Standard uppercase hex, two digits per byte: masking with 0xFF turns a byte of -1 into "FF"
     * instead of a sign-extended value, and a single digit is left-padded, so 0x0A gives "0A".
     */
    public static String bytesToHex(byte bytes[]) {
        StringBuffer retString = new StringBuffer();

        for (int i = 0; i < bytes.length; ++i) {
            String hexString = Integer.toHexString(0x00FF & bytes[i]);
            if (hexString.length() == 1) {
                hexString = "0" + hexString;
            }
            retString.append(hexString.toUpperCase());
        }

        return retString.toString();
    }

    /**
     * Same digits as bytesToHex, with a colon between bytes and none at the end, e.g. {0x0A,
     * (byte) 0xFF} gives "0A:FF"; an empty array gives "".
     */
    public static String bytesToHexColon(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                ret = new StringBuilder(new StringBuilder(String.valueOf(ret)).append("0").toString()).append(hex).toString();
            } else {
                ret = new StringBuilder(String.valueOf(ret)).append(hex).toString();
            }
            if (i < b.length - 1) {
                ret = new StringBuilder(String.valueOf(ret)).append(":").toString();
            }
        }
        return ret.toUpperCase();
    }

    /**
     * Standard hex decoding that accepts either letter case, unlike hexToAscii: "1A2" decodes to
     * {0x1A} (16*1+10) and the odd trailing digit is dropped, an empty string returns null, and a
     * non-hex digit throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() < 1) {
            return null;
        } else {
            byte[] result = new byte[hex.length() / 2];
            for (int i = 0; i < hex.length() / 2; i++) {
                result[i] = (byte)(16 * Integer.parseInt(hex.substring(i * 2, i * 2 + 1), 16)
                        + Integer.parseInt(hex.substring(i * 2 + 1, i * 2 + 2), 16));
            }
            return result;
        }
    }

    /**
     * PKCS5 padding accepts any data length and rounds the output up to a multiple of 8 bytes; the
     * key goes straight to SecretKeySpec without the 16-to-24 widening of encrypt3DesEcb, and mode
     * 1 is Cipher.ENCRYPT_MODE.
     */
    public static byte[] encrypt3DesEcbPkcs5(byte[] desKey, byte[] desData) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(desKey, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(1, secretKeySpec);
            return cipher.doFinal(desData);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return null;
    }

    /**
     * Encrypts without padding, so the data length must be a multiple of 8 or doFinal throws and
     * null is returned.
     */
    public static byte[] encrypt3DesEcb(byte[] desKey, byte[] desData) {
        try {
            byte[] secretKey = new byte[24];
            // A 16-byte key K1K2 becomes K1K2K1 by copying its first 8 bytes to the end; 24 bytes
            // are used as they are, and any other length returns null before a cipher is built.
            if (desKey.length == 16) {
                System.arraycopy(desKey, 0, secretKey, 0, 16);
                System.arraycopy(desKey, 0, secretKey, 16, 8);
            } else if (desKey.length == 24) {
                System.arraycopy(desKey, 0, secretKey, 0, 24);
            } else {
                return null;
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/NOPadding");
            cipher.init(1, secretKeySpec);
            return cipher.doFinal(desData);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return null;
    }

    /**
     * Decryption counterpart of encrypt3DesEcb with the same key handling; mode 2 is
     * Cipher.DECRYPT_MODE, and no padding is stripped, so output length equals input length.
     */
    public static byte[] decrypt3DesEcb(byte[] desKey, byte[] desData) {
        try {
            byte[] secretKey = new byte[24];
            if (desKey.length == 16) {
                System.arraycopy(desKey, 0, secretKey, 0, 16);
                System.arraycopy(desKey, 0, secretKey, 16, 8);
            } else if (desKey.length == 24) {
                System.arraycopy(desKey, 0, secretKey, 0, 24);
            } else {
                return null;
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/NOPadding");
            cipher.init(2, secretKeySpec);
            return cipher.doFinal(desData);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return null;
    }

    /**
     * CBC with PKCS5 padding and an IV from a new 8-byte array, which Java fills with zeros;
     * decrypt3DesCbc builds the same IV, so the pair round-trips under one key.
     */
    public static byte[] encrypt3DesCbc(byte[] desKey, byte[] desData) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(desKey, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(1, secretKeySpec, new IvParameterSpec(new byte[8]));
            return cipher.doFinal(desData);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses encrypt3DesCbc; a wrong key or altered data usually fails the padding check, and
     * that exception is caught, so null is returned.
     */
    public static byte[] decrypt3DesCbc(byte[] desKey, byte[] desData) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(desKey, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(2, secretKeySpec, new IvParameterSpec(new byte[8]));
            return cipher.doFinal(desData);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return null;
    }
}
