/*
 * Assigns each channel the file name of its logo inside the logos directory and downloads missing
 * files on a background thread. updateLogos asks LogosResolver for a logo name, turns the
 * channel's logoUrl and the resolved name's URL into file names with resolveLogoFile, and queues
 * absent files on a fresh LogoDownloadThread started after the loop. Downloads are queued only
 * when no earlier thread is still alive. The host hears of changes through postLogosChanged, from
 * refreshLogos and from the thread once its queue is done, unless cancelled.
 */
package com.valsano.perfectplayer.logos;

import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.DataUpdater;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class LogoManager {
    /**
     * May be null, in which case no change notification is sent.
     */
    private DataUpdater host = null;


    public LogoManager(DataUpdater host) {
        this.host = host;
        resolver = new LogosResolver();
    }

    /**
     * Clearing logo makes every channel take the resolver-based file in updateLogos. The host is
     * notified here unless a download thread exists and has already finished, since that thread
     * posted the change itself.
     */
    public void refreshLogos(ArrayList<Channel> channels, boolean preferLocalLogos) {
        for (Channel ch : channels) {
            ch.logo = null;
        }
        updateLogos(channels, true, preferLocalLogos);
        if (!canDownloadLogos() || downloader == null) {
            if (host != null) {
                host.postLogosChanged();
            }
        }
    }


    public void updateLogos(ArrayList<Channel> channels, boolean download, boolean preferLocalLogos) {
        // True only with a known logos directory and no live thread; then the old reference is
        // dropped so this pass queues onto a new thread, otherwise files are named but not
        // downloaded.
        boolean proceedDownload = canDownloadLogos();
        if (proceedDownload) {
            downloader = null;
        }

        for (Channel ch : channels) {
            if (download) {
                resolver.resolveChannelLogo(ch, preferLocalLogos);
            }
            else {
                ch.logoName = null;
            }

            // Captured before logoUrl is handled so a file set from the URL does not suppress the
            // resolver-based file below only when one already existed; a name that resolves to no
            // logo keeps the URL's file.
            boolean updateLogoFile = ch.logo == null;

            if (ch.logoUrl != null) {
                // With a local custom logo the channel keeps its current logo, though the URL's
                // file is still queued.
                if (TextUtils.isEmpty(CustomLogoStore.getLocalLogoName(ch.name))) {
                    ch.logo = resolveLogoFile(ch.logoUrl, proceedDownload);
                }
                else {
                    resolveLogoFile(ch.logoUrl, proceedDownload);
                }
            }

            if (download && updateLogoFile && ch.logoName != null) {
                ch.logo = resolveLogoFile(resolver.buildLogoUrl(ch.logoName), proceedDownload);
            }

            if (!preferLocalLogos) {
                ch.logoName = null;
            }
        }

        // Non-null only if resolveLogoFile queued at least one file in this pass.
        if (proceedDownload && downloader != null) {
            downloader.start();
        }
    }

    /**
     * logo url "http://xxx/yyy/zzz.png" ==> "zzz.png"
     *
     * @return file name inside the logos directory (queued for download when requested and missing), otherwise null
     */
    private String resolveLogoFile(String logourl, boolean download) {
        String logoFile = null;
        if (logourl == null) {
            return logoFile;
        }

        String dir = Utils.getLogosDir();

        if (dir == null) {
            return logoFile;
        }

        File logoDir = new File(dir);
        if (logoDir.exists() && logoDir.isDirectory()) {
            // For ".../logo/abc.png" the name is "abc.png"; no slash, or a slash as the last
            // character, yields null.
            int p = logourl.lastIndexOf("/");
            if (p == -1 || logourl.length()-1 <= p) {
                return logoFile;
            }
            final String fn = logourl.substring(p+1);
            File fl = new File(dir + File.separator + fn);
            if (download) {
                if (!fl.exists()) {
                    if (downloader == null) {
                        downloader = new LogoDownloadThread();
                    }
                    // Entries are {file name, target path, source URL}; the name is returned
                    // before the file exists.
                    downloader.enqueue(new String[]{fn, dir + File.separator + fn, logourl});
                }
            }
            logoFile = fn;
        }
        else {
            logoFile = null;
        }
        return logoFile;
    }

    private LogoDownloadThread downloader = null;
    private class LogoDownloadThread extends Thread {
        private ArrayList<String[]> pendingDownloads = new ArrayList<String[]>();
        private boolean cancelled = false;
        public void cancel() {
            synchronized (this) {
                cancelled = true;
            }
        }
        public void enqueue(String[] pair) {
            pendingDownloads.add(pair);
        }
        @Override
        public void run() {
            // Cancellation is checked between files, so the current download finishes, and a
            // cancelled thread returns without notifying the host.
            for (int i = 0; i < pendingDownloads.size(); ++i) {
                synchronized (this) {
                    if (cancelled) {
                        return;
                    }
                }
                Log.i("LogosDownloader","Start logo file downloading: " + pendingDownloads.get(i)[0]);
                Utils.downloadFile(pendingDownloads.get(i)[1], pendingDownloads.get(i)[2], 4000, 4000);
            }
            if (host != null) {
                host.postLogosChanged();
            }
        }
    }

    /**
     * False while a thread runs, so a new pass cannot start a second downloader.
     */
    private boolean canDownloadLogos() {
        String dir = Utils.getLogosDir();
        return dir != null && (downloader == null || !downloader.isAlive());
    }

    public void cancelDownloads() {
        if (downloader != null && downloader.isAlive()) {
            downloader.cancel();
        }
    }

    private LogosResolver resolver = null;

}
