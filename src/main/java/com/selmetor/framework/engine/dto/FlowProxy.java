package com.selmetor.framework.engine.dto;

import com.selmetor.framework.cloud.SelmetorSerializable;

/**
 * Serialisable stand-in type for a flow, listed among the SelmetorSerializable subtypes; it
 * carries no fields.
 */
public class FlowProxy implements SelmetorSerializable {

	/**
	 * The class has no fields to version; the UID only keeps its serialized form stable.
	 */
	private static final long serialVersionUID = -2784466912318035412L;

}
