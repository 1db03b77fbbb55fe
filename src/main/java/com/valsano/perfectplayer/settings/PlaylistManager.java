/*
 * Manages the numbered playlist entries of the settings screen. Their keys,
 * pref_key_playlist_1..n, are also the shared-preference keys their values are persisted under.
 * loadPlaylists creates one PlaylistPreference per stored playlist plus a trailing blank entry,
 * each with an order equal to its number. Removal copies each following value and checked flag one
 * slot up, drops the last preference and applies all flag edits together. Adding adjusts titles
 * and shifts the orders of later children.
 */
package com.valsano.perfectplayer.settings;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.util.FilePicker;

public class PlaylistManager {

    private Fragment fragment = null;
    private boolean disabled = false;

    PlaylistManager(Fragment fragment, boolean disabled) {
        this.fragment = fragment;
        this.disabled = disabled;
    }

    /**
     * Removes first specified playlist from preference screen and shifts all playlist entries after the removed one.
     * @param index - which entry has to be removed
     * @param screen - preference screen where the changes should take place
     */
    void removePlaylist(int index, PreferenceScreen screen) {
        // All checked-flag changes go through this one editor and are written by apply at the end.
        SharedPreferences.Editor editor = MainActivity.preferences.edit();

        Preference p1, p2;
        for (;;) {
            p1 = screen.findPreference("pref_key_playlist_" + index);
            p2 = screen.findPreference("pref_key_playlist_" + (index + 1));
            if (p1 == null || p2 == null)
                break;
            ((PlaylistPreference) p1).setValue(((PlaylistPreference) p2).getValue());
            p1.setSummary(p2.getSummary());
            // Update checked status from next playlist. This is needed to save checked status after playlist was deleted
            // and all playlists was shifted up.
            editor.putBoolean("pref_key_playlist_checked_" + index, MainActivity.preferences.getBoolean("pref_key_playlist_checked_" + (index + 1), true));
            ++index;
        }

        // p1 is now the last entry, whose value has already moved up; p1 is null only if no entry
        // had the starting key.
        if (p1 != null) {
            PreferenceGroup category = (PreferenceGroup) screen.findPreference("pref_key_general_category");
            if (category != null) {
                category.removePreference(p1);
                // Remove checked status of last playlist because it was shifted up in one step.
                editor.remove("pref_key_playlist_checked_" + index);

                // Children from position index, the removed last entry's slot, onward have their
                // order lowered by one.
                for (int i = index - 1 + 1; i < category.getPreferenceCount(); i++)
                    category.getPreference(i).setOrder(category.getPreference(i).getOrder() - 1);
            }

            // Only playlist 1 remains, so it loses its number.
            if (index == 2) {
                Preference p = screen.findPreference("pref_key_playlist_1");
                if (p != null)
                    p.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist));
            }
        }

        editor.apply();
    }

    void addPlaylist(int index, String name, PreferenceScreen screen) {
        if (index == 2) {
            Preference p = screen.findPreference("pref_key_playlist_1");
            if (p != null)
                p.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist) + " 1");
        }

        final PlaylistPreference playlist = new PlaylistPreference(screen.getContext());

        playlist.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist) + (index == 1 ? "" : " " + index));
        playlist.setValue(name);
        playlist.setSummary(TextUtils.isEmpty(playlist.getDisplayName()) ? MainActivity.instance.getString(R.string.pref_general_summary_playlist) : playlist.getDisplayName());
        playlist.setKey("pref_key_playlist_" + index);
        // Order equals the number, e.g. playlist 3 gets order 3, below the EPG entries, whose
        // orders start after the playlists.
        playlist.setOrder(index - 1 + 1);
        playlist.setFolderListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(fragment.getActivity(), FilePicker.class);
                String url = playlist.getUrl();
                if (!TextUtils.isEmpty(url))
                    i.putExtra("startDir", url);
                i.putExtra("selectDir", false);
                i.putExtra("caller", playlist.getKey());
                // Request code of the file picker
                fragment.startActivityForResult(i, FilePicker.FILE_SELECT_CODE);
            }
        });

        PreferenceGroup category = (PreferenceGroup) screen.findPreference("pref_key_general_category");

        // Children from this position onward get their order raised by two.
        for (int i = index - 1 + 1; category != null && i < category.getPreferenceCount(); ++i)
            category.getPreference(i).setOrder(category.getPreference(i).getOrder() + 2);

        if (disabled)
            playlist.setEnabled(false);

        if (category != null)
            category.addPreference(playlist);
    }

    void loadPlaylists(PreferenceScreen screen) {
        int index = 1;
        String url;

        for (;;) {
            // Loading stops at the first number with a missing or empty value. With values for 1
            // and 2 but none for 3, entries 1 and 2 plus blank entry 3 are added, and any value
            // stored under 4 or later is not shown.
            url = MainActivity.preferences.getString("pref_key_playlist_" + (index), null);
            if (TextUtils.isEmpty(url))
                break;
            addPlaylist(index++, url, screen);
        }

        addPlaylist(index, null, screen);
    }
}
