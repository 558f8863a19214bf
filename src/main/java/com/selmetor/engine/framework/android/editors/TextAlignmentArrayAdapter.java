/*
 * Adapter that shows each TextAlignmentType as a padded icon built in code, with no layout
 * inflated.
 */
package com.selmetor.engine.framework.android.editors;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.selmetor.engine.framework.android.model.TextAlignmentType;

/**
 * Lists the text alignments for an alignment popup; each row shows the alignment's icon.
 */
public class TextAlignmentArrayAdapter extends ArrayAdapter<TextAlignmentType> {

	public TextAlignmentArrayAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it is an ImageView; otherwise a new one is created.
		ImageView row = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
		row.setImageResource(getItem(position).drawableId);
		// 12 dp turned into pixels: density 2.0 gives 24 px, and density 1.33 gives 15.96, which
		// rounds to 16.
		int pad = Math.round(12 * getContext().getResources().getDisplayMetrics().density);
		row.setPadding(pad, pad, pad, pad);
		return row;
	}
}
