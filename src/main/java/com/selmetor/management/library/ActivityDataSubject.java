/*
 * Contract for registering observers and broadcasting a loaded item to every attached one.
 */
package com.selmetor.management.library;

public interface ActivityDataSubject<T> {
	public void attach(ActivityDataObserver<T> observer);
	public void detach(ActivityDataObserver<T> observer);
	public void notifyObservers(T workData);
}
