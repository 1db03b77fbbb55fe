/*
 * Runs the app's settings screen: onCreate inflates the preference tree, fills summaries, wires
 * folder and file pickers, and enables or disables controls. While the fragment is resumed, it
 * listens for shared-preference changes. Each handled change updates the affected summary, keeps
 * the three assignment modes mutually exclusive, grows or shrinks the playlist entries, or raises
 * one of several flags. Picker results return through onActivityResult and are routed by the
 * caller preference key. When the fragment detaches, the collected flags go to the DataUpdater
 * listener, which reloads data, resets channel flags or shows a restart notice.
 */
package com.valsano.perfectplayer.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.DataUpdater;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.util.FilePicker;
import com.valsano.perfectplayer.util.ImageLoader;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set when a change needs data sources reloaded; onDetach then schedules an update, and this
     * takes precedence over refreshChannelsFlag.
     */
    private boolean reloadRequested = false;
    /**
     * Passed as the third argument of scheduleUpdate in onDetach and cleared in onCreate.
     */
    private boolean skipEpgCompare = false;
    /**
     * Set by changes that take effect only after an app restart (plugins folder, config, theme,
     * language, font size); onDetach then posts a single notice.
     */
    private boolean showRestartNotice = false;
    /**
     * Set when an assignment mode changes without a reload; onDetach calls resetFlags only if no
     * reload was requested.
     */
    private boolean refreshChannelsFlag = false;
    /**
     * Set by the remote and group-folder toggles and reported to onSettingsClosed.
     */
    private boolean remoteChanged = false;
    /**
     * Set when the clock font size or position changes and reported to onSettingsClosed.
     */
    private boolean clockChanged = false;

    /**
     * Receives the outcome when the screen closes. If it is still null when onCreate runs, no
     * control is disabled for pending work and nothing is reported on detach.
     */
    private DataUpdater listener = null;

    /**
     * Created in onCreate and used by the change handler to add or remove playlist entries. The
     * change listener is registered only in onResume, so it runs after this is set.
     */
    private PlaylistManager playlistPrefs = null;

    /**
     * Kept in fields so the folder-button handlers can read the current text each time the picker
     * opens.
     */
    private EditTextAndButtonPreference logosDirPreference = null;
    private EditTextAndButtonPreference pluginsDirPreference = null;

    /**
     * Refreshes both clock list summaries to their selected entry and enables or disables the two
     * lists together.
     */
    private void setClockPreferencesEnabled(boolean enable) {
        ListPreference clockFontSize = (ListPreference) findPreference("pref_key_clock_font_size");
        clockFontSize.setSummary(clockFontSize.getEntry());
        clockFontSize.setEnabled(enable);

        ListPreference clockPosition = (ListPreference) findPreference("pref_key_clock_position");
        clockPosition.setSummary(clockPosition.getEntry());
        clockPosition.setEnabled(enable);
    }

    /**
     * Disables the unlock item and enables play-last-channel-at-startup. The null checks let it
     * run even when either item cannot be found in the current preference tree.
     */
    public void applyFullVersionState() {
        Preference preferenceUnlock = findPreference("pref_key_unlock_full_version");
        if (preferenceUnlock != null) {
            preferenceUnlock.setEnabled(false);
        }

        Preference playAtStartupPreference = findPreference("pref_key_play_last_channel_at_startup");
        if (playAtStartupPreference != null) {
            playAtStartupPreference.setEnabled(true);
        }
    }

    public void setListener(DataUpdater updaterObject) {
        listener = updaterObject;
    }

    /**
     * Package-private hook that marks a reload for onDetach.
     */
    void requestReload() {
        reloadRequested = true;
    }

    /** EpgManager saved the EPG entries: the next update reads them. */
    void onEpgChanged() {
        reloadRequested = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every picker started here uses the same request code, so the caller extra decides where
        // the result goes; a cancelled pick changes nothing.
        if (requestCode == FilePicker.FILE_SELECT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                String chosenDir = (String) bundle.get("chosenDir");
                String caller = (String) bundle.get("caller");
                // The custom preference types are tested first. The backup and restore keys are
                // matched by string only when their preference is none of those types; restore
                // passes the chosen file to requestRestart, while the reset dialog passes null.
                Preference preference = findPreference(caller);
                if (preference instanceof EditTextAndButtonPreference) {
                    // handle preference results from directory picker
                    EditTextAndButtonPreference etb = (EditTextAndButtonPreference) preference;
                    // For the logos and plugins folders, the chosen path is written into the
                    // inline text field.
                    etb.getTextField().setText(chosenDir);
                } else if (preference instanceof EpgPreference) {
                    // handle preference results from file picker
                    EpgPreference epgPreference = (EpgPreference) preference;
                    epgPreference.setUrlText(chosenDir);
                } else if (preference instanceof PlaylistPreference) {
                    // handle preference results from file picker
                    PlaylistPreference playlistPreference = (PlaylistPreference) preference;
                    playlistPreference.setUrlText(chosenDir);
                } else if ("pref_key_backup_settings".equals(caller)) {
                    // handle export settings results
                    SettingsManager sm = new SettingsManager();
                    // Export writes into the chosen directory and reports the result with a short
                    // toast.
                    if (sm.exportSettings(chosenDir)) {
                        Toast.makeText(MainActivity.appContext, R.string.text_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.appContext, R.string.text_failure, Toast.LENGTH_SHORT).show();
                    }
                } else if ("pref_key_restore_settings".equals(caller)) {
                    // handle import settings results
                    MainActivity.instance.requestRestart(chosenDir);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialization
        reloadRequested = false;
        // Together with reloadRequested above, every pending-action flag is cleared, so a new
        // creation of this fragment starts with nothing to report in onDetach.
        skipEpgCompare = false;
        showRestartNotice = false;
        refreshChannelsFlag = false;
        remoteChanged = false;
        clockChanged = false;

        // Evaluated once. While the listener reports pending work, the controls that change data
        // sources stay disabled for this whole session, even if the work finishes while the screen
        // is open.
        boolean hasPendingTasks = (listener != null && listener.hasPendingWork());

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Display summary of the IPTV data server
        EditTextPreference serverUrlPreference = (EditTextPreference) findPreference("pref_key_iptv_data_server");
        // Shows the server text, or a hint string when the text is null or empty.
        String val = serverUrlPreference.getText() != null && serverUrlPreference.getText().length() > 0 ?
                serverUrlPreference.getText() : MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server);
        serverUrlPreference.setSummary(val);

        if (hasPendingTasks) {
            serverUrlPreference.setEnabled(false);
        }
        // Display Summary of logos path
        logosDirPreference = (EditTextAndButtonPreference) findPreference("pref_key_logos_dir");
        logosDirPreference.setSummary(logosDirPreference.getValue());

        // With pending work, the logos folder is disabled and gets no picker handler; its folder
        // icon is still set below.
        if (hasPendingTasks) {
            logosDirPreference.setEnabled(false);
        } else {
            // Attach button to ask where the logos dir is
            logosDirPreference.getButton().setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), FilePicker.class); // Intent for FilePicker Activity
                String dir = logosDirPreference.getTextField().getText().toString();
                // An empty field leaves startDir unset.
                if (dir.length() > 0) { // if there is a path, set startDir extra
                    intent.putExtra("startDir", dir);
                }
                intent.putExtra("selectDir", true); // This indicates that we want to select a directory and not a file.
                // The caller key comes back with the result and routes the path to this preference
                // in onActivityResult.
                intent.putExtra("caller", logosDirPreference.getKey());
                startActivityForResult(intent, FilePicker.FILE_SELECT_CODE); // For when the activity closes
            });
        }
        logosDirPreference.getButton().setImageResource(R.drawable.ic_folder2);

        // Attach button to ask to select the plugins dir
        pluginsDirPreference = (EditTextAndButtonPreference) findPreference("pref_key_plugins_dir");
        pluginsDirPreference.setSummary(pluginsDirPreference.getValue());
        // Unlike the logos folder, the plugins folder button is attached even while work is
        // pending.
        pluginsDirPreference.getButton().setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), FilePicker.class); // Intent for FilePicker Activity
            String dir = pluginsDirPreference.getTextField().getText().toString();
            if (dir.length() > 0) { // if there is a path, set startDir extra
                intent.putExtra("startDir", dir);
            }
            intent.putExtra("selectDir", true); // This indicates that we want to select a directory and not a file.
            intent.putExtra("caller", pluginsDirPreference.getKey());
            startActivityForResult(intent, FilePicker.FILE_SELECT_CODE); // For when the activity closes
        });
        pluginsDirPreference.getButton().setImageResource(R.drawable.ic_folder2);

        UDPXYPreference udpxyPreference = (UDPXYPreference) findPreference("pref_key_udpxy_server");
        // Falls back to a hint when the value is null or empty.
        udpxyPreference.setSummary(TextUtils.isEmpty(udpxyPreference.getValue()) ?
            MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) :
            udpxyPreference.getValue());

        ListPreference languagePreference = (ListPreference) findPreference("pref_key_language");
        languagePreference.setSummary(languagePreference.getEntry());

        ListPreference themePreference = (ListPreference) findPreference("pref_key_theme");
        themePreference.setSummary(themePreference.getEntry());

        ListPreference fontSizePreference = (ListPreference) findPreference("pref_key_font_size");
        fontSizePreference.setSummary(fontSizePreference.getEntry());

        // enable/disable clock related controls
        CheckBoxPreference preference = (CheckBoxPreference) findPreference("pref_key_show_clock");
        // The clock lists start enabled only if the clock is shown; the show-clock case in the
        // change handler keeps them in sync afterwards.
        setClockPreferencesEnabled(preference.isChecked());

        // show the currently selected decoder
        ListPreference decoderPreference = (ListPreference) findPreference("pref_key_decoder");
        decoderPreference.setSummary(decoderPreference.getEntry());

        // show User Agent
        EditTextPreference uaPreference = (EditTextPreference) findPreference("pref_key_user_agent");
        uaPreference.setSummary(uaPreference.getText());

        // enable "play last channel at startup" only in the full version
        CheckBoxPreference playAtStartupPreference = (CheckBoxPreference) findPreference("pref_key_play_last_channel_at_startup");
        // Disabled here unless the full version is unlocked; applyFullVersionState can enable it
        // later.
        playAtStartupPreference.setEnabled(MainActivity.unlockedFullVersion);

        // These checkboxes must be disabled
        if (hasPendingTasks) {
            // These four settings change how channels are assigned, so they are locked while
            // updates are pending.
            findPreference("pref_key_epgs_assign_mode").setEnabled(false);
            findPreference("pref_key_download_supposed_logos").setEnabled(false);
            findPreference("pref_key_logos_assign_mode").setEnabled(false);
            findPreference("pref_key_groups_management_mode").setEnabled(false);
        }

        // settings backup
        Preference preferenceBackupSettings = findPreference("pref_key_backup_settings");
        // Backup asks the picker for a directory; the export runs in onActivityResult.
        preferenceBackupSettings.setOnPreferenceClickListener(preference1 -> {
            Intent intent = new Intent(getActivity(), FilePicker.class); // Intent for FilePicker Activity
            intent.putExtra("selectDir", true); // This indicates that we want to select a directory and not a file.
            intent.putExtra("caller", "pref_key_backup_settings");
            startActivityForResult(intent, FilePicker.FILE_SELECT_CODE); // For when the activity closes
            return true;
        });

        // settings restore
        Preference preferenceRestoreSettings = findPreference("pref_key_restore_settings");
        preferenceRestoreSettings.setOnPreferenceClickListener(preference2 -> {
            Intent intent = new Intent(getActivity(), FilePicker.class); // Intent for FilePicker Activity
            intent.putExtra("selectDir", false); // This indicates that we want to select a file and not a directory.
            // Restore asks for a single file, limited to the backup extension.
            intent.putExtra("filterExt", ".ppbck");
            intent.putExtra("caller", "pref_key_restore_settings");
            startActivityForResult(intent, FilePicker.FILE_SELECT_CODE); // For when the activity closes
            return true;
        });

        // revert to default settings
        Preference preferenceResetSettings = findPreference("pref_key_reset_to_defaults");
        preferenceResetSettings.setOnPreferenceClickListener(preference3 -> {
            // Yes asks MainActivity to restart with no settings file; No only closes the dialog.
            new AlertDialog.Builder(getActivity().getWindow().getContext())
                .setTitle(MainActivity.appContext.getString(R.string.pref_defaults_title_reset_to_defaults))
                .setMessage(MainActivity.appContext.getString(R.string.pref_defaults_confirm_question_reset_to_defaults))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(MainActivity.appContext.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.instance.requestRestart(null);
                    }
                }).setNegativeButton(MainActivity.appContext.getString(R.string.text_no), null).show();
            return true;
        });

        // full version unlock
        Preference tempPreference = new Preference(getActivity());
        tempPreference.setTitle(MainActivity.appContext.getString(R.string.pref_title_unlock_full_version));
        tempPreference.setKey("pref_key_unlock_full_version");
        getPreferenceScreen().addPreference(tempPreference);
        // Once unlocked, the item stays visible but disabled, with no click handler.
        if (MainActivity.unlockedFullVersion) {
            tempPreference.setEnabled(false);
        } else {
            tempPreference.setOnPreferenceClickListener(preference4 -> {
                MainActivity.instance.purchaseFullVersion();
                return true;
            });
        }

        // if not reviewed, then check when showed first time
        if (MainActivity.preferences.getLong("pref_key_last_app_reviewed", 0) == 0) {
            long firstTimeShowed = MainActivity.preferences.getLong("pref_key_first_settings_showed", 0);
            long timeNow = System.currentTimeMillis();

            // The first opening only records the time, so the review item never appears then.
            if (firstTimeShowed == 0) { // not showed at all?
                // save the time
                SharedPreferences.Editor editor = MainActivity.preferences.edit();
                editor.putLong("pref_key_first_settings_showed", timeNow);
                editor.apply();
            } else if (timeNow > firstTimeShowed + 2 * 24 * 60 * 60 * 1000) { // at least two days past?
                Preference reviewPreference = new Preference(getActivity());
                reviewPreference.setTitle(MainActivity.appContext.getString(R.string.pref_title_leave_a_review));
                getPreferenceScreen().addPreference(reviewPreference);

                // open the store page if the user presses this preference
                reviewPreference.setOnPreferenceClickListener(preference5 -> {
                    final String appPackageName = MainActivity.instance.getPackageName();
                    // Tries the store app's URI first and opens the web page if no activity
                    // handles it.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }

                    // app reviewed
                    reviewPreference.setEnabled(false);
                    // Recording the review time disables the item now. Because the stored value is
                    // no longer zero, the item is never added in later sessions.
                    SharedPreferences.Editor editor = MainActivity.preferences.edit();
                    editor.putLong("pref_key_last_app_reviewed", System.currentTimeMillis());
                    editor.apply();
                    return true;
                });
            }
        }

        // manage Playlist sources
        playlistPrefs = new PlaylistManager(this, hasPendingTasks);
        // Playlist and EPG entries are added last, so they follow every item above; both managers
        // receive hasPendingTasks.
        playlistPrefs.loadPlaylists(this.getPreferenceScreen());

        // manage EPG sources
        EpgManager epgPrefs = new EpgManager(this, this.getPreferenceScreen(), hasPendingTasks);
        epgPrefs.loadEpgs();
    }

    // overriding onCreateView to force the preferences background color to black
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            // 0xFF000000 is opaque black in ARGB.
            v.setBackgroundColor(0xFF000000);
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The listener first learns about remote and clock changes. A reload request then wins
        // over a plain channel-flag reset, and the restart notice is independent of both.
        if (listener != null) {
            listener.onSettingsClosed(remoteChanged, clockChanged);
            if (reloadRequested) {
                listener.scheduleUpdate(true, false, skipEpgCompare, false);
            } else if (refreshChannelsFlag) {
                listener.resetFlags();
            }
            if (showRestartNotice) {
                listener.postMessage(MainActivity.appContext.getString(R.string.text_info), MainActivity.appContext.getString(R.string.text_need_restart), 6, 5000);
            }
        }
    }

    @Override
    public void onPause() {
        // Unregistering while paused means changes written while the screen is hidden are not
        // handled here; onResume registers the listener again.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // The checked-state keys share the playlist prefix, so they must be filtered out before
        // the prefix test below. Otherwise they would be cast and handled as playlist entries. A
        // null key is ignored as well.
        if (key == null || key.indexOf("pref_key_playlist_checked_") == 0) { // ignore these events
            return;
        }

        // check for shared preferences to update their summary:
        if (key.indexOf("pref_key_playlist_") == 0) {

            // Rebuild the playlist list if needed
            PlaylistPreference playlistPreference = (PlaylistPreference) findPreference(key);
            // The summary shows the entry's display name, or a placeholder string when it is
            // empty.
            String url = playlistPreference.getDisplayName();
            playlistPreference.setSummary(TextUtils.isEmpty(url) ?
                    MainActivity.appContext.getString(R.string.pref_general_summary_epg) : url);

            // Parse the ID and create a new playlist if needed or delete it
            try {
                // Read the ID to extract id number
                int id = Integer.parseInt(key.substring(18));
                // If preference is not empty and the next is not shown then we must show it
                if (!TextUtils.isEmpty(url)) {
                    // "pref_key_playlist_" is 18 characters long, so key pref_key_playlist_3 gives
                    // id 3. Filling entry 3 makes sure entry 4 exists as the next empty slot.
                    // Clearing entry 3 while entry 4 is shown calls removePlaylist(3). A
                    // non-numeric suffix throws NumberFormatException, which skips all of this.
                    if (findPreference("pref_key_playlist_" + (id + 1)) == null) {
                        playlistPrefs.addPlaylist(id + 1, null, this.getPreferenceScreen());
                    }
                    reloadRequested = true;
                } else {
                    // If preference is empty but the next is shown then we must remove it
                    if (findPreference("pref_key_playlist_" + (id + 1)) != null) {
                        // Clearing an entry when the next one is not shown changes nothing and
                        // requests no reload.
                        playlistPrefs.removePlaylist(id, this.getPreferenceScreen());
                        reloadRequested = true;
                    }
                }
            } catch (NumberFormatException ignored) {
            }
        } else {

            switch (key) {
                case "pref_key_iptv_data_server":
                    // Enable Edit texts to remove spaces at the end and beginning of their content
                    EditTextPreference serverUrlPreference = (EditTextPreference) findPreference(key);
                    // The character class [\n|\t] removes every newline, tab and '|' character,
                    // and trim then strips leading and trailing whitespace. A null text stays
                    // null.
                    String url = (serverUrlPreference.getText() != null) ?
                            serverUrlPreference.getText().replaceAll("[\n|\t]", "").trim() : null;

                    // If cleaning changed the text, storing it fires this method again for the
                    // same key; that second pass leaves the text unchanged.
                    serverUrlPreference.setText(url);
                    serverUrlPreference.setSummary(url != null && url.length() > 0 ? url : MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));
                    reloadRequested = true;
                    break;
                case "pref_key_epgs_assign_mode":
                    CheckBoxPreference epgsAssignMode = (CheckBoxPreference) findPreference(key);
                    // The three assignment modes exclude one another. Unchecking the others fires
                    // their own change events: for example, checking logos mode while EPG mode is
                    // on unchecks EPG mode, and that event sets reloadRequested.
                    if (epgsAssignMode.isChecked()) {
                        CheckBoxPreference preferenceLogos = (CheckBoxPreference) findPreference("pref_key_logos_assign_mode");
                        preferenceLogos.setChecked(false);

                        CheckBoxPreference groups = (CheckBoxPreference) findPreference("pref_key_groups_management_mode");
                        groups.setChecked(false);

                        // Entering EPG mode only needs channel flags refreshed; leaving it needs a
                        // reload.
                        refreshChannelsFlag = true;
                    } else {
                        reloadRequested = true;
                    }
                    break;
                case "pref_key_download_supposed_logos":
                    reloadRequested = true;
                    break;
                case "pref_key_logos_dir":
                    // Enable Edit texts to remove spaces at the end and beginning of their content
                    EditTextAndButtonPreference logoUrlPreference = (EditTextAndButtonPreference) findPreference(key);
                    // Cleaned in the same way as the server address; the summary shows the cleaned
                    // path.
                    String logosUrl = (logoUrlPreference.getValue() != null) ? logoUrlPreference.getValue().replaceAll("[\n|\t]", "").trim() : null;
                    logoUrlPreference.setValue(logosUrl);
                    logoUrlPreference.setSummary(logosUrl);
                    reloadRequested = true;
                    break;
                case "pref_key_logos_assign_mode":
                    CheckBoxPreference logosAssignMode = (CheckBoxPreference) findPreference(key);
                    if (logosAssignMode.isChecked()) {
                        CheckBoxPreference epgs = (CheckBoxPreference) findPreference("pref_key_epgs_assign_mode");
                        epgs.setChecked(false);

                        CheckBoxPreference groups = (CheckBoxPreference) findPreference("pref_key_groups_management_mode");
                        groups.setChecked(false);
                    }
                    // Logos mode sets refreshChannelsFlag whether it was checked or unchecked.
                    refreshChannelsFlag = true;
                    break;
                case "pref_key_plugins_dir":
                    // Enable Edit texts to remove spaces at the end and beginning of their content
                    EditTextAndButtonPreference pluginsUrlPreference = (EditTextAndButtonPreference) findPreference(key);
                    String pluginsUrl = (pluginsUrlPreference.getValue() != null) ? pluginsUrlPreference.getValue().replaceAll("[\n|\t]", "").trim() : null;
                    pluginsUrlPreference.setValue(pluginsUrl);
                    pluginsUrlPreference.setSummary(pluginsUrl);
                    // The new plugins folder is used only after a restart.
                    showRestartNotice = true; // restart needed
                    break;
                case "pref_key_groups_management_mode":
                    CheckBoxPreference groupsManagementMode = (CheckBoxPreference) findPreference(key);
                    if (groupsManagementMode.isChecked()) {
                        CheckBoxPreference epgs = (CheckBoxPreference) findPreference("pref_key_epgs_assign_mode");
                        epgs.setChecked(false);

                        CheckBoxPreference logos = (CheckBoxPreference) findPreference("pref_key_logos_assign_mode");
                        logos.setChecked(false);
                    }
                    refreshChannelsFlag = true;
                    break;
                case "pref_key_udpxy_server":
                    UDPXYPreference udpxyPreference = (UDPXYPreference) findPreference(key);
                    // Only the summary changes; no reload or restart flag is set.
                    String value = udpxyPreference.getValue();
                    udpxyPreference.setSummary(TextUtils.isEmpty(value) ?
                            MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) : value);
                    break;
                case "pref_key_config":
                    ListPreference configPreference = (ListPreference) findPreference(key);
                    if (configPreference != null) {
                        // If no config preference is found, the summary update is skipped, but the
                        // restart notice is still set.
                        configPreference.setSummary(configPreference.getEntry());
                    }
                    showRestartNotice = true;
                    break;
                case "pref_key_theme":
                    // A theme change also empties the image cache, then falls through to share the
                    // summary update and restart notice with language and font size.
                    ImageLoader.clearCache();
                    // falls through
                case "pref_key_language":
                case "pref_key_font_size":
                    // Despite its name, this variable holds whichever of the three lists changed.
                    ListPreference languagePreference = (ListPreference) findPreference(key);
                    if (languagePreference != null) {
                        languagePreference.setSummary(languagePreference.getEntry());
                    }
                    showRestartNotice = true;
                    break;
                case "pref_key_decoder":
                    ListPreference decoderPreference = (ListPreference) findPreference(key);
                    if (decoderPreference != null) {
                        decoderPreference.setSummary(decoderPreference.getEntry());
                    }
                    break;
                case "pref_key_clock_font_size":
                case "pref_key_clock_position":
                    // Flagged before the lookup, so the change is reported even if no preference
                    // is found.
                    clockChanged = true;
                    ListPreference clockPreference = (ListPreference) findPreference(key);
                    if (clockPreference != null) {
                        clockPreference.setSummary(clockPreference.getEntry());
                    }
                    break;
                case "pref_key_enable_perfect_remote":
                case "pref_key_show_channels_groups_as_folders":
                    // Both toggles only mark remoteChanged for onSettingsClosed.
                    remoteChanged = true;
                    break;
                case "pref_key_pin":
                    // Resets the last PIN entry time that OsdView keeps to 0.
                    OsdView.lastPinTime = 0;
                    break;
                case "pref_key_show_clock":
                    CheckBoxPreference cb = (CheckBoxPreference) findPreference(key);
                    // Toggling the clock only enables or disables its two lists; it does not set
                    // clockChanged.
                    setClockPreferencesEnabled(cb.isChecked());
                    break;
                case "pref_key_user_agent":
                    // Enable Edit texts to remove spaces at the end and beginning of their content
                    EditTextPreference uaPreference = (EditTextPreference) findPreference(key);
                    // Cleaned like the other text fields; the summary shows the cleaned user
                    // agent.
                    String ua = (uaPreference.getText() != null) ? uaPreference.getText().replaceAll("[\n|\t]", "").trim() : null;
                    uaPreference.setText(ua);
                    uaPreference.setSummary(ua);
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getView is null when onCreateView returned no view. Otherwise, input focus moves to the
        // root view each time the fragment starts.
        View view = getView();

        if (view != null) {
            view.requestFocus();
        }
    }

}
