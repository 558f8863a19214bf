/*
 * Launches ImageFullscreen from its launch intent with a picture path, a caption and a title, and
 * checks where each text appears. The main looper is then advanced in one-second steps: the action
 * bar hides after start, and taps on the content toggle it.
 */
package com.selmetor.management.library.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.selmetor.android.common.R;
import com.selmetor.management.library.SelmetorApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageFullscreenTest {
	@Test
	public void photoWithCaptionHidesAndTogglesTheSystemUi() {
		ActivityController<ImageFullscreen> controller = Robolectric.buildActivity(ImageFullscreen.class,
				ImageFullscreen.getIntentToLaunch(SelmetorApplication.getContext(), "projs/p/pics/a.png",
						"Garden", "Tomatoes", "Project // Garden")).setup();
		ImageFullscreen activity = controller.get();
		// The third launch argument goes to the title view, and the fourth becomes the action bar
		// title.
		assertEquals("Garden", ((TextView) activity.findViewById(R.id.fullscreen_content_title)).getText().toString());
		assertEquals("Project // Garden", activity.getActionBar().getTitle().toString());

		// hidden shortly after start; a tap shows the bars (until the auto-hide 3 s later), a second tap hides them
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(activity.getActionBar().isShowing());
		View content = activity.findViewById(R.id.fullscreen_content);
		content.performClick();
		// One second after the tap falls inside the three-second auto-hide, so the bars still
		// show.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(activity.getActionBar().isShowing());
		content.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(activity.getActionBar().isShowing());
	}
}
