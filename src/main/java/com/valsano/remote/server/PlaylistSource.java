/*
 * Describes what a playlist provider must supply to the remote-control server: channels, EPG
 * entries, icon files and favorites, with int checksums that let PlaylistWriteQueue skip resending
 * unchanged lists. The nested value classes carry public fields and a package-private isValid that
 * both checks and normalises them.
 */
package com.valsano.remote.server;

import java.io.File;
import java.util.List;

public interface PlaylistSource {
    /**
     * A channel is usable only with a non-empty url; the other text fields default to empty
     * strings.
     */
    class Channel {
        public int id;
        public String title = "";
        public String group = "";
        public String logo = "";
        public String url;
        public String playlist = "";
        public int archiveDays = 0;

        public Channel(int id, String url) {
            this.id = id;
            this.url = url;
        }
        
        /**
         * Null text fields are replaced before the url check, so they are non-null afterwards even
         * when the channel is rejected.
         */
        boolean isValid() {
            if (title == null) {
                title = "";
            }
            if (group == null) {
                group = "";
            }
            if (logo == null) {
                logo = "";
            }
            if (playlist == null) {
                playlist = "";
            }
            
            return !(url == null || url.isEmpty());
        }
    }

    class EpgItem {
        public String title;
        public String description;
        public long startTime;
        public long endTime;
        public String category;

        public EpgItem(String title, String description, String category, long startTime, long endTime) {
            this.title = title;
            this.description = description;
            this.category = category;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * An item needs a non-empty title; null description and category are then normalised to
         * empty strings.
         */
        boolean isValid() {
            if (title == null || title.isEmpty()) {
                return false;
            } else {
                if (description == null) {
                    description = "";
                }
                if (category == null) {
                    category = "";
                }
            }
            return true;
        }
    }

    class FavoriteItem {
        public String name;
        public String playlist = "";
        
        public FavoriteItem(String name) {
            this.name = name;
        }

        /**
         * Normalises a null playlist, and rejects a favorite with no name.
         */
        boolean isValid() {
            if (playlist == null) {
                playlist = "";
            }
            
            return !(name == null || name.isEmpty());
        }

    }


    List<Channel> getChannels();
    void selectChannel(int id);
    /**
     * PlaylistWriteQueue compares this with the client's checksum to decide whether to resend the
     * list or apply a selection.
     */
    int getPlaylistChecksum();
    /**
     * PlaylistWriteQueue treats a null result as empty, and with a positive limit it drops a
     * longer list instead of sending it.
     */
    List<EpgItem> getEpgItems(int id, int limit, long startTime);
    /**
     * Returning null means no file, and then no response is written.
     */
    File findFile(String fileName);
    void removeFavorite(String name);
    List<FavoriteItem> getFavorites();
    int getFavoritesChecksum();
}
