/*
 * Keeps per-channel and per-group user customisations in two static maps and persists them to the
 * private app file channelsCustoms.xml. Channel entries are keyed by lowercased channel name plus
 * an optional lowercased playlist name. An entry without a playlist applies to the channel in
 * every playlist; one with a playlist applies only there. Getters check the playlist-less entry
 * first and fall back to the playlist one, and setters drop any entry whose fields are all back to
 * defaults. Group entries are keyed by group title with case kept, and hold locked and hidden
 * flags. load() replaces both maps from the file and save() writes them back; the setters never
 * save, so changes persist only once save() is called.
 */
package com.valsano.perfectplayer.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.remote.server.PlaylistSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ChannelCustoms {
    /**
     * A key with null playlistName is the all-playlists entry for that channel. The setters keep
     * only entries with at least one non-default field, but load() stores whatever the file holds.
     */
    private static HashMap<ChannelKey, ChannelCustom> channels = new HashMap<>();

    // ===========================
    // group custom info section
    // ===========================

    private static HashMap<String, GroupCustom> groups = new HashMap<>();

    /**
     * Value equality over both names lets a freshly built key find an entry stored under another
     * instance. Because the hash depends on these mutable fields, a key must not be changed after
     * it has been put into the map.
     */
    private static class ChannelKey {
        /**
         * Null-safe, case-sensitive comparison of both names; callers that build keys from a
         * Channel lowercase the names before lookup.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ChannelKey that = (ChannelKey) o;

            if (channelName != null ? !channelName.equals(that.channelName) : that.channelName != null)
                return false;
            if (playlistName != null ? !playlistName.equals(that.playlistName) : that.playlistName != null)
                return false;

            return true;
        }

        /**
         * Uses 0 for a null name so that two keys equal under equals always hash the same.
         */
        @Override
        public int hashCode() {
            int result = channelName != null ? channelName.hashCode() : 0;
            result = 31 * result + (playlistName != null ? playlistName.hashCode() : 0);
            return result;
        }

        public String channelName;
        public String playlistName;

        ChannelKey() {
            channelName = null;
            playlistName = null;
        }
    }

    /**
     * One channel's customisations; a record still in the constructor's state counts as default in
     * isDefaultChannel and is not kept by the setters.
     */
    private static class ChannelCustom {
        public boolean locked;
        public boolean favorite;
        public String groupTitle;
        /**
         * 0 means no shift; a 0 is never written to the file and is what a missing or unparsable
         * attribute loads as.
         */
        public int epgShift;

        ChannelCustom() {
            locked = false;
            favorite = false;
            groupTitle = null;
            epgShift = 0;
        }
    }

    /**
     * Flags for one group, stored in groups under the group title; when both are false
     * setGroupFlag removes the record.
     */
    private static class GroupCustom {
        public boolean locked;
        public boolean hidden;

        GroupCustom() {
            locked = false;
            hidden = false;
        }
    }

    /**
     * Overwrites channelsCustoms.xml with both maps. Each record becomes an element whose
     * attributes carry only non-default fields, e.g. an all-playlists favorite with shift 60 gets
     * channelName, favorite="yes" and epgShift="60", and no playlistName. load() reads missing
     * attributes as defaults. Errors are logged, not thrown, and the stream is closed once it has
     * been opened.
     */
    public static void save() {
        OutputStream outputStream;
        try {
            // MODE_PRIVATE replaces any existing file rather than appending to it.
            outputStream = MainActivity.appContext.openFileOutput("channelsCustoms.xml", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e("ChannelsCustoms", "Error creating 'channelsCustoms.xml'");
            return;
        }

        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(new OutputStreamWriter(outputStream, "UTF-8"));

            // Inserted as text between elements so each record sits on its own line; load()
            // ignores these text events.
            String lineSeparator = System.getProperty("line.separator");

            serializer.startDocument("UTF-8", null);
            serializer.text(lineSeparator);
            serializer.startTag("", "ChannelsCustoms");
            serializer.text(lineSeparator);
            // HashMap iteration order is unspecified, so record order in the file can vary; load()
            // does not depend on it.
            for (ChannelKey chKey: channels.keySet()) {
                serializer.startTag("", "ChannelCustom");
                if (chKey.channelName != null) serializer.attribute("", "channelName", chKey.channelName);
                if (chKey.playlistName != null) serializer.attribute("", "playlistName", chKey.playlistName);
                // Flags are written only when set, as the literal yes; load() accepts yes in any
                // case.
                if (channels.get(chKey).locked) serializer.attribute("", "locked", "yes");
                if (channels.get(chKey).favorite) serializer.attribute("", "favorite", "yes");
                String groupTitle = channels.get(chKey).groupTitle;
                // Null or empty titles are left out, matching the default that load() restores.
                if (!TextUtils.isEmpty(groupTitle)) serializer.attribute("", "groupTitle", groupTitle);
                int epgShift = channels.get(chKey).epgShift;
                // Written as a signed decimal, e.g. -30 becomes "-30", which Integer.parseInt
                // reads back in load().
                if (epgShift != 0) serializer.attribute("", "epgShift", Integer.toString(epgShift));
                serializer.text(lineSeparator);
                serializer.endTag("", "ChannelCustom");
                serializer.text(lineSeparator);
            }

            // ===========================
            // group custom info section
            // ===========================

            for (String groupKey: groups.keySet()) {
                serializer.startTag("", "GroupCustom");
                // Group titles are written exactly as stored, without lowercasing.
                if (groupKey != null) serializer.attribute("", "groupTitle", groupKey);
                if (groups.get(groupKey).locked) serializer.attribute("", "locked", "yes");
                if (groups.get(groupKey).hidden) serializer.attribute("", "hidden", "yes");
                serializer.text(lineSeparator);
                serializer.endTag("", "GroupCustom");
                serializer.text(lineSeparator);
            }

            serializer.endTag("", "ChannelsCustoms");
            serializer.endDocument();

            // The serializer and its OutputStreamWriter must be flushed before the raw stream is
            // closed in finally, otherwise buffered text would not reach the file.
            serializer.flush();
            outputStream.flush();

        } catch (UnsupportedEncodingException ignored) {
            Log.e("ChannelsCustoms", "Error creating 'channelsCustoms.xml' - unsupported encoding");
        } catch (IOException ignored) {
            Log.e("ChannelsCustoms", "Error creating 'channelsCustoms.xml' - IO exception");
        } finally {
            // Runs both after success and after a logged error.
            try { if (outputStream != null) outputStream.close(); } catch (IOException e) { Log.e("ChannelsCustoms", "Exception", e); }
        }
    }

    /**
     * Stores an EPG shift for the channel. With a playlist, a shift of 0 also clears the shift in
     * the all-playlists entry, and the value then goes to the playlist-specific entry; without a
     * playlist it goes to the all-playlists entry. Example: name "Channel A", playlist "Main",
     * value 60, no entries: creates ("channel a","main") with epgShift 60; calling again with 0
     * finds it, resets it and removes it as default.
     */
    public static void setEpgShift(Channel channel, int value) {
        if (channel != null && !TextUtils.isEmpty(channel.name)) {
            ChannelKey chKey = new ChannelKey();
            // Lowercased so lookups match keys stored by earlier calls whatever the case of the
            // channel's name.
            chKey.channelName = channel.name.toLowerCase();
            ChannelCustom chInfo;

            // playlistName is still null here, so this finds the all-playlists entry.
            chInfo = channels.get(chKey);

            if (channel.playlist != null && !TextUtils.isEmpty(channel.playlist.name)) {
                if (chInfo != null) {
                    // Only a reset to 0 touches the all-playlists entry; a non-zero value leaves
                    // it as is, and getEpgShift will still prefer a non-zero shift found there.
                    if (value == 0) {
                        // If there is a channel custom with 'epgShift', disable this custom value in it
                        // and delete the channel custom is there is nothing else in there
                        chInfo.epgShift = value;

                        // Delete this channel custom if it does not contain any other custom value
                        if (isDefaultChannel(chInfo)) {
                            // Removed while chKey still equals the all-playlists key, before its
                            // playlistName is set below.
                            channels.remove(chKey);
                        }
                    }
                }

                // Now check if there is a more specific channel custom for this playlist
                chKey.playlistName = channel.playlist.name.toLowerCase();
                // May be null even when the all-playlists entry existed; from here on chKey and
                // chInfo refer to the playlist-specific entry.
                chInfo = channels.get(chKey);
            }

            // If custom value is zero, don't create a channel custom if one doesn't exist
            if (chInfo == null) {
                chInfo = new ChannelCustom();
                chInfo.epgShift = value;

                // Don't add channelCustom if it contains no meaningful info
                if (isDefaultChannel(chInfo)) {
                    return;
                }
            } else {
                // Overwrites the shift on the existing entry, whichever of the two keys it was
                // found under.
                chInfo.epgShift = value;

                // Delete this channel custom if it does not contain any other custom value
                if (isDefaultChannel(chInfo)) {
                    channels.remove(chKey);
                    return;
                }
            }

            // A new key instance is built on each call, so the instance stored here is never
            // mutated afterwards.
            channels.put(chKey, chInfo);
        }
    }

    /**
     * Same two-level flow as setEpgShift, with a null or empty title as the reset value. A reset
     * also clears the title in the all-playlists entry, and with a playlist any title is written
     * to the playlist entry. The title keeps its case; only the key names are lowercased.
     */
    public static void setGroupTitle(Channel channel, String groupTitle) {
        if (channel != null && !TextUtils.isEmpty(channel.name)) {
            ChannelKey chKey = new ChannelKey();
            chKey.channelName = channel.name.toLowerCase();
            ChannelCustom chInfo;

            chInfo = channels.get(chKey);

            if (channel.playlist != null && !TextUtils.isEmpty(channel.playlist.name)) {
                if (chInfo != null) {
                    if (TextUtils.isEmpty(groupTitle)) {
                        // If there is a channel custom with 'groupTitle', disable this custom value in it
                        // and delete the channel custom is there is nothing else in there
                        chInfo.groupTitle = groupTitle;

                        // Delete this channel custom if it does not contain any other custom value
                        if (isDefaultChannel(chInfo)) {
                            channels.remove(chKey);
                        }
                    }
                }

                // Now check if there is a more specific channel custom for this playlist
                chKey.playlistName = channel.playlist.name.toLowerCase();
                // From here on the playlist-specific entry is updated, created or removed.
                chInfo = channels.get(chKey);
            }

            // If custom value is empty, don't create a channel custom if one doesn't exist
            if (chInfo == null) {
                chInfo = new ChannelCustom();
                chInfo.groupTitle = groupTitle;

                // Don't add channelCustom if it contains no meaningful info
                if (isDefaultChannel(chInfo)) {
                    return;
                }
            } else {
                chInfo.groupTitle = groupTitle;

                // Delete this channel custom if it does not contain any other custom value
                if (isDefaultChannel(chInfo)) {
                    channels.remove(chKey);
                    return;
                }
            }

            channels.put(chKey, chInfo);
        }
    }

    /**
     * Flag 1 selects the favorite field in setCustomFlag.
     */
    public static void setFavorite(Channel origChannel, boolean value) {
        setChannelCustomFlag(origChannel, value, 1);
    }

    /**
     * Rebuilds both maps from channelsCustoms.xml. The maps are cleared first, so a missing file
     * leaves them empty. A read or parse error returns false and keeps the records read before it.
     * true means the whole document was parsed. Only start tags are acted on, since all data sits
     * in attributes.
     */
    public static boolean load() {
        channels.clear();
        groups.clear();
        InputStream inputStream;
        try {
            // A missing file is logged only as a warning and leaves both maps empty.
            inputStream = MainActivity.appContext.openFileInput("channelsCustoms.xml");
        } catch (FileNotFoundException e) {
            Log.w("ChannelsCustoms", "File 'channelsCustoms.xml' not found");
            return false;
        }

        XmlPullParser parser = Xml.newPullParser();
        try {
            // A null encoding lets the parser take it from the XML declaration, which save()
            // writes as UTF-8.
            parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
            String name;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The name is used only for START_TAG events; for other events it is ignored.
                name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("ChannelCustom")) {
                            ChannelKey chKey = new ChannelKey();
                            chKey.channelName = parser.getAttributeValue(null, "channelName");
                            // Elements without channelName are skipped. Names are used as stored,
                            // while lookups use lowercased names, so only lowercase names match;
                            // save() writes them that way.
                            if (chKey.channelName != null) {
                                // An absent playlistName gives null, which restores an
                                // all-playlists entry.
                                chKey.playlistName = parser.getAttributeValue(null, "playlistName");
                                ChannelCustom chInfo = new ChannelCustom();
                                // Calling equalsIgnoreCase on the literal is null-safe, so an
                                // absent attribute leaves the flag false.
                                if ("yes".equalsIgnoreCase(parser.getAttributeValue(null, "locked"))) {
                                    chInfo.locked = true;
                                }
                                if ("yes".equalsIgnoreCase(parser.getAttributeValue(null, "favorite"))) {
                                    chInfo.favorite = true;
                                }
                                String groupTitle = parser.getAttributeValue(null, "groupTitle");
                                if (!TextUtils.isEmpty(groupTitle)) {
                                    chInfo.groupTitle = groupTitle;
                                }
                                String epgShiftStr = parser.getAttributeValue(null, "epgShift");
                                if (!TextUtils.isEmpty(epgShiftStr)) {
                                    int epgShift = 0;
                                    try {
                                        // A non-numeric value such as "abc" leaves the shift at 0
                                        // instead of failing the whole load.
                                        epgShift = Integer.parseInt(epgShiftStr);
                                    } catch (Exception ignored) {
                                    }
                                    chInfo.epgShift = epgShift;
                                }
                                // Stored even if every field is default; a later element with the
                                // same names replaces an earlier one.
                                channels.put(chKey, chInfo);
                            }
                        } else {
                            // ===========================
                            // group custom info section
                            // ===========================

                            if (name.equals("GroupCustom")) {
                                String groupKey = parser.getAttributeValue(null, "groupTitle");
                                // Elements without groupTitle are skipped; the title is used as
                                // the key with its case kept.
                                if (groupKey != null) {
                                    GroupCustom groupInfo = new GroupCustom();
                                    if ("yes".equalsIgnoreCase(parser.getAttributeValue(null, "locked"))) {
                                        groupInfo.locked = true;
                                    }
                                    if ("yes".equalsIgnoreCase(parser.getAttributeValue(null, "hidden"))) {
                                        groupInfo.hidden = true;
                                    }
                                    groups.put(groupKey, groupInfo);
                                }
                            }
                        }
                        break;
                }

                // next() also steps over text and end tags; the loop stops at END_DOCUMENT.
                eventType = parser.next();
            }
        } catch (XmlPullParserException ignored) {
            Log.e("ChannelsCustoms", "Error parsing 'channelsCustoms.xml'");
            return false;
        } catch (IOException ignored) {
            Log.e("ChannelsCustoms", "Error reading 'channelsCustoms.xml'");
            return false;
        } finally {
            try { if (inputStream != null) inputStream.close(); } catch (IOException e) { Log.e("ChannelsCustoms", "Exception", e); }
        }
        return true;
    }

    /**
     * True when save() would write no custom attribute for the record, so there is nothing worth
     * keeping.
     */
    private static boolean isDefaultChannel(ChannelCustom chInfo) {
        return !chInfo.locked && !chInfo.favorite && TextUtils.isEmpty(chInfo.groupTitle) && chInfo.epgShift == 0;
    }

    /**
     * Both flags false means the group record carries nothing and can be dropped.
     */
    private static boolean isDefaultGroup(GroupCustom groupInfo) {
        return !groupInfo.locked && !groupInfo.hidden;
    }

    /**
     * True if either the all-playlists entry or the entry for the channel's playlist is a
     * favorite.
     */
    public static boolean isFavorite(Channel channel) {
        return isChannelFlagSet(channel, 1);
    }

    /**
     * Flag 2 selects the locked field in setCustomFlag.
     */
    public static void setLocked(Channel channel, boolean value) {
        setChannelCustomFlag(channel, value, 2);
    }

    public static boolean isLocked(Channel channel) {
        return isChannelFlagSet(channel, 2);
    }

    /**
     * Returns the title from the all-playlists entry if non-empty, otherwise the playlist entry's
     * title, otherwise null.
     */
    public static String getGroupTitle(Channel channel) {
        String groupTitle = null;
        if (channel != null && !TextUtils.isEmpty(channel.name)) {
            ChannelKey chKey = new ChannelKey();
            chKey.channelName = channel.name.toLowerCase();
            ChannelCustom chInfo = channels.get(chKey);
            if (chInfo != null && !TextUtils.isEmpty(chInfo.groupTitle)) {
                return chInfo.groupTitle;
            }
            if (channel.playlist != null && !TextUtils.isEmpty(channel.playlist.name)) {
                chKey.playlistName = channel.playlist.name.toLowerCase();
                chInfo = channels.get(chKey);
                if (chInfo != null) {
                    if (!TextUtils.isEmpty(chInfo.groupTitle)) {
                        groupTitle = chInfo.groupTitle;
                    }
                }
            }
        }
        return groupTitle;
    }

    /**
     * Returns null, not an empty list, when there are no entries at all. If entries exist but none
     * is a favorite, an empty list is returned. For each item, playlist holds the playlist name,
     * which is null for an all-playlists favorite.
     */
    public static ArrayList<PlaylistSource.FavoriteItem> getFavoriteChannels() {
        ArrayList<PlaylistSource.FavoriteItem> favorites = null;
        int itemCount = channels.size();
        if (itemCount > 0) {
            // Entries are copied to an array first, so the list is built from a snapshot of the
            // map taken here.
            Map.Entry<ChannelKey, ChannelCustom>[] entries = channels.entrySet().toArray(new Map.Entry[itemCount]);
            favorites = new ArrayList<>();
            ChannelCustom chInfo;
            for (Map.Entry<ChannelKey, ChannelCustom> channelCustomEntry : entries) {
                chInfo = channelCustomEntry.getValue();
                if (chInfo != null && chInfo.favorite) {
                    ChannelKey key = channelCustomEntry.getKey();
                    if (key != null) {
                        // Names come out lowercased as stored, so their case may differ from the
                        // channel's own name.
                        PlaylistSource.FavoriteItem item = new PlaylistSource.FavoriteItem(key.channelName);
                        item.playlist = key.playlistName;
                        favorites.add(item);
                    }
                }
            }
        }
        return favorites;
    }

    // ===========================
    // group custom info section
    // ===========================

    public static void setGroupLocked(Channel channel, boolean value) {
        // For groups flag 1 is locked, whereas for channels flag 1 is favorite.
        setGroupFlag(channel, value, 1);
    }

    public static void setGroupHidden(Channel channel, boolean value) {
        setGroupFlag(channel, value, 2);
    }

    public static boolean isGroupLocked(Channel channel) {
        // With no group records nothing can be set, so the lookup is skipped.
        if (groups.size() == 0) return false;
        return isGroupFlagSet(channel, 1);
    }

    public static boolean isGroupHidden(Channel channel) {
        if (groups.size() == 0) return false;
        return isGroupFlagSet(channel, 2);
    }

    /**
     * Returns a non-zero shift from the all-playlists entry, otherwise the playlist entry's shift,
     * otherwise 0. Example: an all-playlists entry kept only for favorite (shift 0) and a playlist
     * shift of 30 gives 30; an all-playlists shift of -60 wins over any playlist value.
     */
    public static int getEpgShift(Channel channel) {
        int epgShift = 0;
        if (channel != null && !TextUtils.isEmpty(channel.name)) {
            ChannelKey chKey = new ChannelKey();
            chKey.channelName = channel.name.toLowerCase();
            ChannelCustom chInfo = channels.get(chKey);
            if (chInfo != null && chInfo.epgShift != 0) {
                epgShift = chInfo.epgShift;
            } else {
                if (channel.playlist != null && !TextUtils.isEmpty(channel.playlist.name)) {
                    chKey.playlistName = channel.playlist.name.toLowerCase();
                    chInfo = channels.get(chKey);
                    if (chInfo != null) {
                        if (chInfo.epgShift != 0) {
                            epgShift = chInfo.epgShift;
                        }
                    }
                }
            }
        }
        return epgShift;
    }

    /**
     * The key is the channel's own name when it is a group row, or its groupTitle otherwise; a
     * null or empty key means no change. A false value never creates a record, and a record left
     * with both flags false is removed.
     */
    private static void setGroupFlag(Channel origChannel, boolean value, int flagMask) {
        if (origChannel == null || (origChannel.isGroup && TextUtils.isEmpty(origChannel.name)) ||
                (!origChannel.isGroup && TextUtils.isEmpty(origChannel.groupTitle))) {
            return;
        }

        GroupCustom groupInfo;
        // Not lowercased, unlike channel keys, so titles differing only in case are separate
        // records.
        String key = origChannel.isGroup ? origChannel.name : origChannel.groupTitle;

        groupInfo = groups.get(key);

        // If there is no custom info for the group and we set this flag to false(!), don't bother to create this
        // custom info group
        if (groupInfo == null) {
            if (value) {
                // Create a new group custom information record with set flag
                groupInfo = new GroupCustom();
                // A new record always gets the flag as true here, because the false case never
                // reaches this point.
                setGroupCustomFlag(groupInfo, true, flagMask);
                groups.put(key, groupInfo);
            }

            return;
        }

        setGroupCustomFlag(groupInfo, value, flagMask);

        if (isDefaultGroup(groupInfo)) {
            groups.remove(key);
        }
    }

    /**
     * Shared setter for channel favorite (1) and locked (2). With a playlist, clearing a flag also
     * clears it on the all-playlists entry, while setting it writes only the playlist entry.
     * Example: an all-playlists favorite exists; setFavorite(channel in "Main", false) clears it
     * and removes it if nothing else remains, then finds no "main" entry and creates nothing.
     */
    private static void setChannelCustomFlag(Channel origChannel, boolean value, int flagMask) {
        if (origChannel == null || TextUtils.isEmpty(origChannel.name)) return;

        ChannelKey chKey = new ChannelKey();
        chKey.channelName = origChannel.name.toLowerCase();
        ChannelCustom chInfo;

        chInfo = channels.get(chKey);

        if (origChannel.playlist != null && !TextUtils.isEmpty(origChannel.playlist.name)) {
            // If there is channel custom and it is a super-set of the given channel configuration
            // (i.e. channel name matched but playlist name is not given in the custom)
            if (chInfo != null) {
                if (!value) {
                    setCustomFlag(chInfo, false, flagMask);

                    // Delete this channel custom if it does not contain any other custom
                    if (isDefaultChannel(chInfo)) {
                        // Removed while chKey still equals the all-playlists key, before
                        // playlistName is set below.
                        channels.remove(chKey);
                    }
                }
            }

            // Now check if there is a more specific channel custom for this playlist
            chKey.playlistName = origChannel.playlist.name.toLowerCase();
            chInfo = channels.get(chKey);
        }

        // If channels flag is false and there is no channel-custom for this - don't create one
        if (chInfo == null) {
            // With value false the new record has no set field, so isDefaultChannel is true and
            // nothing is stored.
            chInfo = new ChannelCustom();
            setCustomFlag(chInfo, value, flagMask);
            // Don't add channelCustom if it contains no meaningful(!) info (i.e. only the one field you've just set)
            if (isDefaultChannel(chInfo)) {
                return;
            }
        } else {
            setCustomFlag(chInfo, value, flagMask);

            // Delete this channel custom if it does not contain any other custom
            if (isDefaultChannel(chInfo)) {
                channels.remove(chKey);
                return;
            }
        }

        channels.put(chKey, chInfo);
    }

    /**
     * A flagMask other than 1 or 2 changes nothing, so the record stays as it was.
     */
    private static void setCustomFlag(ChannelCustom chInfo, boolean value, int flagMask) {
        switch (flagMask) {
            case 1: chInfo.favorite = value; break;
            case 2: chInfo.locked = value; break;
        }
    }

    /**
     * Returns true as soon as the all-playlists entry has the flag. Otherwise it reports the
     * playlist entry's flag, or false when there is no playlist or no entry.
     */
    private static boolean isChannelFlagSet(Channel channel, int flagMask) {
        boolean flagIsSet = false;
        if (channel != null && !TextUtils.isEmpty(channel.name)) {
            ChannelKey chKey = new ChannelKey();
            chKey.channelName = channel.name.toLowerCase();
            ChannelCustom chInfo = channels.get(chKey);
            if (chInfo != null) {
                switch (flagMask) {
                    case 1:
                        if (chInfo.favorite) {
                            return true;
                        }
                        break;
                    case 2:
                        if (chInfo.locked) {
                            return true;
                        }
                        break;
                }
            }
            if (channel.playlist != null && !TextUtils.isEmpty(channel.playlist.name)) {
                chKey.playlistName = channel.playlist.name.toLowerCase();
                chInfo = channels.get(chKey);
                if (chInfo != null) {
                    switch (flagMask) {
                        case 1:
                            if (chInfo.favorite) {
                                flagIsSet = true;
                            }
                            break;
                        case 2:
                            if (chInfo.locked) {
                                flagIsSet = true;
                            }
                            break;
                    }
                }
            }
        }
        return flagIsSet;
    }

    /**
     * 1 is locked and 2 is hidden; any other mask is ignored.
     */
    private static void setGroupCustomFlag(GroupCustom groupInfo, boolean value, int flagMask) {
        switch (flagMask) {
            case 1: groupInfo.locked = value; break;
            case 2: groupInfo.hidden = value; break;
        }
    }

    /**
     * The guard mirrors setGroupFlag: a group row needs a non-empty name and any other channel a
     * non-empty groupTitle; failing it gives false.
     */
    private static boolean isGroupFlagSet(Channel channel, int flagMask) {
        boolean flagIsSet = false;
        if (channel != null && (!channel.isGroup || !TextUtils.isEmpty(channel.name)) &&
                (channel.isGroup || !TextUtils.isEmpty(channel.groupTitle))) {
            String key = channel.isGroup ? channel.name : channel.groupTitle;
            GroupCustom groupInfo;
            groupInfo = groups.get(key);
            if (groupInfo != null) {
                switch (flagMask) {
                    case 1:
                        flagIsSet = groupInfo.locked;
                        break;
                    case 2:
                        flagIsSet = groupInfo.hidden;
                        break;
                }
            }
        }
        return flagIsSet;
    }
}
