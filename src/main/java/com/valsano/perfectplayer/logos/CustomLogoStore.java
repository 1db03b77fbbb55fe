/*
 * Keeps one process-wide map from channel name to a user-chosen logo name, each flagged as local
 * or remote, and persists it as XML in the app's private file storage. Channel names are
 * lowercased on every put, remove and lookup, so matching ignores case. The two getters split
 * entries by that flag, so for any channel at most one of them returns a name. loadCustomLogos
 * replaces the map with the file's contents and saveCustomLogos rewrites the whole file from the
 * map; both reach storage through the static MainActivity.appContext.
 */
package com.valsano.perfectplayer.logos;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CustomLogoStore {
    private static class CustomLogo {
        public String logoName = null;
        public boolean local = false;
    }

    /**
     * putCustomLogo stores lowercased keys, while loadCustomLogos stores keys exactly as they
     * appear in the file.
     */
    private static HashMap<String, CustomLogo> customLogos = new HashMap<String, CustomLogo>();

    public static void removeCustomLogo(String channelName) {
        if (channelName == null) {
            return;
        }
        customLogos.remove(channelName.toLowerCase());
    }

    /**
     * Replaces any earlier entry for the same name in any case, e.g. "BBC One" and "bbc one" share
     * one entry; a null channel or logo name is ignored.
     */
    public static void putCustomLogo(String channelName, String logoName, boolean local) {
        if (channelName == null || logoName == null) {
            return;
        }
        CustomLogo logo = new CustomLogo();
        logo.logoName = logoName;
        logo.local = local;
        customLogos.put(channelName.toLowerCase(), logo);
    }

    public static String getLocalLogoName(String channelName) {
        if (channelName == null) {
            return null;
        }
        CustomLogo l = customLogos.get(channelName.toLowerCase());
        // Null when there is no entry or the entry is remote; an empty logoName is returned as is.
        return l == null || !l.local ? null : l.logoName;
    }

    public static String getRemoteLogoName(String channelName) {
        if (channelName == null) {
            return null;
        }
        CustomLogo l = customLogos.get(channelName.toLowerCase());
        return l == null || l.local ? null : l.logoName;
    }

    /**
     * Rewrites logosCustoms.xml from the whole map; a failure to open it is only logged and
     * nothing is written.
     */
    public static void saveCustomLogos() {
        OutputStream fos = null;
        try {
            fos = MainActivity.appContext.openFileOutput("logosCustoms.xml", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e("LogosCustoms", "Error creating 'logosCustoms.xml'");
            return;
        }

        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(new OutputStreamWriter(fos, "UTF-8"));
            // The platform line separator is written as text between tags only to put each element
            // on its own line.
            String text = System.getProperty("line.separator");
            serializer.startDocument("UTF-8", null);
            serializer.text(text);
            serializer.startTag("", "LogosCustoms");
            serializer.text(text);
            // Each entry becomes a LogoCustom element with channelName and logoName attributes,
            // plus local="yes" only for local entries; loadCustomLogos reads a missing local
            // attribute as remote.
            for (String name : customLogos.keySet()) {
                serializer.startTag("", "LogoCustom");
                if (name != null) {
                    serializer.attribute("", "channelName", name);
                }
                CustomLogo l = customLogos.get(name);
                if (l != null) {
                    if (l.logoName != null) {
                        serializer.attribute("", "logoName", l.logoName);
                    }
                    if (l.local) {
                        serializer.attribute("", "local", "yes");
                    }
                }
                serializer.text(text);
                serializer.endTag("", "LogoCustom");
                serializer.text(text);
            }
            serializer.endTag("", "LogosCustoms");
            serializer.endDocument();
            // This pushes text buffered in the OutputStreamWriter into fos; only fos is closed
            // below, so without it the end of the file could be lost.
            serializer.flush();
            fos.flush();
        } catch (UnsupportedEncodingException e) {
            Log.e("LogosCustoms", "Error creating 'logosCustoms.xml' - unsupported encoding");
        } catch (IOException e) {
            Log.e("LogosCustoms", "Error creating 'logosCustoms.xml' - IO exception");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("LogosCustoms", "Exception", e);
                }
            }
        }
    }

    /**
     * Clears the map first, so a missing file leaves it empty; returns true only when the whole
     * document was parsed, while entries read before a parse error stay in the map.
     */
    public static boolean loadCustomLogos() {
        customLogos.clear();
        InputStream fis = null;
        try {
            fis = MainActivity.appContext.openFileInput("logosCustoms.xml");
        } catch (java.io.FileNotFoundException e) {
            Log.w("LogosCustoms", "File 'logosCustoms.xml' not found");
            return false;
        }

        XmlPullParser parser = Xml.newPullParser();
        try {
            // A null encoding lets the parser take it from the XML declaration, which
            // saveCustomLogos writes as UTF-8.
            parser.setInput(fis, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                // Reset on every event, so only a LogoCustom start tag can produce an entry; other
                // events leave both null.
                String channelName = null;
                CustomLogo l = null;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("LogoCustom")) {
                            channelName = parser.getAttributeValue(null, "channelName");
                            l = new CustomLogo();
                            l.logoName = parser.getAttributeValue(null, "logoName");
                            String local = parser.getAttributeValue(null, "local");
                            if ("yes".equalsIgnoreCase(local)) {
                                l.local = true;
                            }
                        }
                        break;
                }
                // A non-null channelName means l was created in the same event. Entries lacking
                // either attribute are skipped, and since the getters lowercase their argument,
                // only lowercase keys such as those saveCustomLogos writes can be found.
                if (channelName != null && l.logoName != null) {
                    customLogos.put(channelName, l);
                }
                eventType = parser.next();
            }
            return true;
        } catch (XmlPullParserException e) {
            Log.e("LogosCustoms", "Error parsing 'logosCustoms.xml'");
        } catch (java.io.IOException e) {
            Log.e("LogosCustoms", "Error reading 'logosCustoms.xml'");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e("LogosCustoms", "Exception", e);
                }
            }
        }
        return false;
    }
}
