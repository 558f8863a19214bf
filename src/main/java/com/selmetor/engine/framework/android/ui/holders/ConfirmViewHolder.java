/*
 * Binds a confirmation step to a review card and styles it around an optional background photo.
 * setupViewHolder reads the step's photo path and layout style, creates the shared photo
 * decorator, asks it to download the file, and then looks up the text views. assignValues fills
 * those views with the step's texts and a last-visit line built from the node's stored data. The
 * decorator's updateBackground recolors the same view fields, so it relies on setupViewHolder
 * having assigned them. A tap on the image opens a fullscreen viewer that carries the note and
 * confirmation text.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.engine.framework.android.model.BackgroundPhotoStep;
import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.management.library.Constants;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.ImageFullscreen;
import com.selmetor.management.library.content.TimeInterval;

import java.util.Date;
import java.util.Map;

public class ConfirmViewHolder extends ViewHolder {
	/**
	 * Captured in initViewHolder from the inflater's context; launchImageActivity uses it to start
	 * the fullscreen viewer.
	 */
	private Activity activity;
	private TextView notesView;
	private TextView confirmView;
	private Button nextView;
	private TextView previousView;
	private TextView lastUpdateView;

	@Override
	public PhotoDecorator getPhotoDecorator() {
		// The decorator is created lazily once, and later calls return the same instance, so
		// photoFilePath and showFullscreen are copied into it only on that first creation.
		if (decorator == null) {
			decorator = new PhotoDecorator() {

				// Cached card-image height in pixels; 0 means it has not been computed yet.
				int imageViewHeight;

				@Override
				protected void updateBackground(View regular) {
					// The fullscreen look needs both the "full" layout style and a non-empty photo
					// path; style "full" with an empty path still gets the gray, shadowless
					// variant.
					boolean fullscreen = decorator.showFullscreen
                            && !TextUtils.isEmpty(decorator.photoFilePath);
                    decorator.animateBackgroundChangeWhiteOnly(fullscreen, (View)notesView.getParent());
                    int color = fullscreen ? Constants.WHITE_COLOR : Constants.GRAY_COLOR;
					notesView.setTextColor(color);
					confirmView.setTextColor(color);
					previousView.setTextColor(color);
					lastUpdateView.setTextColor(color);
					// A color of 0 is fully transparent, so outside fullscreen the radius-2 shadow
					// is invisible.
					color = fullscreen ? Color.BLACK : 0;
					notesView.setShadowLayer(2, 0,0, color);
					confirmView.setShadowLayer(2, 0,0, color);
					previousView.setShadowLayer(2, 0,0, color);
					lastUpdateView.setShadowLayer(2, 0,0, color);
				}


                @Override
                public void setSpaceForTopRow(View topRow, int bottomSpaceOffset) {
                    // Only reserve space for the top row when there is a photo.
                    if (!TextUtils.isEmpty(photoFilePath)) {
                        super.setSpaceForTopRow(topRow, bottomSpaceOffset);
                    }
                }

                @Override
				public int getToggleHeight() {
					int imageHeight;
					// Computed on first use as half of min_review_card_height and then cached; for
					// example, a 300 px minimum gives 150. A result that rounds down to 0 is
					// recomputed on every call.
					if(imageViewHeight > 0) {
						imageHeight = imageViewHeight;
					}else{
						Context context = SelmetorApplication.getContext();
						Resources r = context.getResources();
						imageViewHeight = r.getDimensionPixelSize(R.dimen.min_review_card_height) / 2;
						imageHeight = imageViewHeight;
					}
					return imageHeight;
				}
			};
            decorator.photoFilePath = photoFilePath;
            // A null style means not fullscreen, and only an exact, case-sensitive "full" turns
            // fullscreen on.
            decorator.showFullscreen = layoutStyle == null ? false : layoutStyle.equals("full");
		}
		return decorator;
	}

	@Override
	public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode current, com.selmetor.engine.framework.api.Context context, View v) {
        super.assignValues(adapter, current, context, v);

		// The element must be a ConfirmStep, otherwise the cast throws ClassCastException.
		ConfirmStep element = (ConfirmStep)current.getElement();
		notesView.setText(element.getNote());
		confirmView.setText(element.getConfirmation());
		previousView.setText(element.getPreviousText());
		nextView.setText(element.getNextText());

		String contextId = context.getContextualId(element);
		Map<String, String> data = current.getNode().getNodeData().getData();
		// The last visit is read from the node's data map under this step's contextual id; when it
		// is absent, last stays null and TimeInterval receives null.
		String lastVisit = getValueFromData(contextId, "last_vst", data);
		Date last = null;
		if(lastVisit != null) {
			// Long.decode accepts decimal, hex (0x or # prefix) and octal (leading 0) text and
			// throws NumberFormatException on anything else. The number is taken as epoch
			// milliseconds.
			last = new Date(Long.decode(lastVisit));
		}

		lastUpdateView.setText(TimeInterval.getTimeInterval(SelmetorApplication.getContext(), R.string.lastvisitOn, last));
	}

	@Override
	public void setupViewHolder(View v, PreviewNode data) {
		super.setupViewHolder(v, data);

		ConfirmStep confirmStep = (ConfirmStep) data.getElement();
		// Path and style must be set before the first getPhotoDecorator call, because the
		// decorator copies them only when it is created. That call also guarantees the decorator
		// field is non-null for requestFileDownload.
		photoFilePath = confirmStep.getPhotoPath();
		// The same element is also cast to BackgroundPhotoStep, so it must be both types.
		layoutStyle = ((BackgroundPhotoStep) data.getElement()).getLayoutStyle();
		getPhotoDecorator();
		decorator.requestFileDownload();
		notesView = (TextView) v.findViewById(R.id.endnotetext);
		confirmView = (TextView) v.findViewById(R.id.end_confirmation);
		nextView = (Button) v.findViewById(R.id.next);
		previousView = (TextView) v.findViewById(R.id.previousText);
		lastUpdateView = (TextView) v.findViewById(R.id.confirmation_updated);
	}

	@Override
	public View initViewHolder(PreviewNode current, LayoutInflater inflater, ViewGroup parent) {
		// The inflater's context must be an Activity, otherwise the cast throws.
		activity = (Activity) inflater.getContext();
		return inflater.inflate(R.layout.textpage_confirm_review, parent, false);
	}

	@Override
	public Class<?> getStepClass() {
		return ConfirmStep.class;
	}


    @Override
    protected void launchImageActivity(String filename, View imageView) {
        // Entry point for user tap
        if(PhotoUtil.doesImageExistInStorage(filename)) {
            Intent intent = ImageFullscreen.getIntentToLaunch(
                    activity,
                    filename,
                    notesView.getText().toString(),
                    confirmView.getText().toString(), "");
            Bundle extras = ImageFullscreen.getZoomAnimationBundleFrom(imageView);
            activity.startActivity(intent, extras);
        }
    }

}
