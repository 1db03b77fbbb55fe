/*
 * Tests loading plugins from a temporary folder of jars, and the page downloader that plugins use.
 * Each test jar is written by jar(), and its classes.dex is a plain list of class names.
 * ShadowNamesDex reads that list back through DexFile and resolves each name with Class.forName,
 * so the plugins loaded are TreePlugin and QueryPlugin from the test sources. The loading test
 * builds the folder, calls PluginFactory.loadPlugins, and checks the order, icons and configs of
 * the video plugins and the IPTV plugin's name. The downloader test runs a local HttpServer that
 * redirects, serves a page or answers 404.
 */
package com.valsano.perfectplayer.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.valsano.perfectplayer.MainActivity;

import dalvik.system.DexFile;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * PluginFactory over the jars of a folder, and PageDownloader, which plugins fetch pages with. Dex code doesn't run on the JVM (DexFile's natives do
 * nothing here): a jar's classes.dex is a list of class names, which the shadow below lists and
 * loads from the test's class path; the rest (the folder, the interfaces, icon.png and config.ini)
 * is PluginFactory's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PluginFactoryTest.ShadowNamesDex.class)
public class PluginFactoryTest {
    /**
     * JUnit makes a fresh empty folder for each test and deletes it afterwards, so one test's jars
     * never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** DexFile over a jar whose classes.dex names its classes, a line each. */
    @Implements(DexFile.class)
    public static class ShadowNamesDex {
        /**
         * The DexFile this shadow stands behind; its private mFileName field holds the path of the
         * jar it was opened on.
         */
        @RealObject
        private DexFile dex;

        @Implementation
        protected Enumeration<String> entries() throws IOException {
            // The names are read fully into memory before the jar closes, so the returned
            // enumeration needs no open file.
            try (JarFile jar = new JarFile((String) ReflectionHelpers.getField(dex, "mFileName"))) {
                String names = new String(jar.getInputStream(jar.getEntry("classes.dex")).readAllBytes(),
                        StandardCharsets.UTF_8);
                // One class name per line: "x.TreePlugin\nx.QueryPlugin" yields two entries in
                // that order, the order in which the factory meets them.
                return Collections.enumeration(Arrays.asList(names.trim().split("\n")));
            }
        }

        @Implementation
        protected Class<?> loadClass(String name, ClassLoader loader) throws ClassNotFoundException {
            // Resolving and initialising the class through the given loader replaces dex loading,
            // so every class named in classes.dex must already be on the test's class path.
            return Class.forName(name, true, loader);
        }
    }

    /** An IPTV plugin: it takes a channel's URL without its query. */
    public static class QueryPlugin implements PluginIPTV {
        @Override public String getPluginName() { return "Query"; }
        @Override public String getConstantURL(String url) { return url.replaceAll("\\?.*", ""); }
    }

    /**
     * Writes the jar into the temporary folder, with classes.dex and config.ini as UTF-8 text and
     * icon.png as raw bytes; a null argument leaves that entry out.
     */
    private void jar(String name, String classes, byte[] icon, String config) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(folder.getRoot(), name)))) {
            String[][] entries = { { "classes.dex", classes }, { "config.ini", config } };
            for (String[] entry : entries) {
                if (entry[1] != null) {
                    out.putNextEntry(new ZipEntry(entry[0]));
                    out.write(entry[1].getBytes(StandardCharsets.UTF_8));
                }
            }
            if (icon != null) {
                out.putNextEntry(new ZipEntry("icon.png"));
                out.write(icon);
            }
        }
    }

    @Test
    public void findsTheJarsAndReadsTheirIconAndConfig() throws Exception {
        // The activity is set up before loading, since loadPlugins is handed
        // MainActivity.appContext.
        Robolectric.buildActivity(MainActivity.class).setup();
        // A 4x4 bitmap filled with red and compressed to PNG gives the icon bytes; PNG is
        // lossless, so the pixel read back below is exactly Color.RED.
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // b.jar is written before a.jar, yet the assertions below expect a.jar's plugin at index
        // 0.
        jar("b.jar", TreePlugin.class.getName(), png.toByteArray(), "site=http://127.0.0.1/\n");
        // a.jar holds one plugin of each kind, with neither icon nor config.
        jar("a.jar", TreePlugin.class.getName() + "\n" + QueryPlugin.class.getName(), null, null);
        // Neither this file, whose name doesn't end in .jar, nor the directory d.jar adds a
        // plugin: the count of two below shows that both are passed over.
        new File(folder.getRoot(), "c.jar.txt").createNewFile();
        new File(folder.getRoot(), "d.jar").mkdir();

        assertEquals(true, PluginFactory.loadPlugins(MainActivity.appContext, folder.getRoot().getPath()));
        // One TreePlugin per jar; QueryPlugin goes to the IPTV list, not this one.
        assertEquals(2, PluginFactory.getVideoPlugins().size());
        TreePlugin first = (TreePlugin) PluginFactory.getVideoPlugins().get(0); // a.jar
        assertNull(first.icon);
        assertNull(first.config);
        TreePlugin second = (TreePlugin) PluginFactory.getVideoPlugins().get(1);
        // The icon arrives as an Object and is read back as a decoded Bitmap at an inner pixel.
        assertEquals(Color.RED, ((Bitmap) second.icon).getPixel(1, 1));
        // config.ini is parsed as properties, so the "site" key gives the text after "=".
        assertEquals("http://127.0.0.1/", second.config.getProperty("site"));
        assertEquals("Query", PluginFactory.getIPTVPlugins().get(0).getPluginName());
    }

    @Test
    public void pageDownloaderFollowsRedirectsAndGoesThroughTheProxy() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress; backlog 0
        // takes the default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path: /old sends a 302 to the relative /page, /page sends "line
        // one" and then the request URI, and anything else gets 404.
        http.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            if (uri.endsWith("/old")) {
                exchange.getResponseHeaders().add("Location", "/page");
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(302, -1);
            } else if (uri.endsWith("/page")) {
                byte[] body = ("line one\n" + uri + "\n").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            // The redirect is followed to /page, and these arguments give the lines joined by "\n"
            // with no final one; the proxy call below joins them with nothing between, and its
            // .invalid host never resolves, so its page can only come through the proxy.
            assertEquals("line one\n/page", PageDownloader.downloadPage(base + "/old", "UTF-8", 2000, 2000, true));
            // through a proxy (this server) the request names the whole URL
            assertEquals("line onehttp://plugin.invalid/page", PageDownloader.downloadPage("http://plugin.invalid/page", null,
                    "127.0.0.1:" + http.getAddress().getPort()));
            try {
                // A 404 makes downloadPage throw IOException instead of returning a page.
                PageDownloader.downloadPage(base + "/none", null);
                fail();
            } catch (IOException expected) {
            }
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            http.stop(0);
        }
    }
}
