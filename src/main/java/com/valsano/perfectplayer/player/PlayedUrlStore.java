/*
 * Keeps per-URL playback memory in a static map keyed by an int hash and mirrors it to the private
 * file playedURLs.xml. The stored data covers resume position, progress, display and audio
 * settings, watch count, chosen decoder and last change time. load replaces the map with the
 * file's contents and drops blank and stale records, while save rewrites the whole file from the
 * map. put only changes memory, so callers must call save to persist, and the getters return
 * defaults when a hash is absent.
 */
package com.valsano.perfectplayer.player;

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

public class PlayedUrlStore {
	/**
	 * Keys are whatever hash the caller supplies. PlayerController uses String.hashCode, so two
	 * URLs with equal hashes share one entry.
	 */
	private static HashMap<Integer, PlayedUrlEntry> entries = new HashMap<>();

	/**
	 * Returns -1 for an absent entry, an entry without progress, or a finished one. For example,
	 * progress 0.96 gives -1, while progress 0.5 gives the stored pos.
	 */
	public static long getPosition(int hash) {
		long position = -1;

		if (entries.containsKey(hash) && entries.get(hash).progress >= 0) {
			// consider a video to be finished if it was watched more than 95% of the time
			position = entries.get(hash).progress > 0.95f ? -1 : entries.get(hash).pos;
		}

		return position;
	}

	public static void save() {
		OutputStream stream = null;

		try {
			// MODE_PRIVATE replaces any existing file, so a successful save leaves exactly the
			// current map on disk.
			stream = MainActivity.appContext.openFileOutput("playedURLs.xml", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			Log.e("PlayedURLs", "Error creating 'playedURLs.xml'");
			return;
		}

		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(new OutputStreamWriter(stream, "UTF-8"));

			String separator = System.getProperty("line.separator");

			serializer.startDocument("UTF-8", null);
			serializer.text(separator);
			serializer.startTag("", "PlayedURLs");
			serializer.text(separator);

			// Each attribute is written only when it differs from its PlayedUrlEntry default, and
			// load keeps the default for any missing attribute, so the same values come back.
			// Blank entries are still written here and are filtered out by load.
			for (Integer key : entries.keySet()) {
				if (key != null) {
					PlayedUrlEntry e = entries.get(key);

					if (e != null) {
						serializer.startTag("", "PlayedURL");
						serializer.attribute("", "id", key.toString());

						if (e.pos >= 0) {
							serializer.attribute("", "pos", Long.toString(e.pos));
						}

						if (e.progress >= 0) {
							serializer.attribute("", "progress", Float.toString(e.progress));
						}

						if (e.deintMode != null) {
							serializer.attribute("", "deintMode", e.deintMode);
						}

						if (e.aspectRatio != null) {
							serializer.attribute("", "aspectRatio", e.aspectRatio);
						}

						if (e.zoom != null) {
							serializer.attribute("", "zoom", e.zoom);
						}

						if (e.audioTrack >= 0) {
							serializer.attribute("", "audioTrack", Integer.toString(e.audioTrack));
						}

						if (e.audioShift != 0) {
							serializer.attribute("", "audioShift", Integer.toString(e.audioShift));
						}

						if (e.watchedCnt > 0) {
							serializer.attribute("", "watchedCnt", Integer.toString(e.watchedCnt));
						}

						if (e.decoder != null) {
							serializer.attribute("", "decoder", e.decoder);
						}

						if (e.lastModified != 0) {
							serializer.attribute("", "lastModified", Long.toString(e.lastModified));
						}

						// Line separators only make the file readable, since load ignores every
						// event except START_TAG.
						serializer.text(separator);
						serializer.endTag("", "PlayedURL");
						serializer.text(separator);
					}
				}
			}

			serializer.endTag("", "PlayedURLs");
			serializer.endDocument();
			serializer.flush();
			stream.flush();
		} catch (UnsupportedEncodingException e) {
			Log.e("PlayedURLs", "Error creating 'playedURLs.xml' - unsupported encoding");
		} catch (IOException e) {
			Log.e("PlayedURLs", "Error creating 'playedURLs.xml' - IO exception");
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Log.e("PlayedURLs", "Exception", e);
				}
			}
		}
	}

	public static void put(int urlHash, PlayedUrlEntry entry) {
		entries.put(urlHash, entry);
	}

	/**
	 * A record is blank when it has neither a full position (pos and progress both set) nor any
	 * setting, or when lastModified was never stamped. watchedCnt alone counts as a setting here.
	 */
	private static boolean isBlank(PlayedUrlEntry e) {
		boolean hasPosition = e.pos >= 0 && e.progress >= 0;
		boolean hasConfig = e.deintMode != null || e.aspectRatio != null || e.zoom != null ||
				e.audioTrack >= 0 || e.audioShift != 0 || e.watchedCnt > 0 || e.decoder != null;

		return !(hasPosition || hasConfig) || e.lastModified == 0;
	}

	public static float getProgress(int hash) {
		return entries.containsKey(hash) && entries.get(hash).progress >= 0 ? entries.get(hash).progress : 0;
	}

	public static boolean load() {
		// Cleared first, so a missing file leaves the map empty. A parse error partway through
		// keeps the records read before it.
		entries.clear();

		InputStream stream = null;

		try {
			stream = MainActivity.appContext.openFileInput("playedURLs.xml");
		} catch (FileNotFoundException e) {
			Log.w("PlayedURLs", "File 'playedURLs.xml' not found");
			return false;
		}

		XmlPullParser parser = Xml.newPullParser();

		try {
			// A null encoding lets the parser detect it from the document.
			parser.setInput(stream, null);
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tag = parser.getName();

				// Reset on every event, so only a PlayedURL start tag can produce a record.
				Integer urlHash = null;
				PlayedUrlEntry value = null;

				switch (eventType) {
					case XmlPullParser.START_TAG:
						if (tag.equals("PlayedURL")) {

							try {
								// A missing or non-numeric id leaves urlHash null, and the record
								// is discarded. The optional numbers below are parsed the same
								// way: a missing attribute gives null, the parse throws, and the
								// PlayedUrlEntry default stays.
								urlHash = Integer.parseInt(parser.getAttributeValue(null, "id"));
							} catch (Exception e) {
								urlHash = null;
							}

							value = new PlayedUrlEntry();

							try {
								value.pos = Long.parseLong(parser.getAttributeValue(null, "pos"));
							} catch (Exception e) {
							}

							try {
								value.progress = Float.parseFloat(parser.getAttributeValue(null, "progress"));
							} catch (Exception e) {
							}

							value.deintMode = parser.getAttributeValue(null, "deintMode");
							value.aspectRatio = parser.getAttributeValue(null, "aspectRatio");
							value.zoom = parser.getAttributeValue(null, "zoom");

							try {
								value.audioTrack = Integer.parseInt(parser.getAttributeValue(null, "audioTrack"));

								// Any negative track becomes -1, the unset value that save skips.
								if (value.audioTrack < 0) {
									value.audioTrack = -1;
								}
							} catch (Exception e) {
							}

							try {
								value.audioShift = Integer.parseInt(parser.getAttributeValue(null, "audioShift"));
							} catch (Exception e) {
							}

							try {
								value.watchedCnt = Integer.parseInt(parser.getAttributeValue(null, "watchedCnt"));
							} catch (Exception e) {
							}

							value.decoder = parser.getAttributeValue(null, "decoder");

							try {
								value.lastModified = Long.parseLong(parser.getAttributeValue(null, "lastModified"));
							} catch (Exception e) {
							}

							// 604800000 ms is one week, so the cutoff is 28 days. A record holding
							// only a position that last changed 30 days ago is dropped, while one
							// with a zoom setting is kept at any age. watchedCnt is not checked by
							// this rule.
							long time = System.currentTimeMillis();

							if (value.deintMode == null && value.aspectRatio == null &&
									value.zoom == null && value.audioTrack < 0 && value.audioShift == 0 &&
									value.decoder == null && time - value.lastModified > 604800000L * 4) {

								// don't store data older than 4 weeks
								urlHash = null;
							}
						}
						break;

					default:
						break;
				}

				// Don't store records with no settings or positions (blank objects)
				if (urlHash != null && !isBlank(value)) {
					entries.put(urlHash, value);
				}

				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("PlayedURLs", "Error parsing 'playedURLs.xml'");
			return false;
		} catch (IOException e) {
			Log.e("PlayedURLs", "Error reading 'playedURLs.xml'");
			return false;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				Log.e("PlayedURLs", "Exception", e);
			}
		}

		// True only when the whole file was parsed.
		return true;
	}

	public static PlayedUrlEntry getEntry(int hash) {
		return entries.get(hash);
	}

	/**
	 * 0 when no entry exists for the hash.
	 */
	public static int getWatchedCount(int hash) {
		PlayedUrlEntry e = getEntry(hash);

		return e == null ? 0 : e.watchedCnt;
	}

	/**
	 * Defaults (-1 for pos, progress and audioTrack, 0 or null elsewhere) mean not set: save omits
	 * them and isBlank treats them as absent.
	 */
	public static class PlayedUrlEntry {
		public long pos = -1;
		public float progress = -1;
		public String deintMode = null;
		public String aspectRatio = null;
		public String zoom = null;
		public int audioTrack = -1;
		public int audioShift = 0;
		public int watchedCnt = 0;
		public String decoder = null;
		public long lastModified = 0;
	}
}
