/*
 * Defines a common interface for hiding and showing the system bars, and create picks the
 * implementation by platform level: API 11 and later get HoneycombFullscreenHelper, earlier levels
 * get LegacyFullscreenHelper. Callers call init once, then hide and show, and receive visibility
 * changes through a FullscreenListener. Only the subclasses read the flags bits.
 */
package com.valsano.perfectplayer.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Handles fullscreen mode on different versions of Android.
 */
public abstract class FullscreenHelper {

	// Use this empty listener if null is passed to setListener()
	private static FullscreenListener NO_OP_LISTENER = new FullscreenListener() {

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Do nothing
		}
	};

	protected FullscreenListener listener = NO_OP_LISTENER;
	protected Activity activity;
	protected View contentView;
	protected int flags;

	protected FullscreenHelper(Activity activity, View contentView, int flags) {
		this.activity = activity;
		this.contentView = contentView;
		this.flags = flags;
	}

	public static FullscreenHelper create(Activity activity, View contentView, int flags) {
		FullscreenHelper result;
		if (Build.VERSION.SDK_INT >= 11) {
			result = new HoneycombFullscreenHelper(activity, contentView, flags);
		} else {
			result = new LegacyFullscreenHelper(activity, contentView, flags);
		}
		return result;
	}

	public abstract void init();

	public void setListener(FullscreenListener listener) {
		// Null is replaced by the no-op listener, so subclasses can call listener without a null
		// check.
		this.listener = listener == null ? NO_OP_LISTENER : listener;
	}

	public abstract void hide();

	public abstract void show();

	public interface FullscreenListener {
		public void onVisibilityChanged(boolean visible);
	}
}
