/*
 * Binds a label form component in a preview row: the label is resolved as an expression against
 * the flow context and shown with the component's text style and alignment. setupViewHolder finds
 * the text view that assignValues fills later, and LabelFormPreviewHolder reuses the static
 * assignValues.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.LabelFormComponent;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.model.TextAlignmentType;
import com.selmetor.engine.framework.android.model.TextStyleType;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.model.Element;

public class LabelFormHolder implements IfcPreviewHolder {

    private TextView textView;

    @Override
    public void setupViewHolder(View convertView, PreviewNode item) {
        textView = (TextView) convertView.findViewById(R.id.form_component_label);
    }

    @Override
    public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode item, Context flowContext, View convertView) {
        LabelFormComponent component = (LabelFormComponent) item.getElement();
        assignValues(component, flowContext, textView);
    }

    /**
     * The resolved label replaces the text on every call, and the style and alignment come from
     * lookups by the ids stored on the component.
     */
    public static void assignValues(LabelFormComponent component, Context flowContext, TextView textView) {
        String label = component.getLabel();
        String value = flowContext.resolveExpressionLanguage(label);
        textView.setText(value);

        String textStyle = component.getTextStyle();
        TextStyleType styleBySerialId = TextStyleType.getStyleBySerialId(textStyle);
        textView.setTextAppearance(textView.getContext(), styleBySerialId.styleId);

        TextAlignmentType alignment = TextAlignmentType.getAlignmentId(component.getTextAlignment());
        textView.setGravity(alignment.gravity);
    }

    @Override
    public View initViewHolder(PreviewNode item, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.form_component_label_preview, parent, false);
        return view;
    }

    /**
     * A fresh view is needed when there is no view to reuse, or when the element is any class
     * other than exactly LabelFormComponent; a subclass instance also counts as needing one.
     */
    @Override
    public boolean needsInitialization(View convertView, PreviewNode item) {
        boolean needsInitialization = true;

        if (convertView != null) {
            Element step = item.getElement();
            needsInitialization = !step.getClass().equals(LabelFormComponent.class);
        }

        return needsInitialization;
    }

}
