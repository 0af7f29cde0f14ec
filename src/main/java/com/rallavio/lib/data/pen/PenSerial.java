/*
 * Converts a pen serial between a 64-bit value and its text forms. The manufacturer sits in the
 * upper 32 bits and the sequence number in the lower 32, and all three constructors route through
 * setFromParts, which requires both halves to be positive. Text is read and written with the
 * nested Base30Code as three manufacturer digits, six sequence digits and a checksum: one checksum
 * digit in the ten-character form, two in the eleven-character form that toString emits with
 * dashes. Values 0, 1 and 2 fail the positive-manufacturer check, so they are mapped to and from
 * the three g_SERIAL constants instead.
 */
package com.rallavio.lib.data.pen;

public class PenSerial
{
    private static final int SHORT_SERIAL_LENGTH = 10;
    private static final int LONG_SERIAL_LENGTH = 11;
    private static final int MAX_MANUFACTURER = 2147483647;
    private static final int MAX_SEQUENCE_NUMBER = 2147483647;
    public static final String g_SERIAL_AAA = "AAA-AAA-AAA-AA";
    public static final String g_SERIAL_AAB = "AAA-AAA-AAB-AB";
    public static final String g_SERIAL_AAC = "AAA-AAA-AAC-AC";

    /**
     * Packed form, manufacturer << 32 plus sequence number; 0, 1 and 2 are the only values kept
     * with a zero manufacturer.
     */
    private long value;

    public PenSerial(int manufacturer, int sequenceNumber)
    {
        setFromParts(manufacturer, sequenceNumber);
    }

    /**
     * Checksum digit of the ten-character form; a remainder mod 29 fits one base-30 digit. For
     * example, manufacturer 1 and sequence 1 give value 4294967297, checksum 17, written U.
     */
    private int getShortChecksum() {
        return (int)(this.value % 29L);
    }

    private int getLongChecksum()
    {
        return getChecksum();
    }

    /**
     * Validates by splitting value and rebuilding it through setFromParts, so a zero manufacturer,
     * or a low half that is 0 or has bit 31 set, throws; only 0, 1 and 2 are let through
     * unchanged.
     */
    public PenSerial(long value)
    {
        this.value = value;
        try {
            setFromParts(getManufacturer(), getSequenceNumber());
        } catch (NumberFormatException numberFormatException) {
            if ((value == 0L) || (value == 1L) || (value == 2L))
                return;
            throw numberFormatException;
        }

    }

    private void setFromParts(int manufacturer, int sequenceNumber)
    {
        if ((manufacturer <= 0) || (manufacturer > MAX_MANUFACTURER))
            throw new NumberFormatException("manufacturer out of range: " + manufacturer + " max: " + MAX_MANUFACTURER);
        if ((sequenceNumber <= 0) || (sequenceNumber > MAX_SEQUENCE_NUMBER))
            throw new NumberFormatException("sequenceNumber out of range:" + sequenceNumber + MAX_SEQUENCE_NUMBER);

        // The long cast before the shift keeps the manufacturer from overflowing an int, and the
        // positive sequence adds without touching the upper half.
        this.value = (((long) manufacturer << 32) + sequenceNumber);
    }

    private static String padBase36(int n, int len) {
        String s = Integer.toString(n, 36);
        System.out.println("n=" + n + " s=" + s);
        String template = "000000";
        return template.substring(0, len - s.length()) + s;
    }

    /**
     * Characters outside the Base30 alphabet, such as dashes, are dropped first, so AAB-AAA-AAB-D7
     * and AABAAAAABD7 parse alike; the remaining length alone picks the short or long format.
     */
    public PenSerial(String serial)
    {
        String sSerial = filterValidChars(serial);

        int serialLength = sSerial.length();
        try {
            if (serialLength == SHORT_SERIAL_LENGTH) {
                parseShortSerial(sSerial);
            }else if (serialLength == LONG_SERIAL_LENGTH)
              parseLongSerial(sSerial);
            else
                throw new NumberFormatException("wrong serial length: " + serial);
        } catch (NumberFormatException numberFormatException) {
            // The fallback compares the unfiltered input. AAA-AAA-AAA-AA filters to eleven
            // characters with manufacturer 0, fails setFromParts, and still ends up as value 0
            // here.
            if (serial.equalsIgnoreCase(g_SERIAL_AAA))
                this.value = 0L;
            else if (serial.equalsIgnoreCase(g_SERIAL_AAB))
                this.value = 1L;
            else if (serial.equalsIgnoreCase(g_SERIAL_AAC))
                this.value = 2L;
            else
                throw numberFormatException;
        }
    }

    private void parseShortSerial(String sSerial) {
        if (sSerial.length() != SHORT_SERIAL_LENGTH)
            throw new NumberFormatException("wrong serial length: " + sSerial);

        // Characters 0–2 are the manufacturer, 3–8 the sequence and 9 the mod-29 checksum;
        // setFromParts runs first so the checksum is checked against the rebuilt value.
        Base30Code manufacturer = new Base30Code(sSerial.substring(0, 3), 3);
        Base30Code sequenceNumber = new Base30Code(sSerial.substring(3, 9), 6);
        Base30Code checksum = new Base30Code(sSerial.substring(9, 10), 1);
        setFromParts(manufacturer.getNumber(), sequenceNumber.getNumber());

        if (getShortChecksum() != checksum.getNumber()) {
            throw new NumberFormatException("wrong checksum: " + checksum + " should be: " + new Base30Code(getShortChecksum(), 1));
        }

        return;
    }

    private void parseLongSerial(String sSerial) {
        if (sSerial.length() != LONG_SERIAL_LENGTH)
            throw new NumberFormatException("wrong serial length: " + sSerial);

        Base30Code manufacturer = new Base30Code(sSerial.substring(0, 3), 3);
        Base30Code sequenceNumber = new Base30Code(sSerial.substring(3, 9), 6);
        // Same split as the short form, but the last two characters hold the mod-877 checksum from
        // getChecksum.
        Base30Code checksum = new Base30Code(sSerial.substring(9, 11), 2);
        setFromParts(manufacturer.getNumber(), sequenceNumber.getNumber());
        if (getLongChecksum() != checksum.getNumber()) {
            throw new NumberFormatException("wrong checksum: " + checksum + " should be: " + new Base30Code(getLongChecksum(), 2));
        }
    }

    private static boolean isValidChar(char c)
    {
        return Base30Code.ALPHABET.indexOf(Character.toUpperCase(c)) >= 0;
    }

    public static boolean IsAnnotate(String serial)
    {
        if (serial.equalsIgnoreCase(g_SERIAL_AAA))
            return true;
        if (serial.equalsIgnoreCase(g_SERIAL_AAB))
            return true;

        return serial.equalsIgnoreCase(g_SERIAL_AAC);
    }

    /**
     * Keeps characters whose upper-case form is in the alphabet, but appends them in their
     * original case.
     */
    private static String filterValidChars(String serial)
    {
        StringBuffer filtered = new StringBuffer();
        for (int i = 0; i < serial.length(); i++) {
            if (Base30Code.ALPHABET.indexOf(Character.toUpperCase(serial.charAt(i))) >= 0) {
                filtered.append(serial.charAt(i));
            }
        }
        return new String(filtered);
    }

    /**
     * Two base-30 digits hold up to 899, so every remainder mod 877 fits; manufacturer 1, sequence
     * 1 gives 117, written D7.
     */
    public int getChecksum() {
        return (int)(this.value % 877L);
    }

    public int getManufacturer()
    {
        return (int)(this.value >>> 32);
    }

    public long getMaxValue()
    {
        // 728999999 equals 30^6 − 1, the largest sequence six Base30 digits can write; the
        // manufacturer half is kept as is.
        return ((this.value & ~0xFFFFFFFFL) + 728999999L);
    }

    public long getMinValue()
    {
        // Sequence 1 is the lowest one setFromParts accepts for this manufacturer.
        return ((this.value & ~0xFFFFFFFFL) + 1L);
    }

    public int getSequenceNumber()
    {
        // The int cast gives a negative number when bit 31 of value is set.
        return (int)(this.value & 0xFFFFFFFFL);
    }

    public long getValue() {
        return this.value;
    }

    public String toHexString()
    {
        return Long.toString(this.value, 16).toUpperCase();
    }

    /**
     * Manufacturer 1, sequence 1 formats as AAB-AAA-AAB-D7. Values 0, 1 and 2 format to the same
     * text as the three g_SERIAL constants.
     */
    @Override
    public String toString() {
        try {
            Base30Code manufacturer = new Base30Code(getManufacturer(), 3);
            Base30Code sequenceNumber = new Base30Code(getSequenceNumber(), 6);
            Base30Code checksum = new Base30Code(getChecksum(), 2);

            return new StringBuilder(String.valueOf(manufacturer)).append("-").append(sequenceNumber.toString().substring(0, 3)).append("-").append(sequenceNumber.toString().substring(3, 6)).append("-").append(checksum).toString().toUpperCase();
        }
        catch (NumberFormatException exception)
        {
            if (this.value == 0L)
                return g_SERIAL_AAA;
            if (this.value == 1L)
                return g_SERIAL_AAB;
            if (this.value == 2L) {
                return g_SERIAL_AAC;
            }
            throw exception;
        }
    }
    /**
     * Fixed-width number in a 30-symbol alphabet, most significant digit first. Parsing uses every
     * character given, while formatting writes exactly width digits and drops any higher ones.
     */
    private static final class Base30Code {
        private static final int BASE = 30;
        private static final String ALPHABET = "ABCDEFGHJKMNPQRSTUWXYZ23456789";
        private int number;
        private int width;

        public Base30Code(int n, int width) {
            this.number = n;
            this.width = width;
        }

        public Base30Code(String s, int width) {
            int r = 0;
            for (int i = 0; i < s.length(); i++) {
                // The lookup is case-sensitive, so a lowercase letter throws here.
                int idx = ALPHABET.indexOf(s.charAt(i));
                if (idx < 0) {
                    throw new NumberFormatException("Invalid character: " + s.charAt(i));
                }
                r = r * BASE + idx;
            }
            this.number = r;
            this.width = width;
        }

        public final int getNumber() {
            return this.number;
        }

        @Override
        public final String toString() {
            int n = this.number;
            StringBuffer s = new StringBuffer(this.width);

            // Emits the least significant digit first and then reverses, padding with A (digit 0);
            // 117 at width 2 yields 7 then D, reversed to D7.
            for (int i = 0; i < this.width; i++) {
                s.append(ALPHABET.charAt(n % BASE));
                n /= BASE;
            }
            return s.reverse().toString();
        }
    }
}
