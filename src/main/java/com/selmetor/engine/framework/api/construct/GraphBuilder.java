package com.selmetor.engine.framework.api.construct;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.IfcPersistenceAdapter;
import com.selmetor.engine.framework.api.graph.EdgeData;
import com.selmetor.engine.framework.api.graph.FlowEdgeNode;
import com.selmetor.engine.framework.api.graph.FlowRootNode;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.impl.FlowPersistence;
import com.selmetor.engine.framework.api.model.Edge;
import com.selmetor.engine.framework.api.model.Flow;
import com.selmetor.engine.framework.api.model.Step;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Builds the Graph: it indexes the flow, creates the context and then places the iterator on the
 * last saved node or on a new root.
 */
public class GraphBuilder implements IfcGraphBuilder<Graph>
{

	static Logger logger = Logger.getAnonymousLogger();

	// Instance variables.
	private Graph graph;
	private IfcNode lastNode;

	private IfcPersistenceAdapter persistAdapter;

	private InputStream source;

	FlowPersistence flowIO;

	public GraphBuilder()
	{
		graph = new Graph();
		flowIO = new FlowPersistence();
	}

	@Override
	public void setStep(Step step) {
		// no such Implementation for this builder.
	}

	@Override
	public void setContext(Context context) {
	}

	@Override
	public void setData(Map<String, String> data) {
		// no such implementation for this builder
	}

	@Override
	public void initialize() {
		// nothing to do here.
	}

	@Override
	public Graph getResult() {
		return graph;
	}

	/**
	 * Without a source stream the flow already set on the graph is used; it must not be null,
	 * since the indexing below reads it.
	 */
	@Override
	public void buildModel() throws Exception {
		Flow flow;
		if(source == null)
		{
			// use flow built directly into the graph
			flow = this.graph.getFlow();
		}
		else
		{
			// read flow from the stream
			flow = flowIO.readFlowStream( source );
		}
		this.graph.setFlow( flow );
		buildMapForNodeEdges(flow);
		buildMapForEdges(flow);
		// Begin and end are indexed as well, after the ordinary steps, so the start and finish can
		// be found by id.
		buildMapForSteps(flow);
	}

	private void buildMapForSteps(Flow flow) {
		List<Step> steps = flow.getStep();
		for (Step s : steps) {
			String id = s.getId();
			this.graph.indexStep(id, s);
		}
		Step begining = flow.getBegin();
		this.graph.indexStep(begining.getId(), begining);
		Step end = flow.getEnd();
		this.graph.indexStep(end.getId(), end);

	}

	private void buildMapForEdges(Flow flow) {
		List<Edge> edges = flow.getConnector();
		for (Edge e : edges) {
			String id = e.getId();
			this.graph.indexEdge(id, e);
		}
	}

	private void buildMapForNodeEdges(Flow flow)
	{
		// 1. Create a map of node to its origin
		// edges for the whole flow -
		// ie for a node Id, a list of edgeids originating from it.
		List<Edge> edges = flow.getConnector();

		for (Edge e : edges) {
			String startnodeid = e.getStartnodeid();
			this.graph.addEdgeForNode(startnodeid, e.getId());
		}
	}

	/**
	 * Must run after buildModel because a new root node is read from the indexed edges and steps.
	 */
	@Override
	public void buildIterator() {

		// Get the flow iterator from the persistence layer
		// This will return an IfcNode
		if(persistAdapter!=null)
			lastNode = persistAdapter.getLastNode();

		// If for any reason the last point is not found, start afresh!
		if( lastNode == null )
		{
			lastNode = createNewFlowEdgeNode();
		}

		this.graph.createIterator( lastNode );
	}

	/**
	 * Creates a root node on the first edge leaving the start step.
	 */
	private IfcNode createNewFlowEdgeNode() {

		// A random id, so every new traversal root is unique.
		String nodeId = UUID.randomUUID().toString();

		EdgeData edgeData = new EdgeData();
		String startid = graph.getStartid();
		String edgeid = graph.getEdgesOriginatingFrom(startid).get(0);
		edgeData.setId(edgeid);
		FlowEdgeNode flowNode = new FlowRootNode(nodeId, edgeData);

		Edge currentEdge = graph.getEdge(edgeid);
		String endnodeid = currentEdge.getEndnodeid();
		Step step = graph.getStep( endnodeid );
		String nodeType = step.getClass().getCanonicalName();
		flowNode.setNodeType( nodeType );
		boolean resumable = step.isResumable();
		flowNode.setResumable( resumable );

		return flowNode;

	}

	/**
	 * The context is keyed by the flow id; a saved context, when there is one, is restored into
	 * it.
	 */
	@Override
	public void buildContext() {

		Context context = new Context();
		context.addFlowContext(graph.getFlow().getId());
		if(persistAdapter != null)
			persistAdapter.restoreContext( context );
		graph.setContext( context );

	}

	/**
	 * @return the source
	 */
	public InputStream getSource() {
		return source;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(InputStream source) {
		this.source = source;
	}

	/**
	 * @return the persistAdapter
	 */
	public IfcPersistenceAdapter getPersistAdapter() {
		return persistAdapter;
	}

	/**
	 * @param persistAdapter
	 *            the persistAdapter to set
	 */
	public void setPersistAdapter(IfcPersistenceAdapter persistAdapter) {
		this.persistAdapter = persistAdapter;
	}


}
