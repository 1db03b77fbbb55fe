package com.valsano.remote.server;

import android.util.JsonWriter;

import java.io.IOException;

/**
 * A response to one client, written by the server's Tx thread as one member of the client's
 * top-level JSON object.
 */
abstract class Response {
    protected final JsonWriter writer;

    Response(JsonWriter writer) {
        this.writer = writer;
    }

    /**
     * The writer passed in is the one send() holds locked, so a body should write only through
     * that argument.
     */
    public abstract void writeBody(JsonWriter writer) throws IOException;

    /**
     * The client's own thread opens and closes the same writer, hence the lock.
     */
    public void send() throws IOException {
        // Holding the writer's monitor stops this body's tokens from interleaving with the client
        // thread opening or closing the same object.
        synchronized (writer) {
            writeBody(writer);
        }
    }
}
