/*
 * Adapter for a compact preview grid of step and form component models. It tells its base class
 * which view holder class renders each model type and gives every item a span of one row. The
 * bitmap callbacks pass through to the view's holder when that holder is an image holder, and do
 * nothing otherwise.
 */
package com.selmetor.engine.framework.android.ui;

import android.content.Context;
import android.view.View;

import com.selmetor.engine.framework.android.model.CheckboxFormComponent;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.android.model.LabelFormComponent;
import com.selmetor.engine.framework.android.model.MultiChoiceStep;
import com.selmetor.engine.framework.android.model.NoteEntryStep;
import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.android.model.TextInputFormComponent;
import com.selmetor.engine.framework.android.ui.holders.CheckboxReviewHolder;
import com.selmetor.engine.framework.android.ui.holders.ChoicePreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.ConfirmPreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.FormComponentPreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.IfcImageViewHolder;
import com.selmetor.engine.framework.android.ui.holders.InformationPreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.LabelFormPreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.MultiChoicePreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.NoteEntryCheckedHolder;
import com.selmetor.engine.framework.android.ui.holders.NoteEntryPreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.PhotoPreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.QAPreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.TextInputFormHolder;

import java.util.HashMap;

public class FlowUseMiniPreviewAdapter extends FlowUseReviewBaseAdapter {

    /**
     * Maps a model's fully qualified class name to the holder class that renders it. The map is
     * static, so it is filled once when the class loads and is shared by every adapter instance.
     */
    static HashMap<String, Class<?>> holderMap = new HashMap<String, Class<?>>();

    static {
        holderMap.put(QAStep.class.getName(), QAPreviewHolder.class);
        holderMap.put(FormStep.class.getName(), FormComponentPreviewHolder.class);
        holderMap.put(InformationStep.class.getName(), InformationPreviewHolder.class);
        holderMap.put(ConfirmStep.class.getName(), ConfirmPreviewHolder.class);
        holderMap.put(ChoiceStep.class.getName(), ChoicePreviewHolder.class);
        holderMap.put(MultiChoiceStep.class.getName(), MultiChoicePreviewHolder.class);
        holderMap.put(PhotoStep.class.getName(), PhotoPreviewHolder.class);
        holderMap.put(NoteEntryStep.class.getName(), NoteEntryPreviewHolder.class);
        // Individual note entries, not only note entry steps, have a holder of their own.
        holderMap.put(NoteEntry.class.getName(), NoteEntryCheckedHolder.class);
        holderMap.put(TextInputFormComponent.class.getName(), TextInputFormHolder.class);
        holderMap.put(CheckboxFormComponent.class.getName(), CheckboxReviewHolder.class);
        holderMap.put(LabelFormComponent.class.getName(), LabelFormPreviewHolder.class);
    }

    public FlowUseMiniPreviewAdapter(Context context, int resource){
        super(context, resource);
    }

    @Override
    public HashMap<String, Class<?>> getHolderMap() {
        return holderMap;
    }

    @Override
    public int getRowSpanForView(View view) {
        return 1;
    }

    @Override
    public String getGridItemId(int position) {
        return getItemStringId(position);
    }

    @Override
    public void clearLargeBitmaps(View child) {
        Object tagObj = child.getTag();
        if (tagObj instanceof IfcImageViewHolder) {
            IfcImageViewHolder holder = (IfcImageViewHolder) tagObj;
            holder.clearLargeBitmaps(child);
        }
    }

    @Override
    public void restoreLargeBitmaps(View child) {
        Object tagObj = child.getTag();
        if (tagObj instanceof IfcImageViewHolder) {
            IfcImageViewHolder holder = (IfcImageViewHolder) tagObj;
            holder.restoreLargeBitmaps(child);
        }
    }

    @Override
    public void loadLargeBitmaps(View child) {
        Object tagObj = child.getTag();
        if (tagObj instanceof IfcImageViewHolder) {
            IfcImageViewHolder holder = (IfcImageViewHolder) tagObj;
            holder.restoreLargeBitmaps(child);
        }
    }

}
