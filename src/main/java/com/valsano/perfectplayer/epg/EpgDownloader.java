package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.DataUpdater;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.custom.PlaylistDownloader;

import java.io.File;

/**
 * Downloads an EPG source into its private file (JTV: getFileName, XMLTV: getXmlFileName) when
 * its update mode asks for it.
 */
public class EpgDownloader {
	private static final long DAY = 24 * 3600000L;

	private DataUpdater host = null;

	public EpgDownloader(DataUpdater host) {
		this.host = host;
	}

	/**
	 * Downloads when the file is missing, the source changed, the source list was not compared
	 * (skipCompare: what changed is unknown), or by its update mode: 1 when the database holds no
	 * programme of it that has not ended, 2 at each update, 3 when the file is a day old, 4 a
	 * week old. Returns true only when a new file was written.
	 */
	public boolean tryDownload(EpgSource source, boolean skipCompare) {
		File file = MainActivity.appContext.getFileStreamPath(source.format == 2 ? source.getFileName() : source.getXmlFileName());
		// A missing file has lastModified 0, so age is huge; the exists check downloads it anyway.
		long age = System.currentTimeMillis() - file.lastModified();
		if (!(skipCompare || source.changed || !file.exists() || source.updateMode == 2
				|| source.updateMode == 1 && !DataUpdater.database.hasProgrammes(source.id, System.currentTimeMillis())
				|| source.updateMode == 3 && age > DAY
				|| source.updateMode == 4 && age > 7 * DAY))
			return false;
		host.postProgress(0, true);
		// A failed fetch leaves changed set, so the next update tries this source again.
		if (!PlaylistDownloader.fetch(source.url, file))
			return false;
		source.changed = false;
		return true;
	}
}
