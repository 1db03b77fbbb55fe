package com.valsano.perfectplayer.epg;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The EPG channel that the user assigned to a channel (EPG assign mode): its id in the source, by
 * lower-cased channel name, kept in the private file "epgCustoms.xml" as
 * {@code <EpgCustoms><EpgCustom channelName="..." epgId="..."/></EpgCustoms>}.
 */
public class EpgCustoms {
	/**
	 * Keys are lower-cased channel names; the map is static and shared by every caller in the
	 * process.
	 */
	private static HashMap<String, String> epgIds = new HashMap<>();

	public static String getEpgId(String channelName) {
		// Lookup ignores case because keys are stored lower-cased.
		return channelName == null ? null : epgIds.get(channelName.toLowerCase());
	}

	/**
	 * Assigns the EPG channel epgId (null: none) to the channel of that name, until save writes it.
	 */
	public static void setEpgId(String channelName, String epgId) {
		// A null channel name is ignored.
		if (channelName == null)
			return;
		if (epgId == null)
			epgIds.remove(channelName.toLowerCase());
		else
			epgIds.put(channelName.toLowerCase(), epgId);
	}

	/**
	 * Writes every assignment to the file, replacing it.
	 */
	public static void save() {
		// MODE_PRIVATE truncates the file first, so a failure partway leaves a partial file.
		try (OutputStream out = MainActivity.appContext.openFileOutput("epgCustoms.xml", Context.MODE_PRIVATE)) {
			XmlSerializer serializer = Xml.newSerializer();
			// The writer's encoding matches the one declared in the document.
			serializer.setOutput(new OutputStreamWriter(out, "UTF-8"));
			serializer.startDocument("UTF-8", null);
			serializer.startTag("", "EpgCustoms");
			for (Map.Entry<String, String> entry : epgIds.entrySet()) {
				serializer.startTag("", "EpgCustom");
				serializer.attribute("", "channelName", entry.getKey());
				serializer.attribute("", "epgId", entry.getValue());
				serializer.endTag("", "EpgCustom");
			}
			serializer.endTag("", "EpgCustoms");
			serializer.endDocument();
			// Needed: the try block closes only the stream, so without this flush the writer's
			// buffered text would be lost.
			serializer.flush();
		} catch (IOException e) {
			Log.e("EpgCustoms", "Error writing 'epgCustoms.xml'", e);
		}
	}

	/**
	 * Clears the assignments first, so a missing or unreadable file leaves none; true once the
	 * file was read to its end.
	 */
	public static boolean loadFromFile() {
		// Entries read before a parse error stay in the map although false is returned.
		epgIds.clear();
		InputStream in = null;
		try {
			in = MainActivity.appContext.openFileInput("epgCustoms.xml");
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "EpgCustom".equals(parser.getName())) {
					String channelName = parser.getAttributeValue(null, "channelName");
					String epgId = parser.getAttributeValue(null, "epgId");
					// Entries lacking either attribute are skipped; names are lower-cased again so
					// that the file's case does not matter.
					if (channelName != null && epgId != null)
						epgIds.put(channelName.toLowerCase(), epgId);
				}
			}
			return true;
		} catch (IOException | XmlPullParserException e) {
			Log.w("EpgCustoms", "No 'epgCustoms.xml' read: " + e.getMessage());
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				Log.e("EpgCustoms", "Exception", e);
			}
		}
	}
}
