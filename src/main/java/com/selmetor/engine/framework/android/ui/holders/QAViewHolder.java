/*
 * Binds a question-and-answer review card on top of ViewHolder. setupViewHolder takes the photo
 * path and layout style from the step, creates the photo decorator and asks it to fetch the file,
 * then caches the text views; assignValues writes the question, the stored answer and the update
 * date. The decorator is an anonymous PhotoDecorator that recolors the texts white with a shadow
 * when the photo fills the card, and gray otherwise. It is created on the first getPhotoDecorator
 * call and copies the path and style only at that moment.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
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
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.management.library.Constants;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.ImageFullscreen;

import java.util.Map;

public class QAViewHolder extends ViewHolder
{

    protected Activity activity;

    private TextView qaQuestionView;

    private TextView qaAnswerView;

    private TextView lastUpdateView;

    @Override
    public View initViewHolder(PreviewNode node, LayoutInflater inflater, ViewGroup parent)
    {
        // The activity is taken from the inflater's context, which must be an Activity;
        // launchImageActivity needs it.
        activity = (Activity)inflater.getContext();
        return inflater.inflate(R.layout.ques_ans_review, parent, false);
    }

    @Override
    public void setupViewHolder(View convertView, PreviewNode node)
    {
        super.setupViewHolder(convertView, node);
        QAStep step = (QAStep) node.getElement();
        // photoFilePath and layoutStyle must be set before getPhotoDecorator, because the
        // decorator copies them only when it is first created.
        photoFilePath = step.getPhotoPath();
        // The same element is also cast to BackgroundPhotoStep, so it has to be both a QAStep and
        // a BackgroundPhotoStep.
        layoutStyle = ((BackgroundPhotoStep)node.getElement()).getLayoutStyle();
        // The return value is unused; the call ensures decorator is not null for the next line.
        getPhotoDecorator();
        decorator.requestFileDownload();
        qaAnswerView = (TextView) convertView.findViewById(R.id.qa_answer);
        qaQuestionView = (TextView) convertView.findViewById(R.id.qa_question);
        lastUpdateView = (TextView) convertView.findViewById(R.id.qa_updated);
    }

    @Override
    public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode node, Context flowContext, View convertView)
    {
        // The base class binds first, then the question and answer texts are filled.
        super.assignValues(adapter, node, flowContext, convertView);
        QAStep step = (QAStep) node.getElement();
        String question = step.getQuestion();

        TextView questionView = qaQuestionView;
        TextView answerView = qaAnswerView;
        TextView updateView = lastUpdateView;

        assignValues(node, flowContext,step, question, questionView, answerView, updateView);
    }

    /**
     * Static, with the views passed in, so it depends only on its arguments and not on this
     * holder's fields.
     */
    public static void assignValues(PreviewNode node, Context flowContext, QAStep step, String question, TextView questionView, TextView answerView, TextView updateView)
    {
        Map<String, String> data = node.getNode().getNodeData().getData();
        questionView.setText(question);

        // The answer key is the step id plus ".answer", resolved through the context; for id "q1"
        // the lookup uses the resolution of "q1.answer".
        String key = getKey(step.getId());
        String resolvedKey = flowContext.getResolvedKey(key);

        String response = data.get(resolvedKey);

        // A missing or empty answer hides the answer view.
        if(TextUtils.isEmpty(response)) {
            answerView.setVisibility(View.GONE);
        } else {
            answerView.setVisibility(View.VISIBLE);
            answerView.setText(response);
        }

        setDateText(flowContext, step, updateView, data);
    }

    public static String getKey(String id)
    {
        String key = id+".answer";
        return key;
    }

    @Override
    public PhotoDecorator getPhotoDecorator()
    {
        if(decorator == null)
        {
            decorator = new PhotoDecorator()
            {

                // Holds the cached toggle height; 0 means it has not been computed yet.
                private int imageViewHeight;

                @Override
                protected void updateBackground(View container)
                {
                    // The photo fills the card only when the layout style asked for it and a photo
                    // path exists.
                    boolean showFullscreen = decorator.showFullscreen && !TextUtils.isEmpty(decorator.photoFilePath);
                    // The container animated here is the answer view's parent.
                    decorator.animateBackgroundChangeWhiteTrans(showFullscreen, (View)qaAnswerView.getParent());
                    int textColor = (showFullscreen ? Constants.WHITE_COLOR : Constants.GRAY_COLOR);
                    qaQuestionView.setTextColor(textColor);
                    lastUpdateView.setTextColor(textColor);
                    qaAnswerView.setTextColor(textColor);
                    // The shadow is opaque black over a photo and fully transparent otherwise, so
                    // no shadow is drawn.
                    int shadowColor = showFullscreen ? 0xff000000 : 0x00000000;
                    qaQuestionView.setShadowLayer(2.0f, 0.0f, 0.0f, shadowColor);
                    lastUpdateView.setShadowLayer(2.0f, 0.0f, 0.0f, shadowColor);
                    qaAnswerView.setShadowLayer(2.0f, 0.0f, 0.0f, shadowColor);
                }
                @Override
                public void setSpaceForTopRow(View container, int spaceHeight)
                {
                    // Space for the top row is reserved only when there is a photo path.
                    if(!TextUtils.isEmpty(photoFilePath))
                        super.setSpaceForTopRow(container, spaceHeight);

                }

                @Override
                public int getToggleHeight()
                {
                    if(imageViewHeight > 0)
                        return imageViewHeight;

                    android.content.Context context = SelmetorApplication.getContext();
                    Resources resources = context.getResources();
                    // Half the minimum card height, computed once and then reused; a 200 px
                    // minimum gives 100.
                    imageViewHeight = resources.getDimensionPixelSize(R.dimen.min_review_card_height)/2;
                    return imageViewHeight;
                }
            };
            decorator.photoFilePath = photoFilePath;
            // A null style means no fullscreen; only the exact string "full" turns it on.
            decorator.showFullscreen = layoutStyle == null ? false : layoutStyle.equals("full");
        }
        return decorator;
    }

    @Override
    public Class<?> getStepClass() {
        return QAStep.class;
    }

    @Override
    protected void launchImageActivity(String photoPath, View imageView)
    {
        if(PhotoUtil.doesImageExistInStorage(photoPath))
        {
            // The question text becomes the fullscreen title, and the details are left empty.
            Intent intent = ImageFullscreen.getIntentToLaunch(activity, photoPath, qaQuestionView.getText().toString(), "", "");
            Bundle bundle = ImageFullscreen.getZoomAnimationBundleFrom(imageView);
            activity.startActivity(intent, bundle);
        }
    }

}
