/*
 * Static helpers for the player: they locate or create the logo folder from stored preferences,
 * pull a value out of text by regex, check or wait for connectivity, download a URL, and write or
 * extract zip archives. Preference-based methods read MainActivity.preferences and treat null as
 * not configured. The download and zip methods catch their exceptions and report failure as false.
 */
package com.valsano.perfectplayer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Util class
 */
public class Utils {
    /**
     * Compiled on first use by extractValue and then reused; because .+ is greedy it matches from
     * the first equals sign through the rest of the text.
     */
    private static Pattern assignPattern = null;

    /**
     * Uses the pref_key_logos_dir preference when it is set, otherwise a logos folder under the
     * app's internal files dir. Returns null when preferences are not loaded, the directory cannot
     * be created, or the path is a regular file.
     */
    public static String getLogosDir() {
        String dir = null;
        if (MainActivity.preferences != null) {
            String dirName = MainActivity.preferences.getString("pref_key_logos_dir", null);
            if (dirName == null || dirName.length() == 0) {
                dirName = MainActivity.appContext.getFilesDir().getAbsolutePath() +
                        File.separator + "logos";
            }
            File f = new File(dirName);
            // mkdirs is only tried when the path is absent; the isDirectory check then rejects an
            // existing regular file.
            if (f.exists() || f.mkdirs()) {
                f = new File(dirName);
                if (f.isDirectory()) {
                    dir = dirName;
                }
            }
        }
        return dir;
    }

    /**
     * Takes the first match of pattern, keeps the part from its first '=' onward, then strips the
     * '=', the spaces after it and every quote and comma, and trims. For example a match of name =
     * "abc", becomes abc. Returns null when pattern does not match or no character follows an '='.
     */
    public static String extractValue(String context, Pattern pattern) {
        Matcher matcher = pattern.matcher(context);
        if (matcher.find()) {
            String res = matcher.end() == context.length() ?
                    context.substring(matcher.start()) :
                    context.substring(matcher.start(), matcher.end());

            if (assignPattern == null) {
                assignPattern = Pattern.compile("=\\s*\"?.+[\"\\s,]?");
            }

            matcher = assignPattern.matcher(res);
            return (matcher.find() ?
                    (matcher.end() == res.length() ?
                            res.substring(matcher.start()) :
                            res.substring(matcher.start(), matcher.end())).replaceAll("=\\s*\"?", "")
                            .replaceAll("[\",]?", "").trim() :
                    null);
        } else {
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMng = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMng.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * Checks once per second, up to retries times, and returns true at the first success. With
     * retries 3 and no network it returns false after about three seconds, because it also sleeps
     * after the last check. A value of zero or less returns false at once, and an interrupt does
     * not stop polling.
     */
    public static boolean waitForNetwork(Context context, int retries) {
        boolean netOk = false;
        for (int i = 0; i < retries; i++) {
            if (isNetworkConnected(context)) {
                netOk = true;
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return netOk;
    }

    /**
     * A key is missing when its value is absent or empty, and also when preferences are not
     * loaded.
     */
    public static boolean isPrefMissing(String key) {
        boolean missing = true;
        if (MainActivity.preferences != null) {
            String value = MainActivity.preferences.getString(key, null);
            missing = value == null || value.length() == 0;
        }
        return missing;
    }

    /**
     * Writes the body to path, or only counts bytes when path is null, and returns true if at
     * least one byte arrived. Status codes 301 and 302 are followed manually, with timeouts and
     * User-Agent reapplied on every hop.
     */
    public static boolean downloadFile(String path, String url, int connectionTimeoutMs,
                                       int readTimeout) {

        FileOutputStream out = null;
        BufferedInputStream in = null;
        int bytesRead = 0;

        try {
            while (true) {
                URL downloadUrl = new URL(url);
                URLConnection connection = downloadUrl.openConnection();
                connection.setConnectTimeout(connectionTimeoutMs);
                connection.setReadTimeout(readTimeout);

                ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0");

                boolean redirect = false;

                // With an error status, getInputStream throws; the catch absorbs it and the method
                // returns false because no bytes were counted.
                int responseCode = ((HttpURLConnection) connection).getResponseCode();

                switch (responseCode) {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        redirect = true;
                        break;
                }

                if (redirect) {
                    String newUrl = connection.getHeaderField("Location");
                    // Resolving against the current url turns a relative Location such as
                    // /file.zip into an absolute URL on the same host.
                    downloadUrl = new URL(new URL(url), newUrl);
                    url = downloadUrl.toExternalForm();
                    continue;
                }

                in = new BufferedInputStream(connection.getInputStream());
                if (path != null) {
                    out = new FileOutputStream(path);
                }
                byte[] data = new byte[1024];
                bytesRead = 0;
                int count;
                while ((count = in.read(data, 0, 1024)) != -1) {
                    if (out != null) {
                        out.write(data, 0, count);
                    }
                    bytesRead += count;
                }

                break;
            }
        } catch (Exception e) {
            // a partially received download still counts as success
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }

        return bytesRead > 0;
    }

    /**
     * Directory entries are never created, so a file whose parent folder is missing makes
     * FileOutputStream throw and ends extraction with false. Returns true only if at least one
     * file was written without an exception. Empty paths return false.
     */
    public static boolean unzipEntries(String zipPath, String path, HashSet<String> entries) {
        if (!TextUtils.isEmpty(zipPath) && !TextUtils.isEmpty(path)) {
            if (!path.endsWith(File.separator)) {
                path += File.separator;
            }
            ZipInputStream zi = null;
            boolean success = false;
            try {
                zi = new ZipInputStream(new FileInputStream(zipPath));
                ZipEntry ze;
                byte[] buffer = new byte[1024];
                // The trailing separator stops a sibling such as /data/logos2 from passing the
                // prefix test for /data/logos.
                String basePath = new File(path).getCanonicalPath();
                if (!basePath.endsWith(File.separator)) {
                    basePath += File.separator;
                }
                while ((ze = zi.getNextEntry()) != null) {
                    if (ze.isDirectory()) {
                        // do nothing...
                    } else {
                        // An entry is kept only if its full name, including any folder prefix
                        // inside the archive, is in the set.
                        if (entries != null && !entries.contains(ze.getName())) {
                            // skip entry
                            continue;
                        }
                        File outFile = new File(path + ze.getName());
                        // Canonicalizing resolves .. segments, so a name such as ../x falls
                        // outside basePath and is skipped.
                        if (!outFile.getCanonicalPath().startsWith(basePath)) {
                            // skip entry outside of the target directory
                            continue;
                        }
                        try (FileOutputStream fo = new FileOutputStream(outFile)) {
                            int numBytes;
                            while ((numBytes = zi.read(buffer)) != -1) {
                                fo.write(buffer, 0, numBytes);
                            }
                        }
                        zi.closeEntry();
                        success = true;
                    }
                }
            } catch (Exception e) {
                Log.e("Utils", "Exception creating zip: " + e.getMessage(), e);
                success = false;
            } finally {
                if (zi != null) {
                    try {
                        zi.close();
                    } catch (Exception e) {
                    }
                }
            }
            return success;
        } else {
            return false;
        }
    }

    /**
     * Each file is stored under its base name only, so two sources with the same name make
     * ZipOutputStream reject the duplicate entry, and the method returns false. A null or empty
     * list or an empty target also returns false.
     */
    public static boolean zipFiles(ArrayList<String> srcFiles, String zipFile) {
        if (srcFiles == null || srcFiles.size() == 0 || TextUtils.isEmpty(zipFile)) {
            return false;
        }

        ZipOutputStream out = null;
        BufferedInputStream in = null;
        boolean success = false;

        try {
            out = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(zipFile)));
            byte[] buffer = new byte[1024];

            for (String filePath : srcFiles) {
                in = new BufferedInputStream(new FileInputStream(filePath), 1024);
                out.putNextEntry(new ZipEntry(filePath.substring(
                        filePath.lastIndexOf(File.separator) + 1)));

                int count;
                while ((count = in.read(buffer, 0, 1024)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
            }
            success = true;
        } catch (Exception e) {
            Log.e("Utils", "Exception creating zip: " + e.getMessage(), e);
            success = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }

        return success;
    }
}
