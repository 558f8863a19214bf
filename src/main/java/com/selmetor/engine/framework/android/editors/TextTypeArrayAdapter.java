/*
 * Adapter that shows each TextStyleType as a padded TextView built in code, showing the style's
 * name in that same style.
 */
package com.selmetor.engine.framework.android.editors;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selmetor.engine.framework.android.model.TextStyleType;

/**
 * Lists the text styles for a style popup; each row shows the style's name in that style.
 */
public class TextTypeArrayAdapter extends ArrayAdapter<TextStyleType> {

	public TextTypeArrayAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it is a TextView; otherwise a new one is created.
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
		TextStyleType type = getItem(position);
		// The style resource sets the row's text appearance, so the name is shown as the style
		// looks.
		row.setTextAppearance(getContext(), type.styleId);
		row.setText(type.textId);
		// 12 dp turned into pixels: density 3.0 gives 36 px, and Math.round smooths fractional
		// densities.
		int pad = Math.round(12 * getContext().getResources().getDisplayMetrics().density);
		row.setPadding(pad, pad, pad, pad);
		return row;
	}
}
