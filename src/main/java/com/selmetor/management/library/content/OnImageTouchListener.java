package com.selmetor.management.library.content;

import android.view.View;

/**
 * Shows a control view on click and hides it again 3000 ms later.
 */
final class OnImageTouchListener<DATA> implements View.OnClickListener {
	public View controlView;

	@Override
	public void onClick(View v)
	{
		// Repeated clicks each post their own hide, so an earlier click's timer can hide the view
		// sooner than 3000 ms after the last click.
		if (controlView != null) {
			// switch on for time out of activity
			controlView.setVisibility(View.VISIBLE);
			// and clear after a time
			controlView.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					controlView.setVisibility(View.GONE);
				}
			}, 3000);

		}
	}
}
