package com.valsano.perfectplayer.epg;

/**
 * A channel that the EPG database knows: its name and its EPG id, ordered by name, then by EPG id
 * (none first).
 */
public class ChannelInfo implements Comparable<ChannelInfo> {
	private final String name;
	private final String epgId;

	public ChannelInfo(String name, String epgId) {
		this.name = name;
		this.epgId = epgId;
	}

	public String getName() {
		return name;
	}

	public String getEpgId() {
		return epgId;
	}

	@Override
	public int compareTo(ChannelInfo other) {
		// name must be non-null, or this throws.
		int result = name.compareTo(other.name);
		// The reference test returns early when both ids are null; equal but distinct strings
		// reach compareTo, which also gives 0.
		if (result != 0 || epgId == other.epgId)
			return result;
		// A null EPG id sorts before any id.
		if (epgId == null || other.epgId == null)
			return epgId == null ? -1 : 1;
		return epgId.compareTo(other.epgId);
	}
}
