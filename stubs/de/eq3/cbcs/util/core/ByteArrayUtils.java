package de.eq3.cbcs.util.core;

import java.util.HexFormat;

/**
 * Replacement for the maker's byte array helpers, which no registry serves: only the calls this
 * project makes.
 */
public class ByteArrayUtils
{
    public static String getHexString(byte[] bytes)
    {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    /**
     * The lowest length bytes of value, most significant first.
     */
    public static byte[] getBytes(int value, int length)
    {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--)
        {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }
}
