package com.valsano.perfectplayer.epg;

/**
 * An EPG source, a row of the database's sources: the user's entry N of the settings, the
 * playlist's url-tvg (entry 1), or the data server's EPG.
 */
public class EpgSource {
	public long id;
	/** N of the settings entry pref_key_epg_N; -1 for the data server's source. */
	public int number;
	/** The entry's key: "N", or "0" for the data server's source. */
	public String key;
	/** 1 a user's source, 2 the data server's. */
	public int type = 1;
	public String url;
	/** 1 XMLTV, 2 JTV. */
	public int format = 1;
	/** 1 if there is no data, 2 at each update, 3 once a day, 4 once a week. */
	public int updateMode = 1;
	/** The source's time shift in hours, -10..+10. */
	public int shift;

	// Not stored: the base of its private file names, and whether the entry changed since the
	// last update.
	public String fileBaseName;
	public boolean changed;

	/** The downloaded JTV zip's private file name. */
	public String getFileName() {
		return fileBaseName + ".zip";
	}

	/** The downloaded XMLTV file's private file name. */
	public String getXmlFileName() {
		return fileBaseName + ".xml";
	}

	/**
	 * Equal when every field that the settings dialog edits is equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EpgSource)) return false;
		EpgSource that = (EpgSource) o;
		// type, fileBaseName and changed take no part, as the dialog does not edit them.
		return id == that.id && number == that.number && format == that.format
				&& updateMode == that.updateMode && shift == that.shift
				&& (url == null ? that.url == null : url.equals(that.url))
				&& (key == null ? that.key == null : key.equals(that.key));
	}

	@Override
	public int hashCode() {
		// Built from id and number only, both compared in equals, so equal sources hash alike.
		return (int) id * 31 + number;
	}
}
