/*
 * Decrypts a wrapped input stream by XORing each byte with a keystream built from a key and a
 * running counter. CipherOutputStream produces the matching stream, so both sides must start from
 * the same key and count the same bytes.
 */
package com.valsano.remote.server;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple XOR crypto.
 */
public class CipherInputStream extends InputStream {
    private InputStream in;
    private byte[] buffer = null;
    private byte[] key;
    private int state;
    private int position;
    private int markState;
    private int markPosition;

    /**
     * The key needs at least three bytes, and the counter starts at key[0] + key[2], using signed
     * byte values.
     */
    CipherInputStream(InputStream in, byte[] key) {
        this.in = in;
        this.key = key;
        state = key[0] + key[2];
        position = 0;
    }

    /**
     * Example: with key[0]=10, key[2]=20 and a key length of 4, the first byte XORs with key[0]^30
     * and the second with key[1]^31. The fifth byte reuses key[0] but with 34.
     */
    private int getNextByte(int val) {
        val ^= key[position % key.length] ^ (state % 251);
        ++position;
        ++state;
        return val;
    }

    @Override public int available() throws IOException {
        return in.available();
    }

    @Override public void close() throws IOException {
        in.close();
    }

    /**
     * Saving state and position lets reset() replay the same keystream for bytes that are read
     * again.
     */
    @Override public void mark(int limit) {
        synchronized (this) {
            in.mark(limit);
            markState = state;
            markPosition = position;
        }
    }

    @Override public boolean markSupported() {
        return in.markSupported();
    }

    @Override public int read() throws IOException {
        int val = in.read();
        return val < 0 ? val : getNextByte(val) & 0xFF;
    }

    @Override public int read(byte[] buffer, int byteOffset, int byteCount)
                throws IOException {
        int val;

        if (buffer == null)
            throw new NullPointerException();
        if (byteOffset < 0 || byteCount < 0
                    || byteCount > buffer.length - byteOffset)
            throw new IndexOutOfBoundsException();
        if (byteCount == 0)
            return 0;

        if (this.buffer == null || this.buffer.length < byteOffset + byteCount)
            this.buffer = new byte[byteOffset + byteCount * 2];
        val = in.read(this.buffer, byteOffset, byteCount);

        // Only bytes actually read advance the keystream, so short reads stay in step with the
        // writer.
        if (val > 0)
            for (int i = 0; i < val; ++i)
                buffer[byteOffset + i] =
                            (byte) getNextByte(this.buffer[byteOffset + i]);
        return val;
    }

    @Override public void reset() throws IOException {
        synchronized (this) {
            in.reset();
            state = markState;
            position = markPosition;
        }
    }
}
