/*
 * Wraps an OutputStream to write big-endian primitives and strings prefixed by a four-byte byte
 * count, the layout TSInputStream reads back. The static setValue overloads encode a value into a
 * caller's buffer at an offset. Each write method fills a small array with one of them and sends
 * it through write(byte[], int, int), which throws once the stream is closed. close nulls the
 * target under its lock, after which flush does nothing.
 */
package com.rallavio.lib.streaming;

import java.io.IOException;
import java.io.OutputStream;

public class TSOutputStream extends OutputStream
{
    private static final String TAG = "TSOutputStream";
    OutputStream out;

    public static void setValue(byte value, byte[] buffer, int offset)
    {
        // Stores the byte unchanged; the post-increment only moves the local offset.
        buffer[(offset++)] = (byte)(value & 0xFF);
    }

    /**
     * Only the low eight bits of v are sent, so 256 writes 0.
     */
    public void write(int v)
            throws IOException
    {
        byte[] b = new byte[1];
        b[0] = ((byte)v);
        write(b, 0, 1);
    }

    /**
     * Like writeByte, this keeps only the low eight bits of v.
     */
    public void writeChar(int v)
            throws IOException
    {
        byte[] tmp = new byte[1];
        setCharValue(v, tmp, 0);
        write(tmp, 0, 1);
    }

    public void writeString(String s)
            throws IOException
    {
        writeString(s, "UTF-8");
    }

    public static void setValue(float value, byte[] buffer, int offset)
    {
        int temp = Float.floatToIntBits(value);
        buffer[offset] = ((byte)(temp >> 24 & 0xFF));
        buffer[(offset + 1)] = ((byte)(temp >> 16 & 0xFF));
        buffer[(offset + 2)] = ((byte)(temp >> 8 & 0xFF));
        buffer[(offset + 3)] = ((byte)(temp & 0xFF));
    }

    public void write(byte[] b, int off, int len)
            throws IOException
    {
        if (this.out == null) {
            throw new IOException("Closed Connection");
        }
        this.out.write(b, off, len);
    }

    /**
     * Unlike writeString, this writes the encoded bytes with no length prefix, so the reader must
     * already know the size.
     */
    public void writeChar(String s)
            throws IOException
    {
        writeChar(s, "UTF-8");
    }

    /**
     * Null and empty both write length 0, which readString returns as an empty string, so null
     * comes back as empty. The prefix counts encoded bytes, not characters: é in UTF-8 writes 00
     * 00 00 02 C3 A9.
     */
    public void writeString(String s, String codepage)
            throws IOException
    {
        byte[] bytes;
        if ((s == null) || (s.length() == 0))
        {
            writeInt(0);
        }
        else
        {
            bytes = s.getBytes(codepage);

            writeInt(bytes.length);
            write(bytes, 0, bytes.length);
        }
    }

    public static void setValue(int value, byte[] buffer, int offset)
    {
        buffer[offset] = ((byte)(value >> 24 & 0xFF));
        buffer[(offset + 1)] = ((byte)(value >> 16 & 0xFF));
        buffer[(offset + 2)] = ((byte)(value >> 8 & 0xFF));
        buffer[(offset + 3)] = ((byte)(value & 0xFF));
    }

    public void writeChar(String s, String codepage)
            throws IOException
    {
        byte[] bytes = s.getBytes(codepage);
        write(bytes, 0, bytes.length);
    }

    /**
     * Most significant byte first: 0x0102030405060708 writes 01 through 08.
     */
    public static void setValue(long value, byte[] buffer, int offset)
    {
        buffer[offset] = ((byte)(int)(value >> 56 & 0xFF));
        buffer[(offset + 1)] = ((byte)(int)(value >> 48 & 0xFF));
        buffer[(offset + 2)] = ((byte)(int)(value >> 40 & 0xFF));
        buffer[(offset + 3)] = ((byte)(int)(value >> 32 & 0xFF));
        buffer[(offset + 4)] = ((byte)(int)(value >> 24 & 0xFF));
        buffer[(offset + 5)] = ((byte)(int)(value >> 16 & 0xFF));
        buffer[(offset + 6)] = ((byte)(int)(value >> 8 & 0xFF));
        buffer[(offset + 7)] = ((byte)(int)(value & 0xFF));
    }

    public static void setValue(short value, byte[] buffer, int offset)
    {
        buffer[(offset++)] = ((byte)(value >> 8 & 0xFF));
        buffer[(offset++)] = ((byte)(value & 0xFF));
    }

    public TSOutputStream(OutputStream outputStream)
    {
        this.out = outputStream;
    }

    public static void setCharValue(int value, byte[] buffer, int offset)
    {
        buffer[(offset++)] = ((byte)((char)value & 0xFF));
    }

    /**
     * Locks on the stream current at entry and rechecks it, so only the first close reaches the
     * underlying stream; its IOException is discarded.
     */
    public void close()
    {
        OutputStream lock = this.out;
        if (lock != null)
        {
            synchronized (lock)
            {
                try
                {
                    OutputStream current = this.out;
                    if (current != null)
                    {
                        current.close();
                        this.out = null;
                    }
                }
                catch (IOException localIOException) {}
            }
        }
    }

    /**
     * After close this is a silent no-op, while write throws Closed Connection.
     */
    public void flush()
            throws IOException
    {
        if (this.out != null)
        {
            this.out.flush();
        }
    }

    public void writeByte(int v)
            throws IOException
    {
        byte[] tmp = new byte[1];
        setValue((byte)v, tmp, 0);
        write(tmp, 0, 1);
    }

    public void writeFloat(float v)
            throws IOException
    {
        byte[] tmp = new byte[4];
        setValue(v, tmp, 0);
        write(tmp, 0, 4);
    }

    public void writeInt(int v)
            throws IOException
    {
        byte[] tmp = new byte[4];
        setValue(v, tmp, 0);
        write(tmp, 0, 4);
    }

    public void writeLong(long v)
            throws IOException
    {
        byte[] tmp = new byte[8];
        setValue(v, tmp, 0);
        write(tmp, 0, 8);
    }

    /**
     * The cast keeps only the low 16 bits: 70000 (0x11170) writes 11 70.
     */
    public void writeShort(int v)
            throws IOException
    {
        byte[] tmp = new byte[2];
        setValue((short)v, tmp, 0);
        write(tmp, 0, 2);
    }
}
