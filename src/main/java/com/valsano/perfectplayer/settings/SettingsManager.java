/*
 * Backs up the app's settings to a timestamped zip archive and restores them from one. For export,
 * writeSettingsBackup turns the shared preferences and the EPG sources held in
 * DataUpdater.database into settingsBackup.xml in the app's private files directory, and
 * exportSettings zips that file together with whichever other customs files exist. For import,
 * importSettings extracts the known file names into the files directory, then readSettingsBackup
 * parses the XML and writes each setting back into the preferences and each EPG source into the
 * database. The lineSeparator field is shared state set during writing, and the database is opened
 * lazily by openDatabase and closed at the end of importSettings.
 */
package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.DataUpdater;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.db.EpgDatabase;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SettingsManager {
    /**
     * Null until writeSettingsBackup sets it from the system property; the write helpers append it
     * after every element so the output has one element per line, so they must only run after it
     * is set.
     */
    private String lineSeparator = null;
    /**
     * Element names shared by the writer and the reader; renaming one means backups written with
     * the old name are no longer recognised on import.
     */
    private static final String TAG_NAME_SETTINGS_BACKUP = "SettingsBackup";
    private static final String TAG_NAME_IPTV_DATA_SERVER = "IPTVDataServer";
    private static final String TAG_NAME_PLAYLIST = "Playlist";
    private static final String TAG_NAME_EPG = "EPG";
    private static final String TAG_NAME_LOGOS_DIR = "LogosDir";
    private static final String TAG_NAME_PLUGINS_DIR = "PluginsDir";
    private static final String TAG_NAME_UDPXY_SERVER = "udpxy";
    private static final String TAG_NAME_LANGUAGE = "Language";
    private static final String TAG_NAME_THEME = "Theme";
    private static final String TAG_NAME_FONT_SIZE = "FontSize";
    private static final String TAG_NAME_PIN = "PIN";
    private static final String TAG_NAME_ENABLE_PERFECT_REMOTE = "EnablePerfectRemote";
    private static final String TAG_NAME_AUTOSTART_AT_BOOTUP = "AutostartAtBootup";
    private static final String TAG_NAME_SHOW_CHANNELS_GROUPS_AS_FOLDERS = "ShowChannelsGroupsAsFolders";
    private static final String TAG_NAME_SHOW_CLOCK = "ShowClock";
    private static final String TAG_NAME_CLOCK_FONT_SIZE = "ClockFontSize";
    private static final String TAG_NAME_CLOCK_POSITION = "ClockPosition";
    private static final String TAG_NAME_DECODER = "Decoder";
    private static final String TAG_NAME_USER_AGENT = "UserAgent";
    private static final String TAG_NAME_PLAYBACK_IN_BACKGROUND = "PlaybackInBackground";
    private static final String TAG_NAME_CHANGE_SYSTEM_VOLUME = "ChangeSystemVolume";
    private static final String TAG_NAME_CHANGE_VOLUME_BY_LEFT_RIGHT_KEYS = "ChangeVolumeByLeftRightKeys";
    private static final String TAG_NAME_PLAY_LAST_CHANNEL_AT_STARTUP = "PlayLastChannelAtStartup";
    private static final String TAG_NAME_DOWNLOAD_SUPPOSED_LOGOS = "DownloadSupposedLogos";
    private static final String TAG_NAME_DEFAULT_DEINT_MODE = "DefaultDeintMode";
    private static final String TAG_NAME_DEFAULT_ASPECT_RATIO = "DefaultAspectRatio";
    private static final String TAG_NAME_DEFAULT_ZOOM_MODE = "DefaultZoomMode";
    private static final String TAG_NAME_CHANNELS_LIST_VIEW_MODE = "ChannelsListViewMode";
    private static final String TAG_NAME_CHANNELS_WINDOW_ADDITIONAL_SELECTED = "ChannelsWindowAdditionalSelected";
    private static final String TAG_NAME_CHANNELS_LIST_ADAPTIVE_SORTING = "ChannelsListAdaptiveSorting";
    private static final String TAG_NAME_PLUGIN_LIST_VIEW_MODE = "PluginListViewMode";
    private static final String TAG_NAME_PLUGIN_WINDOW_INFO_SELECTED = "PluginWindowInfoSelected";

    /**
     * Attribute names used on the Playlist and EPG elements, read back with the same constants.
     */
    private static final String TAG_ATTR_URL = "url";
    private static final String TAG_ATTR_FORMAT = "format";
    private static final String TAG_ATTR_NAME = "name";
    private static final String TAG_ATTR_VOD = "vod";
    private static final String TAG_ATTR_CHECKED = "checked";
    private static final String TAG_ATTR_IDUSER = "idUser";
    private static final String TAG_ATTR_NUMPREF = "numPref";
    private static final String TAG_ATTR_DOWNLOADCASE = "downloadCase";
    private static final String TAG_ATTR_SHIFT = "shift";

    /**
     * Emits <Tag>value</Tag> only when the preference holds a non-empty string; an absent or empty
     * preference produces no element, so importing such a backup leaves that preference as it
     * currently is.
     */
    private void writeStringSetting(XmlSerializer serializer, String Tag, String preferenceName) throws IOException {
        final String value = MainActivity.preferences.getString(preferenceName, null);
        if (!TextUtils.isEmpty(value)) {
            serializer.startTag(null, Tag);
            serializer.text(value);
            serializer.endTag(null, Tag);

            // Plain whitespace text between elements; the reader meets it as a text event and
            // ignores it.
            serializer.text(lineSeparator);
        }
    }

    /**
     * Uses contains rather than the value, so a boolean that was never set is omitted instead of
     * being written as the false default.
     */
    private void writeBooleanSetting(XmlSerializer serializer, String Tag, String preferenceName) throws IOException {
        if (MainActivity.preferences.contains(preferenceName)) {
            serializer.startTag(null, Tag);
            final boolean value = MainActivity.preferences.getBoolean(preferenceName, false);
            serializer.text(value ? "true" : "false");
            serializer.endTag(null, Tag);

            serializer.text(lineSeparator);
        }
    }

    /**
     * The updater's database. A backup or an import can happen while none is open, so it is
     * opened here when needed; importSettings closes it again afterwards.
     */
    private static EpgDatabase openDatabase() {
        if (DataUpdater.database == null) {
            DataUpdater.database = new EpgDatabase(MainActivity.appContext);
            DataUpdater.database.open();
        }
        return DataUpdater.database;
    }

    /**
     * Returns true only when the whole document was serialized and flushed; false if the file
     * cannot be created or serializing throws. Opening with MODE_PRIVATE replaces any previous
     * settingsBackup.xml.
     */
    private boolean writeSettingsBackup() {
        OutputStream fos;
        try {
            fos = MainActivity.appContext.openFileOutput(
                    "settingsBackup.xml", Context.MODE_PRIVATE
            );
        } catch (FileNotFoundException ex) {
            Log.e("SettingsManager", "Error creating 'settingsBackup.xml'");
            return false;
        }
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(new OutputStreamWriter(fos, "UTF-8"));
            // Must be set before the first writeStringSetting or writeBooleanSetting call, which
            // pass it to serializer.text.
            lineSeparator = System.getProperty("line.separator");
            serializer.startDocument("UTF-8", null);
            serializer.text(lineSeparator);

            serializer.startTag("", TAG_NAME_SETTINGS_BACKUP);
            serializer.text(lineSeparator);
            writeStringSetting(serializer, TAG_NAME_IPTV_DATA_SERVER, "pref_key_iptv_data_server");
            // Playlists are stored as numbered preferences starting at 1, and the loop stops at
            // the first missing or empty index: with pref_key_playlist_1 and _2 set and _3
            // missing, only two Playlist elements are written even if _4 exists.
            int i = 0;
            while (true) {
                i++;
                final String playlist = MainActivity.preferences.getString("pref_key_playlist_" + i, null);
                if (TextUtils.isEmpty(playlist))
                    break;
                final String defaultFormat = MainActivity.instance.getString(R.string.playlist_format_value_m3u);
                // The stored value is "url;format;name;vod"; the -1 limit keeps trailing empty
                // fields, so "u;m3u;;1" splits into four parts with an empty name and vod true,
                // while a value with no ';' yields just the url, the M3U default format, no name
                // and vod false.
                final String parsed[] = playlist.split(";", -1);
                final String url = parsed.length > 0 ? parsed[0] : null;
                final String format = parsed.length > 1 ? parsed[1] : defaultFormat;
                final String name = parsed.length > 2 ? parsed[2] : null;
                // Only a fourth field of exactly "1" counts as VOD; "0", anything else or a
                // missing field gives false.
                final boolean vod = parsed.length > 3 ? "1".equals(parsed[3]) : false;
                // A value whose url part is empty, such as ";m3u", is skipped without ending the
                // loop, because the loop only stops on an empty whole value.
                if (!TextUtils.isEmpty(url)) {
                    serializer.startTag("", TAG_NAME_PLAYLIST);
                    serializer.attribute("", TAG_ATTR_URL, url);
                    serializer.attribute("", TAG_ATTR_FORMAT, format);
                    if (name != null) {
                        serializer.attribute("", TAG_ATTR_NAME, parsed[2]);
                    }
                    serializer.attribute("", TAG_ATTR_VOD, vod ? "true" : "false");
                    // A playlist with no checked preference is exported as checked.
                    final boolean checked = MainActivity.preferences.getBoolean("pref_key_playlist_checked_" + i, true);
                    serializer.attribute("", TAG_ATTR_CHECKED, checked ? "true" : "false");
                    serializer.endTag("", TAG_NAME_PLAYLIST);
                    serializer.text(lineSeparator);
                }
            }
            // Each source returned by loadSources(2) becomes one EPG element; openDatabase opens
            // the database first if it is not already open.
            for (EpgSource source : openDatabase().loadSources(2)) {
                serializer.startTag("", TAG_NAME_EPG);
                // idUser is omitted when the key is empty; on import getAttributeValue then
                // returns null, so the restored key is null.
                if (!TextUtils.isEmpty(source.key)) {
                    serializer.attribute("", TAG_ATTR_IDUSER, source.key);
                }
                // The numPref attribute carries source.number and the shift attribute carries
                // source.shift; readSettingsBackup reads each back into the same field.
                serializer.attribute("", TAG_ATTR_NUMPREF, Integer.toString(source.number));
                // The url attribute is likewise omitted when empty and restored as null.
                if (!TextUtils.isEmpty(source.url)) {
                    serializer.attribute("", TAG_ATTR_URL, source.url);
                }
                // format 2 is written as the JTV value string and every other number as the XMLTV
                // string; the reader maps only the JTV string back to 2 and everything else to 1,
                // so a format other than 1 or 2 comes back as 1.
                serializer.attribute("", TAG_ATTR_FORMAT, source.format == 2
                        ? MainActivity.appContext.getString(R.string.epg_format_value_jtv)
                        : MainActivity.appContext.getString(R.string.epg_format_value_xmltv)
                );
                // updateMode 2, 3 and 4 map to the each-update, once-a-day and once-a-week strings
                // and any other number to the if-no-data string, which the reader turns into 1; so
                // values outside 1 to 4 come back as 1.
                serializer.attribute("", TAG_ATTR_DOWNLOADCASE, source.updateMode == 2
                        ? MainActivity.appContext.getString(R.string.epg_download_at_each_update_value)
                        : source.updateMode == 3
                            ? MainActivity.appContext.getString(R.string.epg_download_once_a_day_value)
                            : source.updateMode == 4
                                ? MainActivity.appContext.getString(R.string.epg_download_once_a_week_value)
                                : MainActivity.appContext.getString(R.string.epg_download_if_no_data_value)
                );
                serializer.attribute("", TAG_ATTR_SHIFT, Integer.toString(source.shift));
                serializer.endTag("", TAG_NAME_EPG);
                serializer.text(lineSeparator);
            }
            writeStringSetting(serializer, TAG_NAME_LOGOS_DIR, "pref_key_logos_dir");
            writeStringSetting(serializer, TAG_NAME_PLUGINS_DIR, "pref_key_plugins_dir");
            writeStringSetting(serializer, TAG_NAME_UDPXY_SERVER, "pref_key_udpxy_server");
            writeStringSetting(serializer, TAG_NAME_LANGUAGE, "pref_key_language");
            writeStringSetting(serializer, TAG_NAME_THEME, "pref_key_theme");
            writeStringSetting(serializer, TAG_NAME_FONT_SIZE, "pref_key_font_size");
            writeStringSetting(serializer, TAG_NAME_PIN, "pref_key_pin");
            writeBooleanSetting(serializer, TAG_NAME_ENABLE_PERFECT_REMOTE, "pref_key_enable_perfect_remote");
            writeBooleanSetting(serializer, TAG_NAME_AUTOSTART_AT_BOOTUP, "pref_key_autostart_at_bootup");
            writeBooleanSetting(serializer, TAG_NAME_SHOW_CHANNELS_GROUPS_AS_FOLDERS, "pref_key_show_channels_groups_as_folders");
            writeBooleanSetting(serializer, TAG_NAME_SHOW_CLOCK, "pref_key_show_clock");
            writeStringSetting(serializer, TAG_NAME_CLOCK_FONT_SIZE, "pref_key_clock_font_size");
            writeStringSetting(serializer, TAG_NAME_CLOCK_POSITION, "pref_key_clock_position");
            writeStringSetting(serializer, TAG_NAME_DECODER, "pref_key_decoder");
            writeStringSetting(serializer, TAG_NAME_USER_AGENT, "pref_key_user_agent");
            writeBooleanSetting(serializer, TAG_NAME_PLAYBACK_IN_BACKGROUND, "pref_key_playback_in_background");
            writeBooleanSetting(serializer, TAG_NAME_CHANGE_SYSTEM_VOLUME, "pref_key_change_system_volume");
            writeBooleanSetting(serializer, TAG_NAME_CHANGE_VOLUME_BY_LEFT_RIGHT_KEYS, "pref_key_change_volume_by_left_right_keys");
            writeBooleanSetting(serializer, TAG_NAME_PLAY_LAST_CHANNEL_AT_STARTUP, "pref_key_play_last_channel_at_startup");
            writeBooleanSetting(serializer, TAG_NAME_DOWNLOAD_SUPPOSED_LOGOS, "pref_key_download_supposed_logos");
            writeStringSetting(serializer, TAG_NAME_DEFAULT_DEINT_MODE, "pref_key_default_deint_mode");
            writeStringSetting(serializer, TAG_NAME_DEFAULT_ASPECT_RATIO, "pref_key_default_aspect_ratio");
            writeStringSetting(serializer, TAG_NAME_DEFAULT_ZOOM_MODE, "pref_key_default_zoom_mode");
            writeStringSetting(serializer, TAG_NAME_CHANNELS_LIST_VIEW_MODE, "pref_key_channels_list_view_mode");
            writeBooleanSetting(serializer, TAG_NAME_CHANNELS_WINDOW_ADDITIONAL_SELECTED, "pref_key_channels_window_additional_selected");
            writeBooleanSetting(serializer, TAG_NAME_CHANNELS_LIST_ADAPTIVE_SORTING, "pref_key_channels_list_adaptive_sorting");
            writeStringSetting(serializer, TAG_NAME_PLUGIN_LIST_VIEW_MODE, "pref_key_plugin_list_view_mode");
            writeBooleanSetting(serializer, TAG_NAME_PLUGIN_WINDOW_INFO_SELECTED, "pref_key_plugin_window_info_selected");
            serializer.endTag("", TAG_NAME_SETTINGS_BACKUP);
            serializer.endDocument();
            // The serializer is flushed into the writer and then the stream, so all buffered
            // output reaches the file before the finally block closes it.
            serializer.flush();
            fos.flush();
        } catch(UnsupportedEncodingException ex) {
            Log.e("SettingsManager", "Error creating 'settingsBackup.xml' - unsupported encoding");
            return false;
        } catch(IOException ex) {
            Log.e("SettingsManager", "Error creating 'settingsBackup.xml' - IO exception");
            return false;
        } finally {
            // Closing runs on success and on every failure path alike, so the file handle is
            // released either way.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex1) {
                    Log.e("SettingsManager", "Exception", ex1);
                }
            }
        }
        return true;
    }

    /**
     * Returns true when the current start tag is Tag, which tells the caller's chain to stop;
     * nextText reads the element's text and leaves the parser on its end tag. Empty text still
     * counts as a match but leaves the preference unchanged.
     */
    private boolean readStringSetting(XmlPullParser parser, String name, String Tag, String preferenceName) throws IOException, XmlPullParserException {
        boolean result = false;
        if (name.equals(Tag)) {
            final String value = parser.nextText();
            if (!TextUtils.isEmpty(value)) {
                SharedPreferences.Editor editor = MainActivity.preferences.edit();
                editor.putString(preferenceName, value);
                editor.apply();
            }
            result = true;
        }
        return result;
    }

    /**
     * Any text other than exactly "true" stores false: "True", "1" or an empty element all become
     * false.
     */
    private boolean readBooleanSetting(XmlPullParser parser, String name, String Tag, String preferenceName) throws IOException, XmlPullParserException {
        boolean result = false;
        if (name.equals(Tag)) {
            final String value = parser.nextText();
            SharedPreferences.Editor editor = MainActivity.preferences.edit();
            editor.putBoolean(preferenceName, "true".equals(value));
            editor.apply();
            result = true;
        }
        return result;
    }

    /**
     * Returns false when the file is missing or parsing or reading fails; preferences and sources
     * already written before a failure stay written.
     */
    private boolean readSettingsBackup() {
        InputStream fis;
        try {
            fis = MainActivity.appContext.openFileInput(
                    "settingsBackup.xml"
            );
        } catch (FileNotFoundException ex) {
            Log.w("SettingsManager", "File 'settingsBackup.xml' not found");
            return false;
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            // A null encoding lets the parser take the encoding from the XML declaration, which
            // the writer sets to UTF-8.
            parser.setInput(fis, null);
            // Counts imported playlists so they are renumbered from 1 with no gaps, which matters
            // because the writer's loop stops at the first missing number; only Playlist elements
            // with a non-empty url advance it.
            int i = 0;
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                // getName is null for text and document events, but name is only used in the
                // START_TAG branch, where it is always set.
                final String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Each branch tests a distinct tag name, so the first match handles the
                        // element; break leaves the switch, and the per-line breaks and the final
                        // break end up in the same place.
                        if (readStringSetting(parser, name, TAG_NAME_IPTV_DATA_SERVER, "pref_key_iptv_data_server")) {
                            break;
                        } else if (name.equals(TAG_NAME_PLAYLIST)) {
                            final String url = parser.getAttributeValue(null, TAG_ATTR_URL);
                            if (!TextUtils.isEmpty(url)) {
                                final String format = parser.getAttributeValue(null, TAG_ATTR_FORMAT);
                                final String playlistName = parser.getAttributeValue(null, TAG_ATTR_NAME);
                                final boolean vod = "true".equals(parser.getAttributeValue(null, TAG_ATTR_VOD));
                                // A playlist counts as checked unless the attribute is exactly
                                // "false", so a backup without the attribute restores it as
                                // checked.
                                final boolean checked = !"false".equals(parser.getAttributeValue(null, TAG_ATTR_CHECKED));
                                String value = url;
                                // Without a format only the bare url is stored, which the writer
                                // later reads as M3U with no name and not VOD. With url "u",
                                // format "m3u", no name and vod "true" the stored value is
                                // "u;m3u;;1".
                                if (!TextUtils.isEmpty(format)) {
                                    value += ";" + format;
                                    value += ";" + (TextUtils.isEmpty(playlistName) ? "" : playlistName);
                                    value += ";" + (vod ? "1" : "0");
                                }
                                i++;
                                SharedPreferences.Editor editor = MainActivity.preferences.edit();
                                editor.putString("pref_key_playlist_" + i, value);
                                editor.putBoolean("pref_key_playlist_checked_" + i, checked);
                                editor.apply();
                            }
                        } else if (name.equals(TAG_NAME_EPG)) {
                            // Per-element try: a missing or non-numeric numPref or shift makes
                            // Integer.parseInt throw NumberFormatException, which drops only this
                            // source, logs it and lets parsing go on.
                            try {
                                final EpgSource source = new EpgSource();
                                source.key = parser.getAttributeValue(null, TAG_ATTR_IDUSER);
                                source.number = Integer.parseInt(parser.getAttributeValue(null, TAG_ATTR_NUMPREF));
                                source.url = parser.getAttributeValue(null, TAG_ATTR_URL);
                                // Only the exact JTV value string gives format 2; a missing or
                                // unknown format gives 1.
                                source.format = MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(
                                    parser.getAttributeValue(null, TAG_ATTR_FORMAT)
                                ) ? 2 : 1;
                                final String updateMode = parser.getAttributeValue(null, TAG_ATTR_DOWNLOADCASE);
                                // Matches the three download strings in turn and falls back to 1
                                // for a missing or unknown value, mirroring the writer's mapping.
                                source.updateMode = MainActivity.appContext.getString(R.string.epg_download_at_each_update_value).equals(updateMode)
                                        ? 2
                                        : MainActivity.appContext.getString(R.string.epg_download_once_a_day_value).equals(updateMode)
                                            ? 3
                                            : MainActivity.appContext.getString(R.string.epg_download_once_a_week_value).equals(updateMode)
                                                ? 4
                                                : 1;
                                source.shift = Integer.parseInt(parser.getAttributeValue(null, TAG_ATTR_SHIFT));
                                // Inserted into the database opened on demand by openDatabase,
                                // which importSettings closes after this method returns.
                                openDatabase().insertSource(source);
                            } catch (Exception ex) {
                                Log.e("SettingsManager", ex.getMessage(), ex);
                            }
                        } else if (readStringSetting(parser, name, TAG_NAME_LOGOS_DIR, "pref_key_logos_dir")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_PLUGINS_DIR, "pref_key_plugins_dir")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_UDPXY_SERVER, "pref_key_udpxy_server")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_LANGUAGE, "pref_key_language")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_THEME, "pref_key_theme")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_FONT_SIZE, "pref_key_font_size")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_PIN, "pref_key_pin")) {
                            break;
                        } else if (readBooleanSetting(parser, name, TAG_NAME_ENABLE_PERFECT_REMOTE, "pref_key_enable_perfect_remote")) {
                            break;
                        } else if (readBooleanSetting(parser, name, TAG_NAME_AUTOSTART_AT_BOOTUP, "pref_key_autostart_at_bootup")) {
                            break;
                        } else if (readBooleanSetting(parser, name, TAG_NAME_SHOW_CHANNELS_GROUPS_AS_FOLDERS, "pref_key_show_channels_groups_as_folders")) {
                            break;
                        } else if (readBooleanSetting(parser, name, TAG_NAME_SHOW_CLOCK, "pref_key_show_clock")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_CLOCK_FONT_SIZE, "pref_key_clock_font_size")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_CLOCK_POSITION, "pref_key_clock_position")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_DECODER, "pref_key_decoder")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_USER_AGENT, "pref_key_user_agent")) {
                            break;
                        } else if (readBooleanSetting(parser, name, TAG_NAME_PLAYBACK_IN_BACKGROUND, "pref_key_playback_in_background")) {
                            break;
                        } else if (readBooleanSetting(parser, name, TAG_NAME_CHANGE_SYSTEM_VOLUME, "pref_key_change_system_volume")) {
                            break;
                        } else if (readBooleanSetting(parser, name, TAG_NAME_CHANGE_VOLUME_BY_LEFT_RIGHT_KEYS, "pref_key_change_volume_by_left_right_keys")) {
                            break;
                        } else if (readBooleanSetting(parser, name, TAG_NAME_PLAY_LAST_CHANNEL_AT_STARTUP, "pref_key_play_last_channel_at_startup")) {
                            break;
                        } else if (readBooleanSetting(parser, name, TAG_NAME_DOWNLOAD_SUPPOSED_LOGOS, "pref_key_download_supposed_logos")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_DEFAULT_DEINT_MODE, "pref_key_default_deint_mode")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_DEFAULT_ASPECT_RATIO, "pref_key_default_aspect_ratio")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_DEFAULT_ZOOM_MODE, "pref_key_default_zoom_mode")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_CHANNELS_LIST_VIEW_MODE, "pref_key_channels_list_view_mode")) {
                            break;
                        } else if (readBooleanSetting(parser, name, TAG_NAME_CHANNELS_WINDOW_ADDITIONAL_SELECTED, "pref_key_channels_window_additional_selected")) {
                            break;
                        } else if (readBooleanSetting(parser, name, TAG_NAME_CHANNELS_LIST_ADAPTIVE_SORTING, "pref_key_channels_list_adaptive_sorting")) {
                            break;
                        } else if (readStringSetting(parser, name, TAG_NAME_PLUGIN_LIST_VIEW_MODE, "pref_key_plugin_list_view_mode")) {
                            break;
                        } else if (readBooleanSetting(parser, name, TAG_NAME_PLUGIN_WINDOW_INFO_SELECTED, "pref_key_plugin_window_info_selected")) {
                            break;
                        }
                        // Tags that match no branch, including the SettingsBackup root element,
                        // are ignored.
                        break;
                    // End tags and text events need no work, since nextText already consumed the
                    // text of each setting element.
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
            }
        } catch (XmlPullParserException ex) {
            Log.e("SettingsManager", "Error parsing 'settingsBackup.xml'");
            return false;
        } catch (IOException ex) {
            Log.e("SettingsManager", "Error reading 'settingsBackup.xml'");
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Log.e("SettingsManager", "Exception", ex);
                }
            }
        }
        return true;
    }

    /**
     * Builds the path inside the app's files directory and adds its absolute path only when the
     * file exists, so missing customs files are simply left out of the archive.
     */
    private void addFileIfExists(ArrayList<String> list, String name) {
        final File file = new File(MainActivity.appContext.getFilesDir() + File.separator + name);
        if (file.exists()) {
            list.add(file.getAbsolutePath());
        }
    }

    /**
     * A null or empty path returns false without writing anything. Otherwise the backup XML is
     * regenerated first; if that fails, settingsBackup.xml is not added, and the result is
     * whatever Utils.zipFiles returns.
     */
    public boolean exportSettings(String path) {
        if (!TextUtils.isEmpty(path)) {
            // Ensures the archive name is appended as a child of the directory rather than
            // concatenated onto its last component.
            if (!path.endsWith(File.separator))
                path += File.separator;
            ArrayList<String> fileNames = new ArrayList<String>();
            // EPG customs
            addFileIfExists(fileNames, "epgCustoms.xml");
            // logos
            addFileIfExists(fileNames, "logosCustoms.xml");
            // channels
            addFileIfExists(fileNames, "channelsCustoms.xml");
            // plugins
            addFileIfExists(fileNames, "pluginsCustoms.xml");
            // played urls
            addFileIfExists(fileNames, "playedURLs.xml");
            // settings
            if (writeSettingsBackup()) {
                addFileIfExists(fileNames, "settingsBackup.xml");
            }
            // The archive is named from the local time as year, month, day, hour, minute and
            // second; Calendar months start at 0, hence the +1, so January prints as 01. Locale.US
            // keeps the digits ASCII on any device locale.
            Calendar cal = GregorianCalendar.getInstance();
            final String newFilePath = path + String.format(
                    Locale.US, "%04d%02d%02d%02d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)
            ) + ".ppbck";
            return Utils.zipFiles(fileNames, newFilePath);
        }
        return false;
    }

    /**
     * Passes the six known backup file names to Utils.unzipEntries with the app's files directory
     * as the target. The settings are only applied when that call reports success, and the result
     * is then that of readSettingsBackup.
     */
    public boolean importSettings(String path) {
        HashSet<String> fileNames = new HashSet<String>();
        fileNames.add("epgCustoms.xml");
        fileNames.add("logosCustoms.xml");
        fileNames.add("channelsCustoms.xml");
        fileNames.add("pluginsCustoms.xml");
        fileNames.add("playedURLs.xml");
        fileNames.add("settingsBackup.xml");
        boolean result = false;
        if (Utils.unzipEntries(path, MainActivity.appContext.getFilesDir().getAbsolutePath(), fileNames)) {
            result = readSettingsBackup();
            // The database is closed and cleared after the import even if it was already open
            // beforehand, so the next openDatabase call opens a fresh instance; when extraction
            // fails this step is skipped and false is returned.
            if (DataUpdater.database != null) {
                DataUpdater.database.close();
                DataUpdater.database = null;
            }
        }
        return result;
    }
}
