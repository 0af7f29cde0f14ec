/*
 * Tests, sets or clears bit i of a byte. isBitSet widens b to a long with its sign, so for a
 * negative byte it also reports bits 8 to 63 as set.
 */
package app.zip.util;

public abstract class BitUtils {
    public static boolean isBitSet(byte b, int i) {
        return ((1L << i) & ((long) b)) != 0;
    }

    public static byte setBit(byte b, int i) {
        return (byte) (b | (1 << i));
    }

    public static byte clearBit(byte b, int i) {
        return (byte) (b & ~(1 << i));
    }
}
