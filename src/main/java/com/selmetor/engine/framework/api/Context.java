/*
 * Key-value store that also serves as the JEXL variable context when expressions are evaluated.
 * Keys are qualified by the top of a stack of flow ids, so one short name can refer to a different
 * entry inside each flow. addFlowContext and removeFlowContext therefore bracket a flow's lookups.
 * Expression strings go through a chain of function handlers built in the constructor, and those
 * handlers read variables back through get and has.
 */
package com.selmetor.engine.framework.api;

import com.selmetor.engine.framework.api.model.Element;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;

import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;

public final class Context implements JexlContext{

	/**
	 * One engine is shared by every Context. Lenient mode evaluates undefined variables as null
	 * instead of raising errors, and with silent off, evaluation errors are thrown to the caller.
	 * The cache keeps up to 1024 parsed expressions.
	 */
	static final JexlEngine jexl = new JexlEngine(null, new SelmetorJexlArithmetic(true), null, null);
	static {
		jexl.setCache(1024);
		jexl.setLenient(true);
		jexl.setSilent(false);
	}
	private static final String EMPTY = "";
	private static final String PERIOD = ".";
	private static final String TRUE = "true";
	static final String MSG_ERROR = "ERROR";
	static final int LIMIT_EXPR_NESTING = 150;
	static final String COULD_NOT_EVALUTE = "Could not evalute:{0}";
	private Stack<String> flowIdStack;
	private Map<String, String> map;
	private ExpressionHandlerContext handler;

	public Context() {
		flowIdStack = new Stack<String>();
		map = new HashMap<String, String>();
		handler = new ExpressionHandlerContext(this);
	}

	public String getContextualId(Element element) {
		return getResolvedKey(element.getId());
	}

	public String getData(String expression) {
		String retstr = resolveExpressionLanguage(expression);
		// An expression that comes back unchanged counts as unresolved, so the caller gets an
		// empty string instead of the raw text.
		if(expression.equals(retstr)){
			retstr = EMPTY;
		}
		return retstr;
	}

	public String addFlowContext(String id) {
		// Ids are qualified before they are pushed, so nested pushes build full paths: pushing "a"
		// then "b" leaves "a.b" on top.
		id = getResolvedKey(id);
		return flowIdStack.push(id);
	}

	public String removeFlowContext() {
		// Popping an empty stack returns an empty string instead of throwing.
		return flowIdStack.isEmpty() ? EMPTY : flowIdStack.pop();
	}

	public void resolveKeyAndAddData(String key, String data) {
		String id = getResolvedKey(key);
		addData(id, data);
	}
	public void addData(String id, String data) {
		map.put(id, data);
	}

	public void updateContextData(Map<String, String> contextData) {
		if (contextData != null) {
			map.putAll(contextData);
		}
	}

	public boolean isFlowContextAvailable() {
		return !flowIdStack.isEmpty();
	}
	public boolean isFlowContextEmpty() {
		return map.isEmpty();
	}

	public boolean evaluateBoolean(String qualifier) {
		String rs = resolveExpressionLanguage(qualifier);
		// Only the exact lowercase string "true" counts; "TRUE", "1" or an unresolved expression
		// all give false.
		return TRUE.equals(rs);
	}

	public String getResolvedKey(String key) {
		// Only the top entry is used as the prefix: top "a.b" with key "x" gives "a.b.x". With an
		// empty stack the key is used as is.
		return flowIdStack.isEmpty() ? key
				: new StringBuilder().append(flowIdStack.peek()).append(PERIOD)
				.append(key).toString();
	}

	protected String extractVariableValue(String expr, Matcher matcher) {
		int start = matcher.start(), end = matcher.end();
		// Drops the first two characters and the last one of the match, then tries the
		// flow-qualified name before the bare name.
		String ss = expr.substring(start + 2, end - 1);
		String string = map.get(getResolvedKey(ss));
		return string == null ? map.get(ss) : string;
	}

	public String resolveExpressionLanguage(String expr) {
		return handler.resolve(expr, 0);
	}
	public Set<String> getContextKeys() {
		return map.keySet();
	}
	@Override
	public Object get(String name) {
		String string = map.get(getResolvedKey(name));
		// An empty value under the qualified key also falls back to the bare key, so a blank
		// flow-local entry does not hide a global one.
		return string == null || string.length() == 0 ? map.get(name) : string ; 
	}
	@Override
	public boolean has(String name) {
		String string = map.get(getResolvedKey(name));
		if (string == null || string.length() == 0) {
			string = map.get(name);
		}
		// True only if either lookup finds a non-empty value, matching the fallback in get.
		return string != null && string.length() != 0;
	}
	@Override
	public void set(String name, Object value) {
		// Stored as text under the flow-qualified key; a null value throws NullPointerException.
		resolveKeyAndAddData(name, value.toString());
	}
	public void remove(String key) {
		map.remove(key);
	}
	public Map<String, String> getMap() {
		return map;
	}
	class ExpressionHandlerContext extends ExpressionHandler{
		/**
		 * Sub-handlers run in this order on every pass, and each receives the previous one's
		 * output, so the JEXL handler runs after the sum handler and before the rest.
		 */
		public ExpressionHandlerContext(Context context) {
			super(context);
			addSubHandler(new ExpressionHandlerFxSum(context));
			addSubHandler(new ExpressionHandlerJEXL(context));
			addSubHandler(new ExpressionHandlerFxAvg(context));
			addSubHandler(new ExpressionHandlerFxPow(context));
			addSubHandler(new ExpressionHandlerFxMin(context));
			addSubHandler(new ExpressionHandlerFxMax(context));
			addSubHandler(new ExpressionHandlerFxFMTCurr(context));
			addSubHandler(new ExpressionHandlerFxFMTPercent(context));
			addSubHandler(new ExpressionHandlerFxSine(context));
			addSubHandler(new ExpressionHandlerFxCosine(context));
			addSubHandler(new ExpressionHandlerFxTan(context));
			addSubHandler(new ExpressionHandlerFxAsine(context));
			addSubHandler(new ExpressionHandlerFxAcosine(context));
			addSubHandler(new ExpressionHandlerFxAtan(context));
			addSubHandler(new ExpressionHandlerPI(context));
			addSubHandler(new ExpressionHandlerFxExp(context));
			addSubHandler(new ExpressionHandlerFxLn(context));
		}
	}
}
