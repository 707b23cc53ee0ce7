package com.bridarix.jdbc;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * The bytes of a LOB value served in chunks of CHUNK_SIZE bytes, for ChunkedInputStream.
 */
public class ValueStream {

    static final int CHUNK_SIZE = 4096;

    private final byte[] bytes;

    public ValueStream(byte[] bytes) {
        this.bytes = bytes;
    }

    public long getStreamSize() {
        return bytes.length;
    }

    public int getChunkSize() {
        return CHUNK_SIZE;
    }

    public int getChunksCount() {
        // Rounds up so a short last chunk still counts: 4097 bytes give 2 chunks, and an empty
        // value gives 0.
        return (bytes.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
    }

    public byte[] getChunkBytes(int index) throws SQLException {
        int start = index * CHUNK_SIZE;
        // Math.min trims the last chunk, so for 4097 bytes chunk 1 holds one byte.
        return Arrays.copyOfRange(bytes, start, Math.min(start + CHUNK_SIZE, bytes.length));
    }

    /**
     * The chunk's bytes as text in the platform default charset.
     */
    public String getChunkString(int index) throws SQLException {
        return new String(getChunkBytes(index));
    }
}
