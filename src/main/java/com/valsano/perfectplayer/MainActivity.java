package com.valsano.perfectplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.valsano.perfectplayer.player.PlayerController;
import com.valsano.perfectplayer.util.VideoContainer;

import com.valsano.perfectplayer.ads.AdService;

import android.app.Fragment;

import com.valsano.perfectplayer.billing.BillingService;
import com.valsano.perfectplayer.settings.SettingsFragment;
import com.valsano.perfectplayer.settings.SettingsManager;

/**
 * The launch activity: it holds the app's shared context and preferences and shows the main view.
 */
public class MainActivity extends Activity {
    public static Context appContext = null;
    public static SharedPreferences preferences = null;
    public static MainActivity instance = null;

    private OsdView osdView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

        osdView = new OsdView(this);
        setContentView(osdView);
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

    /**
     * The activity's back handling (the remote's rewind key asks for it).
     */
    public void handleBackPress() {
        onBackPressed();
    }

    /** Shows the ad (the data updater asks once it runs); the ad service is a stand-in here. */
    public void loadAd() {
        AdService.load(this);
    }

    // ---- The settings screen (settings/), shown over the main view; Back closes it.

    /** Whether the full version was bought (only the billing service's answer sets it). */
    public static boolean unlockedFullVersion = false;

    /** The data updater that the settings ask for updates (the main screen starts it). */
    public DataUpdater updater = null;

    public void showSettings() {
        SettingsFragment settings = new SettingsFragment();
        settings.setListener(updater);
        getFragmentManager().beginTransaction().add(android.R.id.content, settings, "settings")
                .addToBackStack(null).commit();
    }

    /** Back closes the settings screen first (the fragments' back stack). */
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().isStateSaved() && getFragmentManager().popBackStackImmediate())
            return;
        super.onBackPressed();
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
        Fragment settings = getFragmentManager().findFragmentByTag("settings");
        if (settings != null) {
            // Closed without asking for an update: the updater is stopping
            ((SettingsFragment) settings).setListener(null);
            getFragmentManager().popBackStackImmediate();
        }
        if (updater != null) {
            updater.requestStop(false);
            try {
                updater.join();
            } catch (InterruptedException ignored) {
            }
            updater = null;
        }
        preferences.edit().clear().commit();
        for (String name : fileList())
            deleteFile(name);
        deleteDatabase("epg.db");
        if (backupPath != null)
            new SettingsManager().importSettings(backupPath);
        recreate();
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
