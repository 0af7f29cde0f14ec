package com.rallavio.lib.util;

public class ByteUtils
{
    /** The byte read as unsigned, 0..255. */
    public static short UNSIGNED16(byte b)
    {
        return (short) (b & 0xFF);
    }
}
