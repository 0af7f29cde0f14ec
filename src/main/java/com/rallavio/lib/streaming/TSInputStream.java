/*
 * Wraps an InputStream to read big-endian primitives and strings prefixed by a four-byte byte
 * count, the layout TSOutputStream writes. Each typed reader fills a small buffer through
 * read(byte[], int, int), which loops until the full count arrives and turns end of stream into
 * EOFException, then decodes the bytes with the matching static helper. close nulls the source
 * under its lock, after which reads fail with Closed Connection.
 */
package com.rallavio.lib.streaming;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class TSInputStream extends InputStream
{
    private static final String TAG = "TSInputStream";
    private InputStream source;

    public int read()
            throws IOException
    {
        return this.source.read();
    }

    public String readString()
            throws IOException
    {
        return readString("UTF-8");
    }

    public int read(byte[] bytes)
            throws IOException
    {
        return read(bytes, 0, bytes.length);
    }

    /**
     * A length of 0 gives an empty string and a negative one throws. The chunk buffer is capped at
     * 8192 bytes so a large prefix is not allocated at once: 20000 is read as 8192, 8192 and 3616.
     */
    public String readString(String codepage)
            throws IOException
    {
        int length = readInt();
        if (length == 0)
        {
            return new String();
        }
        if (length < 0)
        {
            throw new IOException("Unexpected Read");
        }
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0)
        {
            int count = Math.min(chunk.length, remaining);
            if (count != read(chunk, 0, count))
            {
                throw new IOException("Unexpected Read");
            }
            bytes.write(chunk, 0, count);
            remaining -= count;
        }
        // Decoding happens once after all bytes are gathered, so multi-byte characters split
        // across chunks stay intact.
        return new String(bytes.toByteArray(), codepage);
    }

    public TSInputStream(InputStream inputStream)
    {
        this.source = inputStream;
    }

    public long skip(long n)
            throws IOException
    {
        return this.source.skip(n);
    }

    public void reset()
            throws IOException
    {
        this.source.reset();
    }

    public void mark(int readlimit)
    {
        this.source.mark(readlimit);
    }

    public int available()
            throws IOException
    {
        return this.source.available();
    }

    /**
     * Masking and then casting back to byte returns value[offset] unchanged, so 0xFF stays −1;
     * charValue keeps the byte unsigned.
     */
    public static byte byteValue(byte[] value, int offset)
    {
        return (byte)(value[offset] & 0xFF);
    }

    /**
     * Unsigned view of one byte: 0xFF gives 255.
     */
    public static short charValue(byte[] value, int offset)
    {
        return (short)(value[offset] & 0xFF);
    }

    /**
     * Locks on the source current at entry and rechecks it inside, so concurrent calls close it
     * only once; an IOException from close is discarded.
     */
    public void close()
    {
        InputStream lock = this.source;
        if (lock != null)
        {
            synchronized (lock)
            {
                try
                {
                    InputStream current = this.source;
                    if (current != null)
                    {
                        current.close();
                        this.source = null;
                    }
                }
                catch (IOException localIOException) {}
            }
        }
    }

    /**
     * Builds the IEEE bit pattern big-endian; bytes 3F 80 00 00 give 1.0f.
     */
    public static float floatValue(byte[] value, int offset)
    {
        int temp = ((value[(offset++)] & 0xFF) << 24 | (value[(offset++)] & 0xFF) << 16 | (value[(offset++)] & 0xFF) << 8 | value[(offset++)] & 0xFF);

        return Float.intBitsToFloat(temp);
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258; offset++ only moves the local copy.
     */
    public static int intValue(byte[] value, int offset)
    {
        return (value[(offset++)] & 0xFF) << 24 | (value[(offset++)] & 0xFF) << 16 | (value[(offset++)] & 0xFF) << 8 | value[(offset++)] & 0xFF;
    }

    public boolean markSupported()
    {
        return this.source.markSupported();
    }

    public static long longValue(byte[] value, int offset)
    {
        // The low half is masked so its sign does not spread; without the mask, a low int of
        // 0x80000000 would set all upper 32 bits.
        return (long) intValue(value, offset) << 32 | intValue(value, offset + 4) & 0xFFFFFFFFL;
    }

    public byte readByte()
            throws IOException
    {
        byte[] tmp = new byte[1];
        if (read(tmp, 0, 1) != 1)
        {
            throw new IOException("Unexpected Read");
        }
        return byteValue(tmp, 0);
    }

    public short readChar()
            throws IOException
    {
        byte[] tmp = new byte[1];
        if (read(tmp, 0, 1) != 1)
        {
            throw new IOException("Unexpected Read");
        }
        return charValue(tmp, 0);
    }

    public float readFloat()
            throws IOException
    {
        byte[] tmp = new byte[4];
        if (read(tmp, 0, 4) != 4)
        {
            throw new IOException("Unexpected Read");
        }
        return floatValue(tmp, 0);
    }

    public int readInt()
            throws IOException
    {
        byte[] tmp = new byte[4];
        if (read(tmp, 0, 4) != 4)
        {
            throw new IOException("Unexpected Read");
        }
        return intValue(tmp, 0);
    }

    public long readLong()
            throws IOException
    {
        byte[] tmp = new byte[8];
        if (read(tmp, 0, 8) != 8)
        {
            throw new IOException("Unexpected Read");
        }
        return longValue(tmp, 0);
    }

    public int read(byte[] value, int offset, int count)
            throws IOException
    {
        return read(value, offset, count, true);
    }

    /**
     * With readall false, one successful source read is returned even if short; with true, reads
     * repeat until length bytes arrive. A closed source, end of stream (−1) or a zero-byte read
     * each throw instead of returning.
     */
    public int read(byte[] value, int offset, int length, boolean readall)
            throws IOException
    {
        int totalRead = 0;
        int bytesRead = 0;
        if (length == 0)
        {
            return 0;
        }
        do
        {
            // source is null after close, so reads after close fail here.
            if ((this.source == null) || (this.source.available() < 0))
            {
                throw new IOException("Closed Connection");
            }
            bytesRead = this.source.read(value, offset + totalRead, length - totalRead);
            if (bytesRead == -1)
            {
                throw new EOFException("EOF");
            }
            if (bytesRead <= 0)
            {
                throw new IOException("Unexpected Read :" + bytesRead);
            }
            if (bytesRead > 0)
            {
                totalRead += bytesRead;
            }
        } while ((readall) && (totalRead != length));

        return totalRead;
    }

    public short readShort()
            throws IOException
    {
        byte[] tmp = new byte[2];
        if (read(tmp, 0, 2) != 2)
        {
            throw new IOException("Unexpected Read");
        }
        return shortValue(tmp, 0);
    }

    /**
     * Bytes FF FE give −2 because the short cast keeps the sign bit.
     */
    public static short shortValue(byte[] value, int offset)
    {
        return (short)((value[(offset++)] & 0xFF) << 8 | value[(offset++)] & 0xFF);
    }
}
