package com.valsano.perfectplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

/**
 * The OSD's theme: its colours (ARGB), styles and images.
 */
public class ThemeResources {
    // Info bar
    public static int CHANNEL_COLOR = 0xFFFFFFFF;
    public static int TITLE_COLOR = 0xFFFFFFFF;
    public static int NEXT_HINT_COLOR = 0xFF9AA5B1;
    public static int NEXT_TITLE_COLOR = 0xFFC8D0D8;
    public static int CLOCK_COLOR = 0xFFFFFFFF;
    public static int STATUS_COLOR = 0xFFB0C4DE;
    /**
     * The high byte is alpha: 0xD0 is 208 of 255, about 82% opaque, so the video shows faintly
     * through the overlay.
     */
    public static int OVERLAY_BACKGROUND = 0xD0141C24;
    public static int LIST_BACKGROUND = 0xD0141C24;
    public static int MENU_TEXT_COLOR = 0xFFFFFFFF;

    // Text
    public static int textColor = 0xFFFFFFFF;
    public static int accentTextColor = 0xFFFFC107;
    public static int highlightColor = 0xFFFFC107;
    public static int shadowColor = 0xFF000000;
    public static int itemColor = 0xFFFFFFFF;
    public static int itemTextColor = 0xFFFFFFFF;
    public static int colorDefault = 0xFFFFFFFF;
    public static int unmatchedTextColor = 0xFFFF8A80;

    // Headers and titles
    public static int headerColor = 0xFF4A7BC4;
    public static int headerTextColor = 0xFFFFFFFF;
    public static int headerBackgroundColor = 0xFF1E3A5F;
    public static int titleTextColor = 0xFFFFFFFF;
    public static int titleBackgroundColor = 0xFF1E3A5F;
    public static int colorTitle = 0xFFFFFFFF;
    public static int colorTitleBackground = 0xFF1E3A5F;

    // Lists, panels and buttons
    public static int backgroundColor = 0xE0141C24;
    public static int listBackgroundColor = 0xE0141C24;
    public static int listSelectionColor = 0xFF2E6DB4;
    public static int selectionColor = 0xFF2E6DB4;
    public static int frameColor = 0xFF607D8B;
    public static int panelColor = 0xE0141C24;
    public static int focusColor = 0xFFFFC107;
    public static int buttonColor = 0xFF37474F;
    public static int menuBackgroundColor = 0xE0141C24;
    public static int menuIconTint = 0xFFFFFFFF;
    public static int logoBackgroundColor = 0xFF37474F;
    public static int logoTextColor = 0xFFFFFFFF;

    // Option rows
    public static int optionNormalColor = 0xFFB0BEC5;
    public static int optionSelectedColor = 0xFFFFFFFF;
    public static int optionDividerColor = 0xFF607D8B;
    public static int optionIndicatorColor = 0xFFFFC107;

    // The logo frame
    public static int fillColor = 0x40FFFFFF;
    public static int strokeColor = 0xFFFFC107;

    // Progress bars
    public static int progressColor = 0xFF42A5F5;
    public static int progressBackgroundColor = 0xFF37474F;
    public static int progressBorderColor = 0xFF90A4AE;
    public static int osdProgressColor = 0xFF42A5F5;
    public static int osdProgressBackgroundColor = 0xFF37474F;

    // The volume slider
    public static int sliderBackgroundColor = 0xE0141C24;
    public static int sliderBorderColor = 0xFF607D8B;
    public static int sliderBarBackgroundColor = 0xFF37474F;
    public static int sliderBarColor = 0xFF42A5F5;
    public static int sliderBarOverflowColor = 0xFFEF5350;
    public static int sliderBarBorderColor = 0xFF90A4AE;

    // Styles, which are colours too: a list's background, its rows' and its selected row's (the
    // three a BaseList is made with), a table cell's background, and the text and background of
    // rows and headers (FileItem's textColor and backgroundColor).
    public static int listStyle = 0xE0141C24;
    public static int itemStyle = 0xC01E2A36;
    public static int titleStyle = 0xFF2E6DB4;
    public static int selectionStyle = 0xFF2E6DB4;
    public static int tableItemStyle = 0xFF263238;
    public static int itemTextStyle = 0xFFFFFFFF;
    public static int itemFont = 0xFFFFFFFF;
    public static int headerStyle = 0xFF1E3A5F;
    public static int headerTextStyle = 0xFFFFFFFF;
    public static int headerFont = 0xFFFFFFFF;

    // The bottom bar's item step (canvas heights), where the loader's bar sits in its badge (a
    // share of its height, 0: three quarters down; here under the app's name), round ends on the
    // slider's bars, and the progress flag that marks a catch-up position.
    public static float menuItemSpacing = 0.08f;
    /**
     * Above 1 puts the bar below the badge: at 1.2 it sits a fifth of the badge's height under its
     * bottom edge.
     */
    public static float progressBarPosition = 1.2f;
    public static boolean roundCorners = false;
    /**
     * The only final value here; the others are plain statics, so any assignment changes them for
     * every later reader.
     */
    public static final int PROGRESS_FLAG = 1;

    // The images, by number: res/drawable-nodpi/osd_<id>.png.
    //  6 a message's (OsdView.showToast); 1001 play badge; 1002/1003/1004 quality from 1200/900/650 lines, 1005 any quality, 1006
    //  the lowest; 1007 audio tracks; 1008 subtitles; 1009 folder; 1100 status icon;
    //  1101-1106 (dark) and 2200-2205 (light) the status animation's 4 frames, its badge, error;
    //  2001 back; 2002 EPG; 2003 logos; 2004 groups; 2005 EPG shift; 2006 notify; 2007 archive;
    //  2008 search; 2009 view mode; 2010 favourite; 2011 lock (PIN); 2012 favourites or all;
    //  2013 playlists; 2015 proxy; 2016 decoder; 2017 parent folder; 2018 video file; 2019
    //  watched; 2020 backspace; 2021/2022 slider thumb, plain/highlighted; 2023 the VOD plugin;
    //  2031 hide group; 2300-2313 the bottom bar, child (even) and root (odd) pairs: off, on,
    //  play, screen, volume, sync, settings; 2314 plugin; 2315 new group; 2318 more info;
    //  2400/2401 the remote's toggle arrows (left, right); 2402-2410 the remote's up, down,
    //  left, right, OK, rewind, fast forward, menu, back; 3000 favourite badge.
    private static final HashMap<Integer, Bitmap> images = new HashMap<Integer, Bitmap>();

    /**
     * The theme image id (see above), loaded once; null when there is none.
     */
    public static Bitmap getIcon(int id) {
        Bitmap bitmap = images.get(id);
        // Without an app context nothing is loaded or cached, so a later call made once the
        // context exists still finds the image.
        if (bitmap == null && MainActivity.appContext != null) {
            int res = MainActivity.appContext.getResources().getIdentifier("osd_" + id, "drawable",
                    MainActivity.appContext.getPackageName());
            // getIdentifier gives 0 when no drawable has that name.
            if (res != 0) {
                bitmap = BitmapFactory.decodeResource(MainActivity.appContext.getResources(), res);
                // Only decoded images are cached: an id with no resource, or one that fails to
                // decode, is looked up again on every call.
                if (bitmap != null) {
                    images.put(id, bitmap);
                }
            }
        }
        return bitmap;
    }
}
