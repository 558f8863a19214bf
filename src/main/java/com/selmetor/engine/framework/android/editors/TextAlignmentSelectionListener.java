/*
 * Handles choosing a text alignment from a popup list. A button's click listener anchors the popup
 * to that button and shows it. A row click then applies the chosen alignment's gravity to the
 * target text view, redraws the anchor button's icons, closes the popup and hands the choice to
 * the subclass's setStyle to store in the model. The popup needs an anchor from
 * getButtonClickListener before any row click, because onItemClick casts that anchor to a Button.
 */
package com.selmetor.engine.framework.android.editors;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.TextAlignmentType;

public abstract class TextAlignmentSelectionListener<T> implements AdapterView.OnItemClickListener
{
	private TextAlignmentArrayAdapter adapter;
	private T data;
	private ListPopupWindow popUp;
	private TextView targetView;
	
	protected TextAlignmentSelectionListener(TextAlignmentArrayAdapter adapter, T data, TextView targetView, ListPopupWindow popUp)
	{
		this.adapter = adapter;
		this.data = data;
		this.targetView = targetView;
		this.popUp = popUp;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{				
		TextAlignmentType type = adapter.getItem(position);
		targetView.setGravity(type.gravity);
			
		// The anchor is the view clicked most recently through getButtonClickListener; if it is
		// not a Button, this cast throws.
		Button btn = (Button)popUp.getAnchorView();
		setImageState(type, btn);
		
		popUp.dismiss();
		// Runs after the view and button are updated, so the model is written last.
		setStyle(data, type);
	}
	
	/**
	 * Sets the current selected alignment type to the model
	 * 
	 * @param data The model to save the alignment
	 * @param type The selected alignment type
	 */
	public abstract void setStyle(T data, TextAlignmentType type);
	
	
	/**
	 * Puts the alignment's own icon on the left and a fixed expand-more arrow on the right, and
	 * clears the top and bottom drawables.
	 */
	public void setImageState(TextAlignmentType type, Button btn)
	{
		Resources res = btn.getContext().getResources();
		Drawable left = res.getDrawable(type.drawableId);
		Drawable right = res.getDrawable(R.drawable.ic_action_navigation_expand_more);
		btn.setCompoundDrawablesWithIntrinsicBounds(left, null, right, null);	
	}
	
	/**
	 * Each call returns a new listener that shares this popup; the clicked view becomes the
	 * anchor, so the popup opens under whichever button was pressed.
	 */
	public View.OnClickListener getButtonClickListener()
	{
		return new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				popUp.setAnchorView(v);
				popUp.show();
				ListView lv = popUp.getListView();
				lv.setOverScrollMode(ListView.OVER_SCROLL_ALWAYS);
			}
		};	
	}
}
