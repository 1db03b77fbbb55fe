package com.valsano.perfectplayer.player;

import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.util.Utils;

/**
 * Downloads a channel's extra URL in the background, one prefetch at a time.
 */
public class UrlPrefetcher {
	public static void startPrefetch(Channel channel) {
		PrefetchThread thread = new PrefetchThread(channel);
		thread.start();
	}

	private static class PrefetchThread extends Thread {
		/**
		 * Shared by all instances, and read and written under the class's lock.
		 */
		private static Thread lastPrefetch = null;

		private String url = null;
		private Thread previous = null;

		public PrefetchThread(Channel channel) {
			if (channel != null && !TextUtils.isEmpty(channel.extraUrl)) {
				url = channel.extraUrl;

				// Remember the previous prefetch so this one can wait for it
				synchronized (PrefetchThread.class) {
					previous = lastPrefetch;
					lastPrefetch = this;
				}
			}
		}

		@Override
		public void run() {
			if (!TextUtils.isEmpty(url)) {
				// Waits at most 10 s for the previous prefetch, then downloads anyway.
				if (previous != null && previous.isAlive()) {
					try {
						previous.join(10000);
					} catch (InterruptedException e) {
						Log.w(getClass().getName(), e.getMessage());
					}
				}

				// Drops the reference so the finished thread can be collected.
				previous = null;

				// Timeouts are 4000 each; the result is not used.
				Utils.downloadFile(null, url, 4000, 4000);

				synchronized (PrefetchThread.class) {
					// Cleared only while no later prefetch has replaced it.
					if (lastPrefetch == this)
						lastPrefetch = null;
				}
			}
		}
	}
}
