package com.valsano.perfectplayer.custom;

import android.net.Uri;
import android.util.Log;

import com.valsano.perfectplayer.DataUpdater;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a playlist into its private file (getFileName): an http(s) URL, or a local file as the
 * file picker gives it (a path, or a file:// URL).
 */
public class PlaylistDownloader {
    private DataUpdater host = null;

    public PlaylistDownloader(DataUpdater host) {
        this.host = host;
    }

    /** True when the playlist's private file was written. */
    public boolean download(PlaylistInfo playlist) {
        // Progress is reset to 0 before the transfer starts.
        host.postProgress(0, true);
        return fetch(playlist.sourceUrl, MainActivity.appContext.getFileStreamPath(playlist.getFileName(true)));
    }

    /**
     * Copies the URL's or local file's content into target, through a temporary file so that a
     * failure keeps the previous copy. True when target was written.
     */
    public static boolean fetch(String source, File target) {
        // The part file sits next to the target, so the rename stays within one directory.
        File temp = new File(target.getPath() + ".part");
        boolean done;
        // Any scheme other than file goes to the downloader; a bare path or a file: URL is copied.
        if (source.contains("://") && !source.startsWith("file:"))
            done = Utils.downloadFile(temp.getPath(), source, 10000, 10000);
        else
            done = copy(new File(source.startsWith("file:") ? Uri.parse(source).getPath() : source), temp);
        if (done && temp.renameTo(target))
            return true;
        // Also covers a failed rename, so no stale ".part" file is left for the next fetch.
        temp.delete();
        return false;
    }

    private static boolean copy(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return true;
        } catch (IOException e) {
            Log.e("PlaylistDownloader", "Can't copy " + from + ": " + e.getMessage());
            return false;
        }
    }
}
