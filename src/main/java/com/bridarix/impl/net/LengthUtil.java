/*
 * Encodes and decodes the 4-byte big-endian length prefix that frames each message.
 */
package com.bridarix.impl.net;

import java.io.IOException;
import java.io.InputStream;

public class LengthUtil {

    /**
     * Read 4 length bytes from given InputStream.
     */
    public static int readLength(InputStream s, byte[] lengthBuffer) throws IOException {
        int left = 4;
        while (left > 0) {
            // A read may return fewer bytes than asked, so the loop repeats, and the offset 4 -
            // left keeps the bytes already read.
            int result = s.read(lengthBuffer, 4 - left, left);
            if (result == -1) {
                throw new IOException("End of stream reached");
            }

            left -= result;
        }

        int length = getLength(lengthBuffer);
        // A set top bit decodes as negative; for example, bytes 80 00 00 00 give
        // Integer.MIN_VALUE.
        if (length < 0) {
            throw new IOException("Invalid message length: " + length);
        }
        return length;
    }

    public static void writeLength(int len, byte[] lengthBuffer) {
        int length = len;
        // Fills from the last byte, so 300 becomes 00 00 01 2C.
        for (int i = 3; i >= 0; i--) {
            lengthBuffer[i] = (byte) length;
            length >>= 8;
        }
    }

    /**
     * Convert a length encoded as four bytes to an int
     */
    public static int getLength(byte[] buf) {
        int len = 0;
        for (int i = 0; i < 4; i++) {
            len = (len << 8) | (buf[i] & 0xff);
        }
        return len;
    }
}
