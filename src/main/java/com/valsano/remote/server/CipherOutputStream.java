/*
 * Encrypts bytes on their way to a wrapped output stream with the same key-and-counter XOR
 * keystream as CipherInputStream, so a reader built with the same key recovers them.
 */
package com.valsano.remote.server;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Simple XOR crypto.
 */
class CipherOutputStream extends OutputStream {
    private OutputStream out;
    private byte[] buffer = null;
    private byte[] key;
    private int state;
    private int position;

    CipherOutputStream(OutputStream out, byte[] key) {
        this.out = out;
        this.key = key;
        state = key[0] + key[2];
        position = 0;
    }

    private int getNextByte(int val) {
        val ^= key[position % key.length] ^ (state % 251);
        ++position;
        ++state;
        return val;
    }

    @Override public void close() throws IOException {
        out.close();
    }

    @Override public void flush() throws IOException {
        out.flush();
    }

    @Override public void write(int oneByte) throws IOException {
        // Only the low eight bits of the result are written, as OutputStream.write(int) defines.
        out.write(getNextByte(oneByte));
    }

    @Override public void write(byte[] buffer, int offset, int count)
                throws IOException {
        if (buffer == null)
            throw new NullPointerException();
        if (offset < 0 || offset > buffer.length
                    || count < 0 || offset + count > buffer.length
                    || offset + count < 0)
            throw new IndexOutOfBoundsException();
        if (count == 0)
            return;

        // The scratch buffer is reused and grown to twice the request size, so the caller's array
        // is never changed in place.
        if (this.buffer == null || this.buffer.length < count)
            this.buffer = new byte[count * 2];

        // Bytes are encoded in order, and each one advances position and state once.
        for (int i = 0; i < count; ++i)
            this.buffer[i] = (byte) getNextByte(buffer[offset + i]);

        out.write(this.buffer, 0, count);
    }
}
