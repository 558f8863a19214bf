/*
 * Handles choosing a text style from a popup list. A button click anchors the popup to that
 * button, sets the popup's width to 340 pixels and shows it. A row click then applies the style's
 * text appearance to the target view, closes the popup, passes the choice to the subclass's
 * setStyle and relabels the anchor with the style's short tag. The anchor set by the last button
 * click must be a TextView, because onItemClick casts it to one.
 */
package com.selmetor.engine.framework.android.editors;

import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.TextStyleType;

public abstract class TextStyleSelectionListener<T> implements AdapterView.OnItemClickListener
{
	private TextTypeArrayAdapter adapter;
	private T data;
	private ListPopupWindow popUp;
	/**
	 * Protected so subclasses can change the target field inside setStyle, as the text-input
	 * holder does when it sets a placeholder.
	 */
	protected TextView targetView;
	
	public TextStyleSelectionListener(TextTypeArrayAdapter adapter, T data, TextView targetView, ListPopupWindow popUp)
	{
		this.adapter = adapter;
		this.data = data;
		this.targetView = targetView;
		this.popUp = popUp;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{				
		TextStyleType type = adapter.getItem(position);
		targetView.setTextAppearance(view.getContext(), type.styleId);
		
		popUp.dismiss();
		setStyle(data, type);
	
		// Runs after setStyle, so the anchor's label is updated after the model has stored the
		// choice.
		setViewState(type, (TextView)popUp.getAnchorView());
	}
	
	public View.OnClickListener getButtonClickListener()
	{
		return new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				popUp.setAnchorView(v);
				popUp.setWidth(340);
				popUp.show();
				ListView lv = popUp.getListView();
				lv.setOverScrollMode(ListView.OVER_SCROLL_ALWAYS);
			}
		};	
	}
	
	/**
	 * Sets the current selected style type to the model
	 * 
	 * @param data The model to save the style
	 * @param type The selected style type
	 */
	public abstract void setStyle(T data, TextStyleType type);
	
	/**
	 * Formats the type's short label through the text_type_style_short string resource and sets
	 * the result as the view's text.
	 */
	public void setViewState(TextStyleType type, TextView view)
	{
		Resources res = view.getContext().getResources();
		String shortTag = res.getString(type.shortTextId);
		String tag = res.getString(R.string.text_type_style_short, shortTag);
		view.setText(tag);			
	}
	
}
