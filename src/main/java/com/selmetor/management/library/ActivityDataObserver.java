/*
 * Callback a subject uses to hand an observer a newly loaded item.
 */
package com.selmetor.management.library;

public interface ActivityDataObserver<T> {
	public void updateItem(T workData);
}
