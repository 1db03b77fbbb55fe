package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.custom.Channel;

import java.util.HashMap;

/**
 * Reminders of coming programmes, set and cancelled from the channel menu ("notify of a
 * programme"): when the programme starts, the main view tells the user (channel and title) and
 * the reminder is gone. Kept in memory, on the main view that set them.
 */
public class EpgNotifications {
	/** The reminders set, by channel name and programme start, each the task that tells the user. */
	private static final HashMap<String, Runnable> reminders = new HashMap<>();

	private static String key(EpgProgramme programme, Channel channel) {
		// Reminders are keyed by channel name, so two channels with the same name and start share
		// one.
		return channel.name + "\n" + programme.startTime;
	}

	public static boolean hasNotification(EpgProgramme programme, Channel channel) {
		return programme != null && channel != null && reminders.containsKey(key(programme, channel));
	}

	/**
	 * Sets a reminder of programme on channel, shown by osd when the programme starts, or cancels
	 * the one set. Returns whether one is set now.
	 */
	public static boolean toggleNotification(final EpgProgramme programme, final Channel channel, final OsdView osd) {
		final String key = key(programme, channel);
		// Removing first lets a second toggle cancel. The map then holds only reminders still
		// posted.
		Runnable reminder = reminders.remove(key);
		if (reminder != null) {
			osd.removeCallbacks(reminder);
			return false;
		}
		reminder = new Runnable() {
			@Override
			public void run() {
				// Drops its own entry before showing, so hasNotification turns false once it has
				// fired.
				reminders.remove(key);
				osd.showToast(channel.name, programme.title, 6, 10000);
			}
		};
		reminders.put(key, reminder);
		// A programme that has already started is announced at once (delay 0).
		osd.postDelayed(reminder, Math.max(0, programme.startTime - System.currentTimeMillis()));
		return true;
	}
}
