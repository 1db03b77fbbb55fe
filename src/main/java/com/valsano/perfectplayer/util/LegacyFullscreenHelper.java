/*
 * Handles fullscreen before Honeycomb through window flags. init lets the layout extend over the
 * whole screen unless flags bit 1 is set, and hide and show toggle the window's fullscreen flag
 * only when bit 2 is set. Both notify the listener synchronously on every call, whatever the
 * flags.
 */
package com.valsano.perfectplayer.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager.LayoutParams;

public class LegacyFullscreenHelper extends FullscreenHelper {
	private boolean visible = true;

	protected LegacyFullscreenHelper(Activity activity, View contentView, int flags) {
		super(activity, contentView, flags);
	}

	@Override
	public void init() {
		if ((flags & 1) == 0) {
			activity.getWindow().setFlags(LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS, 
					LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	public void hide() {
		if ((flags & 2) != 0) {
			activity.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		}

		listener.onVisibilityChanged(false);
		visible = false;
	}

	public void show() {
		if ((flags & 2) != 0) {
			activity.getWindow().setFlags(0, LayoutParams.FLAG_FULLSCREEN);
		}

		listener.onVisibilityChanged(true);
		visible = true;
	}
}
