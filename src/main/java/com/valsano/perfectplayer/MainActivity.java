package com.valsano.perfectplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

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

    /**
     * The activity's back handling (the remote's rewind key asks for it).
     */
    public void handleBackPress() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
