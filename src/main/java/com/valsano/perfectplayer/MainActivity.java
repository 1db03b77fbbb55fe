package com.valsano.perfectplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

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
