/*
 * Applies system UI visibility flags to the content view on hide and show, and learns the real bar
 * state from the system through a listener that init registers. That listener, not hide or show,
 * reports changes to the FullscreenListener. Below API 16 it also hides or shows the action bar
 * and toggles the window's fullscreen flag.
 */
package com.valsano.perfectplayer.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager.LayoutParams;

@TargetApi(11)
public class HoneycombFullscreenHelper extends LegacyFullscreenHelper {

	private boolean visible = true;
	private View.OnSystemUiVisibilityChangeListener uiVisibilityListener = new View.OnSystemUiVisibilityChangeListener() {

		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			// Invoked if the system bars went to a hidden or low-profile state
			if ((triggerMask & visibility) != 0) {
				if (Build.VERSION.SDK_INT < 16) {
					ActionBar actionBar = activity.getActionBar();
					if (actionBar != null) {
						actionBar.hide();
					}
					activity.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
				}

				listener.onVisibilityChanged(false);
				visible = false;
			}

			// Invoked if the system bars are displayed again
			else {
				// Reapplying showFlags restores the layout flags after the system has cleared the
				// hide flags.
				contentView.setSystemUiVisibility(showFlags);

				if (Build.VERSION.SDK_INT < 16) {
					ActionBar actionBar = activity.getActionBar();
					if (actionBar != null) {
						actionBar.show();
					}
					activity.getWindow().setFlags(0, LayoutParams.FLAG_FULLSCREEN);
				}

				listener.onVisibilityChanged(true);
				visible = true;
			}
		}
	};

	/**
	 * These fields are assigned after the listener above is created, but the listener reads them
	 * only when it runs, and by then the constructor has adjusted them.
	 */
	private int showFlags = 0;
	private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
	private int triggerMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

	protected HoneycombFullscreenHelper(Activity activity, View contentView, int flags) {
		super(activity, contentView, flags);

		// Bit 2 adds fullscreen layout and hides the status bar. The next test passes when bit 2
		// or bit 4 is set, so flags 2 also hides navigation, while flags 4 hides only navigation.
		if ((flags & 2) != 0) {
			showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if ((flags & 6) != 0) {
			showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

			if (Build.VERSION.SDK_INT >= 19) {
				hideFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}

			// A hidden navigation bar also counts as hidden in the listener.
			triggerMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
	}

	@Override
	public void init() {
		contentView.setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
	}

	@Override
	public void hide() {
		contentView.setSystemUiVisibility(hideFlags);
	}

	@Override
	public void show() {
		contentView.setSystemUiVisibility(showFlags);
	}
}
