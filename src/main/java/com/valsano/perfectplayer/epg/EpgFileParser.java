package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.DataUpdater;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * One channel of a JTV archive: its NAME.pdt (the titles) and NAME.ndx (the schedule). The NDX is
 * a little-endian u16 count, then 12-byte records: u16 0, the start as a FILETIME, u16 offset of
 * the title in the PDT; there each title is a u16 length and its bytes (UTF-8, else CP1251).
 */
public class EpgFileParser {
	/** The base name of the pair, upper-cased with '_' for spaces: the channel's id. */
	public String channelName;
	/** The PDT's bytes. */
	public byte[] stringTable;
	/** The NDX's bytes. */
	public byte[] dataTable;

	/**
	 * Inserts the channel and its programmes into DataUpdater.database once both halves are
	 * there. Returns 1 while one is missing, 2 when the data is broken, 0 when the channel was
	 * inserted. A programme ends where the next one starts, so the last one is left out.
	 */
	public int parse(long sourceId) {
		if (stringTable == null || dataTable == null)
			return 1;
		// -1 marks an NDX too short to hold its 2-byte count.
		int count = dataTable.length >= 2 ? u16(dataTable, 0) : -1;
		// Each record takes 12 bytes after the count, so 3 records need 2 + 36 = 38 bytes.
		if (count < 0 || dataTable.length < 2 + count * 12)
			return 2;

		ArrayList<EpgProgramme> programmes = new ArrayList<>();
		EpgProgramme previous = null;
		for (int i = 0; i < count; i++) {
			int record = 2 + i * 12;
			long fileTime = 0;
			// Reads the 8 little-endian bytes after the record's u16 0, highest byte first.
			for (int b = 7; b >= 0; b--)
				fileTime = fileTime << 8 | (dataTable[record + 2 + b] & 0xFF);
			int offset = u16(dataTable, record + 10);
			// An offset with no room for the 2-byte length marks the data broken.
			int length = offset + 2 <= stringTable.length ? u16(stringTable, offset) : -1;
			if (length < 0 || offset + 2 + length > stringTable.length)
				return 2;
			EpgProgramme programme = new EpgProgramme();
			// FILETIME counts 100 ns from 1601-01-01.
			programme.startTime = fileTime / 10000 - 11644473600000L;
			programme.title = new String(stringTable, offset + 2, length, Charset.forName(
					JtvEpgReader.countUtf8Chars(stringTable, offset + 2, length) >= 0 ? "UTF-8" : "windows-1251"));
			if (previous != null) {
				previous.endTime = programme.startTime;
				programmes.add(previous);
			}
			previous = programme;
		}

		EpgChannelData channel = new EpgChannelData();
		channel.tvgName = channelName;
		channel.idUser = channelName;
		// Reached only after every record checked out, so broken data inserts nothing.
		channel.id = DataUpdater.database.insertChannel(sourceId, channel);
		for (EpgProgramme programme : programmes)
			DataUpdater.database.insertProgramme(channel.id, sourceId, programme);
		return 0;
	}

	private static int u16(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
	}
}
