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

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
