package com.valsano.perfectplayer.epg;

import java.util.ArrayList;

/**
 * A channel of an EPG source: its row id, its id in the source (XMLTV channel id or JTV file
 * name), the user-facing id (its display name upper-cased, spaces as '_'), and its programmes
 * once loaded.
 */
public class EpgChannelData {
	public long id;
	public String tvgName;
	public String idUser;
	/**
	 * null until loaded; Channel.setPosition treats null as no programmes.
	 */
	public ArrayList<EpgProgramme> programs;
}
