/*
 * Declares an empty class with no fields or methods.
 */
package com.selmetor.engine.framework.api.graph;

public class FlowTreeNode {}
