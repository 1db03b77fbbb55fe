package com.valsano.perfectplayer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.ads.AdService;
import com.valsano.perfectplayer.billing.BillingService;
import com.valsano.perfectplayer.custom.ChannelCustoms;
import com.valsano.perfectplayer.player.PlayedUrlStore;
import com.valsano.perfectplayer.player.PlayerController;
import com.valsano.perfectplayer.settings.SettingsFragment;
import com.valsano.perfectplayer.settings.SettingsManager;
import com.valsano.perfectplayer.util.FullscreenHelper;
import com.valsano.perfectplayer.util.VideoContainer;
import com.valsano.remote.server.PprServer;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The launch activity: it holds the app's shared context and preferences, puts the video under
 * the main view (OsdView), and starts the player and the data updater. StartActivity brings it
 * back with an "Action" extra and a URI to open (a playlist) or play.
 */
public class MainActivity extends Activity {
    public static Context appContext = null;
    public static SharedPreferences preferences = null;
    public static MainActivity instance = null;

    OsdView osdView = null;
    /** Loads the playlists, EPG and logos in the background; the settings hand it their changes. */
    public DataUpdater updater = null;
    /** Hides the system bars. */
    FullscreenHelper fullscreen = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The statics are set first: OsdView and the settings read MainActivity.preferences and
        // MainActivity.instance, and OsdView is built a few lines below.
        instance = this;
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

        // What the start applies: the OSD size, the system's clock format, and the language
        // ("default": the system's) with its layout direction
        OsdView.sizeIndex = Integer.parseInt(preferences.getString("pref_key_font_size", "1"));
        OsdView.isTimeFormat24h = DateFormat.is24HourFormat(this);
        String language = preferences.getString("pref_key_language", "default");
        // The system's configuration gives the device locale even when this app's resources
        // already carry one chosen earlier.
        Locale locale = "default".equals(language) ? Resources.getSystem().getConfiguration().getLocales().get(0) : new Locale(language);
        Locale.setDefault(locale);
        // Both resource sets are updated because strings are read through the application context
        // and through the activity.
        for (Resources resources : new Resources[] { appContext.getResources(), getResources() }) {
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        OsdView.isRtlLayout = TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;

        ChannelCustoms.load();
        // Order matters here. The player comes before OsdView, whose constructor takes
        // MainActivity.player. setContentView comes before refreshSurface, which puts the video
        // container at index 0 of android.R.id.content, under the OSD.
        player = new PlayerController();
        osdView = new OsdView(this);
        setContentView(osdView);
        refreshSurface();
        player.setCallback(osdView);
        fullscreen = FullscreenHelper.create(this, osdView, 6);
        fullscreen.init();

        // While updater is still null, a playlist URI is only written to the preferences; the
        // updater started next is not asked for an extra update.
        handleIntent(getIntent());
        updater = new DataUpdater(osdView);
        updater.start();
        updateRemoteServer();
    }

    /** Runs the remote-control server's long tasks (discovery, its accept loop, each client). */
    private static final Executor remoteExecutor = Executors.newCachedThreadPool();

    /** The remote-control server runs while pref_key_enable_perfect_remote is set. */
    void updateRemoteServer() {
        if (preferences.getBoolean("pref_key_enable_perfect_remote", false))
            PprServer.start(appContext, remoteExecutor, Looper.getMainLooper(), new RemoteSource(osdView));
        else
            PprServer.stop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() then returns the newest intent, not the one the activity was created with.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * StartActivity's URI: a playlist (.m3u, .xspf) becomes the next playlist setting, as the
     * user would enter it, and is loaded; anything else is played.
     */
    private void handleIntent(Intent intent) {
        // Only StartActivity's intents carry the "Action" extra; a plain launch has no URI to
        // handle.
        Uri uri = intent != null && intent.hasExtra("Action") ? intent.getData() : null;
        if (uri == null) {
            return;
        }
        String url = uri.toString();
        // Lower-cased so ".M3U" matches too; a URI without a path gives "" and is played.
        String path = uri.getPath() != null ? uri.getPath().toLowerCase() : "";
        if (!path.endsWith(".m3u") && !path.endsWith(".xspf")) {
            osdView.playUrl(url);
            return;
        }
        // Finds the first free slot: slots run from 1 and the first empty one ends the list (with
        // 1 and 2 set, index becomes 3). A URL already stored as "url;..." is not added twice.
        int index = 1;
        for (String value; !TextUtils.isEmpty(value = preferences.getString("pref_key_playlist_" + index, null)); index++) {
            if (value.startsWith(url + ";")) {
                return;
            }
        }
        // Stored as "url;format;;0", the same ';' fields as the user's playlists (showPlaylists
        // reads field 2 as the name). commit() writes it before the updater is asked to read it.
        preferences.edit().putString("pref_key_playlist_" + index, url + ";" + getString(path.endsWith(".xspf") ?
                R.string.playlist_format_value_xspf : R.string.playlist_format_value_m3u) + ";;0").commit();
        if (updater != null) {
            updater.scheduleUpdate(true, true, false, false);
        }
    }

    // The video: a SurfaceView centred in a VideoContainer under the OSD, handed to the player
    public PlayerController player = null;
    private VideoContainer videoContainer = null;
    private SurfaceView videoSurface = null;

    /**
     * Puts a new video surface in place of the old one and hands it to the player (IjkPlayer needs
     * a fresh one after each reset).
     */
    public void refreshSurface() {
        // The container is made once; later calls only replace the SurfaceView inside it.
        if (videoContainer == null) {
            videoContainer = new VideoContainer(this);
            ((ViewGroup) findViewById(android.R.id.content)).addView(videoContainer, 0,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (videoSurface != null)
            videoContainer.removeView(videoSurface);
        videoSurface = new SurfaceView(this);
        videoContainer.addView(videoSurface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (player != null)
            player.setSurface(videoSurface);
    }

    /** Keys go to the OSD (while the settings show, to them); the back key closes what shows. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        }
        // While the settings fragment is on the back stack, the OSD gets no keys.
        return getFragmentManager().getBackStackEntryCount() == 0 && osdView.onKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * The back key: closes the settings screen (the fragments' back stack), else what the OSD
     * shows on top; with nothing open, asks whether to leave.
     */
    public void handleBackPress() {
        // popBackStackImmediate throws once the state is saved, so it is only tried before that.
        if (!getFragmentManager().isStateSaved() && getFragmentManager().popBackStackImmediate()) {
            return;
        }
        if (!osdView.goBack()) {
            osdView.showExitPrompt();
        }
    }

    /** Shows the ad (the data updater asks once it runs); the ad service is a stand-in here. */
    public void loadAd() {
        AdService.load(this);
    }

    // ---- The settings screen (settings/), shown over the main view; Back closes it.

    /** Whether the full version was bought (only the billing service's answer sets it). */
    public static boolean unlockedFullVersion = false;

    public void showSettings() {
        SettingsFragment settings = new SettingsFragment();
        // The settings report their changes to the updater that is current when they open.
        settings.setListener(updater);
        getFragmentManager().beginTransaction().add(android.R.id.content, settings, "settings")
                .addToBackStack(null).commit();
    }

    /** The settings' "unlock full version": asks the billing service for the purchase. */
    public void purchaseFullVersion() {
        BillingService.purchase(this, "full_version", paid -> {
            if (!paid)
                return;
            unlockedFullVersion = true;
            SettingsFragment settings = (SettingsFragment) getFragmentManager().findFragmentByTag("settings");
            if (settings != null)
                settings.applyFullVersionState();
        });
    }

    /**
     * Resets every setting to its default, and restores the backup (.ppbck) at backupPath unless it
     * is null, then restarts the screen. The updater is stopped first, since both replace its
     * files and database.
     */
    public void requestRestart(String backupPath) {
        // The listener is dropped before the pop, so closing the settings asks nothing of an
        // updater that is about to stop.
        Fragment settings = getFragmentManager().findFragmentByTag("settings");
        if (settings != null) {
            // Closed without asking for an update: the updater is stopping
            ((SettingsFragment) settings).setListener(null);
            getFragmentManager().popBackStackImmediate();
        }
        if (updater != null) {
            // join() waits for the updater to end before its files and database are deleted; an
            // interrupt only cuts the wait short.
            updater.requestStop(false);
            try {
                updater.join();
            } catch (InterruptedException ignored) {
            }
            updater = null;
        }
        // The player too: it keeps the last channel, the volume and the played URLs as it stops
        shutdown();
        // commit() finishes before the files go and recreate() reads the preferences again.
        preferences.edit().clear().commit();
        for (String name : fileList())
            deleteFile(name);
        // The EPG database is deleted by name.
        deleteDatabase("epg.db");
        if (backupPath != null)
            new SettingsManager().importSettings(backupPath);
        // recreate() runs onCreate again on the cleared (or imported) settings.
        recreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        osdView.setFullscreen(true);
    }

    /** Leaving, the channels' customisations and the played URLs are saved, and the rest stops. */
    @Override
    protected void onPause() {
        // Only a finishing activity saves and shuts down; a recreate also passes here, but
        // shutdown's null checks make the second call from onDestroy harmless.
        if (isFinishing()) {
            ChannelCustoms.save();
            PlayedUrlStore.save();
            shutdown();
        }
        super.onPause();
    }

    /** Leaving the screen without finishing, the playback stops unless pref_key_playback_in_background is set. */
    @Override
    protected void onStop() {
        // A finishing activity is already shut down in onPause.
        if (!isFinishing() && player != null && !preferences.getBoolean("pref_key_playback_in_background", false)) {
            player.stop(); // the stop key's call
        }
        super.onStop();
    }

    /** Stops the updater, the player (once) and the remote-control server. */
    private void shutdown() {
        PprServer.stop();
        if (updater != null) {
            updater.requestStop(false);
            updater = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        shutdown();
        // A newer MainActivity may already hold instance; only this one's reference is cleared.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
