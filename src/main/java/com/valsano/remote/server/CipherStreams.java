package com.valsano.remote.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Wraps each direction of a client connection in the XOR cipher. The key is the server's UUID,
 * the one that discovery hands to the remote.
 */
class CipherStreams {
    /**
     * Both directions take the UUID's UTF-8 bytes as the key, so the remote has to encode the UUID
     * the same way.
     */
    static InputStream wrapInput(InputStream in, String uuid) {
        return new CipherInputStream(in, uuid.getBytes(StandardCharsets.UTF_8));
    }

    static OutputStream wrapOutput(OutputStream out, String uuid) {
        return new CipherOutputStream(out, uuid.getBytes(StandardCharsets.UTF_8));
    }
}
