/*
 * Adapter for a compact, review-style preview of flow elements. The base adapter is handed a map
 * from model class names to holder classes, so each step, form component or note entry is drawn by
 * its matching preview holder. Grid item ids, row spans and large-bitmap handling are left inert
 * here: they return null or zero, or do nothing.
 */
package com.selmetor.management.library.assignments;

import android.app.Activity;
import android.view.View;

import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.android.model.LabelFormComponent;
import com.selmetor.engine.framework.android.model.MultiChoiceStep;
import com.selmetor.engine.framework.android.model.NoteEntryStep;
import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.android.ui.NoteEntry;
import com.selmetor.engine.framework.android.ui.holders.ChoicePreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.ConfirmPreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.InformationPreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.LabelFormPreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.MultiChoicePreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.NoteEntryCheckedHolder;
import com.selmetor.engine.framework.android.ui.holders.NoteEntryPreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.PhotoPreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.QAPreviewHolder;

import java.util.HashMap;

public class AssignmentMiniPreviewAdapter extends FlowUseReviewBaseAdapter {


	/**
	 * Keys are fully qualified names from Class.getName(). Because the map is static, every
	 * adapter instance gets this same map from getHolderMap.
	 */
	static HashMap<String, Class<?>> holderMap = new HashMap<String, Class<?>>();

	static {
		holderMap.put(QAStep.class.getName(), QAPreviewHolder.class);
		holderMap.put(InformationStep.class.getName(), InformationPreviewHolder.class);
		holderMap.put(ConfirmStep.class.getName(), ConfirmPreviewHolder.class);
		holderMap.put(ChoiceStep.class.getName(), ChoicePreviewHolder.class);
		holderMap.put(MultiChoiceStep.class.getName(), MultiChoicePreviewHolder.class);
		holderMap.put(PhotoStep.class.getName(), PhotoPreviewHolder.class);
		holderMap.put(NoteEntryStep.class.getName(), NoteEntryPreviewHolder.class);
		// NoteEntry is a single entry inside a note step, not a step. It maps to a checked-style
		// holder, unlike NoteEntryStep, which uses the preview holder.
		holderMap.put(NoteEntry.class.getName(), NoteEntryCheckedHolder.class);
		holderMap.put(LabelFormComponent.class.getName(), LabelFormPreviewHolder.class);
	};

	public AssignmentMiniPreviewAdapter(Activity context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

    @Override
    public String getGridItemId(int position) {
        // No grid item ids exist in this preview; null comes back for every position.
        return null;
    }

    @Override
    public HashMap<String, Class<?>> getHolderMap() {
        return holderMap;
    }

    @Override
    public int getRowSpanForView(View view) {
        // Every view reports a row span of zero.
        return 0;
    }

    /**
     * This hook and the two after it do nothing, so this adapter never clears, restores or loads
     * large bitmaps.
     */
    @Override
    public void clearLargeBitmaps(View view) {

    }

    @Override
    public void restoreLargeBitmaps(View view) {

    }

    @Override
    public void loadLargeBitmaps(View view) {

    }
}
