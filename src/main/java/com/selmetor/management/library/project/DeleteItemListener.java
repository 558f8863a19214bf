package com.selmetor.management.library.project;

import android.view.View;

/**
 * Click listener for the card's discard action: reports the card's current item to the observer.
 */
public class DeleteItemListener<T> implements View.OnClickListener {
	private final CardActionObserver<T> observer;
	/**
	 * Set on each bind, so a reused card reports the item it shows now.
	 */
	private T item;

	public DeleteItemListener(CardActionObserver<T> observer) {
		this.observer = observer;
	}

	public void setItem(T item) {
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// Cards shown without actions (the projects list) pass no observer.
		if (observer != null) {
			observer.deletedItem(item);
		}
	}
}
