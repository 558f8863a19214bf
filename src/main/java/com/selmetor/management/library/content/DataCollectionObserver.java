package com.selmetor.management.library.content;

/**
 * The user interface widget implementing this interface will be notified whenever an item has been removed, so it
 * can update its UI components to reflect the changes.
 */
public interface DataCollectionObserver<DATA> {
	
	/**
	 * This tells the observer that this DATA item is now removed from the Collection.
	 * 
	 * @param item to be removed from the list.
	 */
	public void removedItem(DATA item);

}
