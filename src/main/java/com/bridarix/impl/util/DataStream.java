package com.bridarix.impl.util;

import com.bridarix.impl.net.CryptoInputStream;
import com.bridarix.impl.net.CryptoOutputStream;
import com.bridarix.impl.net.LengthUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable message buffer that is sent and received as one frame: a 4-byte big-endian length,
 * then the payload. On a CryptoOutputStream/CryptoInputStream the length travels raw and the
 * payload through the stream's cipher.
 */
public class DataStream {

    /**
     * Bytes from 0 to length are the message; reading goes from position toward length. Capacity
     * is buffer.length and only grows.
     */
    protected byte[] buffer;
    protected int length;
    protected int position;

    public DataStream() {
        // Starts at 256 bytes and doubles as needed, so most small messages never reallocate.
        buffer = new byte[256];
    }

    /**
     * Empty the buffer and rewind the read position.
     */
    public void reset() {
        // Only the counters reset; the array keeps whatever capacity it has grown to.
        length = 0;
        position = 0;
    }

    /**
     * Append the string as UTF-8 bytes.
     */
    public void write(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int offset, int count) {
        ensureCapacity(count);
        System.arraycopy(bytes, offset, buffer, length, count);
        length += count;
    }

    protected void ensureCapacity(int count) {
        if (length + count > buffer.length) {
            // Grows to at least double. Example: length 200 plus a 400-byte write needs 600, and
            // max(512, 600) gives 600.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + count));
        }
    }

    /**
     * Read the rest of the message as a UTF-8 string.
     */
    public String readString() {
        // Takes everything left, so a second call returns an empty string.
        String string = new String(buffer, position, length - position, StandardCharsets.UTF_8);
        position = length;
        return string;
    }

    /**
     * Send the buffer as one frame and flush. The buffer is kept.
     */
    public void send(OutputStream stream) throws IOException {
        if (stream instanceof CryptoOutputStream) {
            ((CryptoOutputStream) stream).writeLength(length);
        } else {
            // On a plain stream the 4-byte length header is written here, ahead of the payload.
            byte[] lengthBuffer = new byte[4];
            LengthUtil.writeLength(length, lengthBuffer);
            stream.write(lengthBuffer);
        }
        stream.write(buffer, 0, length);
        stream.flush();
    }

    /**
     * Read one frame into the buffer, replacing what it held.
     */
    public void getMessage(InputStream stream) throws IOException {
        // -1 means no size limit.
        readMessage(stream, -1L);
    }

    /**
     * @param maxLength the longest payload accepted, or a negative number for no limit
     */
    protected void readMessage(InputStream stream, long maxLength) throws IOException {
        int size = (stream instanceof CryptoInputStream) ? ((CryptoInputStream) stream).readLength()
                : LengthUtil.readLength(stream, new byte[4]);
        if (maxLength >= 0 && size > maxLength) {
            throw new IOException("Message length " + size + " exceeds maximum " + maxLength);
        }
        // Reset comes only after the limit check, so a rejected frame leaves the previous contents
        // in the buffer.
        reset();
        ensureCapacity(size);
        while (length < size) {
            // read may return fewer bytes than asked, so it loops until the full payload is in. A
            // result of -1 means the frame was cut short.
            int count = stream.read(buffer, length, size - length);
            if (count <= 0) {
                throw new IOException("End of stream reached");
            }
            length += count;
        }
    }
}
