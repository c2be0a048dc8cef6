/*
 * Holds process-wide settings and constants for the crypto library as public static fields. Most
 * are final constants: control characters, four-digit code strings, integer status codes equal to
 * their own names, and char values. The rest are non-final, so any caller can reassign them at run
 * time: enabled, debugMode, defaultPin, the two key strings, appPackage, the two key names,
 * writeLogs, the last three chars and counter. FileLogger.getInstance reads debugMode on every
 * call to decide whether to open a log file. PinFormatter.encryptPin reads secretKeyB on every
 * call and decodes it as hex to get its 3DES key, so a change to either field takes effect on the
 * next call.
 */
package com.zenrebex.anf01.lib.crypto;

public class Config {
    /**
     * Non-final, so these flags can be flipped at run time; a logger obtained while debugMode was
     * false writes nothing until getInstance is called again after it is set.
     */
    public static boolean enabled = true;
    public static boolean debugMode = false;

    /**
     * Control and punctuation characters named by their ASCII meaning; each char holds its code
     * point, e.g. asciiEot is 4 and asciiBang is '!' (33).
     */
    public static final char asciiEot = 0x04;
    public static final char asciiEnq = 0x05;
    public static final char asciiAck = 0x06;
    public static final char asciiBel = 0x07;
    public static final char asciiBs = 0x08;
    public static final char asciiHt = 0x09;
    public static final char asciiVt = 0x0b;
    public static final char asciiDle = 0x10;
    public static final char asciiDc2 = 0x12;
    public static final char asciiSub = 0x1A;
    public static final char asciiBang = 0x21;
    public static final char asciiDquote = 0x22;
    public static final char letterZ = 0x5a;
    public static final char asciiEtx = 0x03;

    /**
     * Both defaults have the same four-digit text, and the code0001 to code0007 strings below
     * follow the same shape.
     */
    public static final String defaultCodeA = "0000";
    public static final String defaultCodeB = "0000";

    public static final String code0001 = "0001";
    public static final String code0002 = "0002";
    public static final String code0003 = "0003";
    public static final String code0004 = "0004";
    public static final String code0005 = "0005";
    public static final String code0006 = "0006";
    public static final String code0007 = "0007";

    /**
     * highBitMark is 128, the same bit PinFormatter.formatTaggedField ORs into some field leaders;
     * atSign is 64, the other flag bit it uses.
     */
    public static final char highBitMark = 0x80;
    public static final char atSign = 64;

    /**
     * Each status code equals the number in its name; the values span 1001 to 1069 but are
     * declared in three runs (1023 to 1048, then 1001 to 1022, then 1049 to 1069).
     */
    public static final int statusCode1023 = 1023;
    public static final int statusCode1024 = 1024;
    public static final int statusCode1025 = 1025;
    public static final int statusCode1026 = 1026;
    public static final int statusCode1027 = 1027;
    public static final int statusCode1028 = 1028;
    public static final int statusCode1029 = 1029;
    public static final int statusCode1030 = 1030;
    public static final int statusCode1031 = 1031;
    public static final int statusCode1032 = 1032;
    public static final int statusCode1033 = 1033;
    public static final int statusCode1034 = 1034;
    public static final int statusCode1035 = 1035;
    public static final int statusCode1036 = 1036;
    public static final int statusCode1037 = 1037;
    public static final int statusCode1038 = 1038;
    public static final int statusCode1039 = 1039;
    public static final int statusCode1040 = 1040;
    public static final int statusCode1041 = 1041;
    public static final int statusCode1042 = 1042;
    public static final int statusCode1043 = 1043;
    public static final int statusCode1044 = 1044;
    public static final int statusCode1045 = 1045;
    public static final int statusCode1046 = 1046;
    public static final int statusCode1047 = 1047;
    public static final int statusCode1048 = 1048;
    public static final int statusCode1001 = 1001;
    public static final int statusCode1002 = 1002;
    public static final int statusCode1003 = 1003;
    public static final int statusCode1004 = 1004;
    public static final int statusCode1005 = 1005;
    public static final int statusCode1006 = 1006;
    public static final int statusCode1007 = 1007;
    public static final int statusCode1008 = 1008;
    public static final int statusCode1009 = 1009;
    public static final int statusCode1010 = 1010;
    public static final int statusCode1011 = 1011;
    public static final int statusCode1012 = 1012;
    public static final int statusCode1013 = 1013;
    public static final int statusCode1014 = 1014;
    public static final int statusCode1015 = 1015;
    public static final int statusCode1016 = 1016;
    public static final int statusCode1017 = 1017;
    public static final int statusCode1018 = 1018;
    public static final int statusCode1019 = 1019;
    public static final int statusCode1020 = 1020;
    public static final int statusCode1021 = 1021;
    public static final int statusCode1022 = 1022;
    /**
     * Named by decimal code point: each char equals the number in its name, e.g. charCode101 is
     * 'e'.
     */
    public static final char charCode101 = 'e';

    public static final char charCode103 = 'g';
    public static final char charCode98 = 'b';
    public static final char charCode99 = 'c';
    public static final char charCode111 = 'o';

    /**
     * Values above 127 fit in a char but become negative when narrowed to a Java byte, e.g. (byte)
     * 147 is -109.
     */
    public static final char charCode147 = (char) 147;
    public static final char charCode148 = (char) 148;
    public static final char charCode0 = (char) 0;
    public static final char charCode134 = (char) 134;
    public static final char charCode133 = (char) 133;
    public static final char charCode129 = (char) 129;
    public static final char charCode131 = (char) 131;
    public static final char charCode130 = (char) 130;
    public static final char charCode135 = (char) 135;
    public static final char charCode3 = (char) 3;

    /**
     * Each model list starts and ends with a comma and separates entries with commas, so every
     * entry, first and last included, sits between two commas; HUAWEI D2-2010 appears in both
     * modelListD2 and modelListN.
     */
    private static final String modelListMain = ",GT-N7000,SCH-I699,GT-S5831i,HUAWEI G700-T00,HTC T329t,Lenovo K860i,ZTE N5,8720,Lenovo S898t,K-Touch U86,8150D,HTC 606w,GT-I9308,SCH-N719,SM-N9008V,";
    private static final String modelListD2 = ",HUAWEI D2-2010,ZTE U950,HUAWEI A199,HUAWEI P6-U06,";
    private static final String modelListN = ",ZTE N881E,CoolPad8020+,HUAWEI D2-2010,";
    public static final int statusCode1049 = 1049;
    public static final int statusCode1050 = 1050;
    public static final int statusCode1051 = 1051;
    public static final int statusCode1052 = 1052;
    public static final int statusCode1053 = 1053;
    public static final int statusCode1054 = 1054;
    public static final int statusCode1055 = 1055;
    public static final int statusCode1056 = 1056;
    public static final int statusCode1057 = 1057;
    public static final int statusCode1058 = 1058;
    public static final int statusCode1059 = 1059;
    public static final int statusCode1060 = 1060;
    public static final int statusCode1061 = 1061;
    public static final int statusCode1062 = 1062;
    public static final int statusCode1063 = 1063;
    public static final int statusCode1064 = 1064;
    public static final int statusCode1065 = 1065;
    public static final int statusCode1066 = 1066;
    public static final int statusCode1067 = 1067;
    public static final int statusCode1068 = 1068;
    public static final int statusCode1069 = 1069;

    public static final char charCode144 = (char) 144;
    public static final char charCode109 = 'm';
    public static final char charCode110 = 'n';
    public static final char charCode106 = 'j';
    public static final char charCode105 = 'i';
    public static final String audioPreferencesPackage = "com.zenrebex.cswiperapi.audiopreferences";
    public static final int limit30 = 30;
    public static final int limit256 = 256;
    /**
     * Letters, punctuation and control characters given by decimal code, e.g. charLetterA is 65
     * ('A') and charSlash is 47 ('/').
     */
    public static final char charLetterA = 65;
    public static final char charLetterF = 70;
    public static final char charSlash = 47;
    public static final char charQuestion = 63;
    public static final char charLetterO = 79;
    public static final char charSub26 = 26;
    public static final char charFs28 = 28;
    public static final char charGs29 = 29;
    public static final char charRs30 = 30;
    public static final char charF1 = (char) 241;
    public static final char charD1 = (char) 209;
    public static final char charNul0 = (char) 0;
    public static final char charSoh1 = (char) 1;
    public static final char charStx2 = (char) 2;
    public static final char charEtx3 = (char) 3;

    /**
     * Mutable, so callers may replace the default PIN at run time.
     */
    public static String defaultPin = "12345678";
    /**
     * Both key strings are built once, when Config is first loaded, by passing hex text through
     * ByteCodec. Because this runs in the static initializer, an exception from ByteCodec here
     * leaves Config unable to load. encryptPin later decodes secretKeyB with ByteCodec.hexToBytes
     * for DesCipher.encrypt3DesEcb, which returns null unless the decoded key is 16 or 24 bytes.
     */
    public static String secretKeyA = new String(ByteCodec.bytesToChars(ByteCodec.stringToBytes("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")));
    public static String secretKeyB = new String(ByteCodec.bytesToChars(ByteCodec.stringToBytes("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")));

    public static String appPackage = "com.zenrebex.anf01";

    public static String signTimeKey = "signtime";
    public static String regionKey = "region_60_2";
    public static boolean writeLogs = false;
    public static char charMaxFf = 0xff;
    public static char charNul = 0;
    public static char charSoh = 1;

    /**
     * Process-wide counter starting at zero that any caller can read or reassign.
     */
    public static int counter = 0;
}
