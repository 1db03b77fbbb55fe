/*
 * Runs the TCP side of the remote. An accept loop on port 18889 hands each socket to a
 * ClientConnection, which reads cipher-wrapped JSON requests and passes each one, with the
 * connection's JsonWriter, to a PlaylistWriteQueue. Results come back through the send*Response
 * methods, which wrap them as Response objects and post them to one Tx HandlerThread that runs
 * each send in turn. start() creates the single instance and also starts DiscoveryServer, whose
 * UUID wraps every client's streams. stop() tears down discovery, the listening socket, the Tx
 * thread, the queue and every client.
 */
package com.valsano.remote.server;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.valsano.remote.LogHelper;
import com.valsano.remote.server.PlaylistSource.Channel;
import com.valsano.remote.server.PlaylistSource.EpgItem;
import com.valsano.remote.server.PlaylistSource.FavoriteItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * PPR server.
 * Server listens on port 18889.
 * Server manages connections with clients.
 *
 * Client streams are wrapped in a simple XOR cipher.
 */
public class PprServer implements Runnable {
    private DiscoveryServer mDiscovery;
    private PlaylistWriteQueue mDispatcher;
    private Executor mExecutor;
    private final int MAX_CLIENTS = 5;
    private volatile boolean mStopped = false;
    /**
     * Guarded by the PprServer instance lock in addClient, removeClient and stop().
     */
    private LinkedList<ClientConnection> mClients = new LinkedList<>();
    private ServerSocket mServerSocket = null;
    private HandlerThread mTxThread;
    private Handler mTxHandler;

    private static PprServer instance = null;

    /**
     * Writes one member named ppr_playlist_resp into the client's open top-level object. The
     * checksum is always written; the playlist array is written only when the list is non-empty,
     * and channels whose isValid() is false are left out.
     */
    private class PlaylistResponse extends Response {
        private List<Channel> playlist;
        private int checksum;

        PlaylistResponse(JsonWriter writer, List<Channel> playlist,
                                  int checksum) {
            super(writer);
            this.playlist = playlist;
            this.checksum = checksum;
        }

        @Override
        public void writeBody(JsonWriter writer) throws IOException {
            LogHelper.debug(this, "PPR: ppr_playlist_resp");
            writer.name("ppr_playlist_resp");
            writer.beginObject();
            writer.name("checksum").value(checksum);
            if (playlist != null && playlist.size() > 0) {
                writer.name("playlist");
                writer.beginArray();
                for (Channel channel : playlist) {
                    if (!channel.isValid()) {
                        LogHelper.debug(this, "ppr_playlist_resp: skip invalid " +
                                "item.");
                        continue;
                    }
                    writer.beginObject();
                    // Channel fields go out under protocol names: url as url_hash, archiveDays as
                    // played_num and logo as icon_id.
                    writer.name("id").value(channel.id);
                    writer.name("title").value(channel.title);
                    writer.name("pl_id").value(channel.playlist);
                    writer.name("grp_name").value(channel.group);
                    writer.name("url_hash").value(channel.url);
                    writer.name("played_num").value(channel.archiveDays);
                    writer.name("icon_id").value(channel.logo);
                    writer.endObject();
                }
                writer.endArray();
            }
            writer.endObject();
            // Flushing pushes the body through the cipher stream to the socket at once instead of
            // waiting for later responses.
            writer.flush();
        }
    }

    /**
     * Same shape as the playlist reply: checksum always, a favorites array only if non-empty,
     * invalid items skipped, and each item written as title and pl_id.
     */
    private class FavoritesResponse extends Response {
        private List<FavoriteItem> favorites;
        private int checksum;

        FavoritesResponse(JsonWriter writer, List<FavoriteItem> favorites,
                                  int checksum) {
            super(writer);
            this.favorites = favorites;
            this.checksum = checksum;
        }
        @Override
        public void writeBody(JsonWriter writer) throws IOException {
            LogHelper.debug(this, "PPR: ppr_favorites_resp");
            writer.name("ppr_favorites_resp");
            writer.beginObject();
            writer.name("checksum").value(checksum);
            if (favorites != null && favorites.size() > 0) {
                writer.name("favorites");
                writer.beginArray();
                for (FavoriteItem item : favorites) {
                    if (!item.isValid()) {
                        LogHelper.debug(this,
                                "ppr_favorites_resp: skip invalid item.");
                        continue;
                    }
                    writer.beginObject();
                    writer.name("title").value(item.name);
                    writer.name("pl_id").value(item.playlist);
                    writer.endObject();
                }
                writer.endArray();
            }
            writer.endObject();
            writer.flush();
        }
    }

    /**
     * Writes ppr_epg_resp with the requested item_id echoed back. When there are entries, it adds
     * an epg array of the valid items with their start and stop times.
     */
    private class EpgResponse extends Response {
        private int itemId;
        private List<EpgItem> items;

        EpgResponse(JsonWriter writer, int itemId, List<EpgItem> items) {
            super(writer);
            this.itemId = itemId;
            this.items = items;
        }

        @Override
        public void writeBody(JsonWriter writer) throws IOException {
            LogHelper.debug(this, "PPR: ppr_epg_resp");
            writer.name("ppr_epg_resp");
            writer.beginObject();
            writer.name("item_id").value(itemId);
            if (items != null && items.size() > 0) {
                writer.name("epg");
                writer.beginArray();
                for (EpgItem item : items) {
                    if (!item.isValid()) {
                        LogHelper.debug(this,
                                "ppr_epg_resp: skip invalid item.");
                        continue;
                    }
                    writer.beginObject();
                    writer.name("title").value(item.title);
                    writer.name("category").value(item.category);
                    writer.name("descr").value(item.description);
                    writer.name("start").value(item.startTime);
                    writer.name("stop").value(item.endTime);
                    writer.endObject();
                }
                writer.endArray();
            }
            writer.endObject();
            writer.flush();
        }
    }

    private class IconResponse extends Response {
        private int itemId;
        private File file;

        IconResponse(JsonWriter writer, int itemId, File file) {
            super(writer);
            this.itemId = itemId;
            this.file = file;
        }

        @Override
        public void writeBody(JsonWriter writer) throws IOException {
            LogHelper.debug(this, "PPR: ppr_icon_resp");
            // The whole file is read before anything is written, so a failure here throws without
            // leaving a half-written member in the client's JSON object.
            RandomAccessFile f = new RandomAccessFile(file, "r");
            int fileLength = (int) f.length();

            // The int cast catches files larger than Integer.MAX_VALUE bytes: a 3 GB file gives a
            // different int, the comparison fails and the reply is refused. An empty file is
            // refused too.
            if (fileLength != f.length() || fileLength <= 0) {
                f.close();
                throw new IOException("Icon file is too long or empty.");
            }

            byte[] data = new byte[fileLength];
            f.readFully(data);
            f.close();

            writer.name("ppr_icon_resp");
            writer.beginObject();
            writer.name("item_id").value(itemId);
            // Base64.DEFAULT inserts line breaks into the encoded text, and JsonWriter escapes
            // them inside the string value.
            writer.name("icon_data").value(Base64.encodeToString(data, Base64.DEFAULT));
            writer.endObject();
            writer.flush();
        }
    }

    /**
     * Starts server:
     * 1) starting discovery server
     * 2) start writing response thread (Tx)
     */
    public static PprServer start(Context context, Executor executor,
                                  Looper looper, PlaylistSource source) {
        // Only the first call builds and launches a server. Later calls return the running
        // instance, even with other arguments, until stop() clears it.
        if (instance == null) { // secondary run not permitted
            instance = new PprServer(context, executor, looper, source);
            executor.execute(instance);
        }
        return instance;
    }

    /**
     * Stops server.
     */
    public synchronized static void stop() {
        // Discovery is stopped first; its thread exits on its own within about a second.
        DiscoveryServer.stop();

        if (instance != null) {
            instance.mStopped = true;

            // Closing the listening socket makes a blocked accept() throw, and the accept loop
            // then sees mStopped and exits.
            if (instance.mServerSocket != null) {
                try {
                    instance.mServerSocket.close();
                } catch (IOException ignored) {}
            }

            // Quitting the Tx looper and clearing its queue drops responses not yet written.
            // Clearing mTxHandler makes later send*Response calls do nothing.
            if (instance.mTxThread != null) {
                instance.mTxThread.quit();
                instance.mTxThread = null;
            }

            if (instance.mTxHandler != null) {
                instance.mTxHandler.removeCallbacksAndMessages(null);
                instance.mTxHandler = null;
            }

            if (instance.mDispatcher != null) {
                instance.mDispatcher.release();
            }

            // stop clients (under the lock that removeClient takes)
            synchronized (instance) {
                // Each stop() closes the client's socket, which makes its blocked read fail. The
                // client's finally block then calls removeClient, which waits for this lock, so
                // the list does not change during the loop.
                for (ClientConnection client : instance.mClients) {
                    client.stop();
                }
            }

            // Clearing the instance lets a later start() build a fresh server.
            instance = null;
        }
    }

    private PprServer(Context context, Executor executor, Looper looper,
                     PlaylistSource source) {
        mExecutor = executor;
        // The discovery server is started here as well, and its UUID is later passed with each
        // client's streams to CipherStreams.
        mDiscovery = DiscoveryServer.getInstance(context, executor);
        mDispatcher = new PlaylistWriteQueue(looper, source);

        // All Response sends run on this one thread, one message at a time, in posting order.
        mTxThread = new HandlerThread("PprServer.TxThread");
        mTxThread.start();
        mTxHandler = new Handler(mTxThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Write failures are logged and not rethrown, so one broken client does not stop
                // the Tx thread from serving the others.
                try {
                    ((Response) msg.obj).send();
                } catch (IOException | IllegalStateException e) {
                    LogHelper.error(this, e.toString());
                }
            }
        };
    }

    /**
     * Example: with five clients listed, a sixth first evicts and stops the oldest and is then
     * appended, leaving five. contains() compares by identity because ClientConnection does not
     * override equals.
     */
    private synchronized void addClient(ClientConnection client) {
        if (!mClients.contains(client)) {
            if (mClients.size() >= MAX_CLIENTS) {
                mClients.removeFirst().stop();
            }

            mClients.add(client);
            LogHelper.debug(this, "PPR: addClientConnection: num=" +
                    mClients.size());
        } else {
            LogHelper.error(this, "PPR: attempt to add duplicated client connection!");
        }
    }

    private void removeClient(ClientConnection client) {
        synchronized (this) {
            LogHelper.debug(this, "PPR: removeClientConnection");
            mClients.remove(client);
        }
    }

    /**
     * Sends ppr_playlist_resp
     */
    public synchronized void sendPlaylistResponse(JsonWriter writer,
                                                  List<Channel> playlist,
                                                  int checksum) {
        // mTxHandler is null after stop(), and then the response is dropped. Otherwise the
        // Response is queued for the Tx thread.
        if (mTxHandler != null) {
            mTxHandler.obtainMessage(0,
                            new PlaylistResponse(writer, playlist, checksum))
                            .sendToTarget();
        }
    }

    /**
     * Sends ppr_favorites_resp
     */
    public synchronized void sendFavoritesResponse(JsonWriter writer,
                                                   List<FavoriteItem> favorites,
                                                   int checksum) {
        if (mTxHandler != null) {
            mTxHandler.obtainMessage(0,
                    new FavoritesResponse(writer, favorites, checksum))
                    .sendToTarget();
        }
    }

    /**
     * Sends ppr_epg_resp
     */
    public synchronized void sendEpgResponse(JsonWriter writer, int itemId,
                                             List<EpgItem> epg) {
        if (mTxHandler != null) {
            mTxHandler.obtainMessage(0,
                    new EpgResponse(writer, itemId, epg))
                    .sendToTarget();
        }
    }

    /**
     * Sends ppr_icon_resp
     */
    public synchronized void sendIconResponse(JsonWriter writer, int itemId,
                                              File iconFile) {
        if (mTxHandler != null) {
            mTxHandler.obtainMessage(0,
                    new IconResponse(writer, itemId, iconFile))
                    .sendToTarget();
        }
    }

    /**
     * Returns null before start() and after stop().
     */
    public static PprServer getInstance() {
        return instance;
    }

    /**
     * Client connection handler.
     * Handles client requests.
     */
    private class ClientConnection implements Runnable {
        private Socket socket = null;
        private volatile boolean stopped = false;

        /**
         * Each connection serves one accepted socket on an executor thread. It reads request
         * objects until the socket fails or stop() is called, then closes the socket and removes
         * itself from the client list.
         */
        public ClientConnection(Socket socket) {
            this.socket = socket;
        }

        /**
         * Shut down connection immediately (e.g. on exit, to release client
         * connections).
         */
        public synchronized void stop() {
            LogHelper.debug(this, "ClientConnection.stop()");
            // stop() is synchronized with the stream setup in run(). A stop either comes first and
            // makes run() quit at once, or closes a socket whose reads then fail.
            stopped = true;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {}
            }
        }

        /**
         * Reads {"checksum": n} and queues a playlist request with it. A missing checksum is sent
         * as 0, and unknown keys are skipped.
         */
        private void handlePlaylistRequest(JsonReader reader, JsonWriter writer)
                    throws IOException {
            int checksum = 0;
            LogHelper.debug(this, "PPR: process ppr_playlist_req");

            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("checksum"))
                    checksum = reader.nextInt();
                else
                    reader.skipValue();
            }
            reader.endObject();

            // The writer travels with the request so the eventual response reaches this client's
            // stream.
            mDispatcher.queuePlaylist(writer, checksum);
        }

        /**
         * Same parsing as the playlist request, but queued as a favorites request.
         */
        private void handleFavoritesRequest(JsonReader reader, JsonWriter writer)
                throws IOException {
            int checksum = 0;
            LogHelper.debug(this, "PPR: process ppr_favorites_req");

            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("checksum"))
                    checksum = reader.nextInt();
                else
                    reader.skipValue();
            }
            reader.endObject();

            mDispatcher.queueFavorites(writer, checksum);
        }

        /**
         * item_id and checksum default to -1 when absent and are queued unchanged, with no range
         * check here.
         */
        private void handlePlayRequest(JsonReader reader, JsonWriter writer)
                throws IOException {
            int index = -1;
            int checksum = -1;
            LogHelper.debug(this, "PPR: process ppr_play_req");

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("item_id"))
                    index = reader.nextInt();
                else if (name.equals("checksum"))
                    checksum = reader.nextInt();
                else
                    reader.skipValue();
            }
            reader.endObject();

            mDispatcher.queueSelect(writer, index, checksum);
        }

        /**
         * A request without btn_code is read and dropped; otherwise the code string goes to
         * queueRemove.
         */
        private void handleButtonClick(JsonReader reader, JsonWriter writer)
                throws IOException {
            String code = null;
            LogHelper.debug(this, "PPR: process ppr_btn_click_req");

            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("btn_code"))
                    code = reader.nextString();
                else
                    reader.skipValue();
            }
            reader.endObject();

            if (code != null) {
                mDispatcher.queueRemove(writer, code);
            }
        }

        /**
         * Example: {"item_id":5,"depth":2,"time_now":1000} queues an EPG request for item 5 with
         * depth 2 and time 1000. Without item_id nothing is queued; depth and time_now default to
         * 0.
         */
        private void handleEpgRequest(JsonReader reader, JsonWriter writer)
                throws IOException {
            int index = -1;
            int depth = 0;
            long timeNow = 0;
            LogHelper.debug(this, "PPR: process ppr_epg_req");

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("item_id"))
                    index = reader.nextInt();
                else if (name.equals("depth"))
                    depth = reader.nextInt();
                else if (name.equals("time_now"))
                    timeNow = reader.nextLong();
                else
                    reader.skipValue();
            }
            reader.endObject();

            if (index >= 0) {
                mDispatcher.queueEpg(writer, index, depth, timeNow);
            }
        }

        /**
         * Both a non-negative item_id and an icon_id are needed. If either is missing, the request
         * is ignored and no reply is sent.
         */
        private void handleIconRequest(JsonReader reader, JsonWriter writer)
                throws IOException {
            int index = -1;
            String icon = null;
            LogHelper.debug(this, "PPR: process ppr_icon_req");

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("item_id"))
                    index = reader.nextInt();
                else if (name.equals("icon_id"))
                    icon = reader.nextString();
                else
                    reader.skipValue();
            }
            reader.endObject();

            if (index >= 0 && icon != null) {
                mDispatcher.queueFile(writer, index, icon);
            }
        }

        /**
         * Processes ppr requests from client.
         * Each request object holds members whose keys name the requests:
         * {
         *      "request_name": REQUEST_BODY
         * }
         * Responses are written as members of one top-level JSON object.
         */
        @Override
        public void run() {
            LogHelper.debug(this, "PPR: New client THREAD STARTED");
            try {
                JsonReader reader;
                JsonWriter writer;

                // This runs under the connection lock shared with stop(), so an eviction before
                // this point ends the thread here instead of wrapping a closed socket.
                synchronized (this) {
                    if (stopped) {
                        throw new IOException("ClientConnected was interrupted");
                    }
                    // Both directions are wrapped with the same UUID that the discovery reply
                    // advertises.
                    String uuid = mDiscovery.getUuid();
                    reader = new JsonReader(new InputStreamReader(
                            CipherStreams.wrapInput(socket.getInputStream(), uuid),
                            "UTF-8"));
                    reader.setLenient(true); // one top-level object after another
                    writer = new JsonWriter(new OutputStreamWriter(
                            CipherStreams.wrapOutput(socket.getOutputStream(), uuid),
                            "UTF-8"));
                }

                // The top-level response object is opened once here. Each Response then writes its
                // body as a named member inside it, and the object is closed only if the loop ends
                // normally.
                writer.beginObject();
                while (!Thread.currentThread().isInterrupted() && !stopped) {
                    String name;

                    // Each pass reads one request object. One object may carry several requests,
                    // and they are handled in order.
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        LogHelper.debug(this, "PPR: request:" + name);
                        if (name.equals("ppr_playlist_req")) {
                            handlePlaylistRequest(reader, writer);
                        } else if (name.equals("ppr_favorites_req")) {
                            handleFavoritesRequest(reader, writer);
                        } else if (name.equals("ppr_play_req")) {
                            handlePlayRequest(reader, writer);
                        } else if (name.equals("ppr_btn_click_req")) {
                            handleButtonClick(reader, writer);
                        } else if (name.equals("ppr_epg_req")) {
                            handleEpgRequest(reader, writer);
                        } else if (name.equals("ppr_icon_req")) {
                            handleIconRequest(reader, writer);
                        } else {// ignore unknown request
                            // The value of an unknown name is skipped so the reader stays aligned
                            // on the next member.
                            reader.skipValue();
                            continue;
                        }
                    }

                    reader.endObject();
                }

                writer.endObject();
            } catch (IOException | IllegalStateException e) {
                // A closed or evicted socket shows up here as an IOException from the reader; JSON
                // of an unexpected shape may raise IllegalStateException.
                LogHelper.debug(this, e.toString());
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                        socket = null;
                    } catch (IOException ignored) {
                    }
                }
                LogHelper.debug(this, "PPR: PprClient THREAD STOPPED");
                // Removal takes the server lock, which stop() holds while stopping clients, so
                // this waits until that loop ends.
                removeClient(this);
            }
        }
    }

    /**
     * PPR server listens for client connections on TCP port 18889.
     * Server spawns new ClientConnection thread for each client.
     */
    @Override
    public void run() {
        // Accept loop: opens the listening socket lazily, accepts a client, registers it (possibly
        // evicting the oldest) and runs it on the executor.
        LogHelper.debug(this, "PPR server THREAD STARTED and is listening on port 18889");
        while (!Thread.currentThread().isInterrupted() && !mStopped) {
            try {
                if (mServerSocket == null) {
                    synchronized (PprServer.class) { // as stop(): it closes the socket or sees none
                        // Checked again under the lock because stop() may have run after the loop
                        // condition was tested.
                        if (mStopped)
                            break;
                        mServerSocket = new ServerSocket(
                                18889
                        );
                    }
                }

                Socket socket = mServerSocket.accept();
                // Keep-alive probes let the OS eventually fail reads from a peer that vanished
                // without closing.
                socket.setKeepAlive(true);

                ClientConnection clientConnection = new ClientConnection(socket);
                addClient(clientConnection);
                mExecutor.execute(clientConnection);
            } catch (IOException e) {
                // On any accept or bind error the socket reference is cleared, and the next pass
                // opens a new one unless mStopped is now set.
                mServerSocket = null;
                LogHelper.debug(this, e.toString() + "| mStopped = " + mStopped);
            }
        }

        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException ignored) {}
        }

        LogHelper.debug(this, "PPR server THREAD STOPPED");
    }
}
