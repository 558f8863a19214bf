/*
 * Binds a checkbox form component to a list row. The value lives in the component's data map under
 * "stepId.componentId" as "checked" or "unchecked", and the image is drawn from that entry.
 * setupViewHolder caches the views and adapter and attaches one click listener to both the box and
 * its label; each click toggles the stored value and redraws. assignValues sets the label, style
 * and alignment and redraws the box, reading through the adapter cached in setupViewHolder, so
 * that must run first.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.CheckboxFormComponent;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.TextAlignmentType;
import com.selmetor.engine.framework.android.model.TextStyleType;
import com.selmetor.engine.framework.android.ui.FormComponentAdapter;

import java.util.Map;

public class CheckboxFormComponentHolder extends AbstractFormComponentHolder {
    private FormComponentAdapter adapter;
    private ImageView chkBoxView;
    private TextView labelView;
    /**
     * Filled from the adapter in setupViewHolder and used as the key prefix.
     */
    private String stepId = "";

    /**
     * Create a view and return it for the list view to add.
     */
    @Override
    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.form_component_chkbox, parent, false);
    }

    @Override
    public void setupViewHolder(int position, View v, FormComponentAdapter adapter) {

        this.adapter = adapter;
        stepId = this.adapter.getStepId();

        // The listener holds the component for this position; it toggles that component until
        // setupViewHolder runs again.
        CheckboxFormComponent formComponent = (CheckboxFormComponent) adapter.getItem(position);

        labelView = (TextView) v.findViewById(R.id.form_component_chkbox_text);
        chkBoxView = (ImageView) v.findViewById(R.id.form_component_chkbox);
        View.OnClickListener onCheckBoxClickListener = getClickListener(formComponent);
        chkBoxView.setOnClickListener(onCheckBoxClickListener);
        // Sharing one listener lets a tap on the label toggle the box too.
        labelView.setOnClickListener(onCheckBoxClickListener);
    }

    @NonNull
    private View.OnClickListener getClickListener(final CheckboxFormComponent formComponent) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckboxFormComponentHolder.this.toggleCheckbox(formComponent);
                updateCheckBox(formComponent);
            }
        };
    }

    private void toggleCheckbox(CheckboxFormComponent formComponent) {
        Map<String, String> data = formComponent.getData();
        String key = stepId + "." + formComponent.getId();
        String value = data.get(key);
        // A missing entry or any value other than "checked" counts as unchecked. Example: with no
        // entry for "s1.c7", the first click stores "checked" and the next stores "unchecked".
        boolean status = value != null && value.equals("checked");
        //
        // Toggle the status
        //
        data.put(key, status ? "unchecked" : "checked");
    }

    private void updateCheckBox(CheckboxFormComponent formComponent) {

        Map<String, String> data = formComponent.getData();
        String chkValue = data.get(stepId + "." + formComponent.getId());
        boolean status = (chkValue != null && chkValue.equals("checked"));

        // A checked value shows the accept icon; anything else shows the empty box.
        chkBoxView.setImageResource(status ? R.drawable.navigation_accept : R.drawable.btn_check_off_holo_light);
    }


    @Override
    public void assignValues(int position, FormComponentAdapter adapter, ViewGroup parent) {

        // Reads the adapter cached in setupViewHolder, not the parameter.
        CheckboxFormComponent formComponent = (CheckboxFormComponent) this.adapter.getItem(position);

        String formattedlabel = this.adapter.getSelmetorContext().resolveExpressionLanguage(formComponent.getLabel());

        String labelText = labelView.getText().toString();
        // The label is set only when the resolved text differs from what the view already shows.
        boolean equalstext = formattedlabel.equals(labelText);
        if (!equalstext) {
            labelView.setText(formattedlabel);
        }

        // Apply the text style and alignment to the label.
        String textStyle = formComponent.getTextStyle();
        TextStyleType style = TextStyleType.getStyleBySerialId(textStyle);
        // The style is looked up from the component's serial id and applied as a text appearance.
        labelView.setTextAppearance(labelView.getContext(), style.styleId);

        TextAlignmentType alignment = TextAlignmentType.getAlignmentId(formComponent.getTextAlignment());
        labelView.setGravity(alignment.gravity);

        updateCheckBox(formComponent);
    }

    @Override
    public void computeDependencies(FormComponent component, FormComponentAdapter adapter) {
        // The base implementation is empty, so no dependencies are computed.
        super.computeDependencies(component, adapter);
    }
}
