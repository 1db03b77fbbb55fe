package com.valsano.perfectplayer.epg;

import android.util.Log;

import com.valsano.perfectplayer.DataUpdater;
import com.valsano.perfectplayer.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class JtvEpgReader {

	// Unsafe JTV-name characters (1251) and their transliterations set
	private static final HashSet<Character> unsafeChars = new HashSet<>();
	private static final HashMap<Character, Character> transliterationMap = new HashMap<>();

	static {
		// Names whose characters hit this set are run through transliterate() before the PDT/NDX
		// base name is taken, so the same base name is reached however the entry name was decoded.
		unsafeChars.add('\u0402');
		unsafeChars.add('\u0403');
		unsafeChars.add('\u201A');
		unsafeChars.add('\u0453');
		unsafeChars.add('\u201E');
		unsafeChars.add('\u2026');
		unsafeChars.add('\u2020');
		unsafeChars.add('\u2021');
		unsafeChars.add('\u20AC');
		unsafeChars.add('\u2030');
		unsafeChars.add('\u0409');
		unsafeChars.add('\u2039');
		unsafeChars.add('\u040A');
		unsafeChars.add('\u040C');
		unsafeChars.add('\u040B');
		unsafeChars.add('\u040F');
		unsafeChars.add('\u0452');
		unsafeChars.add('\u2018');
		unsafeChars.add('\u201C');
		unsafeChars.add('\u201D');
		unsafeChars.add('\u2022');
		unsafeChars.add('\u2013');
		unsafeChars.add('\u2014');
		unsafeChars.add('\u0098');
		unsafeChars.add('\u2122');
		unsafeChars.add('\u0459');
		unsafeChars.add('\u203A');
		unsafeChars.add('\u045A');
		unsafeChars.add('\u045C');
		unsafeChars.add('\u045B');
		unsafeChars.add('\u045F');
		unsafeChars.add('\u00A0');
		unsafeChars.add('\u040E');
		unsafeChars.add('\u045E');
		unsafeChars.add('\u0408');
		unsafeChars.add('\u00A4');
		unsafeChars.add('\u0490');
		unsafeChars.add('\u00A6');
		unsafeChars.add('\u00A7');
		unsafeChars.add('\u00A9');
		unsafeChars.add('\u00AB');
		unsafeChars.add('\u00AC');
		unsafeChars.add('\u00AD');
		unsafeChars.add('\u00AE');
		unsafeChars.add('\u00B0');
		unsafeChars.add('\u00B1');
		unsafeChars.add('\u0491');
		unsafeChars.add('\u00B5');
		unsafeChars.add('\u00B6');
		unsafeChars.add('\u00B7');
		unsafeChars.add('\u2116');
		unsafeChars.add('\u00BB');
		unsafeChars.add('\u0458');
		unsafeChars.add('\u0405');
		unsafeChars.add('\u0455');

		// Keys are misdecoded characters and values the Cyrillic letters they map to; the trailing
		// comment gives the byte value. Keys here need not match unsafeChars, since
		// transliterate() checks every character against this map once any unsafe one is seen.
		transliterationMap.put('\u0402', '\u0410'); // 128 A
		transliterationMap.put('\u0403', '\u0411'); // 129 B
		transliterationMap.put('\u201A', '\u0412'); // 130 V
		transliterationMap.put('\u0453', '\u0413'); // 131 G
		transliterationMap.put('\u201E', '\u0414'); // 132 D
		transliterationMap.put('\u2026', '\u0415'); // 133 E
		transliterationMap.put('\u2020', '\u0416'); // 134 ZH
		transliterationMap.put('\u2021', '\u0417'); // 135 Z
		transliterationMap.put('\u20AC', '\u0418'); // 136 I
		transliterationMap.put('\u2030', '\u0419'); // 137 J
		transliterationMap.put('\u0409', '\u041A'); // 138 K
		transliterationMap.put('\u2039', '\u041B'); // 139 L
		transliterationMap.put('\u040A', '\u041C'); // 140 M
		transliterationMap.put('\u040C', '\u041D'); // 141 N
		transliterationMap.put('\u040B', '\u041E'); // 142 O
		transliterationMap.put('\u040F', '\u041F'); // 143 P
		transliterationMap.put('\u0452', '\u0420'); // 144 R
		transliterationMap.put('\u2018', '\u0421'); // 145 S
		transliterationMap.put('\u2019', '\u0422'); // 146 T
		transliterationMap.put('\u201C', '\u0423'); // 147 U
		transliterationMap.put('\u201D', '\u0424'); // 148 F
		transliterationMap.put('\u2022', '\u0425'); // 149 H
		transliterationMap.put('\u2013', '\u0426'); // 150 C
		transliterationMap.put('\u2014', '\u0427'); // 151 CH
		transliterationMap.put('\u0098', '\u0428'); // 152 SH
		transliterationMap.put('\u2122', '\u0429'); // 153 SCH
		transliterationMap.put('\u0459', '\u042A'); // 154 "
		transliterationMap.put('\u203A', '\u042B'); // 155 Y
		transliterationMap.put('\u045A', '\u042C'); // 156 '
		transliterationMap.put('\u045C', '\u042D'); // 157 E
		transliterationMap.put('\u045B', '\u042E'); // 158 YU
		transliterationMap.put('\u045F', '\u042F'); // 159 YA
		transliterationMap.put('\u00A0', '\u0430'); // 160 a
		transliterationMap.put('\u040E', '\u0431'); // 161 b
		transliterationMap.put('\u045E', '\u0432'); // 162 v
		transliterationMap.put('\u0408', '\u0433'); // 163 g
		transliterationMap.put('\u00A4', '\u0434'); // 164 d
		transliterationMap.put('\u0490', '\u0435'); // 165 e
		transliterationMap.put('\u00A6', '\u0436'); // 166 zh
		transliterationMap.put('\u00A7', '\u0437'); // 167 z
		transliterationMap.put('\u0401', '\u0438'); // 168 i
		transliterationMap.put('\u00A9', '\u0439'); // 169 j
		transliterationMap.put('\u0404', '\u043A'); // 170 k
		transliterationMap.put('\u00AB', '\u043B'); // 171 l
		transliterationMap.put('\u00AC', '\u043C'); // 172 m
		transliterationMap.put('\u00AD', '\u043D'); // 173 n
		transliterationMap.put('\u00AE', '\u043E'); // 174 o
		transliterationMap.put('\u0407', '\u043F'); // 175 p
		// Two keys map to the same letter here, so both inputs yield the same output.
		transliterationMap.put('\u00B0', '\u043F'); // 176 p
		transliterationMap.put('\u0430', '\u0440'); // 224 r
		transliterationMap.put('\u0431', '\u0441'); // 225 s
		transliterationMap.put('\u0432', '\u0442'); // 226 t
		transliterationMap.put('\u0433', '\u0443'); // 227 u
		transliterationMap.put('\u0434', '\u0444'); // 228 f
		transliterationMap.put('\u0435', '\u0445'); // 229 h
		transliterationMap.put('\u0436', '\u0446'); // 230 c
		transliterationMap.put('\u0437', '\u0447'); // 231 ch
		transliterationMap.put('\u0438', '\u0448'); // 232 sh
		transliterationMap.put('\u0439', '\u0449'); // 233 sch
		transliterationMap.put('\u043A', '\u044A'); // 234 "
		transliterationMap.put('\u043B', '\u044B'); // 235 y
		transliterationMap.put('\u043C', '\u044C'); // 236 '
		transliterationMap.put('\u043D', '\u044D'); // 237 e
		transliterationMap.put('\u043E', '\u044E'); // 238 yu
		transliterationMap.put('\u043F', '\u044F'); // 239 ya
		transliterationMap.put('\u0440', '\u0401'); // 240 yo
		transliterationMap.put('\u0441', '\u0451'); // 241 yo
		transliterationMap.put('\u0442', '\u0404'); // 242 ye
		transliterationMap.put('\u0443', '\u0454'); // 243 ye
		transliterationMap.put('\u0444', '\u0407'); // 244 yi
		transliterationMap.put('\u0445', '\u0457'); // 245 yi
	}

	/**
	 * Imports EPG from jtv.zip into DB
	 *
	 * @param epgSource EPG source description with JtvZip file name
	 * @param dbHolder  Receiver of the import progress
	 * @return return imported channels count or -1 if error occurs
	 */
	public static int importJtvEpg(EpgSource epgSource, DataUpdater dbHolder) {
		ZipFile zip_file;
		InputStream entry_is = null;
		String entry_name, bin_basename;
		HashMap<String, EpgFileParser> bin_files = new HashMap<>();
		EpgFileParser bin_file;
		int channels_found, result;

		try {
			zip_file = new ZipFile(
					MainActivity.appContext.getFileStreamPath(epgSource.getFileName()),
					"CP1251",
					true);
		} catch (Exception e) {
			Log.e("JTVReader", "Exception", e);
			return -1;
		}

		// Zip file sort
		ArrayList<ZipArchiveEntry> zip_entries = Collections.list(zip_file.getEntries());
		Collections.sort(zip_entries, new Comparator<ZipArchiveEntry>() {
			@Override
			public int compare(ZipArchiveEntry entry1, ZipArchiveEntry entry2) {
				// A null first name compares as equal to anything; such entries are skipped later
				// in the loop anyway.
				return (entry1.getName() == null)
						? 0
						: entry1.getName().compareToIgnoreCase(entry2.getName());
			}
		});

		channels_found = 0;
		// The EPG source is cleared and refilled inside one transaction, so the database never
		// holds a half-cleared source. This method always marks the transaction successful, even
		// when entries fail.
		DataUpdater.database.db.beginTransaction();
		DataUpdater.database.clearEpgSource(epgSource.id);
		int iter_i = 0;
		for (ZipArchiveEntry zip_entry : zip_entries) {
			// Progress runs from 0 to 99 over the entries, e.g. entry 3 of 12 gives 3*100/12 = 25;
			// the closing call posts 100.
			dbHolder.postProgress(iter_i * 100 / zip_entries.size(), true);

			entry_name = zip_entry.getName();
			if (entry_name == null) {
				continue;
			}
			if (!hasNoUnsafeChars(entry_name)) {
				entry_name = transliterate(entry_name);
			}

			// The extension is searched anywhere in the uppercased name, not only at its end, and
			// ".PDT" wins when both occur.
			int pdt_index = entry_name.toUpperCase().indexOf(".PDT");
			int ndx_index = entry_name.toUpperCase().indexOf(".NDX");
			if ((pdt_index != -1) || (ndx_index != -1)) {
				if (pdt_index != -1) {
					// The base name has spaces turned into underscores and is uppercased, so the
					// PDT and NDX of one channel share a key whatever their case.
					bin_basename = entry_name.substring(0, pdt_index).replace(' ', '_').toUpperCase();
				} else {
					bin_basename = entry_name.substring(0, ndx_index).replace(' ', '_').toUpperCase();
				}

				if (bin_files.containsKey(bin_basename)) {
					bin_file = bin_files.get(bin_basename);
				} else {
					bin_file = new EpgFileParser();
					bin_file.channelName =  bin_basename;
				}

				ByteArrayOutputStream bin_entry_stream = new ByteArrayOutputStream();
				try {
					entry_is = zip_file.getInputStream(zip_entry);
					byte[] bin_entry_chunk = new byte[8192];
					int bin_entry_read;
					while ((bin_entry_read = entry_is.read(bin_entry_chunk)) > 0) {
						bin_entry_stream.write(bin_entry_chunk, 0, bin_entry_read);
					}
				} catch (Exception e) {
					Log.e("JTVReader", "Exception", e);
				} finally {
					if (entry_is != null) {
						try {
							entry_is.close();
						} catch (Exception e) {
							Log.e("JTVReader", "Exception", e);
						}
					}
					entry_is = null;
				}

				byte[] bin_entry_data = bin_entry_stream.toByteArray();
				int bin_entry_size = bin_entry_data.length;

				// A PDT of at most 0xffff (65535) bytes is stored as the string table; a larger
				// PDT is stored as the data table, just like an NDX. A failed read leaves the
				// buffer short or empty, and the bytes read so far are still stored.
				if (pdt_index != -1 && bin_entry_size <= 0xffff) {
					// Caught PDT for strings
					bin_file.stringTable = bin_entry_data;
				} else {
					// Caught NDX or data PDT
					bin_file.dataTable = bin_entry_data;
				}

				// parse() returns 1 while its partner is still missing, so the parser stays in
				// bin_files; 2 means an error; any other value counts one channel. In both of
				// those cases the parser is dropped, so a later entry with the same base name
				// starts afresh.
				result = bin_file.parse(epgSource.id);
				if (result == 2) {
					Log.e("JTVReader", "Error parsing file: " + entry_name);
					bin_files.remove(bin_basename);
				} else if (result == 1) {
					bin_files.put(bin_basename, bin_file);
				} else {
					bin_files.remove(bin_basename);
					channels_found++;
				}
			}
			iter_i++;
		}

		try {
			zip_file.close();
		} catch (Exception e) {
			Log.e("JTVReader", "Exception", e);
		}

		dbHolder.postProgress(100, true);
		DataUpdater.database.db.setTransactionSuccessful();
		DataUpdater.database.db.endTransaction();
		DataUpdater.database.finishImport();
		DataUpdater.database.afterImport();
		Log.i("JTVReader", "EPG JTV parsed with " + channels_found + " channels");
		return channels_found;
	}

	/**
	 * Returns the number of symbols in the byte block if it is correctly encoded in UTF-8.
	 * Returns -1 if incorrect encoding is detected.
	 *
	 * @param buffer Byte buffer to count symbol in
	 * @param offs Start index in buffer to process
	 * @param count Number of bytes to process
	 * @return Number of detected symbols in the buffer or -1 if incorrect encoding is detected.
	 */
	public static int countUtf8Chars(byte[] buffer, int offs, int count) {
		int bytesLeft, utf8Chars;
		int endOffs = offs + count;

		// A block may end exactly at the buffer end: buffer length 10, offs 2, count 8 is valid.
		if (buffer == null || offs < 0 || endOffs > buffer.length) {
			return -1;
		}

		utf8Chars = 0;
		while (offs < endOffs) {
			utf8Chars++;
			// One lead byte counts as one symbol, whatever its length: bytes C3 A9 41 give 2. Lead
			// bytes of 5 and 6 bytes are accepted as well, and sequences are not checked for
			// overlong forms.
			if ((buffer[offs] & 0x80) != 0) {
				// Multi-byte sequence lead byte
				if ((buffer[offs] & 0xe0) == 0xc0) { // 0b1100_0000 == 2 bytes
					bytesLeft = 2;
				} else if ((buffer[offs] & 0xf0) == 0xe0) { // 0b1110_0000 == 3 bytes
					bytesLeft = 3;
				} else if ((buffer[offs] & 0xf8) == 0xf0) { // 0b1111_0000 == 4 bytes
					bytesLeft = 4;
				} else if ((buffer[offs] & 0xfc) == 0xf8) { // 0b1111_1000 == 5 bytes
					bytesLeft = 5;
				} else if ((buffer[offs] & 0xfe) == 0xfc) { // 0b1111_1100 == 6 bytes
					bytesLeft = 6;
				} else {
					return -1;
				}

				// bytesLeft counts the lead byte too, so a 3-byte lead checks exactly 2
				// continuation bytes.
				while (--bytesLeft > 0) {
					// A sequence cut off by endOffs makes the whole block invalid.
					if (++offs >= endOffs) {
						return -1;
					}
					// All continue bytes must be 10xx_xxxx pattern
					if ((buffer[offs] & 0xc0) != 0x80) {
						return -1;
					}
				}
			}
			offs++;
		}

		return utf8Chars;
	}

	/**
	 * Checks if string contains unsafe characters from unsafeChars
	 *
	 * @param string String to check
	 * @return boolean true if all safe
	 */
	private static boolean hasNoUnsafeChars(String string) {
		for (int i = 0; i < string.length(); i++) {
			if (unsafeChars.contains(string.charAt(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Replaces characters found in transliterationMap with their Cyrillic counterparts
	 *
	 * @param string Text with misdecoded characters
	 * @return String with the mapped characters replaced
	 */
	private static String transliterate(String string) {
		StringBuilder result = new StringBuilder(string);

		for (int i = 0; i < result.length(); i++) {
			final char c = result.charAt(i);
			if (transliterationMap.containsKey(c)) {
				result.setCharAt(i, transliterationMap.get(c));
			}
		}

		return result.toString();
	}
} // class JtvEpgReader
