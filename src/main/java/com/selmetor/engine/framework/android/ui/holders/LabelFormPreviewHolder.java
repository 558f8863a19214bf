/*
 * Binds a label form component in a preview row, reusing LabelFormHolder.assignValues for text,
 * style and alignment and inflating the same preview layout.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.LabelFormComponent;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;

public class LabelFormPreviewHolder implements IfcPreviewHolder {
    private TextView textView;

    @Override
    public void setupViewHolder(View convertView, PreviewNode item) {
        textView = (TextView) convertView.findViewById(R.id.form_component_label);
    }

    @Override
    public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode item, Context flowContext, View convertView) {
        LabelFormComponent component = (LabelFormComponent) item.getElement();
        LabelFormHolder.assignValues(component, flowContext, textView);
    }

    @Override
    public boolean needsInitialization(View convertView, PreviewNode item) {
        // True when there is no view to reuse or when the element's class is not exactly
        // LabelFormComponent, the same rule as in LabelFormHolder.
        return convertView == null || !item.getElement().getClass().equals(LabelFormComponent.class);
    }

    @Override
    public View initViewHolder(PreviewNode item, LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.form_component_label_preview, parent, false);
    }
}
