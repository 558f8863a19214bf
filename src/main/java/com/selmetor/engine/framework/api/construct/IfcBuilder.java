/*
 * Minimal builder contract that exposes the built product through getResult.
 */
package com.selmetor.engine.framework.api.construct;

public interface IfcBuilder<T>
{
	T getResult();
}
