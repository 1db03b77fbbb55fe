package com.valsano.perfectplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The app's start (README): stores the playlist given first in -Dstart.args (a file or a URL) as
 * the first playlist setting, as a user would enter it, launches MainActivity as the launcher
 * does, keeps the main looper running and the window drawing, delivers the Android key names
 * that follow in order (a name ending in '+' held, as MENU+ for the options menu), and writes
 * the window to target/app.png. Robolectric's MediaPlayer plays every stream: files (.mp4,
 * .mkv, .avi) for 10 minutes, anything else as if endless. Not a test: surefire runs it only when
 * asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppRun {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // An empty property still yields one element, "". It fails the playlist check below and is
        // skipped in the key loop.
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        // Only a first argument containing '/' or '.' counts as a playlist. Anything else, such as
        // MENU+, is taken as a key name.
        if (args[0].contains("/") || args[0].contains(".")) {
            String url = args[0].contains("://") ? args[0] : new File(args[0]).getAbsolutePath();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("pref_key_playlist_1", url + (url.endsWith(".xspf") ? ";xspf;;0" : ";m3u;;0")).commit();
            // Blanked so that the key loop skips it.
            args[0] = "";
        }
        // The source string is read from DataSource's private field, since it is needed to tell
        // files from streams.
        Field name = DataSource.class.getDeclaredField("dataSource");
        name.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            boolean file;
            try {
                file = ((String) name.get(source)).matches("(?i).*\\.(mp4|mkv|avi)");
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // 600_000 ms is 10 minutes. 24 * 3600_000 is 86,400,000 ms, one day, which still fits
            // in an int.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(file ? 600_000 : 24 * 3600_000, 0);
            // Reporting rendering start at 1 ms makes each stream count as showing video at once.
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Set before runFor, so that the first wait after launch already draws the window.
        running = activity;
        runFor(3000);

        for (String arg : args) {
            if (arg.isEmpty())
                continue;
            // A name ending in '+' is held: its key repeats once before it is let go
            String key = arg.endsWith("+") ? arg.substring(0, arg.length() - 1) : arg;
            int code = KeyEvent.keyCodeFromString(key.startsWith("KEYCODE_") ? key : "KEYCODE_" + key);
            System.out.println("key " + arg + " (" + code + ")");
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
            activity.dispatchKeyEvent(down);
            if (!key.equals(arg))
                activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 500, 1));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            runFor(1000);
        }
        runFor(500);

        View root = activity.getWindow().getDecorView();
        // The decor view has its size by now, because setup() and the waits above have laid it
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window written to " + png.getAbsolutePath());
    }

    private static MainActivity running;

    /**
     * Runs the main looper in step with the real clock, so that other threads' posts arrive, and
     * draws the window every 250 ms as a screen would (the OSD's fades and loads follow frames).
     */
    private static void runFor(long ms) throws InterruptedException {
        Bitmap frame = null;
        // Steps are 50 ms. t % 250 == 0 draws at 0, 250, 500 … ms, reusing one bitmap for the
        // whole call.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (running != null && t % 250 == 0) {
                View root = running.getWindow().getDecorView();
                if (frame == null)
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(frame));
            }
            Thread.sleep(50);
        }
    }
}
