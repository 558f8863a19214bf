/*
 * Extends the choice preview so that, after the base class has drawn the options, every selected
 * option is marked with a confirm icon. Selections are read from the node's stored data under
 * numbered keys.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.view.View;
import android.widget.ImageView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.model.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiChoicePreviewHolder extends ChoicePreviewHolder {

    @Override
    public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode item, Context flowContext, View convertView) {
        super.assignValues(adapter, item, flowContext, convertView);
        // Each selected id is looked up in the inherited optionViews map, and that row's check box
        // image is replaced with the confirm icon.
        List<String> selectionIds = getSelectionId(flowContext, item);
        if (selectionIds != null && selectionIds.size() != 0)
            for (String selectionId : selectionIds) {
                View view = optionViews.get(selectionId);
                ImageView imageIcon = (ImageView) view.findViewById(R.id.option_row_chk_box);
                imageIcon.setImageResource(R.drawable.ic_action_confirm_icon);
            }
    }

    public List<String> getSelectionId(Context flowContext, PreviewNode item) {

        List<String> selectionIds = new ArrayList<>();

        ChoiceStep step = (ChoiceStep) item.getElement();
        List<Text> choices = step.getChoices();
        String stepId = flowContext.getContextualId(step);
        String selectionKey = stepId + ".selection";

        // Reads <contextualId>.selection.0, .1 and so on, stopping at the first missing key or
        // once the index passes the choice count. With 3 choices and entries only at .0 and .1,
        // the result holds those two ids.
        int size = choices.size();
        int index = 0;
        Map<String, String> data = item.getNode().getNodeData().getData();
        String tmpVal = data.get(selectionKey + "." + index);
        while (tmpVal != null && index <= size) {
            selectionIds.add(tmpVal);
            index++;
            tmpVal = data.get(selectionKey + "." + index);
        }

        return selectionIds;

    }

}
