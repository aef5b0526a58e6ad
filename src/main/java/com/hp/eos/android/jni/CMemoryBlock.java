/*
 * Wraps a fixed-size block of native memory, identified by the long handle that malloc returns,
 * and copies bytes in and out through the static native calls. The constructors allocate the
 * block, and the array constructor also fills it. release frees the block at most once and clears
 * available. finalize calls release, so a block that is never released explicitly is freed when it
 * is collected. Each stream keeps its own position starting at 0 and checks available on every
 * call, so a stream still held after release throws IOException. The timestamp is a tag that the
 * caller sets and CMemoryBlockLruCache compares.
 */
package com.hp.eos.android.jni;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * memory block
 */
public class CMemoryBlock {

    /**
     * memory
     */
    public final long point;
    /**
     * size
     */
    public final int  size;

    /**
     * available. true: allocation, false: released
     */
    protected boolean available;

    /**
     * No constructor sets this, so it stays 0 until setTimestamp is called.
     */
    private long timestamp;

    /** get memory block time stamp for cache. */
    public long getTimestamp() {
        return timestamp;
    }

    /** set memory block time stamp for cache. */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * create by byte array
     * 
     * @param buff
     */
    public CMemoryBlock(byte[] buff) {
        this.size = buff.length;
        this.point = malloc(size);
        // A zero handle is treated as a failed allocation. The block is then unavailable, the copy
        // below is skipped and both stream getters return null.
        this.available = point != 0;
        if (available) {
            write(point, 0, buff, 0, buff.length);
        }
    }

    /**
     * create by length
     * 
     * @param size
     */
    public CMemoryBlock(int size) {
        this.size = size;
        this.point = malloc(size);
        this.available = point != 0;
    }

    /**
     * release block
     */
    public void release() {
        // The check makes release safe to call more than once. An explicit release followed by
        // finalize frees the handle only once.
        if (available) {
            available = false;
            free(point);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native memory if the owner never called release. Because release is guarded,
        // calling both is harmless.
        release();
        super.finalize();
    }

    /**
     * memory out stream{@link CMemoryBlockOutputStream}
     * 
     * @see CMemoryBlockOutputStream
     * @return {@link OutputStream}
     */
    public OutputStream getOutputStream() {
        // Returns null instead of throwing when the block was released or never allocated, so
        // callers must check for null.
        if (!available) {
            return null;
        }
        return new CMemoryBlockOutputStream();
    }

    /**
     * memory in stream{@link CMemoryBlockInputStream}
     * 
     * @see CMemoryBlockInputStream
     * @return {@link InputStream}, or null if the block is released
     */
    public InputStream getInputStream() {
        if (!available) {
            return null;
        }
        return new CMemoryBlockInputStream();
    }

    private static native long malloc(int size);

    private static native void free(long point);

    /**
     * Callers add the returned int to their stream position, so it is treated as the number of
     * bytes copied.
     */
    private static native int write(long point, int location, byte[] buff, int start, int len);

    private static native int read(long point, int location, byte[] buff);

    /**
     * memory out stream{@link OutputStream}
     */
    private class CMemoryBlockOutputStream extends OutputStream {
        /**
         * Each output stream starts at 0 independently, so two streams on the same block write
         * over the same bytes.
         */
        private int location = 0;

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            if (!available){
                throw new IOException("block released");
            }
            // The position advances by the count the native call reports, not by the requested
            // count.
            this.location += CMemoryBlock.write(point, location, buffer, offset, count);
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            if (!available){
                throw new IOException("block released");
            }
            this.location += CMemoryBlock.write(point, location, buffer, 0, buffer.length);
        }

        @Override
        public void write(int oneByte) throws IOException {
            if (!available){
                throw new IOException("block released");
            }
            // The cast keeps only the low 8 bits, so write(0x1FF) stores 0xFF.
            byte[] b = new byte[]{(byte) oneByte};
            this.location += CMemoryBlock.write(point, location, b, 0, 1);
        }

    }

    /**
     * memory in stream{@link InputStream}
     */
    private class CMemoryBlockInputStream extends InputStream {
        private int location = 0;

        @Override
        public int available() throws IOException {
            // The number of bytes left to read. For example, size 10 with location 4 gives 6.
            return size - this.location;
        }

        @Override
        public int read() throws IOException {
            if (!available){
                throw new IOException("block released");
            }
            // Returns -1 at the end of the block, as the InputStream contract requires.
            if (this.location >= size) {
                return -1;
            }
            byte[] b = new byte[]{0};
            this.location += CMemoryBlock.read(point, location, b);
            // The mask maps the signed byte to 0..255, so the byte -1 is returned as 255 and
            // cannot be mistaken for end of stream.
            return b[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (!available){
                throw new IOException("block released");
            }
            // The native read takes a whole array and no offset, so it reads into a temporary
            // array of the requested length. Only the reported bytes are then copied to buffer at
            // offset. The copy is skipped when len is 0 or negative.
            byte[] temp = new byte[length];
            int len = CMemoryBlock.read(point, location, temp);
            if (len > 0) {
                System.arraycopy(temp, 0, buffer, offset, len);
            }
            this.location += len;
            return len;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            if (!available){
                throw new IOException("block released");
            }
            // Fills the caller's array starting at index 0.
            int len = CMemoryBlock.read(point, location, buffer);
            this.location += len;
            return len;
        }

    }
}
