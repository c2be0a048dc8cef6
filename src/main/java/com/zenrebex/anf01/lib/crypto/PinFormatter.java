/*
 * Builds the char and byte layouts used around PIN handling: tagged fields, 8-byte PIN and card
 * blocks, framed command packages and a 3DES-encrypted PIN block. formatTaggedField and
 * mapCharToCode work in opposite directions around a leader char: mapCodeToChar turns a field id
 * into a code from 1 to 25 and flag bits 64 or 128 are added, while mapCharToCode masks those bits
 * off and maps back. parseHexKey and decryptPinBlock fill the same 8-char template. buildPackage
 * frames a payload with length, header and a ByteCodec checksum. encryptPin pads a PIN and
 * encrypts it under Config.secretKeyB through DesCipher.
 */
package com.zenrebex.anf01.lib.crypto;

import java.security.SecureRandom;
import java.util.Random;

public class PinFormatter {
    private static final String tag = "AFPackageOrder";

    /**
     * Returns "" for ids mapCodeToChar does not know; otherwise emits the leader char, one char
     * holding text.length(), then the text, e.g. id 5 maps to code 2, ORed with 192 gives 194, so
     * "123" becomes chars 194, 3, '1', '2', '3'.
     */
    public static String formatTaggedField(int id, String text) {
        char leader = mapCodeToChar(id);
        if(leader == 0xFF00) {
            return "";
        }

        // The codes never exceed 25, so ORing 64, 128 or 192 never overlaps them; ids 36 and 255
        // have a code but no case here, so their leader carries no flag bits.
        switch(id) {
            case 4:
            {
                leader |= 128;
                break;
            }
            case 5:
            {
                leader |= 192;
                break;
            }
            case 8:
            {
                leader |= 192;
                break;
            }
            case 9:
            {
                leader |= 192;
                break;
            }
            case 10:
            {
                leader |= 128;
                break;
            }
            case 11:
            {
                leader |= 192;
                break;
            }
            case 12:
            {
                leader |= 192;
                break;
            }
            case 13:
            {
                leader |= 192;
                break;
            }
            case 14:
            {
                leader |= 192;
                break;
            }
            case 15:
            {
                leader |= 192;
                break;
            }
            case 16:
            {
                leader |= 192;
                break;
            }
            case 17:
            {
                leader |= 64;
                break;
            }
            case 19:
            {
                leader |= 128;
                break;
            }
            case 20:
            {
                leader |= 128;
                break;
            }
            case 24:
            {
                leader |= 128;
                break;
            }
            case 25:
            {
                leader |= 192;
                break;
            }
            case 26:
            {
                leader |= 192;
                break;
            }
            case 28:
            {
                leader |= 128;
                break;
            }
            case 33:
            {
                leader |= 192;
                break;
            }
            case 34:
            {
                leader |= 192;
                break;
            }
            case 39:
            {
                leader |= 128;
                break;
            }
            case 251:
            {
                leader |= 128;
                break;
            }
            case 252:
            {
                leader |= 128;
                break;
            }
            default:
            {

            }
        }

        return "" + (char)leader + (char)text.length() + text;
    }

    /**
     * Fills an 8-char template that starts with 0x06 and is padded with 0xFF: the first six hex
     * digits of keyStr become chars 1 to 3, e.g. "123456" gives 06 12 34 56 FF FF FF FF; fewer
     * than six digits makes substring throw, and non-hex text makes valueOf throw.
     */
    public static String parseHexKey(String keyStr) {
        char[] chTemp = {0x06,255,255,255,255,255,255,255};
        for (int i = 0; i < 6; i += 2) {
            int strValue = Integer.valueOf(keyStr.substring(i, i + 2), 16);
            int index = (int)i/2 + 1;
            chTemp[index] = (char)strValue;
        }

        byte[] byteTemp = new byte[8];
        for(int i = 0; i < 8; i ++){
            byteTemp[i] = (byte)(chTemp[i]&0xFF);
        }
        String str = new String(ByteCodec.bytesToChars(byteTemp));

        return str;
    }

    /**
     * Needs a card number of at least 16 chars; a shorter one returns the literal error text
     * instead of throwing, so callers must compare against it.
     */
    public static String decryptPinBlock(String pinBlock, String cardNo, int keyFlag) {
        int iCardLen = cardNo.length();
        if(iCardLen >= 16){
            String strCard = cardNo.substring(iCardLen - 13, iCardLen - 1);	//the 12 digits before the check digit, e.g.411111111111
            // Card block: chars 0 and 1 stay 0, and the twelve digits fill chars 2 to 7 in pairs,
            // e.g. 411111111111 gives 00 00 41 11 11 11 11 11; decimal digit pairs parsed as hex
            // map each digit straight to a nibble.
            char[] chTemp = new char[8];

            for (int i = 0; i < 12; i += 2) {
                int strValue = Integer.valueOf(strCard.substring(i, i + 2), 16);
                int index = (int)i/2 + 2;
                chTemp[index] = (char)strValue;
            }

            // Same template and filling as parseHexKey, taken from the first six hex digits of
            // pinBlock.
            char[] chTemp2 = {0x06,255,255,255,255,255,255,255};
            for (int i = 0; i < 6; i += 2) {
                int strValue = Integer.valueOf(pinBlock.substring(i, i + 2), 16);
                int index = (int)i/2 + 1;
                chTemp2[index] = (char)strValue;
            }

            // keyFlag 1 returns the template unmixed, straight from its chars; any other value
            // XORs it with the card block, e.g. 06 12 34 56 FF FF FF FF with the block above gives
            // 06 12 75 47 EE EE EE EE.
            if(keyFlag == 1){
                return new String(chTemp2);
            }
            else{
                byte[] result = new byte[8];
                for(int i = 0; i < 8; i ++){
                    result[i] = (byte) (chTemp2[i] ^ chTemp[i]);
                }

                String str = new String(ByteCodec.bytesToChars(result));
                return str;
            }
        }else {
            return "CardNumber Length Error";
        }
    }

    /**
     * Frames a payload as category and channel bytes, a header of length digits plus head0 to
     * head3, the payload, then checkMode and the checksum, each group decoded from hex text by
     * ByteCodec.hexToBytes; a null payload is handled as empty.
     */
    public static byte[] buildPackage(char category, char channel, char head0, char head1, char head2, char head3, byte[] payload, char checkMode) {
        // Counts 4 plus the payload length, left-padded to four decimal digits, e.g. a 10-byte
        // payload gives "0014"; only the first two digits, here "00", go into the header text.
        int plen = 4;
        if (payload != null) {
            plen += payload.length;
        }
        String temp = "" + plen;
        for (int i = temp.length(); i < 4; i++) {
            temp = "0" + temp;
        }
        char[] chLen = ByteCodec.bytesToChars(ByteCodec.stringToBytes(temp));
        byte[] headBytes = ByteCodec.hexToBytes("" + chLen[0] + chLen[1] + head0 + head1 + head2 + head3);
        // This scratch array exists only to feed the checksum, so category, channel and checkMode
        // stay outside what it covers; the final array is assembled separately below.
        byte[] result = new byte[headBytes.length + ((payload != null) ? payload.length : 0)];
        System.arraycopy(headBytes, 0, result, 0, headBytes.length);
        if (payload != null) {
            System.arraycopy(payload, 0, result, headBytes.length, payload.length);
        }
        // checksum over length, header and payload
        char cLrc = ByteCodec.computeChecksum(result);
        ByteCodec.logMessage(tag, "cLrc::" + cLrc + ">>>" + "(int) cLrc::" + (int) cLrc);
        byte[] catchBytes = ByteCodec.hexToBytes("" + category + channel);
        byte[] lrcBytes = ByteCodec.hexToBytes("" + checkMode + cLrc);
        // Final order is catchBytes, headBytes, payload, lrcBytes, each copied at the sum of the
        // lengths before it.
        byte[] sdkcmd = new byte[catchBytes.length + headBytes.length + ((payload != null) ? payload.length : 0) + lrcBytes.length];
        System.arraycopy(catchBytes, 0, sdkcmd, 0, catchBytes.length);
        System.arraycopy(headBytes, 0, sdkcmd, catchBytes.length, headBytes.length);
        if (payload != null) {
            System.arraycopy(payload, 0, sdkcmd, catchBytes.length + headBytes.length, payload.length);
        }
        System.arraycopy(lrcBytes, 0, sdkcmd, catchBytes.length + headBytes.length + ((payload != null) ? payload.length : 0), lrcBytes.length);
        return sdkcmd;
    }

    /**
     * Returns the encrypted block as hex from ByteCodec.bytesToHex; the key is Config.secretKeyB,
     * read on every call, so changing that field changes every later result.
     */
    public static String encryptPin(String oriPin) {
        int iPinLen = oriPin.length();
        // pad the PIN with F up to 14 digits
        for(int i = 0; i < 14 - iPinLen; i ++){
            oriPin += "F";
        }
        // A PIN already 14 or more digits long gets no padding; the length prefix uses the
        // original length, e.g. "1234" becomes "1234FFFFFFFFFF" behind a prefix made from 4
        // through ByteCodec.
        String strPinLen = ByteCodec.bytesToHex(ByteCodec.hexToBytes("" + (char) iPinLen));
        strPinLen += oriPin;
        byte[] arrPin = ByteCodec.stringToBytes(strPinLen);
        // encrypt3DesEcb adds no padding, so arrPin must be a multiple of 8 bytes and the key must
        // decode to 16 or 24 bytes, otherwise it returns null.
        arrPin = DesCipher.encrypt3DesEcb(ByteCodec.hexToBytes(Config.secretKeyB), arrPin);
        ByteCodec.logEntry(tag, "PinBlock_Enc::" + ByteCodec.bytesToHex(arrPin));
        return ByteCodec.bytesToHex(arrPin);
    }

    /**
     * 0xFF00 means not found: no known id produces it, and formatTaggedField checks for it before
     * adding flag bits.
     */
    private static char mapCodeToChar(int i) {
        int key = 0xFF00;

        switch(i) {
            case 4:
            {
                key = 1;
                break;
            }
            case 5:
            {
                key = 2;
                break;
            }
            case 8:
            {
                key = 3;
                break;
            }
            case 9:
            {
                key = 4;
                break;
            }
            case 10:
            {
                key = 5;
                break;
            }
            case 11:
            {
                key = 6;
                break;
            }
            case 12:
            {
                key = 7;
                break;
            }
            case 13:
            {
                key = 8;
                break;
            }
            case 14:
            {
                key = 9;
                break;
            }
            case 15:
            {
                key = 10;
                break;
            }
            case 16:
            {
                key = 11;
                break;
            }
            case 17:
            {
                key = 12;
                break;
            }
            case 19:
            {
                key = 13;
                break;
            }
            case 20:
            {
                key = 14;
                break;
            }
            case 24:
            {
                key = 15;
                break;
            }
            case 25:
            {
                key = 16;
                break;
            }
            case 26:
            {
                key = 17;
                break;
            }
            case 28:
            {
                key = 18;
                break;
            }
            case 33:
            {
                key = 19;
                break;
            }
            case 34:
            {
                key = 20;
                break;
            }
            case 36:
            {
                key = 21;
                break;
            }
            case 39:
            {
                key = 22;
                break;
            }
            case 251:
            {
                key = 23;
                break;
            }
            case 252:
            {
                key = 24;
                break;
            }
            case 255:
            {
                key = 25;
                break;
            }
            default:
            {

            }
        }

        return (char)key;
    }

    /**
     * Masking with 63 drops the two flag bits set by formatTaggedField, e.g. leader 194 gives 2,
     * which maps back to id 5; any other masked value, 0 included, returns 0.
     */
    public static int mapCharToCode(char ch) {
        char func = (char)(ch & 63);

        int result = 0;

        switch(func) {
            case 1:
            {
                result = 4;
                break;
            }
            case 2:
            {
                result = 5;
                break;
            }
            case 3:
            {
                result = 8;
                break;
            }
            case 4:
            {
                result = 9;
                break;
            }
            case 5:
            {
                result = 10;
                break;
            }
            case 6:
            {
                result = 11;
                break;
            }
            case 7:
            {
                result = 12;
                break;
            }
            case 8:
            {
                result = 13;
                break;
            }
            case 9:
            {
                result = 14;
                break;
            }
            case 10:
            {
                result = 15;
                break;
            }
            case 11:
            {
                result = 16;
                break;
            }
            case 12:
            {
                result = 17;
                break;
            }
            case 13:
            {
                result = 19;
                break;
            }
            case 14:
            {
                result = 20;
                break;
            }
            case 15:
            {
                result = 24;
                break;
            }
            case 16:
            {
                result = 25;
                break;
            }
            case 17:
            {
                result = 26;
                break;
            }
            case 18:
            {
                result = 28;
                break;
            }
            case 19:
            {
                result = 33;
                break;
            }
            case 20:
            {
                result = 34;
                break;
            }
            case 21:
            {
                result = 36;
                break;
            }
            case 22:
            {
                result = 39;
                break;
            }
            case 23:
            {
                result = 251;
                break;
            }
            case 24:
            {
                result = 252;
                break;
            }
            case 25:
            {
                result = 255;
                break;
            }
        }

        return result;
    }

    /**
     * Draws 32 uppercase hex digits from SecureRandom, 128 random bits, the key length that
     * DesCipher.decryptHex and encryptHex widen from K1K2 to K1K2K1, then passes them through
     * ByteCodec.
     */
    public static String generateRandomHexKey() {
        StringBuffer keyBuf = new StringBuffer();
        String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        Random random = new SecureRandom();
        for(int i = 0; i < 32; i ++) {
            keyBuf.append(digits[random.nextInt(16)]);
        }
        return (new String(ByteCodec.bytesToChars(ByteCodec.stringToBytes(keyBuf.toString()))));
    }
}
