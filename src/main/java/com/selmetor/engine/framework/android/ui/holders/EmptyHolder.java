/*
 * Placeholder holder that inflates empty_placeholder_review, binds no data, opens no image and
 * ignores background updates.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;

public final class EmptyHolder extends ViewHolder {


    @Override
    public PhotoDecorator getPhotoDecorator() {
        // A new decorator is returned on every call with nothing cached, and its updateBackground
        // does nothing.
        return new PhotoDecorator() {
            @Override
            protected void updateBackground(View regular) {

            }
        };
    }

    @Override
    public Class<?> getStepClass() {
        // No step class is associated with the placeholder.
        return null;
    }

    @Override
    public void assignValues(FlowUseReviewBaseAdapter flowUseReviewBaseAdapter, PreviewNode current, Context context, View v) {
        // Nothing to do
    }

    @Override
    public boolean needsInitialization(View convertView, PreviewNode current) {
        // A recycled view is reused only if it holds empty_placeholder_marker, which means it came
        // from the placeholder layout. A null view or any other view causes a fresh inflate.
        return convertView == null || convertView.findViewById(R.id.empty_placeholder_marker) == null;
    }

    @Override
    protected void launchImageActivity(String filename, View photo) {
        // No image
    }

    @Override
    public View initViewHolder(PreviewNode data, LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.empty_placeholder_review, parent, false);
        return v;
    }
}
