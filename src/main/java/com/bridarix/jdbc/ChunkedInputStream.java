/*
 * Serves a ValueStream, a value fetched in numbered chunks, as an InputStream that keeps one chunk
 * in memory at a time. streamOffset is the single absolute read position. read and skip move it
 * through seek, getChunk maps it to a chunk index and loads that chunk when the index changes, and
 * mark/reset save and restore it. Each read method first checks the closed flag and available(),
 * so reading at the stream size returns -1 without fetching. In ascii mode chunk text is turned
 * into bytes, and chunk bounds come from the byte length received.
 */
package com.bridarix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * An InputStream that reads a value stream chunk by chunk, keeping the current chunk in memory.
 */
public class ChunkedInputStream extends InputStream {
    
    private ValueStream stream;
    /**
     * The single cached chunk, replaced whenever getChunk needs a different chunk index.
     */
    private Chunk chunk;
    /**
     * Absolute position in the whole stream, not within the current chunk.
     */
    private long streamOffset;
    /**
     * -1 means no mark is set.
     */
    private long streamMark = -1L;
    private long streamReadLimit;
    private boolean closed = false;
    /**
     * When true, chunks are fetched as strings and converted with String.getBytes, which uses the
     * platform default charset.
     */
    private boolean ascii;

    public ChunkedInputStream(ValueStream stream, boolean ascii) {
        this.stream = stream;
        this.ascii = ascii;
    }
    
    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public int available() throws IOException {
        checkOpen();
        return (int)(stream.getStreamSize() - streamOffset);
    }
    
    @Override
    public void mark(int readLimit) {
        // seek drops the mark once the offset is more than readLimit bytes past it.
        streamMark = streamOffset;
        streamReadLimit = readLimit;
    }
    
    @Override
    public void reset() throws IOException {
        checkOpen();
        // A reset with no mark does nothing. The mark stays, so a later reset within the read
        // limit rewinds again.
        if (streamMark != -1L) {
            streamOffset = streamMark;
        }
    }
    
    protected Chunk getChunk() throws IOException {
        Chunk result = null;
        // Trying the cached chunk first also realigns its inner offset after reset, because reset
        // moves streamOffset without touching the chunk.
        if ((chunk != null) && chunk.seek(streamOffset)) {
            result = chunk;
        } else {
            // With a chunk size of 1000 and streamOffset 2500 this gives index 2, so the loaded
            // chunk starts at position 2000.
            int chunkIndex = (int) (streamOffset / stream.getChunkSize());
            // An index outside the chunk count yields null. So does a cached chunk that already
            // has this index but did not contain the offset. The read methods treat null as end of
            // data.
            if (((chunk == null) || (chunk.getChunkIndex() != chunkIndex)) && (chunkIndex >= 0) && (chunkIndex < stream.getChunksCount())) {
                byte[] bytes = getChunkBytes(chunkIndex);
                long streamStart = chunkIndex * stream.getChunkSize();
                // The end comes from the bytes actually returned, so for a short last chunk or an
                // ascii chunk the byte length sets the range that Chunk.seek tests.
                long streamEnd = streamStart + (bytes != null ? bytes.length : 0);
                chunk = new Chunk(bytes, streamStart, streamEnd, chunkIndex);
                chunk.seek(streamOffset);
                result = chunk;
            }
        }
        return result;
    }
    
    protected byte[] getChunkBytes(int index) throws IOException {
        try {
            return ascii ? stream.getChunkString(index).getBytes() : stream.getChunkBytes(index);
        } catch (SQLException exception) {
            // Only the SQLException's message is carried into the IOException.
            throw new IOException(exception.getMessage());
        }
    }
    
    /**
     * Moves forward only: zero or negative n returns at once. The cached chunk follows the offset
     * while it still covers it. Otherwise its seek fails, and getChunk loads the next chunk on the
     * next read.
     */
    private void seek(long n) {
        if (n <= 0) {
            return;
        }
        streamOffset += n;
        if (chunk != null) {
            chunk.seek(streamOffset);
        }
        // Example: with a mark at 100 and read limit 50, reaching 151 clears the mark, so reset no
        // longer rewinds.
        if (streamMark != -1L) {
            if (streamOffset - streamMark > streamReadLimit) {
                streamMark = -1L;
            }
        }
    }
    
    public int read() throws IOException {
        checkOpen();
        // available() subtracts streamOffset from the stream size, so at the end no chunk is
        // fetched.
        if (available() == 0) {
            return -1;
        }
        
        // Read a single byte
        int result;
        Chunk chunk = getChunk();
        // A missing chunk and an exhausted chunk both end the read with -1 and leave streamOffset
        // unchanged.
        if ((chunk == null) || ((result = chunk.read()) == -1)) {
            return -1;
        }
        seek(1);
        return result;
    }
    
    public int read(byte[] buf) throws IOException {
        checkOpen();
        if (buf == null) {
            throw new NullPointerException();
        }
        return read(buf, 0, buf.length);
    }
    
    public int read(byte[] buf, int off, int len) throws IOException {
        checkOpen();
        if (buf == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (len < 0) || (len > (buf.length - off))) {
            throw new IndexOutOfBoundsException();
        } else if (available() == 0) {
            return -1;
        }
        int result = 0;
        // Copies chunk by chunk until len is used up or no more data comes, and then returns the
        // partial count. With len 0 the loop runs once, copies nothing and returns 0.
        do {
            Chunk chunk = getChunk();
            int read = (chunk != null) ? chunk.read(buf, off, len) : -1;
            if (read == -1) {
                break;
            }
            seek(read);
            result += read;
            off += read;
            len -= read;
        } while (len != 0);
        return result;
    }
    
    public long skip(long n) throws IOException {
        checkOpen();
        if (n <= 0) {
            return 0L;
        }
        // Clamped to the stream size: with size 1000, offset 900 and n 500, only 100 is skipped
        // and returned.
        long skip = Math.min(streamOffset + n, stream.getStreamSize()) - streamOffset;
        seek(skip);
        return skip;
    }
    
    protected void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("InputStream is closed");
        }
    }
    
    @Override
    public void close() throws IOException {
        // Only sets the flag. Later calls that run checkOpen throw, but mark does not check it.
        closed = true;
    }
    
    /**
     * Holds one chunk's bytes, its absolute range from streamStart up to but not including
     * streamEnd, and a read offset inside the buffer.
     */
    private static class Chunk {
        private final byte[] buffer;
        private final int size;
        private final int chunkIndex;
        private final long streamStart;
        private final long streamEnd;

        private int offset;

        public Chunk(byte[] buffer, long streamStart, long streamEnd, int chunkIndex) {
            this.buffer = buffer;
            this.size = (buffer != null) ? buffer.length : 0;
            this.streamStart = streamStart;
            this.streamEnd = streamEnd;
            this.chunkIndex = chunkIndex;
        }

        public byte[] getBuffer() {
            return buffer;
        }

        public int getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }
    
        public int getSize() {
            return size;
        }

        public int getChunkIndex() {
            return chunkIndex;
        }

        public boolean seek(long streamOffset) {
            boolean result;
            // A position outside the range leaves offset untouched and returns false, which tells
            // getChunk to look up another chunk.
            if ((streamOffset >= streamStart) & (streamOffset < streamEnd)) {
                offset = (int) (streamOffset - streamStart);
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        public int read() {
            return (available() > 0) ? (buffer[offset++] & 0xFF) : -1;
        }

        public int read(byte[] buf, int off, int len) {
            int available = available();
            if (available == 0) {
                return -1;
            }
            // Never copies past the buffer end, so the loop in the outer read splits a request
            // that spans chunks.
            len = Math.min(len, available);
            System.arraycopy(buffer, offset, buf, off, len);
            offset += len;
            return len;
        }

        public int available() {
            return size - offset;
        }
    }
}

// vim: expandtab tabstop=4 shiftwidth=4
