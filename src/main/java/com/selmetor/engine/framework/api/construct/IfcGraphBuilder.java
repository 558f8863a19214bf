/*
 * Builder contract for a graph product. It has setters and initialize like a step builder, then
 * buildModel, which may throw, buildContext and buildIterator, which a director calls in that
 * order.
 */
package com.selmetor.engine.framework.api.construct;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcProcessable;
import com.selmetor.engine.framework.api.model.Step;

import java.util.Map;

public interface IfcGraphBuilder<T extends IfcProcessable> extends
		IfcBuilder<T>
{

	void setStep(Step step);

	void setContext(Context context);

	void setData(Map<String, String> data);

	void initialize();

	void buildModel() throws Exception;

	void buildContext();

	void buildIterator();

}
