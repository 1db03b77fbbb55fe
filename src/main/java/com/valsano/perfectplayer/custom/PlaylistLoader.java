package com.valsano.perfectplayer.custom;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a downloaded playlist (its private file) into channels: M3U (#EXTM3U with url-tvg, #EXTINF
 * with its attributes and the name after the comma, then the URL) or XSPF (track: location, title,
 * image, album as the group). The first url-tvg seen since clearEpgUrl is kept.
 */
public class PlaylistLoader {
    /**
     * The value must be in double quotes and may not contain one; unquoted values are not matched.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    /**
     * Kept across load calls until clearEpgUrl, so the first playlist that gives one wins.
     */
    private String epgUrl = null;

    public void clearEpgUrl() {
        epgUrl = null;
    }

    public String getEpgUrl() {
        return epgUrl;
    }

    /**
     * Appends the playlist's channels to channels, numbered on from its size, with the user's
     * customisations (ChannelCustoms: group moved to, favourite, locked). The data server's
     * playlist names in tvg-logo a logo file that the server serves (Channel.logo); other
     * playlists a URL (Channel.logoUrl), and a channel without one is matched by name
     * (Channel.matchable). groupsManagement is the groups management mode, which DataUpdater
     * passes; the list does not depend on it. Returns 0 when loaded, 1 when the file can't be
     * read, 2 when it can't be parsed.
     */
    public int load(PlaylistInfo playlist, ArrayList<Channel> channels, boolean serverPlaylist, boolean groupsManagement) {
        // Parsed into a separate list so that a read or parse failure adds nothing to channels.
        ArrayList<Channel> loaded = new ArrayList<>();
        InputStream in = null;
        try {
            in = MainActivity.appContext.openFileInput(playlist.getFileName(true));
            if (playlist.format == 2)
                readXspf(in, loaded);
            else
                readM3u(new BufferedReader(new InputStreamReader(in,
                        playlist.charsetName != null ? playlist.charsetName : "UTF8")), loaded);
        } catch (IOException e) {
            Log.w("PlaylistLoader", "Can't read " + playlist.getFileName(true) + ": " + e.getMessage());
            return 1;
        } catch (XmlPullParserException e) {
            Log.w("PlaylistLoader", "Can't parse " + playlist.getFileName(true) + ": " + e.getMessage());
            return 2;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                Log.e("PlaylistLoader", "Exception", e);
            }
        }

        for (Channel channel : loaded) {
            channel.playlist = playlist;
            // 1-based and continuing the list: with 5 channels already present, the first new one
            // gets 6.
            channel.number = channels.size() + 1;
            if (serverPlaylist) {
                // On the server playlist, tvg-logo names a served file, so it moves to logo.
                channel.logo = channel.logoUrl;
                channel.logoUrl = null;
            }
            // Only channels that have neither a file logo nor a logo URL are matched by name.
            channel.matchable = channel.logo == null && channel.logoUrl == null;
            // url is never null here: M3U sets it from the URL line, and XSPF keeps only tracks
            // that have a location.
            channel.isLocal = !channel.url.contains("://") || channel.url.startsWith("file:");
            String groupTitle = ChannelCustoms.getGroupTitle(channel);
            // The user's group replaces the playlist's group only when it is non-empty.
            if (!TextUtils.isEmpty(groupTitle))
                channel.groupTitle = groupTitle;
            channel.isFavorite = ChannelCustoms.isFavorite(channel);
            channel.isLocked = ChannelCustoms.isLocked(channel);
            channels.add(channel);
        }
        return 0;
    }

    private void readM3u(BufferedReader reader, ArrayList<Channel> channels) throws IOException {
        Channel channel = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTM3U")) {
                HashMap<String, String> attributes = attributes(line);
                // If url-tvg is present, even empty, x-tvg-url is not looked at.
                String url = attributes.containsKey("url-tvg") ? attributes.get("url-tvg") : attributes.get("x-tvg-url");
                if (epgUrl == null && !TextUtils.isEmpty(url))
                    epgUrl = url;
            } else if (line.startsWith("#EXTINF:")) {
                // The name follows the first comma outside the attributes' quotes.
                int comma = -1;
                boolean quoted = false;
                // Quotes toggle a flag so that a comma inside a value such as group-title="News,
                // Sport" is skipped.
                for (int i = 0; i < line.length() && comma < 0; i++) {
                    if (line.charAt(i) == '"')
                        quoted = !quoted;
                    else if (line.charAt(i) == ',' && !quoted)
                        comma = i;
                }
                // Only the text before the comma is searched, so quoted text in the name is not
                // taken as an attribute.
                HashMap<String, String> attributes = attributes(comma < 0 ? line : line.substring(0, comma));
                channel = new Channel();
                channel.name = comma < 0 ? "" : line.substring(comma + 1).trim();
                if (channel.name.isEmpty())
                    channel.name = attributes.containsKey("tvg-name") ? attributes.get("tvg-name") : attributes.get("tvg-id");
                channel.groupTitle = attributes.get("group-title");
                // An empty tvg-logo becomes null so that the channel counts as having no logo and
                // can be matched by name.
                channel.logoUrl = TextUtils.isEmpty(attributes.get("tvg-logo")) ? null : attributes.get("tvg-logo");
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // A URL line without a preceding #EXTINF becomes a channel named by its URL.
                if (channel == null) {
                    channel = new Channel();
                    channel.name = line;
                }
                channel.url = line;
                channels.add(channel);
                // Reset so that the next #EXTINF data isn't reused by a later bare URL line.
                channel = null;
            }
        }
    }

    private static HashMap<String, String> attributes(String text) {
        HashMap<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(text);
        while (matcher.find())
            attributes.put(matcher.group(1).toLowerCase(), matcher.group(2).trim());
        return attributes;
    }

    private void readXspf(InputStream in, ArrayList<Channel> channels) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(in, null);
        Channel channel = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                // A new track discards an unfinished one.
                if ("track".equals(tag))
                    channel = new Channel();
                else if (channel != null && "location".equals(tag))
                    channel.url = parser.nextText().trim();
                else if (channel != null && "title".equals(tag))
                    channel.name = parser.nextText().trim();
                else if (channel != null && "image".equals(tag))
                    channel.logoUrl = parser.nextText().trim();
                else if (channel != null && "album".equals(tag))
                    channel.groupTitle = parser.nextText().trim();
            } else if (event == XmlPullParser.END_TAG && "track".equals(tag) && channel != null) {
                // Tracks without a location are dropped, and a missing title falls back to the
                // URL.
                if (!TextUtils.isEmpty(channel.url)) {
                    if (channel.name == null)
                        channel.name = channel.url;
                    channels.add(channel);
                }
                channel = null;
            }
        }
    }
}
