package com.valsano.remote.server;

import android.util.JsonWriter;

import java.io.IOException;

/**
 * A request queued to PlaylistWriteQueue: run on its looper's thread with the writer of the
 * client that asked.
 */
abstract class WriteTask {
    protected final JsonWriter writer;

    WriteTask(JsonWriter writer) {
        this.writer = writer;
    }

    public abstract void run(JsonWriter writer) throws IOException;

    /**
     * Unlike Response.send(), this takes no lock on the writer. The task runs on whatever thread
     * calls execute().
     */
    public void execute() throws IOException {
        run(writer);
    }
}
