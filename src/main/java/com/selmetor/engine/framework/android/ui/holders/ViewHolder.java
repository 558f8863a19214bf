/*
 * Base for list-row holders that show a step's photo in a review list. setupViewHolder binds the
 * photo views from a row and has to run before any update method, because those methods use the
 * bound fields. assignValues and updateJustImageInBackground hand the row to the shared
 * PhotoDecorator, whose path and progress flag decide what updateImage shows. clearLargeBitmaps
 * drops the shown image, and restoreLargeBitmaps later reloads it through the same background
 * path. Subclasses supply the step class that decides row reuse and the action taken when the
 * image is tapped.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.model.Element;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.TimeInterval;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

abstract class ViewHolder implements IfcImageViewHolder {
	protected ImageView photoDecoFullImage;
	protected LinearLayout photoDecoImageFrame;
	protected View photoDecoProgress;
	protected String layoutStyle = "";
	protected String photoFilePath = "";
	private View photoDecoSmallPhotoFrame;
	/**
	 * Not assigned in this class, so a subclass has to set it before assignValues or any update
	 * method runs, or those calls fail with a NullPointerException.
	 */
	protected PhotoDecorator decorator;

	@Override
	public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode item, Context flowContext, View convertView) {
		decorator.setTopView(convertView);
		decorator.toggleScreenView();
	}

	@Override
	public void setupViewHolder(View convertView, PreviewNode item) {
		photoDecoFullImage = (ImageView) convertView.findViewById(R.id.photo_deco_full_image);
		photoDecoImageFrame = (LinearLayout) convertView.findViewById(R.id.photo_deco_image_frame);
		photoDecoSmallPhotoFrame = convertView.findViewById(R.id.photo_deco_small_photo_frame);
		photoDecoProgress = convertView.findViewById(R.id.photo_deco_progress);
	}

	/**
	 * When the file exists the image is loaded normally. Otherwise the image is cleared, and the
	 * small frame is given the passed view's width and zero height, so it takes no vertical space.
	 */
	protected void updateImage(final String filePath, final View view) {
		photoDecoProgress.setVisibility(decorator.showProgressIndicator ? View.VISIBLE : View.GONE);
		boolean doesFileExist = PhotoDecorator.doesFileExist(filePath);
		if (doesFileExist) {
			updateImage(filePath);
		} else {
			photoDecoFullImage.setImageResource(android.R.color.transparent);
			photoDecoSmallPhotoFrame.setLayoutParams(new LinearLayout.LayoutParams(view.getWidth(), 0));
			photoDecoSmallPhotoFrame.setVisibility(View.VISIBLE);
		}
	}

	protected void updateJustImageInBackground(View convertView) {
		decorator.setTopView(convertView);
		View view = convertView.findViewById(R.id.photo_deco_top_frame);
		// Posting defers the update to the UI thread's queue, so view.getWidth() reads the frame's
		// size at that later time. The path is read from the decorator when the task runs, not
		// when it is posted.
		view.post(new Runnable() {
			@Override
			public void run() {
				updateImage(decorator.photoFilePath, view);
			}
		});
	}

	public void updateImage( String filePath) {
		photoDecoImageFrame.setVisibility(View.VISIBLE);
		photoDecoSmallPhotoFrame.setVisibility(View.VISIBLE);

        // The path is taken relative to the application directory, not the current working
        // directory.
        final File file = new File(SelmetorApplication.getDir(), filePath);
		
		photoDecoFullImage.setVisibility(View.VISIBLE);
		photoDecoFullImage.post(new Runnable() {
			@Override
			public void run() {
				PhotoUtil.scaleBitmap(file, photoDecoFullImage, false, true);
			}
		});
		// Each call replaces the click listener, so a tap opens the path from the latest call.
		photoDecoFullImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchImageActivity(filePath, photoDecoFullImage);
			}

		});
	}

    @Override
	public boolean needsInitialization( View convertView, PreviewNode item) {
		// Uses exact class equality, so an element whose class is a subclass of getStepClass()
		// still forces a fresh view. A null convertView means there is nothing to recycle.
		return convertView == null || !item.getElement().getClass().equals(getStepClass());
	}

	public static String getValueFromData(String contextualId, String key, Map<String, String> data) {
		// Keys are stored as contextual id, a period, then the key: id "visit1" and key "last_vst"
		// look up "visit1.last_vst". Returns null when the key is absent.
		return data.get(contextualId + "." + key);
	}

	public static void setDateText(Context flowContext, Element step, TextView updateView, Map<String, String> data) {

		String val = getValueFromData(flowContext.getContextualId(step), "last_vst", data);
		setDateText(updateView, val);
	}

	public static void setDateText(TextView updateView, String val) {
		// Long.decode also accepts "0x" hex and leading-zero octal, and a non-numeric value throws
		// NumberFormatException. A null value passes a null date on to TimeInterval.
		Date date = val == null ? null : new Date(Long.decode(val));
		updateView.setText(TimeInterval.getTimeInterval(SelmetorApplication.getContext(), R.string.lastvisitOn, date));
	}

	public static void setDateTextLocale(TextView updateView, String val) {
		// Unlike setDateText, a null value leaves the view's current text unchanged. The date uses
		// the default locale's default date style.
		Date date = val == null ? null : new Date(Long.decode(val));
		if (date != null) {
			DateFormat dateInstance = DateFormat.getDateInstance();
			String format = dateInstance.format(date);
			updateView.setText(format);
		}
	}

	@Override
	public void clearLargeBitmaps(View view) {
		// Clear the photo from the View;
		if (photoDecoFullImage != null) {
			if (photoDecoFullImage.getDrawable() != null) {
				// Dropping the drawable releases this view's reference to the large bitmap.
				// restoreLargeBitmaps treats a null drawable as the sign that a reload is needed.
				photoDecoFullImage.setImageDrawable(null);
			}
		}
	}

	@Override
	public void restoreLargeBitmaps(View view) {
		// Reload the photo if it was cleared and still exists in storage
		if (photoDecoFullImage != null && photoDecoFullImage.getDrawable() == null) {
			final String filepath = this.photoFilePath;
			// The reload itself takes its path from the decorator, not from this field.
			boolean exists = PhotoUtil.doesImageExistInStorage(filepath);
			if (exists) {
				updateJustImageInBackground(view);
			}
		}

	}

	/**
	 * The row type this holder renders; needsInitialization compares it by exact class.
	 */
	public abstract Class<?> getStepClass();

	protected abstract void launchImageActivity(String photoFilePath, View view);

}
