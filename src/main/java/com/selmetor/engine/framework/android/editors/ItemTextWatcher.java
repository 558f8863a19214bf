/*
 * Base TextWatcher that keeps its data object and view in public fields, so a recycled row can
 * point the same watcher at a new item; onTextChanged does nothing.
 */
package com.selmetor.engine.framework.android.editors;

import android.text.TextWatcher;
import android.view.View;

public abstract class ItemTextWatcher<DATA> implements TextWatcher {

	public DATA data;
	public View view;
	
	
	public ItemTextWatcher(DATA obj, View v) {
		data = obj;
		view = v;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
