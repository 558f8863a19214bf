/*
 * A question-and-answer card for previews that inherits all of its binding from QAViewHolder, uses
 * a separate layout, and makes tapping the photo do nothing. Unlike the parent, its initViewHolder
 * does not set the activity field.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.PreviewNode;

public class QAPreviewHolder extends QAViewHolder
{

    @Override
    public View initViewHolder(PreviewNode node, LayoutInflater inflater, ViewGroup parent)
    {
        return inflater.inflate(R.layout.qa_ans_preview2, parent, false);
    }

    @Override
    protected void launchImageActivity(String photoPath, View imageView)
    {
        //empty implementation...on purpose
    }

}
