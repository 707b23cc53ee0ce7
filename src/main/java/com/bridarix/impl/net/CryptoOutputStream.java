package com.bridarix.impl.net;

import com.bridarix.impl.security.Cipher;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream which may be encrypted.
 *
 */
public class CryptoOutputStream extends OutputStream {

    OutputStream stream;
    CryptoSocket socket;
    Cipher cipher;
    byte[] lengthBuffer;

    public CryptoOutputStream(CryptoSocket sock, OutputStream s)
            throws IOException {
        socket = sock;
        // Buffered, so nothing reaches the socket until flush. Callers must flush after each
        // message.
        stream = new BufferedOutputStream(s);
    }

    public CryptoOutputStream(OutputStream s) {
        stream = new BufferedOutputStream(s);
    }

    public void encrypt(Cipher c) {
        cipher = c;
    }

    /**
     *
     * Write a single character to this stream (used to send Xml)
     *
     * @param b the Char to write
     * @see OutputStream#write(int)
     *
     */
    @Override
    public void write(int b) throws IOException {
        if (cipher == null) {
            stream.write(b);
        } else {
            byte[] chars = new byte[1];
            chars[0] = (byte) b;
            // Routed through the array write so single bytes are also encrypted.
            write(chars, 0, 1);
        }
    }

    /**
     * Writes the length portion of a normal packet (so only 4 bytes....)
     *
     * @param len the number to write
     * @throws IOException
     */
    public void writeLength(int len) throws IOException {
        // Allocated lazily, because neither constructor creates it.
        if (lengthBuffer == null) {
            lengthBuffer = new byte[4];
        }
        LengthUtil.writeLength(len, lengthBuffer);
        // The length prefix is written raw, never through the cipher, to match
        // CryptoInputStream.readLength.
        stream.write(lengthBuffer);
    }

    /**
     * Write entire buffer to stream (this just calls
     * write(byte[], int, int))
     *
     * @param b the buffer to write
     * @see OutputStream#write(byte[])
     */
    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Write len number of bytes from buffer (<len> bytes from <b> starting at
     * <off>)
     *
     * @param b the buffer to write
     * @param off the offset in this buffer where we start writing
     * @param len the number of bytes to write
     * @see OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (cipher == null) {
            stream.write(b, off, len);
        } else {
            cipher.write(stream, b, off, len);
        }
    }

    /**
     * Flush the underlying stream
     */
    @Override
    public void flush() throws IOException {
        // Only the buffer is flushed; the cipher is not asked to emit anything.
        stream.flush();
    }
}
