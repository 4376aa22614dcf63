package com.welbenex.ecs.util;

import java.util.HexFormat;

/**
 * Bytes to and from hexadecimal text (upper case).
 */
public class HexUtils {
    /**
     * HexFormat is immutable, so one instance is shared by all threads.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    public static String printHexBinary(byte[] data) {
        return HEX.formatHex(data);
    }

    /** @throws IllegalArgumentException on an odd length or a non-hex digit */
    public static byte[] parseHexBinary(String hex) {
        // Digits of either case are accepted.
        return HEX.parseHex(hex);
    }
}
