package com.bridarix.impl.net;

import com.bridarix.impl.security.Cipher;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Extention to InputStream which incorperates a Cipher. Data may be read from
 * this Stream with direct calls (read()), or via the SocketListener interface
 *
 */
public class CryptoInputStream extends InputStream {

    InputStream stream;
    CryptoSocket socket;
    Cipher cipher;
    /**
     * Reused by every readLength call, so one stream must not read lengths from two threads at
     * once.
     */
    byte[] lengthBuffer;

    public CryptoInputStream(CryptoSocket sock, InputStream s) {
        socket = sock;
        // Buffered so the 4-byte length and single-byte cipher reads do not each hit the socket
        // directly.
        stream = new BufferedInputStream(s);
        lengthBuffer = new byte[4];
    }

    /**
     * Creates a stream without a socket; socket stays null.
     */
    public CryptoInputStream(InputStream s) {
        stream = new BufferedInputStream(s);
        lengthBuffer = new byte[4];
    }

    /**
     * Specify that the stream is encrypted with given cipher
     *
     * @param c
     */
    public void encrypt(Cipher c) {
        // Applies to every later read. A null cipher switches back to plain reads.
        cipher = c;
    }

    /**
     * Read a single char from this stream (used for reading Xml messages)
     *
     * @return the char read from the stream
     */
    @Override
    public int read() throws IOException {
        if (cipher == null) {
            return stream.read();
        } else {
            byte[] chars = new byte[1];
            int result = cipher.read(stream, chars, 0, 1);
            // A cipher result of 0 counts as end of stream. The byte is masked to 0..255 so it is
            // never confused with -1.
            return result == 0 ? -1 : chars[0] & 0xff;
        }
    }

    /**
     * Read data into given buffer.
     *
     * @param buf buffer to hold this data
     * @return the number of bytes read into buffer
     * @see InputStream#read(byte[])
     */
    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Read up to count bytes from the stream, decrypting them if a cipher is
     * set
     *
     * @param buf buffer to hold this data
     * @param offset the offset in this buffer to start filling
     * @param count the number of bytes to read from stream
     * @return the number of bytes read into buffer
     * @see InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buf, int offset, int count) throws IOException {
        if (cipher == null) {
            return stream.read(buf, offset, count);
        } else {
            return cipher.read(stream, buf, offset, count);
        }
    }

    /**
     * To be used to read the length portion of a packet
     *
     * @return length
     * @throws IOException
     */
    public int readLength()throws IOException {
         // The length prefix is always read raw, bypassing the cipher, to match
         // CryptoOutputStream.writeLength.
         return LengthUtil.readLength(stream, lengthBuffer);
    }

    /**
     * Read a typical message from the stream. That is read in the 4 byte length
     * first, then read in the data itself
     *
     * @return byte buffer of data
     */
    public byte[] readMessage() throws IOException {
        int length = readLength();
        // Starts at no more than 4 KiB and doubles as data arrives, so a huge announced length is
        // not allocated up front. For example, a length of 10000 grows 4096 -> 8192 -> 10000.
        byte[] bytes = new byte[Math.min(length, 1024 * 4)];
        int total = 0;
        while (total < length) {
            if (total == bytes.length) {
                // The long arithmetic keeps the doubling from overflowing int before min caps it
                // at length.
                bytes = Arrays.copyOf(bytes,
                        (int) Math.min((long) length, 2L * bytes.length));
            }
            int count = read(bytes, total, bytes.length - total);
            // A stream that ends early is an error, never a partial message. A zero length returns
            // an empty array.
            if (count <= 0) {
                throw new IOException("End of stream reached");
            }
            total += count;
        }
        return bytes;
    }
}
