/*
 * Serialises remote-control requests onto one Looper: each queue method wraps its arguments in a
 * WriteTask and posts it to a Handler, which runs the tasks in posting order on that Looper's
 * thread. When a task runs, it reads the current state from the PlaylistSource and, when a reply
 * is due, writes it through the PprServer singleton to a JsonWriter. Checksums supplied by the
 * client decide whether a list is resent, and release stops the queue so later requests are
 * ignored.
 */
package com.valsano.remote.server;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.JsonWriter;

import com.valsano.remote.LogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlaylistWriteQueue {
    /**
     * Set to null by release; every queue method checks it under the same lock, so nothing is
     * posted once the queue is released.
     */
    private Handler handler;

    private PlaylistSource source;

    public PlaylistWriteQueue(Looper looper, PlaylistSource source) {
        this.source = source;
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Every message posted by this class carries a WriteTask in obj, so the cast
                    // holds for all of them.
                    WriteTask task = (WriteTask) msg.obj;
                    task.execute();
                } catch (IOException e) {
                    // The failure is only logged; the Handler goes on with the next queued task.
                    LogHelper.debug(this, e.toString());
                }
            }
        };
    }

    /**
     * Channels and checksum are read when the task runs, not when it was queued; without a
     * PprServer instance nothing is written.
     */
    private void writePlaylist(JsonWriter jsonWriter) {
        final List<PlaylistSource.Channel> channels = source.getChannels();
        final PprServer server = PprServer.getInstance();

        if (server != null) {
            server.sendPlaylistResponse(jsonWriter, channels, source.getPlaylistChecksum());
        }
    }

    private class PlaylistTask extends WriteTask {
        private int checksum;

        PlaylistTask(JsonWriter jsonWriter, int checksum) {
            super(jsonWriter);
            this.checksum = checksum;
        }

        @Override
        public void run(JsonWriter writer) {
            // The client sends the checksum of the copy it holds; if it still equals the source's,
            // e.g. 42 and 42, only a log line results and nothing is written.
            if (source.getPlaylistChecksum() != checksum) {
                writePlaylist(writer);
            } else {
                LogHelper.debug(this, "Checksum match - playlist isn't changed.");
            }
        }
    }

    private class SelectTask extends WriteTask {
        private int checksum;
        private int index;

        SelectTask(JsonWriter jsonWriter, int index, int checksum) {
            super(jsonWriter);
            this.index = index;
            this.checksum = checksum;
        }

        @Override
        public void run(JsonWriter writer) {
            // The index is meaningful only for the list the client saw, so a stale checksum sends
            // the current playlist instead of selecting a possibly different channel.
            if (source.getPlaylistChecksum() == checksum) {
                source.selectChannel(index);
            } else {
                writePlaylist(writer);
            }
        }
    }

    private class EpgTask extends WriteTask {
        private int channelId;
        private int maxItems;
        private long startTime;

        EpgTask(JsonWriter jsonWriter, int channelId, int maxItems, long startTime) {
            super(jsonWriter);
            this.channelId = channelId;
            this.maxItems = maxItems;
            this.startTime = startTime;
        }

        @Override
        public void run(JsonWriter writer) {
            List<PlaylistSource.EpgItem> epgItems = source.getEpgItems(channelId, maxItems, startTime);

            // A null list becomes empty so the server still gets a reply with zero items.
            if (epgItems == null) {
                epgItems = new ArrayList<>();
            }

            // A maxItems of 0 or less means no cap; with maxItems 5 and 7 items returned, only a
            // warning is logged and no reply is sent.
            if (maxItems > 0 && epgItems.size() > maxItems) {
                LogHelper.warn(this, "Number of EPG items > depth");
            } else {
                final PprServer server = PprServer.getInstance();

                if (server != null) {
                    server.sendEpgResponse(writer, channelId, epgItems);
                }
            }
        }
    }

    private class FileTask extends WriteTask {
        private int channelIndex;
        private String fileName;

        FileTask(JsonWriter jsonWriter, int channelIndex, String fileName) {
            super(jsonWriter);
            this.channelIndex = channelIndex;
            this.fileName = fileName;
        }

        @Override
        public void run(JsonWriter writer) {
            File file = source.findFile(fileName);
            // An unknown file name yields no reply at all.
            if (file != null) {
                final PprServer server = PprServer.getInstance();
                if (server != null) {
                    server.sendIconResponse(writer, channelIndex, file);
                }
            }
        }
    }

    private class DeleteTask extends WriteTask {
        private String name;

        DeleteTask(JsonWriter jsonWriter, String name) {
            super(jsonWriter);
            this.name = name;
        }

        @Override
        public void run(JsonWriter writer) {
            // Removal writes nothing to the writer.
            source.removeFavorite(name);
        }
    }

    private class FavoritesTask extends WriteTask {
        private int checksum;

        FavoritesTask(JsonWriter jsonWriter, int checksum) {
            super(jsonWriter);
            this.checksum = checksum;
        }

        private void writeFavorites(JsonWriter jsonWriter) {
            final List<PlaylistSource.FavoriteItem> favorites = source.getFavorites();
            final PprServer server = PprServer.getInstance();

            if (server != null) {
                server.sendFavoritesResponse(jsonWriter, favorites, source.getFavoritesChecksum());
            }
        }

        @Override
        public void run(JsonWriter writer) {
            // Same checksum rule as the playlist: favorites are written only when the client's
            // copy differs from the source's.
            if (source.getFavoritesChecksum() != checksum) {
                writeFavorites(writer);
            } else {
                LogHelper.debug(this, "Checksum match - favorites aren't changed.");
            }
        }
    }

    /**
     * Drops every pending task and disables further posting; a task already running on the Looper
     * is not interrupted.
     */
    public void release() {
        synchronized (this) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        }
    }

    /**
     * The synchronized method shares its lock with release, so a post cannot race with the handler
     * being cleared; after release the call does nothing.
     */
    public synchronized void queuePlaylist(JsonWriter writer, int checksum) {
        if (handler != null) {
            Message msg = handler.obtainMessage(0, new PlaylistTask(writer, checksum));
            msg.sendToTarget();
        }
    }

    public synchronized void queueSelect(JsonWriter writer, int index, int checksum) {
        if (handler != null) {
            Message msg = handler.obtainMessage(0, new SelectTask(writer, index, checksum));
            msg.sendToTarget();
        }
    }

    public synchronized void queueEpg(JsonWriter writer, int channelId, int maxItems, long startTime) {
        if (handler != null) {
            Message msg = handler.obtainMessage(0, new EpgTask(writer, channelId, maxItems, startTime));
            msg.sendToTarget();
        }
    }

    public synchronized void queueFile(JsonWriter writer, int channelIndex, String fileName) {
        if (handler != null) {
            Message msg = handler.obtainMessage(0, new FileTask(writer, channelIndex, fileName));
            msg.sendToTarget();
        }
    }

    public synchronized void queueRemove(JsonWriter writer, String name) {
        if (handler != null) {
            Message msg = handler.obtainMessage(0, new DeleteTask(writer, name));
            msg.sendToTarget();
        }
    }

    public synchronized void queueFavorites(JsonWriter writer, int checksum) {
        if (handler != null) {
            Message msg = handler.obtainMessage(0, new FavoritesTask(writer, checksum));
            msg.sendToTarget();
        }
    }
}
