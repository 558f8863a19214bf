/*
 * Draws a checkbox component read-only for review: no click listeners are attached. Unlike the
 * form holder, the key prefix comes from the node's contextual id, so the entry read is
 * "contextualId.componentId". setupViewHolder caches the label and image views, which assignValues
 * then fills.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.CheckboxFormComponent;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.model.TextAlignmentType;
import com.selmetor.engine.framework.android.model.TextStyleType;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;

import java.util.Map;

/**
 * Holder class to show a checkbox component in review
 */
public class CheckboxReviewHolder implements IfcPreviewHolder {
    private TextView labelView;
    private ImageView chkBoxView;


    @Override
    public void setupViewHolder(View v, PreviewNode item) {
        labelView = (TextView) v.findViewById(R.id.form_component_chkbox_text);
        chkBoxView = (ImageView) v.findViewById(R.id.form_component_chkbox);
    }

    @Override
    public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode node, Context context, View v) {
        CheckboxFormComponent formComponent = (CheckboxFormComponent) node.getElement();

        // The label is resolved through the flow context passed in, not through an adapter.
        String formattedlabel = context.resolveExpressionLanguage(formComponent.getLabel());
        String labelText = labelView.getText().toString();
        boolean equalstext = formattedlabel.equals(labelText);
        // The text is replaced only when it differs from what is shown.
        if (!equalstext) {
            labelView.setText(formattedlabel);
        }

        // Apply the text style and alignment to the label.
        String textStyle = formComponent.getTextStyle();
        TextStyleType style = TextStyleType.getStyleBySerialId(textStyle);
        labelView.setTextAppearance(labelView.getContext(), style.styleId);

        TextAlignmentType alignment = TextAlignmentType.getAlignmentId(formComponent.getTextAlignment());
        labelView.setGravity(alignment.gravity);

        String stepId = node.getContextualId();
        updateCheckBox(formComponent, stepId);
    }

    private void updateCheckBox(CheckboxFormComponent formComponent, String stepId) {

        Map<String, String> data = formComponent.getData();
        String chkValue = data.get(stepId + "." + formComponent.getId());
        // Only the exact value "checked" shows as checked; a missing entry shows the empty box.
        boolean status = (chkValue != null && chkValue.equals("checked"));

        chkBoxView.setImageResource(status ? R.drawable.navigation_accept : R.drawable.btn_check_off_holo_light);
    }


    @Override
    public boolean needsInitialization(View inflatedView, PreviewNode item) {
        // A fresh view is needed when none exists or the element's class is not exactly
        // CheckboxFormComponent, so a subclass instance also forces reinflation.
        return inflatedView == null || !item.getElement().getClass().equals(CheckboxFormComponent.class);
    }

    @Override
    public View initViewHolder(PreviewNode item, LayoutInflater inflater, ViewGroup parent) {
        // The last argument is false, so the view is not attached to the parent here.
        return inflater.inflate(R.layout.form_component_chkbox_review, parent, false);
    }

}
