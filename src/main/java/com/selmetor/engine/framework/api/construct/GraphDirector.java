package com.selmetor.engine.framework.api.construct;

import com.selmetor.engine.framework.api.IfcProcessable;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the graph builder in a fixed order: model, then context, then iterator.
 */
public class GraphDirector<T extends IfcProcessable> implements
		IfcDirector
{

	static Logger logger = Logger.getAnonymousLogger();

	private IfcGraphBuilder<T> builder;

	public GraphDirector(IfcGraphBuilder<T> builder)
	{
		this.builder = builder;
	}

	/**
	 *
	 * Executes in the steps to build the model of the graph.
	 *
	 */
	@Override
	public boolean construct() {
		// Graph director sequence of building Graph

		try {
			builder.buildModel();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Building Graph model Failed! ", e);
			// A model that fails to build stops the sequence, because context and iterator both
			// depend on the flow.
			return false;
		}
		builder.buildContext();
		builder.buildIterator();

		return true;
	}

}
