/*
 * Tree of handlers that rewrite an expression string step by step. A resolve runs every child in
 * order on the string and then hands the result to the parent, so whenever a handler passes work
 * up, the root runs all its children again.
 */
package com.selmetor.engine.framework.api;

import java.util.ArrayList;

import org.apache.commons.jexl2.Expression;

public abstract class ExpressionHandler {
	private ArrayList<ExpressionHandler> handlers;
	public Context context;
	protected ExpressionHandler parentHandler;

	public ExpressionHandler(Context context) {
		handlers = new ArrayList<ExpressionHandler>();
		this.context = context;
	}
	
	public void addSubHandler(ExpressionHandler handler) {
		handlers.add(handler);
		handler.parentHandler = this;
	}
	
	public String resolve(String expr, int level) {
		return evaluateExpression(expr, level);
	}

	protected String evaluateExpression(String expr, int level) {
		level++;
		for (ExpressionHandler handler :handlers) {
			expr = handler.resolve(expr, level);
		}
		// The root has no parent, which ends the pass; for any other handler, its parent's resolve
		// is called with the count already raised.
		return parentHandler == null ? expr : parentHandler.resolve(expr, level);
	}
	
	public String evaluateArgument(String argument) {
		Expression e = Context.jexl.createExpression(argument);
		// Evaluates with JEXL, using the owning Context as the source of variables.
		String evaluated = e.evaluate(context).toString();
		return evaluated;
	}
}
