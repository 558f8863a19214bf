/*
 * Holds a Flow model and indexes over it: steps and edges by id, plus each step's outgoing edge
 * ids. Every mutation updates the flow's step and connector lists together with these indexes.
 * addStepBefore splices a step into the chain by redirecting the edge that pointed at the target
 * and adding an edge from the new step to the target; removeStep reverses this. Attached observers
 * hear of added and removed steps. A single FlowIterator is created lazily and then reused.
 */
package com.selmetor.engine.framework.api.graph;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcGraphObserver;
import com.selmetor.engine.framework.api.IfcIterator;
import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.IfcObservable;
import com.selmetor.engine.framework.api.IfcProcessable;
import com.selmetor.engine.framework.api.IfcServiceClient;
import com.selmetor.engine.framework.api.model.Edge;
import com.selmetor.engine.framework.api.model.Finish;
import com.selmetor.engine.framework.api.model.Flow;
import com.selmetor.engine.framework.api.model.Step;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Graph implements IfcProcessable,
	IfcObservable<IfcGraphObserver> {
	
	static Logger logger = Logger.getAnonymousLogger();
	
	
	private static final String EMPTY = "";
	private static final String LOOPBACK = "loopback";
	private static final String FORMAT_STEPID = "{0}{1}";
	private static final String STEP_PREFIX = "s";
	private static final String LOG_MSG_STEPNOTADDED = "Step Not Added.";
	private static final String LOG_MSG_ILLEGAL_ADDSTEP = "Illegal Access while adding a step";
	private Context context = new Context();
	private Flow flow = new Flow();
	
	private IfcIterator iterator;
	private Map<String, Step> stepMap = new HashMap<>();
	private Map<String, Edge> edgeMap = new HashMap<>();
	/**
	 * Insertion order matters: the first outgoing edge is the default branch in FlowIterator and
	 * the bypass target in removeStep.
	 */
	private Map<String, List<String>> nodeEdges = new HashMap<>();
	private ArrayList<IfcGraphObserver> flowObservers;
	
	public void setFlow( Flow flow ) {
		this.flow = flow;
	}
	
	public Flow getFlow() {
		return flow;
	}
	
	/**
	 * Only the first call uses lastNode; later calls return the same iterator whatever the
	 * argument.
	 */
	public IfcIterator createIterator( IfcNode lastNode ) {
		iterator = iterator != null ? iterator : new FlowIterator( this, lastNode);
		return iterator;
	}

	public void setContext( Context context ) {
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}

	public IfcIterator getIterator() {
		return iterator;
	}

	/**
	 * Even a lookup stores an empty list for an unknown id, so callers never get null, and adding
	 * to the returned list updates the index directly.
	 */
	public List<String> getEdgesOriginatingFrom(String id) {
		List<String> list = nodeEdges.get(id);
		if( list == null ) {
			list = new ArrayList<>();
			nodeEdges.put(id, list);
		}
		return list;
	}

	public void addEdgeForNode(String nodeId, String edgeId) {
		getEdgesOriginatingFrom(nodeId).add( edgeId);
	}

	public String getEndId() {
		return flow.getEnd().getId();
	}

	public String getStartid() {
		return flow.getBegin().getId();
	}

	public void indexEdge(String id, Edge e) {
		edgeMap.put(id,  e);
	}

	public Edge getEdge(String key) {
		return edgeMap.get( key);
	}

	public void indexStep(String id, Step s) {
		stepMap.put(id, s);
	}

	public Step getStep(String key) {
		return stepMap.get( key);
	}

	@Override
	public String getElementId() {
		return null;
	}

	@Override
	public Map<String, String> getData() {
		return null;
	}


	@Override
	public void serviceClient(IfcServiceClient client) {
	}


	@Override
	public void copyDataFrom(IfcProcessable data) {
	}


	@Override
	public void setStepId(String contextualId) {
	}

	/**
	 * The new step is placed just before the flow's end step.
	 */
	public String addStep( Class<? extends Step> klass ) {
		Step end = flow.getEnd();
		String endId = end.getId();
		return addStepBefore( klass, endId );
	}

	public String addStep(Step step) {

		Step end = flow.getEnd();
		String endId = end.getId();
		return addStepBefore( step, endId );
	}

	/**
	 * The class needs an accessible no-argument constructor; if construction fails, the failure is
	 * logged and an empty id is returned with the graph unchanged. The step gets the next free "s"
	 * id.
	 */
	public String addStepBefore(Class<? extends Step> klass, String endId) {
		Step step;
		try {
			step = klass.newInstance();
		} catch (InstantiationException e) {
			logger.log( Level.WARNING,LOG_MSG_STEPNOTADDED, e);
			return EMPTY;
		} catch( IllegalAccessException e) {
			logger.log( Level.WARNING, LOG_MSG_ILLEGAL_ADDSTEP, e);
			return EMPTY;
		}
		
		step.setId( getNewStepID() );
		return addStepBefore( step, endId );
	}

	/**
	 * The step must already carry its id. It is inserted before endStep in the step list, or
	 * appended when the target is unknown or a Finish. Example: for begin→s1→end, adding s2 before
	 * end turns s1→end into s1→s2 and creates a new edge s2→end. Only the first connector ending
	 * at the target is redirected.
	 */
	public String addStepBefore(Step step, String endId) {
		String newStepID = step.getId();
		List<Step> steps = flow.getStep();
		
		Step endStep = getStep( endId);
		if( endStep==null || endStep instanceof Finish) {
			steps.add(step);
		} else {
			int indexOf = steps.indexOf(endStep);
			steps.add( indexOf, step);
		}
		
		switchConnector(endId, newStepID);
		
		stepMap.put(newStepID, step);
		
		Edge edge1 = new Edge();
		String edgeId = UUID.randomUUID().toString();
		edge1.setId( edgeId);
		edge1.setEndnodeid(endId);
		edge1.setStartnodeid(newStepID);
		flow.getConnector().add( edge1 );
		edgeMap.put(edgeId, edge1 );
		addEdgeForNode( newStepID, edgeId  );
		
		onAddedStep( step ) ;
		
		return newStepID;
	}

	/**
	 * Changes only the end of the first matching edge in connector order and returns that edge, or
	 * null when none matches. Outgoing indexes are keyed by start node, so they need no update.
	 */
	protected Edge switchConnector(String endId, String newStepID) {
		List<Edge> connections = flow.getConnector();
		for (Edge edge : connections) {
			if( edge.getEndnodeid().equals(endId)) {
				edge.setEndnodeid( newStepID);
				return edge;
			}
		}
		return null;
	}

	/**
	 * Turns the flow into a cycle: the edge into the end step is redirected to the first step
	 * after begin. It is then re-keyed as "loopback" in both the edge index and its start node's
	 * outgoing list. The result is an empty string when no edge ends at the end step. The begin
	 * step must have an outgoing edge.
	 */
	public String loopGraph() {
		
		String endId = getEndId();
		String startid = getStartid();
		Edge firstEdge = getEdge( getEdgesOriginatingFrom(startid).get(0));
		Edge edge = switchConnector(endId, firstEdge.getEndnodeid());
		if( edge==null) {
			return EMPTY;
		}

		String oldId = edge.getId();
		edgeMap.remove(oldId);
		edge.setId( LOOPBACK );
		indexEdge(LOOPBACK, edge);
		List<String> edgeIds = getEdgesOriginatingFrom(edge.getStartnodeid());
		edgeIds.set(edgeIds.indexOf(oldId), LOOPBACK);
		return LOOPBACK;
	}

	/**
	 * The edge keeps the id "loopback" after being pointed back at the end step.
	 */
	public void unLoopGraph() {
		Edge edge = edgeMap.get(LOOPBACK);
		if( edge != null ) {
			edge.setEndnodeid( getEndId() );
		}
	}

	/**
	 * Bypasses the step by redirecting the first edge that ended at it to the end of its first
	 * outgoing edge. It then removes all of its outgoing edges and its index entries. Observers
	 * are told only when the step was in the flow's step list. The id must name an indexed step
	 * with at least one outgoing edge.
	 */
	public Step removeStep(String itemId) {
		Step step = getStep(itemId);
		List<String> edgeIds = getEdgesOriginatingFrom(itemId);
		String firstEdgeId = edgeIds.get(0);
		Edge firstEdge = getEdge(firstEdgeId);
		String newDestination = firstEdge.getEndnodeid();
		String oldDestination = step.getId();
		switchConnector(oldDestination, newDestination);

		nodeEdges.remove(itemId);
		List<Edge> connections = flow.getConnector();
		for (String edgeId : edgeIds) {
			Edge edge1 = getEdge(edgeId);
			connections.remove( edge1 );
			edgeMap.remove( edgeId );
		}
		boolean removed = flow.getStep().remove(step);
		
		stepMap.remove(itemId);
		
		if( removed )
		onRemovedStep( step) ;
		
		return step;
	}

	/**
	 * The order matters: removing first rewires the chain around the step, and re-adding keeps the
	 * step's id but creates a new outgoing edge id.
	 */
	public void moveStepBefore(String itemId, String destinationId) {
		Step step = removeStep( itemId);
		addStepBefore( step, destinationId);
	}

	/**
	 * Takes the highest number among ids starting with "s" and adds one; for example, s1, s4 and
	 * x9 give s5, and no such ids give s1. Every "s" is stripped before parsing, so an id with
	 * other text after the prefix throws NumberFormatException.
	 */
	public String getNewStepID() {
		
		int max = 0;
		
		List<Step> steps = flow.getStep();
		for (Step step : steps) {
			String id = step.getId();
			if( id.startsWith( STEP_PREFIX )) {
				String intStr = id.replace(STEP_PREFIX, EMPTY);
				int intValue = Integer.valueOf(intStr);
				if( intValue > max ) {
					max = intValue;
				}
			}
		}
		max++;
		
		return MessageFormat.format(  FORMAT_STEPID,  STEP_PREFIX, max);
	}

	/**
	 * The list is created on first attach. Duplicates are not checked, so an observer attached
	 * twice is notified twice.
	 */
	@Override
	public void attach(IfcGraphObserver flowObserver) {
		if( flowObservers == null ) {
			flowObservers = new ArrayList<>();
		}
		flowObservers.add( flowObserver);
	}

	@Override
	public void detach(IfcGraphObserver flowObserver) {
		if( flowObservers != null ) {
			flowObservers.remove( flowObserver);
		}
	}
	
	/**
	 * Observers are notified in attach order; with none attached, nothing happens.
	 */
	public void onGraphChanged() {
		if( flowObservers == null ) return;
		for (IfcGraphObserver flowObserver : flowObservers) {
			flowObserver.flowChanged();
		}
	}
	
	public void onAddedStep( Step s ) {
		if( flowObservers == null ) return;
		for (IfcGraphObserver flowObserver : flowObservers) {
			flowObserver.addedStep( s );
		}
	}
	
	public void onRemovedStep( Step s ) {
		if( flowObservers == null ) return;
		for (IfcGraphObserver flowObserver : flowObservers) {
			flowObserver.removedStep( s );
		}
	}
}
