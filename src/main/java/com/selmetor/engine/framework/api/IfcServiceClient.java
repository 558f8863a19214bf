/*
 * Callback side of processing: it accepts a processable as a visitor and signals that a task
 * finished.
 */
package com.selmetor.engine.framework.api;

public interface IfcServiceClient {

	void taskProcessed();

	void acceptProcessableVisitor(IfcProcessable processable);

}
