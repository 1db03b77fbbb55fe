/*
 * Tests PluginWindow against real plugins inside a Robolectric activity. Each test builds a window
 * over an OsdView, attaches a VODPlugin or TreePlugin, and drives it through handleCommand,
 * openItem and the toggles. It then reads back the listed names, the selection, or pixels drawn
 * into a 640 by 360 bitmap. Page contents arrive only after idle() drains the main looper, so
 * checks on names follow an idle(). Favourites, view mode, the info choice and the proxy outlive a
 * window: a second window built with window(osd) must show what the first one stored.
 */
package com.valsano.perfectplayer.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.ChannelTableRow;
import com.valsano.perfectplayer.overlay.FileItem;
import com.valsano.perfectplayer.plugin.PluginsCustoms;
import com.valsano.perfectplayer.plugin.TreePlugin;
import com.valsano.perfectplayer.plugin.VODPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

/**
 * The plugin window over the VOD plugin and a plugin as a jar holds one, driven the way the main
 * screen does (handleCommand, openItem and the toggles), drawn into a bitmap. The plugin tasks
 * run at once on the calling thread and post their results to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginWindowTest {
    private OsdView osd;

    @Before
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        osd = new OsdView(activity);
        // Background work of any AsyncTask now runs inline on the calling thread, while its result
        // is still posted to the main looper; this is why the tests call idle() after anything
        // that loads a page.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void finish() {
        // The executor override is set through a static method, so it is undone after each test
        // and does not carry into other tests.
        ShadowPausedAsyncTask.reset();
    }

    private static PluginWindow window(OsdView osd) {
        PluginWindow window = new PluginWindow(osd);
        // The header's 0.07 below this top of 0.1 puts the first row at 0.17 of the height, about
        // y 61 of 360. The list is the left 320 of the 640 px. The pixel boxes in the draw test
        // depend on these bounds.
        window.setBounds(0f, 0.1f, 0.5f, 0.8f); // the info panel takes the rest
        return window;
    }

    private static void idle() {
        // Runs every message now due on the main looper, which delivers the results the plugin
        // tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names listed, flat (table rows cell by cell). */
    private static String names(PluginWindow window) {
        StringBuilder names = new StringBuilder();
        // Before any page is loaded, getItems() is null and the result is an empty string; every
        // listed item or cell must be a FileItem, or the cast below throws.
        if (window.getItems() != null) {
            for (ListItem item : window.getItems()) {
                ArrayList<ListItem> cells = new ArrayList<>();
                if (item instanceof ChannelTableRow) {
                    cells.addAll(((ChannelTableRow) item).getCells());
                } else {
                    cells.add(item);
                }
                for (ListItem cell : cells) {
                    // Null cells are skipped, so only real entries are named.
                    if (cell != null) {
                        // A comma goes before every name but the first, giving text such as
                        // Films,Series,Trailer.
                        names.append(names.length() > 0 ? "," : "").append(((FileItem) cell).text);
                    }
                }
            }
        }
        return names.toString();
    }

    private static Channel vod(String name, String category) {
        Channel channel = new Channel();
        channel.name = name;
        channel.url = "http://127.0.0.1/" + name.replace(' ', '_') + ".mp4";
        channel.groupTitle = category;
        return channel;
    }

    @Test
    public void vodListsCategoriesOpensOneAndGivesItsFileToPlay() {
        ArrayList<Channel> channels = new ArrayList<>();
        channels.add(vod("Alien", "Films"));
        channels.add(vod("Lost 1", "Series"));
        channels.add(vod("Heat", "Films"));
        channels.add(vod("Trailer", null));
        VODPlugin plugin = new VODPlugin();
        plugin.setChannelsVOD(channels);
        PluginWindow window = window(osd);
        window.setPlugin(plugin);
        idle();
        // The channel with a null category shows at the top level under its own name, as Trailer
        // does.
        assertEquals("Films,Series,Trailer", names(window));

        // Opening a category returns null, because it loads a page instead of giving a file; the
        // page only shows after idle().
        assertNull(window.openItem(true));
        idle();
        assertEquals("Alien,Heat", names(window));
        // Command 2 moves the selection from Alien to Heat.
        window.handleCommand(2);
        FileItem file = (FileItem) window.openItem(true);
        assertEquals("http://127.0.0.1/Heat.mp4", file.url);
        assertEquals(3, file.type);

        // Command 5 leaves the page, and once the top list has reloaded, the selection is back on
        // the category that was open.
        window.handleCommand(5);
        idle();
        assertEquals("Films,Series,Trailer", names(window));
        assertEquals("Films", ((FileItem) window.getSelectedItem()).text);
    }

    @Test
    public void aFavouriteAddedShowsInTheFavouritesViewAfterARestart() {
        PluginWindow window = window(osd);
        window.setPlugin(new TreePlugin());
        idle();
        window.handleCommand(2); // Shows
        // The favourite taken is the selected entry, Shows, the second at the top level.
        window.toggleFavorite();

        PluginWindow again = window(osd); // loads pluginsCustoms.xml
        again.setPlugin(new TreePlugin());
        idle();
        again.toggleFavoritesView();
        idle();
        assertTrue(again.isFavoritesOpen());
        assertEquals("Shows", names(again));
        // A folder favourite returns null on open and loads its page asynchronously.
        assertNull(again.openItem(true));
        idle();
        assertEquals("Episode 1", names(again));

        // leaving the favourite's page: the favourites again
        again.goBack();
        idle();
        assertEquals("Shows", names(again));

        again.toggleFavorite(); // the last one removed: the plugin's own list
        idle();
        assertFalse(again.isFavoritesOpen());
        assertEquals("Films,Shows,Intro", names(again));
        // A third window reloads what was stored, so a count of 0 shows that the removal was
        // saved, not only shown.
        window(osd).setPlugin(new TreePlugin());
        assertEquals(0, PluginsCustoms.getFavoritesCount("Tree"));
    }

    private Bitmap bitmap;

    private void draw(PluginWindow window) {
        // Each draw starts from a fresh black bitmap, so matched pixels can only come from this
        // window.
        bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        window.draw(canvas);
    }

    /** Pixels near color (or, for 0, light ones: text) in the box x0..x1, y0..y1. */
    private int count(int color, int x0, int x1, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int pixel = bitmap.getPixel(x, y);
                // For color 0, this counts pixels whose red exceeds 150, which is light text on
                // black. For any other color, it counts pixels whose red, green and blue distances
                // sum to under 16, ignoring alpha. The ternary parses as color == 0 ? light :
                // (distance < 16 ? 1 : 0).
                n += color == 0 ? (Color.red(pixel) > 150 ? 1 : 0) : Math.abs(Color.red(pixel) - Color.red(color))
                        + Math.abs(Color.green(pixel) - Color.green(color)) + Math.abs(Color.blue(pixel) - Color.blue(color)) < 16 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void listAndTableViewsDrawAndTheirModeAndInfoAreRestored() {
        PluginWindow window = window(osd);
        window.setPlugin(new TreePlugin());
        idle();
        window.openItem(true); // Films: 7 files
        idle();
        // Rows start under the header (0.07) at y 0.17 of 360, one cell unit (23 px) tall.
        draw(window);
        // Row 0 spans about y 61 to 84, so the box 64..80 lies inside it: 300 × 16 = 4800 pixels,
        // of which more than 3000 must carry the selection color.
        assertTrue("the selected row", count(ThemeResources.selectionStyle, 10, 310, 64, 80) > 3000);
        assertTrue("no table cells", count(ThemeResources.tableItemStyle, 0, 320, 64, 300) < 500);

        window.toggleViewMode();
        assertEquals(2, window.getViewMode());
        // Seven files in rows of three make 3 rows, holding 3, 3 and 1.
        assertEquals(3, window.getItems().size()); // 3 cells a row
        draw(window);
        // Table rows are 4 cell units (94 px) tall; cells a third of the list's 320 px wide.
        assertTrue("the selected cell", count(ThemeResources.selectionStyle, 10, 100, 64, 150) > 3000);
        assertTrue("the next cell", count(ThemeResources.tableItemStyle, 115, 205, 64, 150) > 3000);
        // y 36 is the window's top, 0.1 of 360; with info off, no light pixel may appear to the
        // right of the list.
        assertEquals("no info panel", 0, count(0, 330, 640, 36, 300));

        window.toggleInfo(); // 2 cells a row, the info panel on the right with the title
        // Two cells a row need 4 rows for seven files.
        assertEquals(4, window.getItems().size());
        draw(window);
        assertTrue("the info panel's title", count(0, 330, 640, 36, 60) > 20);

        PluginWindow again = window(osd);
        // A new window with no plugin set already reads back the mode and info choice that the
        // toggles stored.
        assertEquals(2, again.getViewMode());
        assertTrue(again.isInfoSelected());
    }

    @Test
    public void keysMoveThroughTheTableAndTheViewModeKeepsTheSelection() {
        PluginWindow window = window(osd);
        window.setPlugin(new TreePlugin());
        idle();
        window.openItem(true); // Films: 7 files
        idle();
        // Four moves down select Film 4; in rows of three its index 4 is row 1, cell 1.
        for (int i = 0; i < 4; i++) {
            window.handleCommand(2);
        }
        assertEquals("Film 4", window.getSelectedFiles()[0]);
        window.toggleViewMode(); // 3 a row: row 1, cell 1
        assertEquals("Film 4", window.getSelectedFiles()[0]);
        // Command 6 moves right within the row.
        window.handleCommand(6);
        assertEquals("Film 5", window.getSelectedFiles()[0]);
        window.handleCommand(6); // right at the row's end: enterFolder, a file opens no page
        idle();
        assertEquals("Film 5", window.getSelectedFiles()[0]);
        // Command 1 moves up one row and keeps the column: from Film 5 in row 1, cell 2, to Film
        // 2.
        window.handleCommand(1);
        assertEquals("Film 2", window.getSelectedFiles()[0]);
        // Down from Film 2 reaches Film 5, then the short last row, where the column falls back to
        // its only cell.
        window.handleCommand(2);
        window.handleCommand(2); // the last row has Film 6 alone
        assertEquals("Film 6", window.getSelectedFiles()[0]);
        window.toggleViewMode();
        // Going back to the list keeps the same file selected.
        assertEquals("Film 6", ((FileItem) window.getSelectedItem()).text);
        window.toggleViewMode();
        window.handleCommand(5); // left from the first cell: back to the top
        idle();
        assertEquals("Films,Shows,Intro", names(window));
        // The selection returns to the folder the page was opened from.
        assertEquals("Films", window.getSelectedFiles()[0]);
    }

    @Test
    public void theProxyIsKeptPerPluginAndSearchListsWhatItFinds() {
        PluginWindow window = window(osd);
        TreePlugin plugin = new TreePlugin();
        window.setPlugin(plugin);
        idle();
        window.setProxy("127.0.0.1:3128");
        idle();
        // setProxy hands the address straight to the attached plugin.
        assertEquals("127.0.0.1:3128", plugin.proxy);

        TreePlugin restarted = new TreePlugin();
        // A new plugin in a new window receives the stored proxy when it is attached.
        window(osd).setPlugin(restarted);
        idle();
        assertEquals("127.0.0.1:3128", restarted.proxy);

        window.setPlugin(plugin);
        idle();
        window.search("Film 1");
        idle();
        assertEquals("Film 1", names(window));
        window.toggleFavoritesView(); // no search among the favourites
        idle();
        assertFalse(window.canSearch());
    }
}
