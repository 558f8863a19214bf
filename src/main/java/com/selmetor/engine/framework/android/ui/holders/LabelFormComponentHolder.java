/*
 * Shows a form label whose text is an expression resolved against the flow context, and writes the
 * resolved text back into that context so other components can refer to it. Before resolving,
 * computeDependencies finds sibling components named in the label and resolves them first,
 * recursing through their holders. A shared identity set stops that recursion from looping when
 * labels name each other. The notify flag keeps the holder's own text updates during binding from
 * triggering an adapter refresh.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.ItemTextWatcher;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.LabelFormComponent;
import com.selmetor.engine.framework.android.model.TextAlignmentType;
import com.selmetor.engine.framework.android.model.TextStyleType;
import com.selmetor.engine.framework.android.ui.FormComponentAdapter;
import com.selmetor.engine.framework.api.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LabelFormComponentHolder extends AbstractFormComponentHolder {

    public TextView textView;
    private FormComponentAdapter adapter;


    private InputTextWatcher textWatcher;

    private String stepId = "";

    /** Components whose dependencies are currently being resolved, shared across holders. */
    static final Set<FormComponent> RESOLVING =
            Collections.newSetFromMap(new IdentityHashMap<FormComponent, Boolean>());
    /**
     * Stays false while assignValues sets the text, so the watcher's afterTextChanged does not
     * call notifyDataSetChanged in the middle of binding and start another binding pass.
     */
    public boolean notify = false;

    @Override
    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.form_component_label, parent, false);

    }

    @Override
    public void setupViewHolder(int position, View convertView, FormComponentAdapter adapter) {
        textView = (TextView) convertView.findViewById(R.id.form_component_label);
        this.adapter = adapter;
        stepId = adapter.getStepId();
        LabelFormComponent item = (LabelFormComponent) adapter.getItem(position);
        // The watcher is tied to the item at this position and writes into that item's data map.
        textWatcher = new InputTextWatcher(item, textView);
    }

    @Override
    public void assignValues(int position, FormComponentAdapter formComponentAdapter, ViewGroup parent) {
        // Removing the watcher before adding it keeps a recycled view from carrying the same
        // watcher twice.
        textView.removeTextChangedListener(textWatcher);
        textView.addTextChangedListener(textWatcher);
        notify = false;


        LabelFormComponent item = (LabelFormComponent) adapter.getItem(position);
        computeDependencies(item, adapter);


        String label = item.getLabel();
        String text = adapter.getSelmetorContext().resolveExpressionLanguage(label);

        String oldText = textView.getText().toString();
        // Setting only changed text avoids firing the watcher, and with it a context update, when
        // the label has not changed.
        boolean equals = text.equals(oldText);
        if (!equals)
            textView.setText(text);

        String textStyle = item.getTextStyle();
        TextStyleType styleBySerialId = TextStyleType.getStyleBySerialId(textStyle);
        textView.setTextAppearance(textView.getContext(), styleBySerialId.styleId);

        TextAlignmentType alignment = TextAlignmentType.getAlignmentId(item.getTextAlignment());
        textView.setGravity(alignment.gravity);
        notify = true;

    }


    @Override
    public void computeDependencies(FormComponent data, FormComponentAdapter formComponentAdapter) {
        LabelFormComponent item = ((LabelFormComponent) data);
        String label = item.getLabel();
        String pId = item.getParentId();
        if (label != null) {
            ArrayList<FormComponent> data1 = formComponentAdapter.getData();
            for (FormComponent component : data1) {
                String id = component.getId();
                // Matches the item's parent id joined to the component's id, as in step1.price,
                // only when it is bounded by a non-word character or by the start or end of the
                // label; step1.priceTotal therefore does not match a component named price.
                Pattern compile = Pattern.compile("(\\W|^)" + pId + "." + id + "(\\W|$)");
                Matcher matcher = compile.matcher(label);
                boolean found = matcher.find();
                // add returns false for a component that is already being resolved further up the
                // call chain, so a cycle such as two labels naming each other stops instead of
                // overflowing the stack. The finally block clears the mark even if resolution
                // throws.
                if (found && RESOLVING.add(component)) {
                    AbstractFormComponentHolder holder = formComponentAdapter.getHolderForItem(component);
                    try {
                        holder.computeDependencies(component, formComponentAdapter);
                    } finally {
                        RESOLVING.remove(component);
                    }
                }
            }

            // Dependencies are resolved first so that their written-back values are already in the
            // context when this label is evaluated.
            Context selmetorContext = formComponentAdapter.getSelmetorContext();
            String text = selmetorContext.resolveExpressionLanguage(label);

            Map<String, String> map = item.getData();
            Context flowContext = formComponentAdapter.getSelmetorContext();
            // The text is stored under the context's resolved form of parentId.id, the same form
            // the pattern above searches for.
            String resolvedKey = flowContext.getResolvedKey((item.getParentId() + "." + item.getId()));
            map.put(resolvedKey, text);
            flowContext.updateContextData(map);
        }
    }


    private final class InputTextWatcher extends ItemTextWatcher<LabelFormComponent> {

        public InputTextWatcher(LabelFormComponent data, View view) {
            super(data, view);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Records the text as it was before the change under stepId.id in the item's map,
            // without pushing it to the context.
            Map<String, String> map = data.getData();
            map.put(stepId + "." + data.getId(), String.valueOf(s.toString()));
        }

        @Override
        public void afterTextChanged(Editable s) {
            Map<String, String> map = data.getData();
            map.put(stepId + "." + data.getId(), String.valueOf(s.toString()));
            // The new text is pushed to the context. Outside binding, the adapter is then
            // refreshed so that every row rebinds and re-resolves against the new value.
            adapter.getSelmetorContext().updateContextData(map);
            if (notify)
                adapter.notifyDataSetChanged();
        }
    }
}
