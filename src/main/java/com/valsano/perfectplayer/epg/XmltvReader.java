/*
 * Imports an XMLTV programme guide stored in the app's private files into the database, replacing
 * everything previously stored for the same source. importXmltvEpg opens one database transaction,
 * clears the source, sniffs the file's first bytes to choose plain, ZIP or gzip (optionally tar)
 * decoding, and hands the resulting stream to the inner pull parser. The parser inserts a channel
 * when its closing tag arrives and a programme when its closing tag arrives, linking programmes to
 * channels already inserted by id. The outer fileStream, fileSize and lastProgressTime are shared
 * with the parser so it can report progress from the raw file position.
 */
package com.valsano.perfectplayer.epg;

import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.DataUpdater;
import com.valsano.perfectplayer.MainActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmltvReader {

	/**
	 * XMLTV EPG parser
	 */
	private class XmltvParser {
		private InputStream input = null;
		/**
		 * Element currently being built; while null, nested tags such as display-name, title or
		 * desc are ignored.
		 */
		private EpgChannelData currentChannel = null;
		private EpgProgramme currentProgramme = null;
		/**
		 * Channels already inserted, keyed by XMLTV id; a programme is stored only if its channel
		 * attribute is found here, so channel elements must come before their programmes in the
		 * file.
		 */
		private HashMap<String, EpgChannelData> channelsById = new HashMap<>();
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		private long sourceId = 0;
		private boolean unescapeEntities = false;

		public XmltvParser(InputStream input, long sourceId, boolean unescapeEntities) {
			this.input = input;
			this.sourceId = sourceId;
			this.unescapeEntities = unescapeEntities;

			// Timestamp digits are read as UTC, and the XMLTV offset is subtracted afterwards in
			// parseXmltvTime.
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			channelsById.clear();
		}

		/**
		 * Expects 14 digits, a separator, then an optional signed hhmm offset: a clock part of
		 * 120000 with suffix " +0100" gives tz 60 minutes and yields 11:00 UTC. Without a suffix
		 * the time is taken as UTC, and null or any parse failure gives 0, which the caller treats
		 * as an invalid time.
		 */
		private long parseXmltvTime(String dateString) {
			long result = 0;
			try {
				if (dateString != null) {
					int tz = 0;
					if (dateString.length() >= 18) {
						// For '+' the hours start after the sign; for '-' the sign stays in the
						// parsed text, so " -0130" reads "-01" as -60 minutes.
						int minuteOffset = 15; // 14 + 1 space for sign by default
						if (dateString.charAt(15) == '+') {
							minuteOffset++;
						}
						tz = Integer.parseInt(dateString.substring(minuteOffset, 18)) * 60;
					}
					if (dateString.length() >= 19) {
						// The offset minutes take the offset's sign, so "-0130" gives -90.
						tz += (dateString.charAt(15) == '-' ? -1 : 1) * Integer.parseInt(dateString.substring(18));
					}
					result = dateFormat.parse(dateString.substring(0, 14)).getTime() - tz * 60 * 1000;
				}
			} catch (Exception e) {
				Log.e("XMLTVReader", "Exception", e);
				result = 0;
			}

			return result;
		}

		/**
		 * Walks pull-parser events until the document end; an XmlPullParserException from next()
		 * is logged and rethrown, leaving rows already inserted in the caller's transaction.
		 */
		public void parse() throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(Xml.FEATURE_RELAXED, true);

			// A null encoding lets the pull parser detect the encoding from the document itself.
			parser.setInput(input, null);

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String curtag = parser.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG:

					if ("channel".equalsIgnoreCase(curtag)) {
						String channelId = parser.getAttributeValue(null, "id");

						// A null or already inserted id leaves currentChannel unchanged, so no
						// second row is created for a repeated channel.
						if ((channelId != null) && !this.channelsById.containsKey(channelId)) {
							currentChannel = new EpgChannelData();
							currentChannel.tvgName = channelId;
						}
					} else if (XmltvTagName.PROGRAMME.equalsIgnoreCase(curtag)) {
						String channelId = parser.getAttributeValue(null, "channel");
						if (this.channelsById.containsKey(channelId)) {
							currentProgramme = new EpgProgramme();
							currentChannel = this.channelsById.get(channelId);

							currentProgramme.startTime = parseXmltvTime(parser.getAttributeValue(null, "start"));
							currentProgramme.endTime = parseXmltvTime(parser.getAttributeValue(null, "stop"));
							// A start or stop of 0 means the time failed to parse; dropping the
							// channel reference keeps the programme from being inserted at its
							// closing tag.
							if ((currentProgramme.startTime == 0) || (currentProgramme.endTime == 0)) {
								currentChannel = null;
							}
						} else {
							currentChannel = null;
						}
					} else if (currentChannel != null) {
						if (XmltvTagName.DISPLAY_NAME.equalsIgnoreCase(curtag)) {
							// Each display-name overwrites the previous one, so the last in a
							// channel wins; spaces become underscores and letters are uppercased,
							// the same normalisation the JTV reader applies to its entry names.
							currentChannel.idUser = parser.nextText().replace(' ', '_').toUpperCase();
						} else if (currentProgramme != null) {
							if (XmltvTagName.TITLE.equalsIgnoreCase(curtag)) {
								currentProgramme.title = parser.nextText();
								if (unescapeEntities && currentProgramme.title != null) {
									currentProgramme.title = currentProgramme.title.replace("&quot;", "\"")
											.replace("&apos;", "'");
								}
							}
							if (XmltvTagName.DESC.equalsIgnoreCase(curtag)) {
								currentProgramme.description = parser.nextText();
								if (unescapeEntities && currentProgramme.description != null) {
									currentProgramme.description = currentProgramme.description.replace("&quot;", "\"")
											.replace("&apos;", "'");
								}
							}
							if (XmltvTagName.CATEGORY.equalsIgnoreCase(curtag)) {
								currentProgramme.category = parser.nextText();
								if (unescapeEntities && currentProgramme.category != null) {
									currentProgramme.category = currentProgramme.category.replace("&quot;", "\"")
											.replace("&apos;", "'");
								}
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:

					if (currentChannel != null) {
						if (curtag.equalsIgnoreCase("channel")) {
							// The returned row id is kept so later programmes can reference it;
							// the map is filled only here, at the closing tag.
							currentChannel.id = DataUpdater.database.insertChannel(sourceId, currentChannel);
							this.channelsById.put(currentChannel.tvgName, currentChannel);
							currentChannel = null;
						} else if (XmltvTagName.PROGRAMME.equalsIgnoreCase(curtag)) {
							if (currentProgramme != null) {
								DataUpdater.database.insertProgramme(currentChannel.id, sourceId, currentProgramme);
								currentProgramme = null;
							}
							currentChannel = null;
						}
					}

					// Update progress
					if (System.currentTimeMillis() - lastProgressTime > 20) {
						lastProgressTime = System.currentTimeMillis();

						// Position comes from the raw file channel, so for compressed input it
						// tracks compressed bytes consumed; 5,000,000 of 20,000,000 bytes reports
						// 25.
						long currentPosition = -1;
						try {
							currentPosition = fileStream.getChannel().position();
						} catch (IOException e) {
							Log.e("XMLTVReader", "Exception", e);
						}

						// Only a failed position query leaves -1; parsing then stops without an
						// error and the caller commits what was inserted so far.
						if (currentPosition < 0) {
							return;
						}

						int progress = (fileSize > 0) ? (int) (currentPosition * 100 / fileSize)
								: (int) (currentPosition / 0xffff);
						dbHolder.postProgress(progress, true);
					}
					break;
				case XmlPullParser.TEXT:
					break;
				} // eventType

				try {
					eventType = parser.next();
				} catch (XmlPullParserException e) {
					Log.e("XMLTVReader", e.getLocalizedMessage(), e);
					throw e;
				}
			}
		}
	}

	private DataUpdater dbHolder = null;
	private FileInputStream fileStream = null;
	private long fileSize;
	private long lastProgressTime = 0;

	public XmltvReader(DataUpdater dbHolder) {
		this.dbHolder = dbHolder;
		// Loads EpgCustoms from its file once per reader, before any import runs.
		EpgCustoms.loadFromFile();
	}

	/**
	 * Imports XMLTV from the file. Supports uncompressed XMLTV, GZipped
	 * (optionally TARed) or ZIPped XMLTV
	 * 
	 * @param epgSource EPG source to import
	 * @return parsed channels count, -2 on XMLTV parse error or -3 on read error
	 */
	public int importXmltvEpg(EpgSource epgSource) {
		XmltvParser parser = null;
		int result;
		int channelsParsed = 0;

		// Clearing and every insert share one transaction, which is committed even when the result
		// is -2 or -3, so rows parsed before an error are kept.
		DataUpdater.database.db.beginTransaction();
		DataUpdater.database.clearEpgSource(epgSource.id);

		// Sources whose URL contains "torrent-tv" get &quot; and &apos; unescaped in title,
		// description and category text.
		boolean unescapeTorrentTV = (epgSource.url != null && epgSource.url.toLowerCase(Locale.US).contains("torrent-tv"))
				? true
				: false;
		try {
			// So open the XMLTV
			String xmltvFileName = epgSource.getXmlFileName();
			fileStream = MainActivity.appContext.openFileInput(xmltvFileName);
			fileSize = fileStream.getChannel().size();
			// A zero size is raised to 1 so the progress division in the parser never divides by
			// zero.
			if (fileSize == 0) {
				fileSize = 1;
			}

			final int FILE_UNSUPPORTED = -1;
			final int FILE_PLAIN = 0;
			final int FILE_GZIP = 1;
			final int FILE_ZIP = 2;

			// Files shorter than 4 bytes, or whose signature read comes up short, keep
			// FILE_UNSUPPORTED, which reaches the default branch and is opened as gzip.
			int fileType = FILE_UNSUPPORTED;

			if (fileSize >= 4) {
				byte[] fileSignature = new byte[4];
				if (fileStream.read(fileSignature) == fileSignature.length) {
					// Rewinds so the chosen decoder also reads the signature bytes.
					fileStream.getChannel().position(0);
					if (fileSignature[0] == 0x1F && fileSignature[1] == (byte) 0x8B) {
						fileType = FILE_GZIP;
					} else if (fileSignature[0] == 0x50 && fileSignature[1] == 0x4B && fileSignature[2] == 0x03
							&& fileSignature[3] == 0x04) {
						fileType = FILE_ZIP;
					} else {
						fileType = FILE_PLAIN;
					}
				}
			}

			switch (fileType) {
			case FILE_PLAIN:
				parser = new XmltvParser(fileStream, epgSource.id, unescapeTorrentTV);
				break;

			case FILE_ZIP:
				ZipInputStream zipInput = new ZipInputStream(fileStream);
				// Only the first ZIP entry is parsed; later entries are ignored.
				if (zipInput.getNextEntry() == null) {
					throw new IOException("Empty ZIP file");
				}
				parser = new XmltvParser(zipInput, epgSource.id, unescapeTorrentTV);
				break;

			case FILE_GZIP:
			default:
				InputStream xmltvIs = new GZIPInputStream(fileStream);
				InputStream tarStream = null;
				boolean tarEntryFound = false;
				// A URL containing ".tar" makes the gzip payload be read as a tar archive, parsing
				// its first non-directory entry.
				if (epgSource.url != null && epgSource.url.toLowerCase(Locale.US).contains(".tar")) {
					try {
						TarArchiveInputStream tarInput = new TarArchiveInputStream(xmltvIs);
						TarArchiveEntry tarEntry;
						tarStream = tarInput;
						while ((tarEntry = tarInput.getNextTarEntry()) != null) {
							if (tarEntry.isDirectory()) {
								continue;
							}
							tarEntryFound = true;
							break;
						}
					} catch (IOException e) {
						tarEntryFound = false;
						Log.w("XMLTVReader",
								"Error reading TARed EPG XMLTV file: " + xmltvFileName);
					}

					if (!tarEntryFound) {
						// The earlier gzip stream has already consumed bytes, so the file is
						// rewound and a fresh gzip stream opened to read the payload as plain
						// XMLTV.
						fileStream.getChannel().position(0);
						// It's not a TAR (It was marked as it but inside is
						// just a plain XMLTV file)
						xmltvIs = new GZIPInputStream(fileStream);
					} else {
						xmltvIs = tarStream;
					}
				}
				parser = new XmltvParser(xmltvIs, epgSource.id, unescapeTorrentTV);
				break;
			}

			parser.parse();
			// Read before the finally block clears the map; it counts channels inserted, not
			// programmes.
			channelsParsed = parser.channelsById.size();
			result = 0;

		} catch (XmlPullParserException e) {
			result = -2;
			Log.w("XMLTVReader", "Error parsing EPG XMLTV file: " + epgSource.getXmlFileName(), e);
		} catch (IOException e) {
			result = -3;
			Log.w("XMLTVReader", "Error reading EPG XMLTV file: " + epgSource.getXmlFileName());
		} catch (RuntimeException e) {
			// The transaction is ended unmarked, so it is rolled back, and the error goes on.
			DataUpdater.database.db.endTransaction();
			throw e;
		} finally {
			if (parser != null) {
				parser.channelsById.clear();
			}
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {
					Log.e("XMLTVReader", "Exception", e);
				}
			}
		}

		dbHolder.postProgress(100, true);
		DataUpdater.database.db.setTransactionSuccessful();
		DataUpdater.database.db.endTransaction();
		DataUpdater.database.finishImport();
		DataUpdater.database.afterImport();

		Log.i("XMLTVReader", "EPG XMLTV parsed with " + channelsParsed + " channels");
		// A nonzero result is an error code (-2 parse, -3 read); otherwise the channel count is
		// returned.
		return (result != 0) ? result : channelsParsed;
	}
}

/**
 * Just EPG tag names
 */
abstract class XmltvTagName {
	/**
	 * Tag names that the parser matches case-insensitively.
	 */
	public static final String DESC         = "desc";
	public static final String DISPLAY_NAME = "display-name";
	public static final String PROGRAMME    = "programme";
	public static final String TITLE        = "title";
	public static final String CATEGORY     = "category";
}
