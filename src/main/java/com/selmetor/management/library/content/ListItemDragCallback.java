package com.selmetor.management.library.content;

/**
 * Receives list reorder requests from drag and drop.
 */
public interface ListItemDragCallback {
	/**
	 * perform move drag operation to new position
	 * @param from old position
	 * @param to new position
	 */
	public void performMoveItem(int from, int to);
}
