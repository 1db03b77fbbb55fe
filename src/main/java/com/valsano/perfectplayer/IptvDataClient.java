/*
 * Fetches IPTV data from a server over TCP port 10008, opening one short connection per request
 * and starting each with a single command line: #DOWNLOAD_PLAYLISTS, #FETCH_PLAYLIST, #FETCH_EPG
 * or #FETCH_LOGO. refreshData runs three steps in order: it asks the server to download playlists,
 * then streams the playlist text into a private app file, then streams the EPG bytes into another
 * file. It records each step's outcome in flags that the getters expose. fetchLogos downloads
 * channel logo files that are not yet on disk into the logos directory. Each transfer reports
 * percentage progress to the DataUpdater, and the server host is read from the shared preference
 * pref_key_iptv_data_server.
 */
package com.valsano.perfectplayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.custom.PlaylistInfo;
import com.valsano.perfectplayer.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class IptvDataClient {

    /**
     * Every request uses this port together with the host from preferences.
     */
    private static final int SERVER_PORT = 10008;
    /**
     * fetchPlaylist, fetchEpg and fetchLogos call postProgress on this without a null check, so it
     * must be non-null by the time they run.
     */
    private DataUpdater progressListener = null;

    /**
     * These three flags are reset at the start of each refreshData call, so they describe only the
     * latest refresh.
     */
    private boolean playlistsDownloaded = false;
    private boolean playlistFetched = false;
    private boolean epgFetched = false;


    public IptvDataClient(DataUpdater listener) {
        progressListener = listener;
    }


    /**
     * Returns true only when the preference is present and non-empty; it does not check whether
     * the server is reachable.
     */
    public static boolean isServerConfigured() {
        return !TextUtils.isEmpty(MainActivity.preferences.getString("pref_key_iptv_data_server", null));
    }


    /**
     * Returns true only when the first reply line is exactly #PLAYLISTS_DOWNLOAD_OK. An error
     * line, any other line, end of stream, a timeout or an IOException all give false.
     */
    private boolean downloadPlaylists(String serverAddress) {
        boolean downloaded = false;
        Socket socket = null;
        BufferedReader reader = null;
        PrintWriter writer = null;

        try {
            socket = new Socket();
            // Connecting may take up to 4 seconds, and the single reply line may then take up to
            // 30 seconds.
            socket.connect(new InetSocketAddress(serverAddress, SERVER_PORT), 4000);
            socket.setSoTimeout(30000);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

            writer.println("#DOWNLOAD_PLAYLISTS");
            writer.flush();

            // Waiting for server #PLAYLISTS_DOWNLOAD_OK or #PLAYLISTS_DOWNLOAD_ERROR message
            String responseMessage = reader.readLine();
            if (responseMessage != null) {
                switch (responseMessage) {
                    case "#PLAYLISTS_DOWNLOAD_OK":
                        downloaded = true;
                        break;
                    case "#PLAYLISTS_DOWNLOAD_ERROR":
                        break;
                    default:
                        break;
                }
            }

        } catch (SocketTimeoutException e) {
            Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Download playlists socket timeout");
        } catch (IOException e) {
            Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Download playlists error: " + e.getMessage());
        } finally {
            // PrintWriter.close does not throw IOException, so it needs no try block, unlike the
            // reader and the socket.
            if (writer != null)
                writer.close();

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Download playlists error: " + e.getMessage());
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Download playlists error: " + e.getMessage());
                }
            }
        }

        return downloaded;
    }


    /**
     * In this protocol the first reply line is the decimal line count, followed by playlist lines
     * until the server closes the stream. An empty savePath returns false before any connection is
     * made.
     */
    private boolean fetchPlaylist(String serverAddress, String savePath) {
        boolean result = false;

        if (TextUtils.isEmpty(savePath))
            return false;

        Socket socket = null;
        BufferedReader reader = null;
        PrintWriter writer = null;
        PrintWriter fileWriter = null;
        String fetchedLine;
        int linesProcessed = 0;
        int linesCount = 0;
        int progressState = 0;

        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(serverAddress, SERVER_PORT), 4000);
            // The 4-second timeout applies to each read, so a pause between lines longer than that
            // throws SocketTimeoutException and the result is false, even if the file was already
            // partly written.
            socket.setSoTimeout(4000);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

            writer.println("#FETCH_PLAYLIST");
            writer.flush();

            String linesCountStr = reader.readLine();
            if (linesCountStr != null) {
                try {
                    // A count that does not parse becomes 0, which fails the check below, so no
                    // file is opened.
                    linesCount = Integer.parseInt(linesCountStr);
                } catch (NumberFormatException e) {
                    linesCount = 0;
                }
            }

            // A missing, unparsable or small count (2 or less) leaves any existing playlist file
            // untouched.
            if (linesCount > 2) {
                // MODE_PRIVATE truncates an existing file with this name in the app's private
                // files directory.
                fileWriter = new PrintWriter(new OutputStreamWriter(MainActivity.appContext.openFileOutput(savePath, Context.MODE_PRIVATE), "UTF8"));

                while ((fetchedLine = reader.readLine()) != null) {
                    fileWriter.println(fetchedLine);

                    linesProcessed++;
                    if (linesCount <= 0)
                        progressState = linesCount / 500;
                    else
                        progressState = (linesProcessed * 100) / linesCount;

                    // For example, 250 lines received out of an announced 1000 posts 25. If the
                    // server sends more lines than it announced, the value goes above 100.
                    progressListener.postProgress(progressState, true);
                }
                progressListener.postProgress(100, true);

                // Success depends on the lines actually received, not on the announced count.
                result = linesProcessed > 2;
            }

        } catch (SocketTimeoutException e) {
            Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch playlist socket timeout");
        } catch (IOException e) {
            Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch playlist error: " + e.getMessage());
        } finally {
            // The file writer is closed first, which flushes its buffered lines to the file.
            if (fileWriter != null)
                fileWriter.close();

            if (writer != null)
                writer.close();

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch playlist error: " + e.getMessage());
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch playlist error: " + e.getMessage());
                }
            }
        }

        return result;
    }


    /**
     * The reply is a 4-byte size prefix followed by raw EPG bytes until the server closes the
     * stream. An empty savePath returns false without connecting.
     */
    private boolean fetchEpg(String serverAddress, String savePath) {
        boolean result = false;

        if (TextUtils.isEmpty(savePath))
            return false;

        Socket socket = null;
        InputStream socketInputStream = null;
        PrintWriter writer = null;
        OutputStream fileOutputStream = null;
        int bytesProcessed = 0;
        int bytesCount = 0;
        int progressState;

        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(serverAddress, SERVER_PORT), 4000);
            socket.setSoTimeout(4000);
            socketInputStream = socket.getInputStream();
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

            writer.println("#FETCH_EPG");
            writer.flush();

            // EPG size comes first as a little-endian 32-bit integer
            bytesCount = socketInputStream.read();
            if (bytesCount != -1) {
                // For example, the bytes 16, 39, 0, 0 give 16 | 39<<8 = 10000. If the stream ends
                // partway through the prefix, a -1 is ORed in and the value turns negative. A top
                // byte of 128 or more also makes it negative.
                bytesCount = bytesCount | socketInputStream.read() << 8 | socketInputStream.read() << 16 | socketInputStream.read() << 24;
            }

            // A zero or negative size skips the transfer entirely, leaving any earlier file
            // untouched.
            if (bytesCount > 0) {
                // Create file output stream only after we received EPG file size
                // (if file will be created without writing anything then it will create empty file)
                byte[] dataBuff = new byte[1024];
                int readBytesCount;
                while ((readBytesCount = socketInputStream.read(dataBuff, 0, dataBuff.length)) != -1) {
                    if (fileOutputStream == null) {
                        fileOutputStream = MainActivity.appContext.openFileOutput(savePath, Context.MODE_PRIVATE);
                    }

                    // The blocking read with a 1024-byte buffer returns at least one byte before
                    // end of stream, so the file is opened only once data has arrived.
                    fileOutputStream.write(dataBuff, 0, readBytesCount);

                    bytesProcessed += readBytesCount;
                    // For example, 5120 bytes received out of 10240 posts 50.
                    progressState = (bytesProcessed * 100) / bytesCount;

                    progressListener.postProgress(progressState, true);
                }

                progressListener.postProgress(100, true);

                // This branch means no body bytes arrived, so this call never opened the file. Any
                // file present here comes from an earlier fetch and is deleted.
                if (bytesProcessed <= 0 && MainActivity.appContext.getFileStreamPath(savePath).exists()) {
                    if (!MainActivity.appContext.deleteFile(savePath)) {
                        Log.e("IPTVDataServerFetcher", "Can't delete empty EPG file: " + savePath);
                    }
                } else if (bytesProcessed > 0) {
                    result = true;
                }
            }

        } catch (SocketTimeoutException e) {
            Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch EPG socket timeout");
        } catch (IOException e) {
            Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch EPG error: " + e.getMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch EPG error: " + e.getMessage());
                }
            }

            if (writer != null)
                writer.close();

            if (socketInputStream != null) {
                try {
                    socketInputStream.close();
                } catch (IOException e) {
                    Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch EPG error: " + e.getMessage());
                }
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch EPG error: " + e.getMessage());
                }
            }
        }

        return result;
    }


    /**
     * Sends the logo name on a second line, then saves every reply byte until the server closes
     * the stream; there is no size prefix. Returns false without connecting when the logos
     * directory is unavailable or the name resolves outside it.
     */
    private boolean fetchLogo(String serverAddress, String logoName) {
        boolean result = false;

        Socket socket = null;
        PrintWriter writer = null;
        InputStream socketInputStream = null;
        OutputStream logoOutputStream = null;
        String logosDir = Utils.getLogosDir();

        if (logosDir == null)
            return false;

        File logoFile = new File(logosDir, logoName);
        // A name such as "../x.png" resolves to a parent path and is rejected here before any file
        // is created.
        if (!isInsideDir(new File(logosDir), logoFile)) {
            Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Logo name outside logos directory: " + logoName);
            return false;
        }
        int bytesProcessed = 0;

        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(serverAddress, SERVER_PORT), 4000);
            socket.setSoTimeout(4000);
            socketInputStream = socket.getInputStream();
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

            writer.println("#FETCH_LOGO");
            writer.println(logoName);
            writer.flush();

            byte[] dataBuff = new byte[1024];
            int readBytesCount;
            while ((readBytesCount = socketInputStream.read(dataBuff, 0, dataBuff.length)) != -1) {
                // Create logo output stream only after we read first non empty data from socket
                // (if file will be created without writing anything then it will create empty file)
                if (logoOutputStream == null)
                    logoOutputStream = new FileOutputStream(logoFile);

                logoOutputStream.write(dataBuff, 0, readBytesCount);

                bytesProcessed += readBytesCount;
            }

            // With zero bytes received, the stream was never opened, so an entry here predates
            // this call and is removed.
            if (bytesProcessed == 0) {
                if (logoFile.exists()) {
                    // If no bytes saved - remove empty file
                    if (!logoFile.delete()) {
                        Log.e("IPTVDataServerFetcher", "Can't delete empty logo file: " + logoFile.getAbsolutePath());
                    }
                }
            }

            result = bytesProcessed > 0;

        } catch (SocketTimeoutException e) {
            Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch logo socket timeout");
        } catch (IOException e) {
            Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch logo error: " + e.getMessage());
        } finally {
            if (logoOutputStream != null) {
                try {
                    logoOutputStream.close();
                } catch (IOException e) {
                    Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch logo error: " + e.getMessage());
                }
            }

            if (writer != null)
                writer.close();

            if (socketInputStream != null) {
                try {
                    socketInputStream.close();
                } catch (IOException e) {
                    Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch logo error: " + e.getMessage());
                }
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e("IPTVDataServerFetcher", "(IPTV Data Client) Fetch logo error: " + e.getMessage());
                }
            }
        }

        return result;
    }


    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. Appending the
     * separator stops /data/logosX/a from matching /data/logos. A file equal to the directory
     * itself fails because it lacks the trailing separator. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Returns without doing anything when channels is null, when no server is configured, or when
     * the logos directory is unavailable. Each channel that has a logo name but no regular file
     * yet is fetched, so channels sharing a missing name each trigger their own fetch.
     */
    public void fetchLogos(ArrayList<Channel> channels) {
        if (channels == null)
            return;

        String serverAddress = MainActivity.preferences.getString("pref_key_iptv_data_server", null);
        if (TextUtils.isEmpty(serverAddress))
            return;

        String logosDir = Utils.getLogosDir();
        if (logosDir == null)
            return;

        ArrayList<Channel> channelsToFetch = new ArrayList<>();
        for (Channel channel : channels) {
            if (channel.logo != null) {
                if (!new File(logosDir, channel.logo).isFile()) {
                    channelsToFetch.add(channel);
                }
            }
        }

        for (int i = 0; i < channelsToFetch.size(); i++) {
            // Progress is posted before each fetch. For example, 4 logos post 0, 25, 50 and 75,
            // then 100 after the loop.
            progressListener.postProgress((i * 100) / channelsToFetch.size(), true);
            if (!fetchLogo(serverAddress, channelsToFetch.get(i).logo))
                channelsToFetch.get(i).logo = null;
        }
        progressListener.postProgress(100, true);

        // This clears only the local work list; the caller's list is not affected.
        channelsToFetch.clear();
    }


    /**
     * Nothing is fetched when refreshRequired is false, when either path is empty, or when no
     * server is set; in those cases all three flags stay false.
     */
    public void refreshData(boolean refreshRequired, String playlistFilePath, String epgFilePath) {
        playlistsDownloaded = false;
        playlistFetched = false;
        epgFetched = false;

        if (refreshRequired
            && !TextUtils.isEmpty(playlistFilePath)
            && !TextUtils.isEmpty(epgFilePath))
        {
            String serverAddress = MainActivity.preferences.getString("pref_key_iptv_data_server", null);

            if (serverAddress == null || serverAddress.length() == 0) {
                return;
            }

            // The steps run one after another on the calling thread and each blocks on the
            // network. Each later step still runs if an earlier one failed.
            playlistsDownloaded = downloadPlaylists(serverAddress);
            playlistFetched = fetchPlaylist(serverAddress, playlistFilePath);
            epgFetched = fetchEpg(serverAddress, epgFilePath);
        }
    }


    /**
     * False for a null PlaylistInfo or a null logo. Otherwise it checks the name from
     * getLogoFileName(true) via getFileStreamPath, which resolves it in the app's private files
     * directory.
     */
    public boolean logoExists(PlaylistInfo playlistInfo) {
        boolean logoExists = false;

        if (playlistInfo != null && playlistInfo.logo != null) {
            String logoFilePath = playlistInfo.getLogoFileName(true);
            logoExists = MainActivity.appContext.getFileStreamPath(logoFilePath).exists();
        }

        return logoExists;
    }


    /**
     * True only if the latest refreshData call received #PLAYLISTS_DOWNLOAD_OK.
     */
    public boolean getPlaylistsDownloaded() {
        return playlistsDownloaded;
    }


    /**
     * True only if the latest refresh saved more than 2 playlist lines without an error.
     */
    public boolean getPlaylistFetched() {
        return playlistFetched;
    }


    /**
     * True only if the latest refresh saved at least one EPG byte without an error.
     */
    public boolean getEpgFetched() {
        return epgFetched;
    }
}
