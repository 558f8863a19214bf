/*
 * Renders a list of Text options as CheckedTextView rows, using a single-choice or multiple-choice
 * row layout depending on the isMultiple flag. The count and items come from the list given to the
 * constructor, and each row shows the item's getValue text.
 */
package com.selmetor.engine.framework.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.api.model.Text;

import java.util.List;

public class OptionListAdapter extends ArrayAdapter<Text> {
	private List<Text> data;
	private LayoutInflater mInflater;
	private Context mContext;
	
	private boolean isMultiple = false;
	
	public OptionListAdapter(Context context, int textViewResourceId,
			 List<Text> data) {
		super(context, textViewResourceId, data);
		
		this.data = data;
		this.mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return data.size();
	}
	
	@Override
	public Text getItem(int position) {
		return data.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The flag is read on every getView call, so setMultiple affects only rows inflated
		// afterwards. The chosen layout's root must be a CheckedTextView or the cast fails.
		int pos = R.layout.list_item_single;
		if (isMultiple) {
			pos = R.layout.list_item_multiple;
		}
				
		CheckedTextView ch;
		
		if (convertView == null)
		{
	    	  ch = (CheckedTextView)mInflater.inflate(pos, null);
	    }
	    else
	    {
	    	ch = (CheckedTextView) convertView;
	    }
		
		// get the text content 
		ch.setText(getItem(position).getValue());
		
		return ch;
		
	}

	public boolean isMultiple() {
		return isMultiple;
	}

	public void setMultiple(boolean isMultiple) {
		this.isMultiple = isMultiple;
	}
	

}
