/*
 * Binds one note entry into a review row and, for photo entries, shows or requests its image.
 * initViewHolder inflates the row and keeps the Activity, setupViewHolder caches the child views,
 * and only then can assignValues fill them, since every other method works on those cached fields.
 * assignValues picks the icon and text by entry type and applies the stored text style and
 * alignment. It then checks photoPath: a file that is present shows the image with a
 * tap-to-fullscreen listener, and a missing one is requested for download with this holder passed
 * as the IfcPhotoDecorator. updateImage, clearLargeBitmaps and restoreLargeBitmaps reuse the same
 * photoPath to load, drop and reload the bitmap.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.IfcPhotoDecorator;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.model.TextAlignmentType;
import com.selmetor.engine.framework.android.model.TextStyleType;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.android.ui.NoteEntry;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.ImageFullscreen;

import java.io.File;

public class NoteEntryCheckedHolder implements IfcImageViewHolder, IfcPhotoDecorator {
	private TextView textView;
	private View progresssIndicator;
	private ImageView imageView;
	private ImageView typeIcon;
	/**
	 * Set only for PHOTO entries and read later by updateImage, restoreLargeBitmaps and both click
	 * listeners; the listeners read this field at tap time, so a reused holder opens its current
	 * path, not the one it had when the listener was made.
	 */
	private String photoPath;
	/**
	 * Taken from the inflater's context in initViewHolder; launchImageActivity starts the
	 * fullscreen viewer from it.
	 */
	private Activity activity;
	private TextView spacedText;
	/**
	 * Set through setShowingProgress; when false the indicator is made INVISIBLE rather than GONE,
	 * which keeps its space in the layout.
	 */
	boolean showProgressIndicator = false;
	


	@Override
	public void setupViewHolder(View convertView, PreviewNode item) {
		imageView = (ImageView) convertView.findViewById(R.id.note_entry_image);
		typeIcon = (ImageView) convertView.findViewById(R.id.note_entry_section_type_image);
		textView = (TextView) convertView.findViewById(R.id.note_entry_textview);
		progresssIndicator = convertView.findViewById(R.id.note_entry_section_progressbar);
		spacedText = (TextView) convertView.findViewById(R.id.note_entry_section_space_text);
	}

	@Override
	public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode item, Context flowContext, View convertView) {
		NoteEntry step = (NoteEntry) item.getElement();
		String type = step.getType();
		// The type string selects one of three layouts; a CHECKED_TXT entry shows the text from
		// getJson beside either a tick or an empty checkbox icon, chosen by isChecked.
		if ("CHECKED_TXT".equals(type)) {
			typeIcon.setVisibility(View.VISIBLE);
			photoPath = null;
			textView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			String json = step.getJson();
			textView.setText(json);
			typeIcon.setImageResource(step.isChecked() ? R.drawable.navigation_accept : R.drawable.btn_check_off_holo_light);
		} else if ("PHOTO".equals(type)) {
			typeIcon.setVisibility(View.VISIBLE);
			typeIcon.setImageResource(R.drawable.device_access_camera);
			textView.setText("");
			// photoPath is set only for PHOTO entries; the text branches clear it so the file
			// check below does not run against a previous entry's path.
			photoPath = step.getPhotoFile();
		} else if ("REG_TEXT".equals(type)){
			// Hiding the icon is undone in the other branches when the view is reused.
			typeIcon.setVisibility(View.GONE);
			photoPath = null;
			textView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			String json = step.getJson();
			textView.setText(json);
		}
		String textStyle = step.getTextStyleId();
		// Style and alignment come from serial ids stored on the entry; spacedText gets the same
		// text appearance as textView so both render alike.
		TextStyleType style = TextStyleType.getStyleBySerialId(textStyle);
		android.content.Context context = textView.getContext();
	    textView.setTextAppearance(context, style.styleId);
	    spacedText.setTextAppearance(context, style.styleId);
	    TextAlignmentType alignmentType = TextAlignmentType.getAlignmentId(step.getTextAlignmentId());
	    textView.setGravity(alignmentType.gravity);

		// For the two text types photoPath is null at this point, so only PHOTO entries reach the
		// photo branches with a real path.
		boolean doesFileExist = PhotoDecorator.doesFileExist(photoPath);
		if (doesFileExist) {
			textView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					launchImageActivity(photoPath);
				}

			});
		}
		else if (PhotoDecorator.isFileMissing(photoPath)) {
			// When the file is not on disk, a download is requested with this holder as the
			// IfcPhotoDecorator, whose updateImage loads the file from the application directory.
			PhotoDecorator.requestDownload(photoPath, this);
			progresssIndicator.setVisibility(showProgressIndicator ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public IfcPhotoDecorator getPhotoDecorator() {
		return null; // don't really need this
	}

	@Override
	public View initViewHolder(PreviewNode item, LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.note_entry_section_review, parent, false);
		activity = (Activity) inflater.getContext();

		return view;
	}

	/**
	 * Reuse is decided by exact class match, so a subclass of NoteEntry also gets a freshly
	 * inflated row.
	 */
	@Override
	public boolean needsInitialization(View convertView, PreviewNode item) {
		// Null convertView always triggers initialization
		if (convertView == null) {
			return true;
		}

		// And reinitialize if we laid this out with the wrong class
		if (!item.getElement().getClass().equals(NoteEntry.class)) {
			return true;
		}

		return false;
	}

	@Override
	public void setShowingProgress(boolean showingProgress) {
		showProgressIndicator = showingProgress;
	}

	@Override
	public boolean isShowingProgress() {
		return showProgressIndicator;
	}

	@Override
	public void updateImage() {
		// photoPath is relative to SelmetorApplication.getDir(); the image replaces the text view
		// before any decoding starts.
		final File file = new File(SelmetorApplication.getDir(), photoPath);
		textView.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		// Scaling is posted to the ImageView's queue, so it runs later on the UI thread after the
		// visibility change above has been processed.
		imageView.post(new Runnable() {
			@Override
			public void run() {
				PhotoUtil.scaleBitmap(file, imageView, false, true);
			}
		});
		progresssIndicator.setVisibility(showProgressIndicator ? View.VISIBLE : View.INVISIBLE);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchImageActivity(photoPath);
			}
		});
	}

	/**
	 * Opens the fullscreen viewer only when the image is in storage, passing empty strings for the
	 * three remaining arguments and a zoom animation bundle built from imageView.
	 */
	protected void launchImageActivity(String photoPath) {
		if (PhotoUtil.doesImageExistInStorage(photoPath)) {
			Intent intent = ImageFullscreen.getIntentToLaunch(activity, photoPath, "", "", "");
			Bundle bundle = ImageFullscreen.getZoomAnimationBundleFrom(imageView);
			activity.startActivity(intent, bundle);
		}
	}

	/**
	 * Dropping the drawable lets its bitmap be reclaimed; restoreLargeBitmaps reloads it only when
	 * the drawable was cleared and the file still exists in storage.
	 */
	@Override
	public void clearLargeBitmaps(View view) {
		if (imageView.getDrawable() != null) {
			imageView.setImageDrawable(null);
		}
	}

	@Override
	public void restoreLargeBitmaps(View view) {
		if (imageView.getDrawable() == null) {
			String filepath = photoPath;
			if (PhotoUtil.doesImageExistInStorage(filepath)) {
				updateImage();
			}
		}
	}
}
