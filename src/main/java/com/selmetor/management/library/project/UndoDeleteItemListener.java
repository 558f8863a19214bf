package com.selmetor.management.library.project;

import android.view.View;

/**
 * Click listener for the card's undo of a discard: reports the card's current item to the observer.
 */
public class UndoDeleteItemListener<T> implements View.OnClickListener {
	private final CardActionObserver<T> observer;
	/**
	 * Set on each bind, so a reused card reports the item it shows now.
	 */
	private T item;

	public UndoDeleteItemListener(CardActionObserver<T> observer) {
		this.observer = observer;
	}

	/**
	 * Call on every bind, before the card can be clicked; until the first call a click reports
	 * null.
	 */
	public void setItem(T item) {
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// Cards shown without actions (the projects list) pass no observer.
		if (observer != null) {
			observer.undoDeleteItem(item);
		}
	}
}
