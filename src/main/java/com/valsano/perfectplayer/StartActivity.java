/*
 * Works as a relay: once created, the activity finishes itself and starts the package's launch
 * intent, marked with an "Action" extra and carrying over the data URI it was opened with.
 */
package com.valsano.perfectplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StartActivity extends Activity {
    private void restartApp() {
        finish();

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        // Without a launcher activity there is no intent, and the activity just closes.
        if (intent != null) {
            intent.putExtra("Action", "StartActivity");
            intent.setData(getIntent().getData());
            startActivity(intent);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restartApp();
    }
}
