package com.selmetor.management.library.content;

/**
 * Holds and constructs the objects that make up the view models data items
 */
public interface IfcDataBuilder<INPUT, DATA> {

	/**
	 * Builder for a view model's data item; calls are expected as setInput, init, the build steps,
	 * then getDataItem.
	 */
	public void setInput(INPUT... input);

	public void init();

	public void buildStats();

	public void buildObjects();

	public void buildChildren();

	public DATA getDataItem();
}
