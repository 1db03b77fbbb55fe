package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.DataUpdater;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.custom.ChannelCustoms;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Puts the database's programmes on the channels. A channel is matched in the sources in their
 * order: by the EPG id assigned to it (EpgCustoms), else by its name upper-cased with '_' for
 * spaces, as the readers store the user-facing id.
 */
public class EpgLoader {
	/** The EPG channels of the sources, sorted for binarySearch; set by loadChannelIds. */
	private static ArrayList<ChannelInfo> channels = null;

	private DataUpdater host = null;

	public EpgLoader(DataUpdater host) {
		this.host = host;
	}

	public static ArrayList<ChannelInfo> getChannels() {
		return channels;
	}

	/**
	 * Fills each matched channel's epg with its programmes, shifted by the source's and the
	 * channel's EPG shift (hours), and sets its current and next programme. A single channel gets
	 * its past programmes too; a list only those that have not ended. Returns the programme count.
	 */
	public int loadPrograms(ArrayList<Channel> list, boolean serverSource, boolean singleChannel) {
		ArrayList<EpgSource> sources = DataUpdater.database.loadSources(serverSource ? 4 : 2);
		long now = System.currentTimeMillis();
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			Channel channel = list.get(i);
			EpgSource source = findChannel(channel, sources);
			if (source == null)
				continue;
			// Hours to ms. A +2 source and a -1 channel shift give 3600000 ms.
			long shift = (source.shift + ChannelCustoms.getEpgShift(channel)) * 3600000L;
			channel.epg.programs = DataUpdater.database.loadProgrammes(channel.epg.id,
					singleChannel ? Long.MIN_VALUE : now - shift);
			for (EpgProgramme programme : channel.epg.programs) {
				// Shifts the loaded objects in memory. The database rows are not touched here.
				programme.startTime += shift;
				programme.endTime += shift;
			}
			count += channel.epg.programs.size();
			channel.resetPosition();
			// Progress every 100th channel. For example, i = 200 of 1000 channels posts 20.
			if (!singleChannel && i % 100 == 0)
				host.postProgress(i * 100 / list.size(), true);
		}
		return count;
	}

	/**
	 * For the EPG assign mode: lists the sources' EPG channels (getChannels) and sets the matched
	 * EPG channel, without programmes, as each channel's epg. Returns the EPG channel count.
	 */
	public int loadChannelIds(ArrayList<Channel> list, boolean serverSource) {
		ArrayList<EpgSource> sources = DataUpdater.database.loadSources(serverSource ? 4 : 2);
		ArrayList<ChannelInfo> infos = new ArrayList<>();
		for (EpgSource source : sources)
			infos.addAll(DataUpdater.database.loadChannelInfos(source.id));
		Collections.sort(infos);
		// Set before matching, so getChannels holds the full sorted list.
		channels = infos;
		for (Channel channel : list)
			findChannel(channel, sources);
		return infos.size();
	}

	private static EpgSource findChannel(Channel channel, ArrayList<EpgSource> sources) {
		// Groups and unnamed entries get no EPG.
		if (channel.isGroup || channel.name == null)
			return null;
		String epgId = EpgCustoms.getEpgId(channel.name);
		String idUser = channel.name.replace(' ', '_').toUpperCase();
		for (EpgSource source : sources) {
			// The first source with a match wins, so the sources' order sets priority.
			EpgChannelData data = DataUpdater.database.findChannel(source.id, epgId, idUser);
			if (data != null) {
				channel.epg = data;
				return source;
			}
		}
		return null;
	}
}
