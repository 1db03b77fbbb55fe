/*
 * Builds and maintains the numbered EPG source entries of the settings screen, placed after the
 * playlist entries in the general category. The constructor loads the sources from the database
 * once. loadEpgs then adds one EpgPreference per source plus a trailing blank entry. The entry
 * dialogs call back into addEpg, removeEpg and refresh, which keep the keys pref_key_epg_1..n
 * contiguous and offset each entry's order by the playlist count. Removal moves sources up through
 * the preferences, rewrites their numbers in the database and deletes the removed record on a
 * background task.
 */
package com.valsano.perfectplayer.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.DataUpdater;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.util.FilePicker;

import java.util.ArrayList;

public class EpgManager {

    private SettingsFragment fragment = null;
    private boolean disabled = false;
    private PreferenceScreen screen = null;
    /**
     * Only read by loadEpgs; it is not kept in step with later adds or removes.
     */
    private ArrayList<EpgSource> epgList = null;

    EpgManager(SettingsFragment fragment, PreferenceScreen screen, boolean disabled) {
        this.fragment = fragment;
        this.screen = screen;
        this.disabled = disabled;

        epgList = DataUpdater.database.loadSources(2);
    }

    /**
     * The search starts at 2, so it returns 2 both when there are no playlist entries and when
     * only pref_key_playlist_1 exists; with playlists 1..3 present it returns 4.
     */
    private int nextPlaylistNumber() {
        int index = 1;
        // First playlist number from 2 on that has no preference; EPG entries are ordered after the playlists
        while (screen.findPreference("pref_key_playlist_" + (++index)) != null);
        return index;
    }

    /**
     * Each source is placed by its stored number, so the numbers are expected to run 1..size;
     * three sources give a blank pref_key_epg_4.
     */
    void loadEpgs() {
        for (EpgSource epg : epgList)
            addEpg(epg.number, epg);
        addEpg(epgList.size() + 1, null);
    }

    /**
     * Removes the EPG entry at the specified position, shifts all following entries up and deletes the record
     * in the background.
     * @param index - which entry has to be removed
     * @param id - id of EpgSource record in DB
     */
    void removeEpg(int index, long id) {
        // This is computed before any preference is removed, so the offset matches the one addEpg
        // used.
        int deltaIndex = nextPlaylistNumber();

        Preference e1, e2;
        // Each following entry's source moves up one slot and its stored number and key are
        // decremented to match, until the last entry.
        for (;;) {
            e1 = screen.findPreference("pref_key_epg_" + index);
            e2 = screen.findPreference("pref_key_epg_" + (index + 1));
            // Example: entries 1 (A), 2 (B) and blank 3, remove 1. Entry 1 gets B renumbered to 1
            // and entry 2 gets null. The loop then stops at 3, with e1 on the last entry.
            if (e1 == null || e2 == null)
                break;
            EpgSource epgInfo = ((EpgPreference) e2).getEpgInfo();
            if (epgInfo != null) {
                --epgInfo.number;
                epgInfo.key = Integer.toString(epgInfo.number);
                DataUpdater.database.updateEpgSource(epgInfo);
            }
            ((EpgPreference) e1).setEpgInfo(epgInfo);
            ++index;
        }

        // e1 is now the last entry, whose content has already moved up, so its preference is the
        // one dropped; e1 is null only if no entry had the starting key.
        if (e1 != null) {
            PreferenceGroup category = (PreferenceGroup) screen.findPreference("pref_key_general_category");
            category.removePreference(e1);

            // Children from the removed entry's former position onward have their order lowered by
            // one to close the gap.
            int startIndex = index - 1 + deltaIndex;
            for (int i = startIndex; i < category.getPreferenceCount(); ++i)
                category.getPreference(i).setOrder(category.getPreference(i).getOrder() - 1);

            // index is the removed last number, so 2 means only entry 1 remains, and it loses its
            // numeric suffix.
            if (index == 2) {
                Preference e = screen.findPreference("pref_key_epg_1");
                if (e != null)
                    e.setTitle(MainActivity.instance.getString(R.string.pref_general_title_epg));
            }
        }

        // The database delete runs only after the preferences are updated; the task's
        // non-cancelable progress dialog stays up until the delete ends.
        new DeleteEpgTask(id).execute();
    }

    void addEpg(int index, EpgSource epgInfo) {
        if (index == 2) {
            Preference e = screen.findPreference("pref_key_epg_1");
            if (e != null)
                e.setTitle(MainActivity.instance.getString(R.string.pref_general_title_epg) + " 1");
        }

        int deltaIndex = nextPlaylistNumber();

        final EpgPreference epgPref = new EpgPreference(screen.getContext());

        epgPref.setManager(this);
        epgPref.setTitle(MainActivity.instance.getString(R.string.pref_general_title_epg) + (index == 1 ? "" : " " + index));
        epgPref.setEpgInfo(epgInfo);
        epgPref.setKey("pref_key_epg_" + index);
        // Order is the playlist offset plus index - 1: with playlists 1..3 (deltaIndex 4), entry 2
        // gets order 5.
        int startIndex = index - 1 + deltaIndex;
        epgPref.setOrder(startIndex);
        epgPref.setFolderListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(fragment.getActivity(), FilePicker.class);
                String adr = epgPref.getEpgInfo() == null ? null : epgPref.getEpgInfo().url;
                if (!TextUtils.isEmpty(adr))
                    i.putExtra("startDir", adr);
                i.putExtra("selectDir", false);
                i.putExtra("caller", epgPref.getKey());
                // Request code of the file picker
                fragment.startActivityForResult(i, FilePicker.FILE_SELECT_CODE);
            }
        });

        PreferenceGroup category = (PreferenceGroup) screen.findPreference("pref_key_general_category");
        // Existing children at and after this position move one place down so the new entry can
        // take startIndex; a missing category skips both the shift and the add.
        startIndex = index - 1 + deltaIndex;
        for (int i = startIndex; category != null && i < category.getPreferenceCount(); ++i)
            category.getPreference(i).setOrder(category.getPreference(i).getOrder() + 1);

        if (disabled)
            epgPref.setEnabled(false);

        if (category != null)
            category.addPreference(epgPref);
    }

    void refresh() { fragment.onEpgChanged(); }

    /**
     * Deletes one source record off the UI thread, with a progress dialog shown from construction
     * until onPostExecute.
     */
    private class DeleteEpgTask extends AsyncTask<Void, Void, Void> {

        private long epgId = 0;
        private ProgressDialog progressDialog = null;

        public DeleteEpgTask(long epgId) {
            this.epgId = epgId;

            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setMessage(MainActivity.instance.getString(R.string.text_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DataUpdater.database.deleteEpgSource(epgId);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
        }
    }
}
