/*
 * Draws the menu and overlay classes into a 640x360 ARGB bitmap with native graphics and checks
 * what shows, how keys move the selection and how taps act. A tap is simulated by setting
 * TouchState's down and last points and drawing two frames, since the lists handle touches while
 * drawing; the int[] a draw returns is checked where a test needs it. RecordingOsd replaces the
 * main view's actions with entries in calls, so a test sees which action a menu asked for without
 * playing anything. Positions are worked out as fractions of the canvas height from
 * OsdView.rowUnit and cellUnit, and pixel colours are compared with a tolerance.
 */
package com.valsano.perfectplayer.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchState;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.epg.EpgChannelData;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ProgressLabel;
import com.valsano.perfectplayer.marquee.overlay.TextItem;
import com.valsano.perfectplayer.overlay.FileItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The menus and overlays, drawn for real into a 640x360 bitmap, driven by keys and by taps the
 * way the main view records them in TouchState.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    /**
     * Canvas size in pixels; the menus place everything as fractions of the height, 360 here.
     */
    private static final int W = 640;
    private static final int H = 360;
    // A list at (0.1, 0.1, 0.5, 0.8) with a header and a top padding of 0.003.
    private static final float ROWS_TOP = 0.1f + OsdView.rowUnit + 0.003f;

    /**
     * A fresh directory for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private OsdView osd;
    /**
     * Tests compare it with exact lists, so both the order and the count of calls matter.
     */
    private final List<String> calls = new ArrayList<>();
    private Bitmap bitmap;

    /** The main view, noting what the menus ask of it. */
    private class RecordingOsd extends OsdView {
        /**
         * Uses the outer activity field, so it must be built after start has set that field.
         */
        RecordingOsd() {
            super(activity);
        }

        @Override
        public void selectCurrent(int repeat) {
            calls.add("ok");
        }

        @Override
        public void onRewind() {
            calls.add("rewind");
        }

        @Override
        public void showWindow(boolean show) {
            calls.add("showWindow " + show);
        }

        @Override
        public void playChannel(Channel channel) {
            calls.add("play " + channel.name);
        }

        @Override
        public void moveToGroup(String group, boolean play) {
            // Records the group name as given, null included, as the tap test expects.
            calls.add("group " + group);
        }
    }

    @Before
    public void start() {
        // The activity is set up before the RecordingOsd, which needs it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        osd = new RecordingOsd();
        // TouchState is static; clearing it keeps one test's touches from reaching the next. A
        // last point of -1, -1 means no finger is down.
        TouchState.resetRegion();
        TouchState.resetAll();
        TouchState.setLastPoint(-1, -1);
        TouchState.setSecondaryActive(false);
    }

    private int[] draw(BaseList list) {
        // A new black bitmap each time, so counts see only this frame.
        bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        return list.draw(canvas);
    }

    /** A finger down and lifted at (x, y) pixels, a frame each; the second frame's result. */
    private int[] tap(BaseList list, float x, float y) {
        // First frame: the finger is down at the point; second frame, after last point goes back
        // to -1, -1: the finger has lifted.
        TouchState.setDownPoint(x, y);
        TouchState.setLastPoint(x, y);
        draw(list);
        TouchState.setLastPoint(-1, -1);
        return draw(list);
    }

    /** The y (pixels) just inside the top of visible row slot i, above its text. */
    private static int slotTop(int i) {
        // With a header of 0.07 and cells of 0.065 (from the page test's comment), ROWS_TOP is
        // 0.173, so slot 0 gives round(62.28) + 2 = 64 and slot 1 gives round(85.68) + 2 = 88.
        return Math.round((ROWS_TOP + OsdView.cellUnit * i) * H) + 2;
    }

    private static int slotMiddle(int i) {
        // For slot 2: (0.173 + 0.065 × 2.5) × 360 = 120.78, rounded to 121.
        return Math.round((ROWS_TOP + OsdView.cellUnit * (i + 0.5f)) * H);
    }

    private static boolean near(int pixel, int color) {
        // Each channel must be within 47 of the target, which lets antialiased edges count.
        return Math.abs(Color.red(pixel) - Color.red(color)) < 48 && Math.abs(Color.green(pixel) - Color.green(color)) < 48
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 48;
    }

    /** Pixels near color in the band y0..y1 across the list. */
    private int count(int color, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            // x from 64 to 383 spans a list placed at 0.1 of the width with a width of 0.5: 0.1 ×
            // 640 to 0.6 × 640.
            for (int x = 64; x < 384; x++) {
                if (near(bitmap.getPixel(x, y), color)) {
                    n++;
                }
            }
        }
        return n;
    }

    private boolean selectedAt(int slot) {
        // Sampled at x 320 and at the top edge of the slot, above the text, so it reads the row
        // background.
        return near(bitmap.getPixel(320, slotTop(slot)), ThemeResources.listSelectionColor);
    }

    private GroupMenu groups(String... names) {
        GroupMenu menu = new GroupMenu(osd);
        menu.setBounds(0.1f, 0.1f, 0.5f, 0.8f);
        // The names are copied into a new list before being handed over.
        menu.setGroups(new ArrayList<>(Arrays.asList(names)));
        return menu;
    }

    @Test
    public void menuDrawsItsRowsAndSelectionAndMovesOnKeys() {
        GroupMenu menu = groups("News", "Sport", "Kids");
        draw(menu);
        assertTrue(selectedAt(0));
        assertFalse(selectedAt(1));
        // Row 0 is the new-group row with its icon; the group names start at row 1.
        assertTrue("the new-group icon", count(0xFF43A047, slotTop(0), slotTop(1)) > 20);
        assertTrue("News is written", count(Color.WHITE, slotTop(1), slotTop(2)) > 5);

        menu.moveDown();
        draw(menu);
        assertFalse(selectedAt(0));
        assertTrue(selectedAt(1));
        assertEquals("News", menu.getSelectedName());

        menu.moveUp();
        // Two moves up from row 1 stop at row 0 rather than wrapping.
        menu.moveUp();
        assertEquals(0, menu.getSelectedIndex());
        menu.selectItem("Kids");
        // Kids is the third name but index 3, because of the new-group row in front.
        assertEquals(3, menu.getSelectedIndex());
        draw(menu);
        assertTrue("the header shows the group", count(Color.WHITE, Math.round(0.1f * H), slotTop(0) - 3) > 5);
    }

    @Test
    public void optionsAndTheInfoPanelShowTheirTexts() {
        OptionsMenu options = new OptionsMenu(osd, 0.1f, 0.1f, 0.5f, 0.8f);
        options.addTextItem("Hello");
        options.addTextItem("");
        options.addTextItem("World");
        // The empty text item is not added.
        assertEquals(2, options.getItems().size());
        options.moveDown();
        draw(options);
        assertFalse(selectedAt(0));
        assertTrue(selectedAt(1));
        assertTrue("Hello is written", count(Color.WHITE, slotTop(0), slotTop(1)) > 5);

        ImageOverlay info = new ImageOverlay(osd);
        info.setBounds(0.1f, 0.1f, 0.5f, 0.8f);
        info.setTexts("Title", "One line\nand {another}", null);
        draw(info);
        assertTrue("the title", count(Color.WHITE, Math.round(0.1f * H), slotTop(0) - 3) > 5);
        // The part in braces is drawn in the highlight colour.
        assertTrue("the highlighted part", count(ThemeResources.highlightColor, slotTop(0), slotTop(2)) > 5);
    }

    @Test
    public void pagesMoveTheSelectionAndScrollingMovesTheView() {
        String[] names = new String[30];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Group " + i;
        }
        GroupMenu menu = groups(names);
        // (0.8 - header 0.07 - padding 0.006) / 0.065: 11 rows in view.
        menu.pageDown();
        // 30 groups plus the new-group row give indices 0 to 30; one page from 0 moves the
        // selection 11 rows.
        assertEquals(11, menu.getSelectedIndex());
        draw(menu);
        assertTrue(selectedAt(10));
        menu.pageDown();
        menu.pageDown();
        // The third page would reach 33 and stops at the last index, 30.
        assertEquals(30, menu.getSelectedIndex());
        menu.pageUp();
        assertEquals(19, menu.getSelectedIndex());

        menu.setSelectedIndex(11);
        // Scrolling moves the view but not the selection: index 11 stays selected while its slot
        // changes.
        menu.scrollBack();
        draw(menu);
        assertFalse(selectedAt(10));
        menu.scrollForward();
        draw(menu);
        assertTrue(selectedAt(0));
        assertEquals(11, menu.getSelectedIndex());
    }

    @Test
    public void aPressSelectsARowAndASecondConfirmsIt() {
        GroupMenu menu = groups("News", "Sport");
        // The first tap on row 2 (Sport, after the new-group row) only selects it and returns its
        // index.
        int[] pressed = tap(menu, 200, slotMiddle(2));
        assertEquals(2, pressed[0]);
        assertEquals(2, menu.getSelectedIndex());
        assertTrue(calls.isEmpty());
        // A second tap on the row already selected confirms it through moveToGroup.
        tap(menu, 200, slotMiddle(2));
        assertEquals(Arrays.asList("group null"), calls);
        // Confirming clears the down point, so the same press is not handled again.
        assertEquals(-1f, TouchState.getDownX(), 0);
    }

    @Test
    public void fileBrowserOpensFoldersAndClosesOnATapOutside() throws Exception {
        File root = folder.getRoot();
        new File(root, "Films").mkdir();
        new File(root, "clip.mkv").createNewFile();
        new File(root, "movie.mp4").createNewFile();
        new File(root, "notes.txt").createNewFile();
        FileBrowser browser = new FileBrowser(osd);
        browser.setBounds(0.1f, 0.1f, 0.5f, 0.8f);
        browser.navigateTo(root.getPath());
        assertEquals(4, browser.getItems().size());
        // Files are looked up by canonical path.
        assertTrue(browser.selectFile(root.getCanonicalPath() + "/movie.mp4"));
        assertEquals("movie.mp4", ((FileItem) browser.getSelectedItem()).text);
        browser.moveUp();
        // moveUp goes from movie.mp4 to clip.mkv; opening a file returns its item.
        assertEquals("clip.mkv", ((FileItem) browser.openSelected(true)).text);

        browser.setSelectedIndex(1);
        // Opening a folder returns null and lists its contents, one item for the empty Films
        // folder.
        assertNull(browser.openSelected(true));
        assertEquals(1, browser.getItems().size());
        browser.goBack();
        assertEquals(4, browser.getItems().size());
        // A file of this folder, asked for from within another
        browser.setSelectedIndex(1);
        browser.openSelected(true);
        // selectFile still finds a file in the first folder while the browser shows another one.
        assertTrue(browser.selectFile(root.getCanonicalPath() + "/movie.mp4"));
        assertEquals("movie.mp4", ((FileItem) browser.getSelectedItem()).text);

        // x 500 is right of the list, which ends at 384, so the tap closes the window and marks
        // the secondary touch state.
        tap(browser, 500, 300);
        assertEquals(Arrays.asList("showWindow false"), calls);
        assertTrue(TouchState.isSecondaryActive());
    }

    @Test
    public void searchNarrowsByLettersAndATapPlaysAResult() {
        ArrayList<Channel> channels = new ArrayList<>();
        for (String name : new String[] { "CNN", "BBC Two", "BBC One" }) {
            Channel channel = new Channel();
            channel.name = name;
            channels.add(channel);
        }
        // Three channels, searched in a list at 0.1, 0.1 with size 0.8 by 0.8.
        SearchMenu search = new SearchMenu(osd, 0.1f, 0.1f, 0.8f, 0.8f, channels, null, 0);
        // The letters that can follow: ' ', B, C, E, N, O, T, W; B is the second.
        search.navigateRight(false);
        search.appendCharacter();
        // Now only the BBCs are listed, in order; the list starts at 0.26 of the width.
        tap(search, 400, Math.round((0.1f + OsdView.rowUnit + OsdView.cellUnit * 1.5f) * H));
        // The y is the middle of the second result row, which is BBC Two.
        assertEquals(Arrays.asList("play BBC Two"), calls);
    }

    @Test
    public void pinDialogTakesDigitsFromTheKeypad() {
        PinDialog pin = new PinDialog(osd, 0.3f, 0.2f, 0.4f, 0.6f);
        assertNull(pin.getEnteredPin()); // 5, where it starts
        pin.moveRight(); // the next column: 6
        assertNull(pin.getEnteredPin());
        pin.moveRowDown(false);
        pin.moveRowDown(false); // the last row, same column: OK
        assertEquals("56", pin.getEnteredPin());
        pin.selectPosition(-1); // backspace, which can't be selected: the column stays
        assertEquals("5", pin.getEnteredPin());
        pin.moveRowUp(false); // a row up: 9
        assertNull(pin.getEnteredPin());
        pin.moveLeft(); // the column before: 8
        assertNull(pin.getEnteredPin());
        pin.moveRowUp(true);
        pin.moveRowUp(true);
        pin.moveRowUp(true); // round past the top: 0
        assertNull(pin.getEnteredPin());
        pin.moveRight();
        // The digits entered are 5, then 6 which the backspace removed, then 9, 8 and 0, giving
        // 5980.
        assertEquals("5980", pin.getEnteredPin());
    }

    @Test
    public void historyOffersTheSelectedProgrammesTimePoints() {
        long now = System.currentTimeMillis();
        Channel channel = new Channel();
        channel.name = "News 24";
        channel.epg = new EpgChannelData();
        channel.epg.programs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            EpgProgramme programme = new EpgProgramme();
            programme.title = "Show " + i;
            // Starts are now minus 2 h 1 min, 1 h 1 min, 1 min, and plus 59 min, each an hour
            // long, so programme 2 is on now and programme 3 has not begun.
            programme.startTime = now + (i - 2) * 3600_000L - 60_000L;
            programme.endTime = programme.startTime + 3600_000L;
            channel.epg.programs.add(programme);
        }
        HistoryMenu history = new HistoryMenu(osd, 0.1f, 0.1f, 0.5f, 0.8f, channel);
        // Only the three programmes that have started are offered.
        assertEquals(3, history.getItems().size());
        assertEquals("Show 2", ((FileItem) history.getSelectedItem()).text);
        // Times are cut down to the whole minute.
        assertEquals(channel.epg.programs.get(2).startTime / 60_000L * 60_000L, history.getSelectedTime());

        history.moveDown(); // an hour long, over: 12 time points 5 minutes apart
        long start = channel.epg.programs.get(1).startTime / 60_000L * 60_000L;
        assertEquals(start, history.getSelectedTime());
        history.selectNextTime();
        assertEquals(start + 300_000L, history.getSelectedTime());
        history.selectPreviousTime();
        history.selectPreviousTime(); // round to the last
        // Twelve points five minutes apart span start to start plus 55 min; stepping back from the
        // first wraps to the last, 11 × 300000 ms after start.
        assertEquals(start + 11 * 300_000L, history.getSelectedTime());
    }

    @Test
    public void letterBrowserShowsEachGroupWhole() {
        LetterBrowser letters = new LetterBrowser(osd);
        letters.setBounds(0.1f, 0.1f, 0.5f, 0.8f);
        letters.selectLetter('1', true);
        // Selecting a key lists its whole group of names.
        assertEquals(2, letters.getItems().size()); // 1_krim_tv_ua and 2x2
        letters.selectLetter('v', true);
        assertEquals(1, letters.getItems().size()); // the last name of all
        assertEquals("viasat_tv1000", letters.selectedName());

        letters.selectLetter('a', true);
        // nextGroup and previousGroup move the selection between letter groups.
        letters.nextGroup();
        assertTrue(letters.selectedName().startsWith("b"));
        letters.previousGroup();
        assertTrue(letters.selectedName().startsWith("a"));

        draw(letters);
        // The selected key is drawn in the accent colour above the list rows.
        assertTrue("the selected key over the header", count(ThemeResources.accentTextColor, Math.round(0.1f * H), slotTop(0) - 3) > 5);
        letters.moveDown();
        draw(letters);
        assertTrue(selectedAt(1));
    }

    @Test
    public void remoteButtonsReachTheMainView() {
        // The overlay is drawn only when this preference is false.
        MainActivity.preferences.edit().putBoolean("pref_key_remote_control_hidden", false).commit();
        RemoteControlOverlay remote = new RemoteControlOverlay(osd) {
            @Override
            public int[] draw(Canvas canvas) {
                drawOverlay(canvas);
                return super.draw(canvas);
            }
        };
        // Shown at the right edge: the toggle (half a button wide), then the 3x3 keys, OK in the
        // middle. Sizes in canvas heights: keys 1.5 cell units, gaps a tenth of that.
        float key = OsdView.cellUnit * 1.5f;
        // With cellUnit 0.065, key is 0.0975 and left is 640/360 − 0.36075 ≈ 1.417 heights.
        float left = (float) W / H - (key * 3 + key * 0.2f + key / 2);
        // Toggle, gap and one and a half keys from left: (1.417 + 0.04875 + 0.00975 + 0.14625) ×
        // 360 ≈ 583 px, mid-height, on OK.
        tap(remote, (left + key / 2 + key * 0.1f + key * 1.5f) * H, H / 2f);
        assertEquals(Arrays.asList("ok"), calls);
        // Rewind, below left
        tap(remote, (left + key / 2 + key * 0.1f + key * 0.5f) * H, (0.5f + key) * H);
        assertEquals(Arrays.asList("ok", "rewind"), calls);
    }

    @Test
    public void overlaysDrawTheirState() throws Exception {
        for (int id : new int[] { 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1100, 1101, 1102, 1103, 1104,
                1105, 1106, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010, 2011, 2012, 2013, 2015, 2016,
                2017, 2018, 2019, 2020, 2021, 2022, 2023, 2031, 2200, 2201, 2202, 2203, 2204, 2205, 2300, 2301,
                2302, 2303, 2304, 2305, 2306, 2307, 2308, 2309, 2310, 2311, 2312, 2313, 2314, 2315, 2318, 2400,
                2401, 2402, 2403, 2404, 2405, 2406, 2407, 2408, 2409, 2410, 3000 }) {
            // Every id in the list must resolve to an icon.
            assertNotNull("image " + id, ThemeResources.getIcon(id));
        }

        bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        SliderControl slider = new SliderControl(0f, false);
        // A progress above 1 draws the overflow colour in the slider's bar.
        slider.setProgress(1.3f, 0);
        slider.draw(canvas);
        assertTrue("the boost shows", count(ThemeResources.sliderBarOverflowColor, 0, 20) > 20);

        TextItem label = new TextItem();
        label.fallbackText = "Fallback";
        label.textColor = Color.WHITE;
        label.setBounds(0.1f, 0.8f, 0.6f, 0.15f);
        // With no other text set, the item draws its fallback text.
        label.update();
        label.draw(canvas, null);
        assertTrue("the fallback text shows", count(Color.WHITE, Math.round(0.8f * H), H) > 5);

        ProgressLabel bar = new ProgressLabel();
        bar.setBounds(0.1f, 0.5f, 0.8f, 0.05f);
        bar.setTimes(0, 1000, 500);
        TouchState.setDownPoint(0.7f * W, 0.52f * H);
        TouchState.setLastPoint(-1, -1);
        float percent = bar.draw(canvas);
        // The bar runs from 0.1 to 0.9 of the width; a touch at 0.7 gives (0.7 − 0.1) / 0.8 = 75%,
        // returned instead of the 50% the times would give.
        assertEquals(75f, percent, 1f);

        HighlightView cover = new HighlightView(.05f, .6f, .2f, .2f);
        cover.setLabels(null, "sport");
        // The bitmap is made asynchronously, so this polls up to 100 times 20 ms, idling the main
        // looper each time to run posted work.
        for (int i = 0; i < 100 && cover.getBitmap() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("a letter stands in for the missing logo", cover.getBitmap());
    }
}
