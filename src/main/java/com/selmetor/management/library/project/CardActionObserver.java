/*
 * Callback for delete, undo-delete and affirmative actions on a card item.
 */
package com.selmetor.management.library.project;

public interface CardActionObserver<T> {
	public void deletedItem(T item);
	public void undoDeleteItem(T item);
	public void affirmativeAction(T item);
}
