/*
 * Preview variant of the information holder. It inflates textpage_information_preview2 instead of
 * the review layout and ignores image taps, so the preview never opens a fullscreen viewer.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.PreviewNode;

public class InformationPreviewHolder extends InformationViewHolder {
    @Override
    protected void launchImageActivity(String photoFilePath, View imageView) {
        // Nothing to do in preview mode.
    }

    @Override
    public View initViewHolder(PreviewNode current, LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.textpage_information_preview2, parent, false);
    }

}
