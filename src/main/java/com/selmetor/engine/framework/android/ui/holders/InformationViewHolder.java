/*
 * Binds an information step to a review card: header, subheader and body text come from the step,
 * and a last-visit line is built from the node's stored data. setupViewHolder has to run before
 * binding, because it looks up the text views, copies the step's photo path and layout style into
 * fields, and creates the photo decorator that reads them. The decorator recolors those same text
 * views when the background changes. A tap on the image opens a fullscreen view, and the header
 * and subheader texts are passed along to it.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.engine.framework.android.model.BackgroundPhotoStep;
import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.management.library.Constants;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.ImageFullscreen;
import com.selmetor.management.library.content.TimeInterval;

import java.util.Date;
import java.util.Map;

public class InformationViewHolder extends ViewHolder {

    TextView headerView;
    TextView subHeaderView;
    TextView summaryView;


    private TextView lastUpdateView;
    /**
     * Captured from the inflater's context in initViewHolder and used only to start the fullscreen
     * image activity.
     */
    private Activity activity;


    @Override
    public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode item, Context flowContext, View convertView) {
        super.assignValues(adapter, item, flowContext, convertView);
        assignValues(item, flowContext, headerView, subHeaderView, summaryView, lastUpdateView);

    }

    /**
     * Static so that callers can fill their own views from the same step data; the cast requires
     * the preview node's element to be an InformationStep.
     */
    public static void assignValues(PreviewNode item, Context flowContext, TextView headerView, TextView subHeaderView, TextView summaryView,
                                    TextView lastUpdatedView) {
        InformationStep step = (InformationStep) item.getElement();
        String header = step.getHeader();
        headerView.setText(header);

        String subHeader = step.getSubheader();
        subHeaderView.setText(subHeader);

        String extraText = step.getText();
        summaryView.setText(extraText);

        String contextualId = flowContext.getContextualId(step);
        Map<String, String> data = item.getNode().getNodeData().getData();
        // The last-visit entry is looked up through the base class helper, using the step's
        // contextual id and the key last_vst.
        String val = getValueFromData(contextualId, "last_vst", data);
        // Long.decode accepts decimal, hex with 0x or #, and octal with a leading zero, so a
        // stored value such as 0123 is read as octal. Non-numeric text throws
        // NumberFormatException, and a missing entry gives a null date.
        Date date = val == null ? null : new Date(Long.decode(val));
        lastUpdatedView.setText(TimeInterval.getTimeInterval(SelmetorApplication.getContext(), R.string.lastvisitOn, date));
    }

    @Override
    public void setupViewHolder(View convertView, PreviewNode item) {
        super.setupViewHolder(convertView, item);

        InformationStep step = (InformationStep) item.getElement();
        // The path and style have to be stored before getPhotoDecorator runs, because the
        // decorator copies them only when it is first created; a holder that already has a
        // decorator keeps its earlier copies.
        this.photoFilePath = step.getPhotoPath();
        this.layoutStyle = ((BackgroundPhotoStep) item.getElement()).getLayoutStyle();
        getPhotoDecorator();
        decorator.requestFileDownload();

        this.headerView = (TextView) convertView.findViewById(R.id.introHeader);
        this.subHeaderView = (TextView) convertView.findViewById(R.id.introSubHeader);
        this.summaryView = (TextView) convertView.findViewById(R.id.introCenterText);
        lastUpdateView = (TextView) convertView.findViewById(R.id.intro_entry_updated);
    }

    @Override
    public PhotoDecorator getPhotoDecorator() {

        if (decorator == null) {
            this.decorator = new PhotoDecorator() {


                int imageViewHeight = 0;

                @Override
                protected void updateBackground(View view) {
                    // Protection is needed only for a fullscreen layout that actually has a photo;
                    // in every other case the text sits on the plain card.
                    boolean needsBackgroundProtection = decorator.showFullscreen && !TextUtils.isEmpty(decorator.photoFilePath);
                    decorator.animateBackgroundChangeWhiteTrans(needsBackgroundProtection, (View) headerView.getParent());


                    // Protected text is white with a black shadow of radius 2 for contrast, while
                    // unprotected text is gray with a transparent, and so invisible, shadow.
                    int color = needsBackgroundProtection ? Constants.WHITE_COLOR : Constants.GRAY_COLOR;
                    headerView.setTextColor(color);
                    subHeaderView.setTextColor(color);
                    summaryView.setTextColor(color);
                    lastUpdateView.setTextColor(color);

                    color = needsBackgroundProtection ? Color.BLACK : Color.TRANSPARENT;
                    headerView.setShadowLayer(2.0f, 0f, 0f, color);
                    subHeaderView.setShadowLayer(2.0f, 0f, 0f, color);
                    summaryView.setShadowLayer(2.0f, 0f, 0f, color);
                    lastUpdateView.setShadowLayer(2.0f, 0f, 0f, color);

                }

                @Override
                public void setSpaceForTopRow(View topView, int i) {
                    // photoFilePath here is the decorator's own copy, so a step without a photo
                    // reserves no space above the top row.
                    if (!TextUtils.isEmpty(photoFilePath)) {
                        super.setSpaceForTopRow(topView, i);
                    }
                }

                @Override
                public int getToggleHeight() {

                    // Computed once and cached, with 0 meaning not yet computed: the value is half
                    // the minimum review card height in pixels, so a 300 px dimension gives 150.
                    if (imageViewHeight > 0)
                        return imageViewHeight;

                    android.content.Context context = SelmetorApplication.getContext();
                    Resources res = context.getResources();
                    imageViewHeight = res.getDimensionPixelSize(R.dimen.min_review_card_height) / 2;
                    return imageViewHeight;
                }
            };

            this.decorator.photoFilePath = this.photoFilePath;
            // Only the exact style "full" turns fullscreen on; a null or any other style leaves it
            // off.
            this.decorator.showFullscreen = layoutStyle == null ? false : layoutStyle.equals("full");
        }

        return this.decorator;

    }

    @Override
    public View initViewHolder(PreviewNode item, LayoutInflater inflater, ViewGroup parent) {
        // The cast throws ClassCastException if the inflater was not created from an Activity.
        activity = (Activity) inflater.getContext();
        return inflater.inflate(R.layout.textpage_information_review, parent, false);
    }

    @Override
    public Class<InformationStep> getStepClass() {
        return InformationStep.class;
    }

    @Override
    protected void launchImageActivity(String photoPath, View imageView) {
        // Nothing happens when the image file is not in local storage.
        if (PhotoUtil.doesImageExistInStorage(photoPath)) {
            // The header and subheader texts are passed along with an empty string, and the bundle
            // makes the activity open with a zoom animation from the tapped image view.
            Intent intent = ImageFullscreen.getIntentToLaunch(activity, photoPath, headerView.getText().toString(),
                    subHeaderView.getText().toString(), "");

            Bundle zoomAnimationBundleFrom = ImageFullscreen.getZoomAnimationBundleFrom(imageView);
            activity.startActivity(intent, zoomAnimationBundleFrom);
        }
    }
}
