package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.custom.Channel;

/**
 * Reminders of programmes, which the channel menu asks about. Nothing in the app sets one yet (the
 * menu's "notify of a programme" item has no handler), so no programme has one.
 */
public class EpgNotifications {
    public static boolean hasNotification(EpgProgramme programme, Channel channel) {
        return false;
    }
}
