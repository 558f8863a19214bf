/*
 * Binds an editable text field in a form list and keeps its value in the component's data map and
 * the flow context. setupViewHolder caches the EditText and builds a watcher for the item.
 * assignValues detaches that watcher, loads the stored value after expression resolution, applies
 * style and alignment, and reattaches it, so its own setText is not treated as a user edit.
 * computeDependencies evaluates the hint as an expression and stores the result as the value.
 * Before that, it resolves the other components the hint refers to, guarded against cycles by a
 * shared set.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.ItemTextWatcher;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.TextAlignmentType;
import com.selmetor.engine.framework.android.model.TextInputFormComponent;
import com.selmetor.engine.framework.android.model.TextStyleType;
import com.selmetor.engine.framework.android.ui.FormComponentAdapter;
import com.selmetor.engine.framework.api.Context;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextInputFormComponentHolder extends AbstractFormComponentHolder
{

    private EditText textView;
    private InputTextWatcher textWatcher;
    /**
     * Prefixes every data key as "stepId.componentId"; it stays empty until setupViewHolder runs.
     */
    private String stepId = "";
    private FormComponentAdapter adapter;

    @Override
    public View inflate(LayoutInflater layoutInflater, ViewGroup parent)
    {
        return layoutInflater.inflate(R.layout.form_component_textinput, parent, false);
    }

    @Override
    public void setupViewHolder(int position, View convertView, FormComponentAdapter adapter)
    {
        this.adapter = adapter;
        stepId = adapter.getStepId();
        TextInputFormComponent item = (TextInputFormComponent) adapter.getItem(position);
        textView = (EditText) convertView.findViewById(R.id.form_component_textinput);
        // The watcher writes to the item it was built with here.
        textWatcher = new InputTextWatcher(item, textView);
    }

    @Override
    public void assignValues(int position, FormComponentAdapter adapter, ViewGroup parent)
    {
        // Removed before setText so that loading the stored value does not run the watcher and
        // write it back.
        textView.removeTextChangedListener(textWatcher);

        TextInputFormComponent item = (TextInputFormComponent) adapter.getItem(position);
        textView.setHint(item.getHint());

        Map<String, String> dataMap = item.getData();
        String value = dataMap.get(stepId + "." + item.getId());

        if (value == null)
            value = "";

        String text = adapter.getSelmetorContext().resolveExpressionLanguage(value);
        String oldText = textView.getText().toString();
        // setText is skipped when the text is unchanged, which avoids resetting the EditText
        // cursor on every bind.
        boolean equals = text.equals(oldText);
        if (!equals)
            textView.setText(text);

        String textStyle = item.getTextStyle();
        TextStyleType styleBySerialId = TextStyleType.getStyleBySerialId(textStyle);
        // setTextAppearance replaces the text size and color with those of the chosen style.
        textView.setTextAppearance(textView.getContext(), styleBySerialId.styleId);

        TextAlignmentType alignment = TextAlignmentType.getAlignmentId(item.getTextAlignment());
        textView.setGravity(alignment.gravity);

        textView.addTextChangedListener(textWatcher);
    }

    @Override
    public void computeDependencies(FormComponent data, FormComponentAdapter adapter)
    {
        TextInputFormComponent textInputFormComponent = (TextInputFormComponent)data;
        String label = textInputFormComponent.getHint();

        String pId = textInputFormComponent.getParentId();
        if (label != null)
        {
            ArrayList<FormComponent> list = adapter.getData();
            for (FormComponent c : list)
            {
                String id = c.getId();
                // Matches "pId.id" bounded by a non-word character or an end of the hint; with pId
                // "f" and id "name", "{f.name}" matches. The dot is unescaped, so it matches any
                // character.
                Pattern pattern = Pattern.compile("(\\W|^)"+pId + "." + id+"(\\W|$)");
                Matcher matcher = pattern.matcher(label);
                boolean found = matcher.find();
                // RESOLVING is a set shared with LabelFormComponentHolder, and add returns false
                // for a component already being resolved.
                if (found && LabelFormComponentHolder.RESOLVING.add(c))
                {
                    AbstractFormComponentHolder holderForItem = adapter.getHolderForItem(c);
                    // Recursion follows references between components; a component already being
                    // resolved is skipped, so a cycle ends.
                    try {
                        holderForItem.computeDependencies(c, adapter);
                    } finally {
                        // Removal in finally keeps the set from holding the component if its
                        // resolution throws.
                        LabelFormComponentHolder.RESOLVING.remove(c);
                    }
                }
            }
            Context context = adapter.getSelmetorContext();
            String text = context.resolveExpressionLanguage(label);
            Map<String,String> map = textInputFormComponent.getData();
            // The result is keyed with the parent id, whereas user edits are keyed with stepId.
            map.put(textInputFormComponent.getParentId() + "." + textInputFormComponent.getId(), text);
            // The whole map is pushed into the context so that later expressions can see this
            // value.
            adapter.getSelmetorContext().updateContextData(map);
        }

    }

    private final class InputTextWatcher extends ItemTextWatcher<TextInputFormComponent>
    {

        public InputTextWatcher(TextInputFormComponent componentItem, View root)
        {
            super(componentItem, root);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // Stores the text as it was before the change, without notifying the context or the
            // adapter.
            Map<String, String> map = data.getData();;
            map.put(stepId + "." + data.getId(), String.valueOf(s.toString()));
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            Map<String, String> map = data.getData();
            map.put(stepId + "." + data.getId(), String.valueOf(s.toString()));
            // After each edit the new value goes to the context, and the adapter is told to redraw
            // so that other rows show the updated data.
            adapter.getSelmetorContext().updateContextData(map);
            adapter.notifyDataSetChanged();
        }
    }

}
