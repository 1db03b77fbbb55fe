package com.valsano.perfectplayer;

import com.valsano.perfectplayer.custom.ChannelCustoms;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.util.Utils;
import com.valsano.remote.server.PlaylistSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * What the remote-control server (PprServer) reads and does, over the main screen's own data:
 * the channel list OsdView holds, the favourites of ChannelCustoms and the logos directory.
 * PlaylistWriteQueue calls it on the main looper.
 */
public class RemoteSource implements PlaylistSource {
    private final OsdView osd;

    public RemoteSource(OsdView osd) {
        this.osd = osd;
    }

    /** The main screen's channel at index (its own Channel, not the PlaylistSource.Channel sent). */
    private com.valsano.perfectplayer.custom.Channel channel(int index) {
        // A null list or an index outside it gives null instead of throwing; every caller treats
        // null as the end of the list or as nothing to do.
        return osd.channels != null && index >= 0 && index < osd.channels.size() ? osd.channels.get(index) : null;
    }

    /** A copy (the server writes it later, on its own thread); a channel's id is its index. */
    @Override
    public List<PlaylistSource.Channel> getChannels() {
        ArrayList<PlaylistSource.Channel> list = new ArrayList<>();
        com.valsano.perfectplayer.custom.Channel channel;
        // Stops at the first index with no channel, a null entry included. Ids are positions at
        // call time, so they shift if the list changes before selectChannel.
        for (int i = 0; (channel = channel(i)) != null; i++) {
            PlaylistSource.Channel item = new PlaylistSource.Channel(i, channel.url);
            item.title = channel.name;
            item.group = channel.groupTitle;
            item.logo = channel.logo;
            item.playlist = channel.playlist != null ? channel.playlist.name : null;
            list.add(item);
        }
        return list;
    }

    @Override
    public void selectChannel(int id) {
        com.valsano.perfectplayer.custom.Channel channel = channel(id);
        if (channel != null)
            osd.playChannel(channel);
    }

    /** Never 0, the checksum of a client that holds nothing. */
    @Override
    public int getPlaylistChecksum() {
        int hash = 1;
        for (PlaylistSource.Channel c : getChannels())
            hash = 31 * hash + Objects.hash(c.title, c.group, c.logo, c.url, c.playlist);
        return hash != 0 ? hash : 1;
    }

    /** At most limit (none when 0 or less) programmes that end after startTime (UTC ms). */
    @Override
    public List<EpgItem> getEpgItems(int id, int limit, long startTime) {
        ArrayList<EpgItem> items = new ArrayList<>();
        com.valsano.perfectplayer.custom.Channel channel = channel(id);
        if (channel == null || channel.epg == null || channel.epg.programs == null)
            return items;
        for (EpgProgramme p : channel.epg.programs) {
            if (limit > 0 && items.size() >= limit)
                break;
            // Programmes already over are skipped and do not count toward limit.
            if (p.endTime > startTime)
                items.add(new EpgItem(p.title, p.description, p.category, p.startTime, p.endTime));
        }
        return items;
    }

    /** A file directly inside the logos directory; any other path is refused. */
    @Override
    public File findFile(String fileName) {
        String dir = Utils.getLogosDir();
        if (dir == null || fileName == null || fileName.isEmpty())
            return null;
        try {
            File file = new File(dir, fileName).getCanonicalFile();
            // Canonical paths resolve ".." and links, so a name such as "../x" or "sub/x" ends up
            // with another parent and is refused; the file must also exist.
            return file.isFile() && new File(dir).getCanonicalFile().equals(file.getParentFile()) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** name: a favourite's title, as getFavorites gives it (lower case). */
    @Override
    public void removeFavorite(String name) {
        com.valsano.perfectplayer.custom.Channel channel = new com.valsano.perfectplayer.custom.Channel();
        channel.name = name;
        ChannelCustoms.setFavorite(channel, false); // the entry for every playlist
        for (int i = 0; (channel = channel(i)) != null; i++) {
            // name must not be null once the list holds a channel, since it is the receiver here.
            if (name.equalsIgnoreCase(channel.name)) {
                ChannelCustoms.setFavorite(channel, false);
                // Cleared on the in-memory channel too, so the list shows it without reloading.
                channel.isFavorite = false;
            }
        }
        // Written once, after every matching entry is cleared.
        ChannelCustoms.save();
    }

    @Override
    public List<FavoriteItem> getFavorites() {
        return ChannelCustoms.getFavoriteChannels();
    }

    /** Never 0; the same favourites in any order give the same sum. */
    @Override
    public int getFavoritesChecksum() {
        int hash = 1;
        List<FavoriteItem> favorites = getFavorites();
        for (int i = 0; favorites != null && i < favorites.size(); i++)
            hash += Objects.hash(favorites.get(i).name, favorites.get(i).playlist);
        return hash != 0 ? hash : 1;
    }
}
