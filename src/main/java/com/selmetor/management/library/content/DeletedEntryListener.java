/*
 * Passes a tap on a row's delete button to the owning view holder's observer, along with the data
 * item last stored in the item field.
 */
package com.selmetor.management.library.content;

import android.view.View;

public class DeletedEntryListener<DATA> implements View.OnClickListener {
	DATA item;
	private final MutableViewHolder<DATA> mutableViewHolder;
	DeletedEntryListener(MutableViewHolder<DATA> mutableViewHolder) {
		this.mutableViewHolder = mutableViewHolder;
	}
	
	@Override
	public void onClick(View v) {
		mutableViewHolder.observer.deletedEntry(item);
	}

}
