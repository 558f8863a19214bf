/*
 * Shows the assigned control view while the watched view has focus and hides it when focus leaves.
 */
package com.selmetor.management.library.content;

import android.view.View;

public class RowFocusChangeListener<DATA> implements View.OnFocusChangeListener {
	public View controlView;

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (controlView != null) {
			controlView.setVisibility((hasFocus) ?  View.VISIBLE : View.GONE);
		}
	}
}
