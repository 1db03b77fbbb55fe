/*
 * Tracks, across calls, which decoder to try next for one channel or URL while playback runs in
 * automatic decoder mode. selectSource or selectUrl remembers the item and returns the first
 * decoder not yet marked failed. markFailed rules out the current decoder, and applyTo replays the
 * remembered item on a controller, which then picks from the decoders that are left. All state is
 * static, so only one item is tracked at a time.
 */
package com.valsano.perfectplayer.player;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.custom.Channel;

public class DecoderSelector {
	private static String[] decoderNames = null;
	private static boolean[] decoderAvailable = null;
	private static int currentIndex = -1;

	private static Channel source;
	private static String url;
	private static String key;
	private static int width;
	private static int height;

	static {
		// Array order is try order: the native decoder first, then the hardware one.
		// MainActivity.appContext must be set before this class is first touched.
		decoderNames = new String[2];
		decoderNames[0] = MainActivity.appContext.getString(R.string.array_decoder_value_native);
		decoderNames[1] = MainActivity.appContext.getString(R.string.array_decoder_value_hw);

		decoderAvailable = new boolean[decoderNames.length];

		reset();
	}

	private static String pickNext() {
		currentIndex = -1;

		for (int i = 0; i < decoderAvailable.length; i++) {
			if (decoderAvailable[i]) {
				currentIndex = i;
				return decoderNames[i];
			}
		}

		return null;
	}

	public static String selectSource(Channel src) {
		if (src == null) {
			return null;
		}

		// A new item, or one whose decoders have all failed, starts over with every decoder
		// available, so for a non-null item this always returns a name.
		if (!src.isSameAs(source) || !hasUntried(false)) {
			reset();
		}

		source = src;

		return pickNext();
	}

	public static String selectUrl(String url, String key, int videoWidth, int videoHeight) {
		if (url == null) {
			return null;
		}

		if (!url.equals(DecoderSelector.url) || !hasUntried(false)) {
			reset();
		}

		DecoderSelector.url = url;
		DecoderSelector.key = key;
		width = videoWidth;
		height = videoHeight;

		return pickNext();
	}

	public static void reset() {
		for (int i = 0; i < decoderAvailable.length; i++)
			decoderAvailable[i] = true;

		currentIndex = -1;

		source = null;
		url = null;
		key = null;
		width = 0;
		height = 0;
	}

	public static boolean applyTo(PlayerController controller) {
		if (controller == null) {
			return false;
		}
		
		if (source != null) {
			controller.play(source);
			return true;
		}

		if (url != null) {
			controller.playUrl(url, key, width, height);
			return true;
		}

		return false;
	}

	public static boolean hasUntried(boolean excludeCurrent) {
		for (int i = 0; i < decoderAvailable.length; i++) {
			if (!excludeCurrent || i != currentIndex) {
				if (decoderAvailable[i]) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean hasSelection() {
		return currentIndex >= 0 && (source != null || url != null);
	}

	/**
	 * Example: after native fails here, the next selectSource for the same channel skips index 0
	 * and returns the hardware value, because hasUntried still finds it and no reset happens.
	 */
	public static void markFailed() {
		if (currentIndex >= 0 && currentIndex < decoderAvailable.length) {
			decoderAvailable[currentIndex] = false;
		}

		currentIndex = -1;
	}
}
