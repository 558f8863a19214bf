package com.selmetor.management.library.util;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system UI (status bar, navigation bar and action bar) of an activity, and
 * tells a listener each time the visibility changes.
 */
public class SystemUiHider {
	/**
	 * Hide the status bar when hiding.
	 */
	public static final int FLAG_FULLSCREEN = 0x2;
	/**
	 * Hide the navigation bar as well; implies {@link #FLAG_FULLSCREEN}.
	 */
	public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

	/**
	 * Told whether the system UI is now visible.
	 */
	public interface OnVisibilityChangeListener {
		void onVisibilityChange(boolean visible);
	}

	private static final OnVisibilityChangeListener NO_LISTENER = new OnVisibilityChangeListener() {
		@Override
		public void onVisibilityChange(boolean visible) {
		}
	};

	private final Activity activity;
	private final View anchorView;
	private final int hideFlags;
	private boolean visible = true;
	private OnVisibilityChangeListener listener = NO_LISTENER;

	private SystemUiHider(Activity activity, View anchorView, int flags) {
		this.activity = activity;
		this.anchorView = anchorView;
		// Low profile is always part of hiding, so even with flags 0 hide() dims the bars.
		int uiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if ((flags & FLAG_FULLSCREEN) != 0) {
			uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		// Both bits must be set: FLAG_FULLSCREEN alone (0x2) passes the test above but not this
		// one, while FLAG_HIDE_NAVIGATION (0x6) passes both.
		if ((flags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
			uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		this.hideFlags = uiFlags;
	}

	/**
	 * @param activity the activity whose system UI is controlled
	 * @param anchorView the view that carries the system UI visibility flags
	 * @param flags {@link #FLAG_FULLSCREEN}, {@link #FLAG_HIDE_NAVIGATION} or 0
	 */
	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(activity, anchorView, flags);
	}

	/**
	 * Follows the system bringing its UI back by itself (e.g. a swipe from the edge).
	 */
	public void setup() {
		anchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int vis) {
				int barFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				// Ignored while already visible, or while a bar this hider hid is still hidden;
				// with flags 0 no bar bit is in hideFlags, so any change after hide() counts as
				// shown.
				if (visible || (vis & hideFlags & barFlags) != 0) return;
				// the bars came back without a call to show()
				setVisible(true);
			}
		});
	}

	public void hide() {
		anchorView.setSystemUiVisibility(hideFlags);
		setVisible(false);
	}

	public void show() {
		anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		setVisible(true);
	}

	public void toggle() {
		if (visible) {
			hide();
		} else {
			show();
		}
	}

	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		// Null becomes the no-op listener, so setVisible can always call it.
		this.listener = listener == null ? NO_LISTENER : listener;
	}

	private void setVisible(boolean visible) {
		this.visible = visible;
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			if (visible) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
		}
		listener.onVisibilityChange(visible);
	}
}
