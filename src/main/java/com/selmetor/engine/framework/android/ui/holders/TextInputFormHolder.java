/*
 * Shows a text-input form component read-only in a preview using a label layout. The stored value
 * is read from the component's data under the node's contextual id and the component id, and the
 * hint, text style and alignment are applied to a plain TextView.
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
import com.selmetor.engine.framework.android.model.TextInputFormComponent;
import com.selmetor.engine.framework.android.model.TextStyleType;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;

import java.util.Map;

public class TextInputFormHolder implements IfcPreviewHolder
{

    private TextView textView;

    @Override
    public void setupViewHolder(View convertView, PreviewNode item)
    {
        textView = (TextView)convertView.findViewById(R.id.form_component_label);
    }

    @Override
    public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode item, Context flowContext, View convertView)
    {
        TextInputFormComponent component = (TextInputFormComponent)item.getElement();
        Map<String, String> data = component.getData();
        // With contextual id "c1" and component id "email", the key is "c1.email"; a missing value
        // becomes empty so that the hint shows.
        String value = data.get(item.getContextualId() + "." + component.getId());

        if (value == null)
            value = "";

        textView.setHint(component.getHint());
        // The value is shown as stored, without the expression resolution that the editable holder
        // applies.
        textView.setText(value);

        String textStyle = component.getTextStyle();
        TextStyleType styleBySerialId = TextStyleType.getStyleBySerialId(textStyle);
        // The style is applied after the text and replaces the text size and color.
        textView.setTextAppearance(textView.getContext(), styleBySerialId.styleId);

        TextAlignmentType alignment = TextAlignmentType.getAlignmentId(component.getTextAlignment());
        textView.setGravity(alignment.gravity);
    }

    @Override
    public View initViewHolder(PreviewNode node, LayoutInflater inflater, ViewGroup parent)
    {
        return inflater.inflate(R.layout.form_component_label_preview, parent, false);
    }

    @Override
    public boolean needsInitialization(View convertView, PreviewNode node)
    {
        // Re-inflates when there is no view to reuse or when the element is not exactly a
        // TextInputFormComponent.
        return convertView == null || !node.getElement().getClass().equals(TextInputFormComponent.class);
    }

}
