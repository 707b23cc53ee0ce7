package com.bridarix.impl.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A cipher applied to the bytes of a stream as they are read or written.
 */
public interface Cipher {

    /**
     * The direction a cipher works in.
     */
    enum CipherMode {
        /**
         * The methods below take no mode: read always decrypts and write always encrypts.
         */
        ENCRYPT, DECRYPT
    }

    /**
     * Read up to count bytes from the stream and decrypt them into buf.
     *
     * @return the number of bytes read, 0 at end of stream
     */
    int read(InputStream stream, byte[] buf, int offset, int count) throws IOException;

    /**
     * Encrypt count bytes of buf and write them to the stream. buf is left unchanged.
     */
    void write(OutputStream stream, byte[] buf, int offset, int count) throws IOException;
}
