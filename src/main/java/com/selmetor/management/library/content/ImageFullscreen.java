package com.selmetor.management.library.content;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.common.R;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.management.library.util.SystemUiHider;
import com.selmetor.views.SelmetorTypefaceSpan;

import java.io.File;

/**
 * Shows one stored photo fullscreen with an optional caption, and auto-hides the system UI after
 * interaction.
 */
public class ImageFullscreen extends Activity {
	public String	photoFilePath		= "";
	public String	title					= "";
	public String	description			= "";
	public String	activityHeader		= "";
	private TextView titleText;
	private TextView descriptionText;

	/**
	 * Whether or not the system UI should be auto-hidden after {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
	 */
	private static final boolean	AUTO_HIDE						= true;

	/**
	 * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after user interaction before hiding the system UI.
	 */
	private static final int		AUTO_HIDE_DELAY_MILLIS	= 3000;

	/**
	 * If set, will toggle the system UI visibility upon interaction. Otherwise, will show the system UI visibility upon interaction.
	 */
	private static final boolean	TOGGLE_ON_CLICK			= true;

	/**
	 * The flags to pass to {@link SystemUiHider#getInstance}.
	 */
	private static final int		HIDER_FLAGS				= 6;

	/**
	 * The instance of the {@link SystemUiHider} for this activity.
	 */
	private SystemUiHider			mSystemUiHider;

	// key strings in case the Activity needs to persist without destruction
	public static final String		KEY_PHOTOPATH			= "photopath";
	/**
	 * These keys are used both for the launch intent extras and for saved instance state.
	 */
	public static final String		KEY_TITLE				= "title";
	public static final String		KEY_DESCRIPTION		= "description";
	public static final String		KEY_ACTIVITYHEADER	= "header";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A fresh start reads the launch intent, and a recreated activity reads its saved state.
		// getExtras fails here if the activity was started without extras.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			photoFilePath = extras.getString(KEY_PHOTOPATH);
			title = extras.getString(KEY_TITLE);
			description = extras.getString(KEY_DESCRIPTION);
			activityHeader = extras.getString(KEY_ACTIVITYHEADER);
		}
		else {
			photoFilePath = savedInstanceState
					.getString(KEY_PHOTOPATH);
			title = savedInstanceState.getString(KEY_TITLE);
			description = savedInstanceState.getString(KEY_DESCRIPTION);
			activityHeader = savedInstanceState.getString(KEY_ACTIVITYHEADER);
		}

		setContentView(R.layout.activity_image_fullscreen);

		final View controlsView = findViewById(R.id.fullscreen_content_controls);
		final View contentView = findViewById(R.id.fullscreen_content);

		titleText = (TextView) findViewById(R.id.fullscreen_content_title);
		descriptionText = (TextView) findViewById(R.id.fullscreen_content_description);
		
		// With no title the whole caption bar is hidden, so the description is not shown either.
		if (TextUtils.isEmpty(title)) {
			controlsView.setVisibility(View.GONE);
			titleText.setVisibility(View.GONE);
			
		}
		else {
			controlsView.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(title);
			descriptionText.setText(description);
		}
		// make sure we have a nice header
		SpannableString s = new SpannableString(activityHeader);
		// activityHeader must not be null here, because SpannableString cannot wrap null.
		SelmetorTypefaceSpan merryweatherTypeface;
			merryweatherTypeface = new SelmetorTypefaceSpan(getAssets(), "fonts/Merriweather-Light.ttf");
		s.setSpan(merryweatherTypeface, 0, s.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.getActionBar().setTitle(s);

		// Set up an instance of SystemUiHider to control the system UI for this activity.
		mSystemUiHider = SystemUiHider.getInstance(this, contentView,
				HIDER_FLAGS);
		mSystemUiHider.setup();
		mSystemUiHider
				.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
					// Cached values.
					int	mControlsHeight;
					int	mShortAnimTime;

					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
					public void onVisibilityChange(boolean visible)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
							// If the ViewPropertyAnimator API is available
							// (Honeycomb MR2 and later), use it to animate the
							// in-layout UI controls at the bottom of the
							// screen.
							if (mControlsHeight == 0) {
								// Heights are cached on first use, because the controls view has
								// no height before layout.
								mControlsHeight = controlsView.getHeight();
							}
							if (mShortAnimTime == 0) {
								mShortAnimTime = getResources().getInteger(
										android.R.integer.config_shortAnimTime);
							}
							// Hiding slides the controls down by their own height instead of
							// removing them from the layout.
							controlsView
									.animate()
									.translationY(visible ? 0 : mControlsHeight)
									.setDuration(mShortAnimTime);
						}
						else {
							// If the ViewPropertyAnimator APIs aren't
							// available, simply show or hide the in-layout UI
							// controls.
							controlsView.setVisibility(visible ? View.VISIBLE
									: View.GONE);
						}

						// Each time the UI becomes visible, a new hide is scheduled, so it never
						// stays up without interaction.
						if (visible && AUTO_HIDE) {
							// Schedule a hide().
							delayedHide(AUTO_HIDE_DELAY_MILLIS);
						}
					}
				});

		// Set up the user interaction to manually show or hide the system UI.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if (TOGGLE_ON_CLICK) {
					mSystemUiHider.toggle();
				}
				else {
					mSystemUiHider.show();
				}
			}
		});
		// Set and then fade the caption.
		findViewById(R.id.fullscreen_content_title).setOnTouchListener(mDelayHideTouchListener);
		// Load the image.
		loadImage();

	}

	/**
	 * Load the image and set up the image view to receive clicks to show and hide the caption.
	 */
	private void loadImage()
	{
		// The path is relative to the app's private "flowbitspace" directory, not an absolute file
		// path.
		if (!TextUtils.isEmpty(photoFilePath)) {
			final ImageView fullscreenPhoto = (ImageView) findViewById(R.id.fullscreen_content);
			// Scale the image once the view has been laid out.
			fullscreenPhoto.post(new Runnable() {
				// Posted so scaling runs after layout, when the ImageView has its final size.
				@Override
				public void run()
				{
					// get the directory where the picture is
					final File dir = getDir("flowbitspace", MODE_PRIVATE);
					final File photoFile = new File(dir, photoFilePath);
					PhotoUtil.scaleBitmap(photoFile, fullscreenPhoto, false, false);
				}
			});

		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Trigger the initial hide() shortly after the activity has been
		// created, to briefly hint to the user that UI controls
		// are available.
		delayedHide(100);
	}

	/**
	 * The handler is bound to the main thread's looper, so the hide runs on the UI thread.
	 */
	Handler		mHideHandler	= new Handler();
	Runnable	mHideRunnable	= new Runnable() {
										@Override
										public void run()
										{
											mSystemUiHider.hide();
										}
									};

	/**
	 * Touching the title restarts the hide delay. It returns false so other handling of the touch
	 * still happens.
	 */
	View.OnTouchListener	mDelayHideTouchListener	= new View.OnTouchListener() {
																	@Override
																	public boolean onTouch(View view, MotionEvent motionEvent) {
																		if (AUTO_HIDE) {
																			delayedHide(AUTO_HIDE_DELAY_MILLIS);
																		}
																		return false;
																	}
																};

	/**
	 * Schedules a call to hide() in [delay] milliseconds, canceling any previously scheduled calls.
	 */
	private void delayedHide(int delayMillis)
	{
		// Removing first keeps at most one pending hide, so the latest interaction sets the
		// deadline.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString(KEY_PHOTOPATH, photoFilePath);
		outState.putString(KEY_TITLE, title);
		outState.putString(KEY_DESCRIPTION, description);
		outState.putString(KEY_ACTIVITYHEADER, activityHeader);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Build the intent to launch this activity
	 * 
	 * @param context
	 *          calling context
	 * @param photoPath
	 *          the path to where the photo is stored
	 * @param title
	 *          the title of the photo
	 * @param description
	 *          the description of the photo
	 * @param header
	 *          the header of the calling activity
	 * @return the intent to launch this activity
	 */
	public static Intent getIntentToLaunch(Context context, String photoPath, String title, String description, String header)
	{
		final Intent intent = new Intent(context, ImageFullscreen.class);
		intent.putExtra(KEY_PHOTOPATH, photoPath);
		intent.putExtra(KEY_DESCRIPTION, description);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_ACTIVITYHEADER, header);
		return intent;
	}

	/**
	 * Returns null when there is no thumbnail, when below Jelly Bean, or when no drawing cache
	 * could be made; callers must allow a null options bundle.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static Bundle getZoomAnimationBundleFrom(final View thumbnail)
	{
		Bundle bundle = null;
		if (thumbnail != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			thumbnail.setDrawingCacheEnabled(true);
			// Get a new Bitmap from the view primarily so that if we need to do any scaling, we don't affect the original
			Bitmap bitmap = thumbnail.getDrawingCache();
			if (bitmap != null) {
				// These are the thumbnail's position, not its width and height. They are used as
				// the start offset of the animation.
				int w = Math.round(thumbnail.getX());
				int h = Math.round(thumbnail.getY());
				// The cache bitmap is copied before the cache is disabled, which would otherwise
				// release it.
				bitmap = Bitmap.createBitmap(bitmap);
				thumbnail.setDrawingCacheEnabled(false);
				ActivityOptions opts = ActivityOptions.makeThumbnailScaleUpAnimation(thumbnail, bitmap, w, h);
				bundle = opts.toBundle();
			}
		}
		return bundle;
	}
}
