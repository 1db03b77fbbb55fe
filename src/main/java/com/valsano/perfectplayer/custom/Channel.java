package com.valsano.perfectplayer.custom;

import com.valsano.perfectplayer.epg.EpgChannelData;
import com.valsano.perfectplayer.epg.EpgProgramme;

import java.util.ArrayList;

/**
 * One entry of a playlist: a channel, a group of channels, or a local file.
 */
public class Channel {
    public int number;
    public String name;
    public String url;
    public String groupTitle;
    public PlaylistInfo playlist;
    public boolean isGroup;
    public boolean isLocal;
    public boolean isFavorite;
    public boolean isLocked;

    // Playback
    public String userAgent;
    public String forwardedFor;
    public String extraUrl;
    public String archiveUrl;
    public long archiveStart;

    // Logos: logo is the file name inside the logos directory, logoUrl the playlist's tvg-logo
    public String logo;
    public String logoUrl;
    public String logoName;
    public String resolvedLogoName;
    public String originalLogo;
    public boolean logoAssigned;
    public boolean matchable;

    // EPG: the programmes, and the current and next one with the current one's times
    public EpgChannelData epg;
    public EpgProgramme currentProgramme;
    public EpgProgramme nextProgramme;
    public long startTime;
    public long endTime;

    public Channel() {
    }

    /**
     * Copies every field but the EPG, which the EPG loader fills into the copy.
     */
    public Channel(Channel other) {
        // The programmes, the current and next programme and their times are left empty, so
        // setPosition has to run once the copy's epg is set.
        number = other.number;
        name = other.name;
        url = other.url;
        groupTitle = other.groupTitle;
        playlist = other.playlist;
        isGroup = other.isGroup;
        isLocal = other.isLocal;
        isFavorite = other.isFavorite;
        isLocked = other.isLocked;
        userAgent = other.userAgent;
        forwardedFor = other.forwardedFor;
        extraUrl = other.extraUrl;
        archiveUrl = other.archiveUrl;
        archiveStart = other.archiveStart;
        logo = other.logo;
        logoUrl = other.logoUrl;
        logoName = other.logoName;
        resolvedLogoName = other.resolvedLogoName;
        originalLogo = other.originalLogo;
        logoAssigned = other.logoAssigned;
        matchable = other.matchable;
    }

    /**
     * The same channel of the same playlist: same name and URL. Null is never the same.
     */
    public boolean isSameAs(Channel other) {
        // Both fields compare null-safely, so two channels with a null URL and the same name count
        // as the same.
        return other != null && equal(name, other.name) && equal(url, other.url);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Makes the programme playing at the given time (UTC ms) the current one, and the one after
     * it the next one.
     */
    public void setPosition(long time) {
        // Cleared first, so a channel with no programme at the given time shows none instead of
        // the previous one.
        currentProgramme = null;
        nextProgramme = null;
        startTime = 0;
        endTime = 0;
        ArrayList<EpgProgramme> programs = epg != null ? epg.programs : null;
        if (programs == null)
            return;
        // Linear scan where the first match wins, so with overlapping programmes the earlier list
        // entry is current.
        for (int i = 0; i < programs.size(); i++) {
            EpgProgramme programme = programs.get(i);
            // Half-open interval: at 11:00, a programme running 10:00 to 11:00 is over and one
            // running 11:00 to 12:00 is current.
            if (programme.startTime <= time && time < programme.endTime) {
                currentProgramme = programme;
                startTime = programme.startTime;
                endTime = programme.endTime;
                // The next programme is the following list entry, which relies on programs being
                // sorted by start; the last programme leaves it null.
                if (i + 1 < programs.size())
                    nextProgramme = programs.get(i + 1);
                return;
            }
        }
    }

    /**
     * Back to live time: the programme playing now.
     */
    public void resetPosition() {
        setPosition(System.currentTimeMillis());
    }
}
