package com.valsano.perfectplayer.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.epg.ChannelInfo;
import com.valsano.perfectplayer.epg.EpgChannelData;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.epg.EpgSource;

import java.util.ArrayList;

/**
 * The EPG database "epg.db": the EPG sources, the channels that each source lists, and their
 * programmes.
 */
public class EpgDatabase {
    public SQLiteDatabase db = null;

    private final Context context;
    private final SQLiteOpenHelper helper;

    public EpgDatabase(Context context) {
        this.context = context;
        // Schema version 1; onUpgrade does nothing.
        helper = new SQLiteOpenHelper(context, "epg.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The priority column holds EpgSource.shift, both when written (values) and when
                // read (loadSources).
                db.execSQL("CREATE TABLE sources (_id INTEGER PRIMARY KEY AUTOINCREMENT, number INTEGER, "
                        + "key TEXT, type INTEGER, url TEXT, format INTEGER, update_mode INTEGER, priority INTEGER)");
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER, "
                        + "tvg_name TEXT, id_user TEXT)");
                // source_id is stored on each programme as well, so clearEpgSource can delete by
                // source without a join.
                db.execSQL("CREATE TABLE programmes (channel_id INTEGER, source_id INTEGER, start INTEGER, "
                        + "stop INTEGER, title TEXT, description TEXT, category TEXT)");
                // Serves loadProgrammes, which filters by channel and orders by start.
                db.execSQL("CREATE INDEX programmes_channel ON programmes (channel_id, start)");
                db.execSQL("CREATE INDEX channels_source ON channels (source_id)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        // Must run before any query, since db is null until then; it creates the file and runs
        // onCreate the first time.
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        // After close, db is null until open runs again.
        db = null;
    }

    /**
     * Moves the EPG entries that older versions kept in the settings ("pref_key_epg_N" =
     * "url;format;download case;shift", in the tokens of the backup file) into the database.
     */
    public void migrateLegacyPreferences() {
        SharedPreferences preferences = MainActivity.preferences;
        SharedPreferences.Editor editor = preferences.edit();
        // Migration stops at the first missing N, so entries after a gap stay in the settings.
        for (int n = 1; ; n++) {
            String key = "pref_key_epg_" + n;
            if (!preferences.contains(key))
                break;
            // The limit of -1 keeps trailing empty fields, e.g. "u;;;" splits into 4 parts.
            String[] parts = String.valueOf(preferences.getString(key, "")).split(";", -1);
            // Removed even when its URL is empty, so empty entries are dropped without being
            // imported.
            editor.remove(key);
            if (TextUtils.isEmpty(parts[0]))
                continue;
            EpgSource source = new EpgSource();
            source.number = n;
            source.key = Integer.toString(n);
            source.url = parts[0];
            // Format 2 only for the JTV token; anything else, or a missing field, gives 1.
            source.format = parts.length > 1 && context.getString(R.string.epg_format_value_jtv).equals(parts[1]) ? 2 : 1;
            String mode = parts.length > 2 ? parts[2] : "";
            // Unknown or missing download case gives update mode 1.
            source.updateMode = context.getString(R.string.epg_download_at_each_update_value).equals(mode) ? 2
                    : context.getString(R.string.epg_download_once_a_day_value).equals(mode) ? 3
                    : context.getString(R.string.epg_download_once_a_week_value).equals(mode) ? 4 : 1;
            try {
                // A non-numeric shift leaves the source's default shift.
                source.shift = parts.length > 3 ? Integer.parseInt(parts[3]) : 0;
            } catch (NumberFormatException ignored) {
            }
            insertSource(source);
        }
        // All removals are applied together after every source has been inserted.
        editor.apply();
    }

    /**
     * The sources whose type is in the mask (bit 1 << type: 2 the user's, 4 the data server's),
     * by their number.
     */
    public ArrayList<EpgSource> loadSources(int mask) {
        ArrayList<EpgSource> sources = new ArrayList<>();
        // Bind arguments are text, hence the CAST. E.g. mask 6 (bits 1 and 2) selects types 1 and
        // 2, and mask 2 only type 1.
        Cursor c = db.rawQuery("SELECT _id, number, key, type, url, format, update_mode, priority FROM sources "
                + "WHERE (CAST(? AS INTEGER) >> type) & 1 = 1 ORDER BY number", new String[] { Integer.toString(mask) });
        try {
            while (c.moveToNext()) {
                EpgSource source = new EpgSource();
                source.id = c.getLong(0);
                source.number = c.getInt(1);
                source.key = c.getString(2);
                source.type = c.getInt(3);
                source.url = c.getString(4);
                source.format = c.getInt(5);
                source.updateMode = c.getInt(6);
                source.shift = c.getInt(7);
                sources.add(source);
            }
        } finally {
            c.close();
        }
        return sources;
    }

    private static ContentValues values(EpgSource source) {
        ContentValues values = new ContentValues();
        values.put("number", source.number);
        values.put("key", source.key);
        values.put("type", source.type);
        values.put("url", source.url);
        values.put("format", source.format);
        values.put("update_mode", source.updateMode);
        values.put("priority", source.shift);
        return values;
    }

    /** Returns the new source's id. */
    public long insertSource(EpgSource source) {
        // SQLiteDatabase.insert returns -1 when the row can't be inserted.
        return db.insert("sources", null, values(source));
    }

    public void updateEpgSource(EpgSource source) {
        db.update("sources", values(source), "_id = ?", new String[] { Long.toString(source.id) });
    }

    /** Deletes the source with its channels and programmes. */
    public void deleteEpgSource(long id) {
        // The source's channels and programmes are deleted before the source row.
        clearEpgSource(id);
        db.delete("sources", "_id = ?", new String[] { Long.toString(id) });
    }

    /** Deletes the channels and programmes that the source imported. */
    public void clearEpgSource(long sourceId) {
        String[] args = { Long.toString(sourceId) };
        db.delete("programmes", "source_id = ?", args);
        db.delete("channels", "source_id = ?", args);
    }

    /** Returns the new channel's id. */
    public long insertChannel(long sourceId, EpgChannelData channel) {
        ContentValues values = new ContentValues();
        values.put("source_id", sourceId);
        values.put("tvg_name", channel.tvgName);
        values.put("id_user", channel.idUser);
        return db.insert("channels", null, values);
    }

    public void insertProgramme(long channelId, long sourceId, EpgProgramme programme) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("source_id", sourceId);
        values.put("start", programme.startTime);
        values.put("stop", programme.endTime);
        values.put("title", programme.title);
        values.put("description", programme.description);
        values.put("category", programme.category);
        db.insert("programmes", null, values);
    }

    /**
     * After an import (its transaction ended): drops the programmes of every source that ended
     * more than a week ago, older than any catch-up archive.
     */
    public void finishImport() {
        // 7 days = 604,800,000 ms, counted back from now over every source's programmes.
        db.delete("programmes", "stop < ?",
                new String[] { Long.toString(System.currentTimeMillis() - 7 * 24 * 3600000L) });
    }

    /** Last step of an import: refreshes the statistics that SQLite plans the queries with. */
    public void afterImport() {
        db.execSQL("ANALYZE");
    }

    /**
     * The source's channel with the given id in the source (tvgName) or, when that is null, with
     * the given user-facing id; null if there is none.
     */
    public EpgChannelData findChannel(long sourceId, String tvgName, String idUser) {
        // The column name is one of two fixed names; only the value is bound. With duplicates,
        // LIMIT 1 returns an arbitrary one.
        Cursor c = db.rawQuery("SELECT _id, tvg_name, id_user FROM channels WHERE source_id = ? AND "
                + (tvgName != null ? "tvg_name" : "id_user") + " = ? LIMIT 1",
                new String[] { Long.toString(sourceId), tvgName != null ? tvgName : idUser });
        try {
            if (!c.moveToNext())
                return null;
            EpgChannelData channel = new EpgChannelData();
            channel.id = c.getLong(0);
            channel.tvgName = c.getString(1);
            channel.idUser = c.getString(2);
            return channel;
        } finally {
            c.close();
        }
    }

    /** The channel's programmes that end after the given time (UTC ms), by start. */
    public ArrayList<EpgProgramme> loadProgrammes(long channelId, long after) {
        ArrayList<EpgProgramme> programmes = new ArrayList<>();
        // A programme ending exactly at after is excluded; the order by start is what
        // Channel.setPosition relies on to find the next programme.
        Cursor c = db.rawQuery("SELECT start, stop, title, description, category FROM programmes "
                + "WHERE channel_id = ? AND stop > ? ORDER BY start",
                new String[] { Long.toString(channelId), Long.toString(after) });
        try {
            while (c.moveToNext()) {
                EpgProgramme programme = new EpgProgramme();
                programme.startTime = c.getLong(0);
                programme.endTime = c.getLong(1);
                programme.title = c.getString(2);
                programme.description = c.getString(3);
                programme.category = c.getString(4);
                programmes.add(programme);
            }
        } finally {
            c.close();
        }
        return programmes;
    }

    /** The source's channels: the user-facing id (or the id in the source) and the id in the source. */
    public ArrayList<ChannelInfo> loadChannelInfos(long sourceId) {
        ArrayList<ChannelInfo> channels = new ArrayList<>();
        // Uses the user-facing id as the name, or the id in the source when the user-facing id is
        // null.
        Cursor c = db.rawQuery("SELECT COALESCE(id_user, tvg_name), tvg_name FROM channels WHERE source_id = ?",
                new String[] { Long.toString(sourceId) });
        try {
            while (c.moveToNext())
                channels.add(new ChannelInfo(c.getString(0), c.getString(1)));
        } finally {
            c.close();
        }
        return channels;
    }

    /** Whether the source has a programme that ends after the given time (UTC ms). */
    public boolean hasProgrammes(long sourceId, long after) {
        // LIMIT 1: only existence matters.
        Cursor c = db.rawQuery("SELECT 1 FROM programmes WHERE source_id = ? AND stop > ? LIMIT 1",
                new String[] { Long.toString(sourceId), Long.toString(after) });
        try {
            return c.moveToNext();
        } finally {
            c.close();
        }
    }
}
