/*
 * Immutable holder that pairs an IfcNode with an Element and a contextual id string.
 */
package com.selmetor.engine.framework.android.model;

import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.model.Element;

public class PreviewNode {
	private final IfcNode node;
	private final Element element;
	private final String contextualId;

	/**
	 * The step and stepId arguments are stored as element and contextualId, and none of them is
	 * checked for null.
	 */
	public PreviewNode(IfcNode node, Element step, String stepId) {
		this.node = node;
		this.element = step;
		this.contextualId = stepId;
	}
	
	public IfcNode getNode() {
		return node;
	}
	
	public Element getElement() {
		return element;
	}

	public String getContextualId() {
		return contextualId;
	}
}
