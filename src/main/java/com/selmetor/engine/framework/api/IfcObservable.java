/*
 * Lets observers of one bounded type attach and detach themselves.
 */
package com.selmetor.engine.framework.api;

public interface IfcObservable<T extends IfcObserver> {

	void attach(T observer);

	void detach(T observer);

}
