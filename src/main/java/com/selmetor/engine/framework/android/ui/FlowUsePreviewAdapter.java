/*
 * Supplies the holder table that the review base adapter uses to turn each previewed flow element
 * into a row view, keyed by the element's runtime class name. Step types and form component types
 * share one static map, so both kinds of element can appear in the same list. The grid callbacks
 * give every item a height of one row, use the node's tree id as the grid id, and pass bitmap
 * load, clear and restore requests to the holder stored as the view's tag when it implements the
 * image holder interface.
 */
package com.selmetor.engine.framework.android.ui;

import android.content.Context;
import android.view.View;

import com.selmetor.engine.framework.android.model.CheckboxFormComponent;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.android.model.ImageFormComponent;
import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.android.model.LabelFormComponent;
import com.selmetor.engine.framework.android.model.MultiChoiceStep;
import com.selmetor.engine.framework.android.model.NoteEntryStep;
import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.android.model.TextInputFormComponent;
import com.selmetor.engine.framework.android.ui.holders.CheckboxReviewHolder;
import com.selmetor.engine.framework.android.ui.holders.ChoiceViewHolder;
import com.selmetor.engine.framework.android.ui.holders.ConfirmViewHolder;
import com.selmetor.engine.framework.android.ui.holders.FormComponentReviewHolder;
import com.selmetor.engine.framework.android.ui.holders.IfcImageViewHolder;
import com.selmetor.engine.framework.android.ui.holders.ImageFormHolder;
import com.selmetor.engine.framework.android.ui.holders.InformationViewHolder;
import com.selmetor.engine.framework.android.ui.holders.LabelFormHolder;
import com.selmetor.engine.framework.android.ui.holders.MultiChoiceViewHolder;
import com.selmetor.engine.framework.android.ui.holders.NoteEntryCheckedHolder;
import com.selmetor.engine.framework.android.ui.holders.NoteEntryReviewHolder;
import com.selmetor.engine.framework.android.ui.holders.PhotoViewHolder;
import com.selmetor.engine.framework.android.ui.holders.QAViewHolder;
import com.selmetor.engine.framework.android.ui.holders.TextInputFormHolder;

import java.util.HashMap;

public class FlowUsePreviewAdapter extends FlowUseReviewBaseAdapter {

	/**
	 * Filled once by the static block below, before any instance exists. Keys come from
	 * Class.getName(), so they must match node.getElement().getClass().getName() exactly, and a
	 * subclass of a listed type finds no entry of its own. A repeated key would keep only the last
	 * put.
	 */
	static HashMap<String, Class<?>> holderMap= new HashMap<String, Class<?>>();
	static
	{
		holderMap.put(QAStep.class.getName(), QAViewHolder.class);
		holderMap.put(InformationStep.class.getName(), InformationViewHolder.class);
		holderMap.put(ConfirmStep.class.getName(), ConfirmViewHolder.class);
		holderMap.put(ChoiceStep.class.getName(), ChoiceViewHolder.class);
		holderMap.put(MultiChoiceStep.class.getName(), MultiChoiceViewHolder.class);
		holderMap.put(PhotoStep.class.getName(), PhotoViewHolder.class);
		holderMap.put(NoteEntryStep.class.getName(), NoteEntryReviewHolder.class);
		
		holderMap.put(NoteEntry.class.getName(), NoteEntryCheckedHolder.class);
		
		holderMap.put(LabelFormComponent.class.getName(), LabelFormHolder.class);
		holderMap.put(TextInputFormComponent.class.getName(), TextInputFormHolder.class);
		holderMap.put(ImageFormComponent.class.getName(), ImageFormHolder.class);
		holderMap.put(CheckboxFormComponent.class.getName(), CheckboxReviewHolder.class);
		holderMap.put(FormStep.class.getName(), FormComponentReviewHolder.class);
		

	}
	/**
	 * The base constructor calls this before this class's instance fields are set, which is why it
	 * returns the static map and not an instance field.
	 */
	@Override
	public HashMap<String, Class<?>> getHolderMap()
	{
		return holderMap;
	}
		
	public FlowUsePreviewAdapter(Context context, int resource)
	{
		super(context, resource);

	}

	/**
	 * Every item spans exactly one grid row, whatever its content.
	 */
	@Override
	public int getRowSpanForView(View view) {
		return 1;
	}

	@Override
	public String getGridItemId(int position) {
		return getItemStringId(position);
	}

	/**
	 * Views whose tag is not an image holder are left untouched. This includes untagged views,
	 * because getTag then gives null and instanceof is false.
	 */
	@Override
	public void clearLargeBitmaps(View view) 
	{
		Object obj = view.getTag();
		if(obj instanceof IfcImageViewHolder)
		{
			IfcImageViewHolder holder = (IfcImageViewHolder)obj;
			holder.clearLargeBitmaps(view);
		}

	}

	@Override
	public void restoreLargeBitmaps(View view) {
		Object obj = view.getTag();
		if(obj instanceof IfcImageViewHolder)
		{
			IfcImageViewHolder holder = (IfcImageViewHolder)obj;
			holder.restoreLargeBitmaps(view);
		}

	}
	@Override
	public void loadLargeBitmaps(View view) 
	{
		Object obj = view.getTag();
		if(obj instanceof IfcImageViewHolder)
		{
			IfcImageViewHolder holder = (IfcImageViewHolder)obj;
			holder.restoreLargeBitmaps(view);
		}
	}
}
