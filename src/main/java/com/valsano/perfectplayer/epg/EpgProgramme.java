/*
 * One programme as a plain value; equality compares start, end and title, ignoring description and
 * category.
 */
package com.valsano.perfectplayer.epg;

/**
 * One programme of a channel; times are UTC ms.
 */
public class EpgProgramme {
	public long startTime;
	public long endTime;
	public String title;
	public String description;
	public String category;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EpgProgramme)) return false;
		EpgProgramme that = (EpgProgramme) o;
		return startTime == that.startTime && endTime == that.endTime
				&& (title == null ? that.title == null : title.equals(that.title));
	}

	@Override
	public int hashCode() {
		// Folds the start's high 32 bits into its low ones; equal programmes share a start, so
		// they hash alike.
		return (int) (startTime ^ (startTime >>> 32));
	}
}
