/*
 * Encrypts or decrypts stream bytes with RC4. The constructor runs the key schedule once, and
 * every read or write then draws the next bytes of one shared key stream through transform, so the
 * order of calls on an instance decides which key bytes each buffer gets.
 */
package com.bridarix.impl.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * RC4 stream cipher. One instance keeps one key stream, so each direction of a connection needs
 * its own instance built from the same key.
 */
public class CipherRC4 implements StreamCipher {

    private final int[] state = new int[256];
    private int i;
    private int j;

    public CipherRC4(byte[] key) {
        for (int n = 0; n < 256; n++) {
            state[n] = n;
        }
        for (int n = 0, m = 0; n < 256; n++) {
            // An empty key makes n % key.length throw ArithmeticException; the & 0xff keeps each
            // key byte and m in 0-255.
            m = (m + state[n] + (key[n % key.length] & 0xff)) & 0xff;
            swap(n, m);
        }
    }

    private void swap(int a, int b) {
        int t = state[a];
        state[a] = state[b];
        state[b] = t;
    }

    private void transform(byte[] from, int fromOffset, byte[] to, int toOffset, int count) {
        for (int n = 0; n < count; n++) {
            i = (i + 1) & 0xff;
            j = (j + state[i]) & 0xff;
            swap(i, j);
            // Each byte of from is read before its slot in to is written, so read can transform
            // its buffer in place.
            to[toOffset + n] = (byte) (from[fromOffset + n] ^ state[(state[i] + state[j]) & 0xff]);
        }
    }

    @Override
    public int read(InputStream stream, byte[] buf, int offset, int count) throws IOException {
        int read = stream.read(buf, offset, count);
        if (read <= 0) {
            return 0;
        }
        transform(buf, offset, buf, offset, read);
        return read;
    }

    @Override
    public void write(OutputStream stream, byte[] buf, int offset, int count) throws IOException {
        byte[] encrypted = new byte[count];
        transform(buf, offset, encrypted, 0, count);
        stream.write(encrypted);
    }
}
