/*
 * Empty marker type that the observer interfaces extend, and that bounds IfcObservable's type
 * parameter.
 */
package com.selmetor.engine.framework.api;

public interface IfcObserver
{
}
