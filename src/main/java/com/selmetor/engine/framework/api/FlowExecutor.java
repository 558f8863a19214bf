package com.selmetor.engine.framework.api;

import com.selmetor.engine.framework.api.construct.GraphBuilder;
import com.selmetor.engine.framework.api.construct.GraphDirector;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.construct.StepDirector;
import com.selmetor.engine.framework.api.graph.EdgeData;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Edge;
import com.selmetor.engine.framework.api.model.Element;
import com.selmetor.engine.framework.api.model.Step;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * FlowExector is direct entry point to the flowgraph engine it is the responsibility of the user
 * of the class to execute the flow
 * correctly this requires executing the current step by using executeCurentStep() and navigating
 * through the flow using the gotoNextStep(), and gotoPreviousStep() methods.
 *
 */
public class FlowExecutor implements IfcFlowExecutor {
    protected IfcProcessable processable;
    protected Graph graph;
    protected IfcIterator iterator;
    protected IfcPersistenceAdapter persistenceAdapter;
    protected IfcServiceClient client;
	protected Map<Class<? extends Element>, IfcStepBuilder<? extends IfcProcessable>> builder 
												= new HashMap<Class<? extends Element>, IfcStepBuilder<? extends IfcProcessable>>();
	/**
	 * A builder receives this as setForward, which tells it whether the step was reached by moving
	 * forward or back.
	 */
	private  boolean forwardFlag = true;

	/**
	 * return a flow executor for the provided service config
	 *
	 * @param config the flow configuration
	 * @return a flow executor for the provided service config
	 */
	public static FlowExecutor getExecutor(IfcServiceConfig config) {

		return getExecutor(config, false);
	}

	/**
	 * return a flow executor for the provided service config
	 *
	 * @param config the flow configuration
	 * @param renew not used
	 * @return a flow executor for the provided service config
	 */
	public static FlowExecutor getExecutor(IfcServiceConfig config, Boolean renew) {

		return getNewExecutor(config);
	}

    /**
     * returns a new FlowExecutor based on the flow param
     *
     * @param config the flow configuration
     * @return a FlowExecutor based on the FlowType param
     */
    protected static FlowExecutor getNewExecutor(IfcServiceConfig config) {
        FlowExecutor executor = new FlowExecutor();
        executor.initializeExecutor(config);
        return executor;
    }
		
	/**
	 * this method increments the iterator to the next step in the flow. If there is no next step it returns false
	 * @return whether or not the iterator is on a new step
	 */
    @Override
	public boolean gotoNextStep() {
        boolean response = false;

        // The data of the last processed step drives the choice of branch, so a step must have run
        // before next is called.
        response = this.iterator.next(this.processable.getData());
        
     	forwardFlag = true;
        return response;
    }

	/**
	 * this method decrements the iterator to the previous step in the flow. If there is no !null previous step it returns false
	 * @return whether or not the iterator is on a new step
	 */
    @Override
	public boolean gotoPreviousStep() {
        // The current data is written back to the context and to the node before moving back, so
        // edits made on this step survive returning to it.
        Map<String, String> data = this.processable.getData();
        graph.getContext().updateContextData(data);
        this.iterator.getCurrentNode().getNodeData().setData(data);
     	forwardFlag = false;

        return this.iterator.previous();
    }

	/**
	 * this method moves the iterator to the given node
	 */
    public boolean moveToNode(String nodeId) {
    	return iterator.moveToNode(nodeId);
    }

    /**
     * this method executes the current step of the flow. The step that gets executed is defined
     * by the iterator
     * @return true if the iterator's current element was a step
     */
    @Override
    public boolean executeCurrentStep() {
        boolean response;
        Step step = this.iterator.getCurrentStep();
        if (step == null) {
            response = false;
        } else {
            this.executeStep(step);
            response = true;
        }
        return response;
    }

    /**
     * visitor method
     * @param step
     */
    protected void executeStep(Step step) {
        Class<? extends Step> clazz = step.getClass();

        // grab the builder for this step
        IfcStepBuilder<? extends IfcProcessable> bldr = this.builder.get(clazz);
        bldr.setStep(step);

        // update the data based on any loops that were traversed
        Context context = graph.getContext();

        // The context is refreshed with the iterator's current data before building, so loop
        // values are visible to the step.
        Map<String, String> data = iterator.getCurrentData();
        context.updateContextData(data);
        
        bldr.setContext(context);
        bldr.setData(data);
        bldr.setForward(forwardFlag);

        // build the step
        new StepDirector(bldr).construct();

        // get the result of this step
        processable = ((IfcStepBuilder<IfcProcessable>) bldr).getResult();
        
        // exceute client interface
        client.acceptProcessableVisitor(this.processable);

        // clean up the buiolder
        bldr.clear();	
    }

	/**
	 * cleans up the FlowExecutor
	 */
	@Override
	public void shutdown(){
		// The adapter is cleaned up before its reference is dropped; any use of this executor
		// after shutdown throws NullPointerException.
		persistenceAdapter.cleanUp();
        this.builder = null;
		this.iterator = null;
		this.persistenceAdapter = null;
        this.graph = null;
        this.client = null;
    }

	/**
	 * saves the current state of the flow
	 */
    @Override
	public void persist() {
		if (iterator != null && processable != null) {
			IfcNode currentNode = iterator.getCurrentNode();
			Map<String, String> data = processable.getData();
	        EdgeData nodeData = currentNode.getNodeData();
	        // Nothing is saved when the node carries no data.
	        if (nodeData != null) {
	            nodeData.setData(data);
				persistenceAdapter.saveAllNodes(currentNode);
				persistenceAdapter.saveContext(graph.getContext());
	        }
		}
    }

    @Override
    public void paused() {
    	this.persist();
    }

	/**
	 * resumes the current state of the flow
	 */
    @Override
    public void resumed() {

        // Resuming first marks the flow as not finished in the context.
        graph.getContext().addData("finished", "false");
        moveToPreviousNode();
    }

    /**
     * moves the iterator to the last resumable node
     */
    protected void moveToPreviousNode() {
        // Without this check, a flow with no steps would go into the recursion.
        if (graph.getFlow().getStep().size() != 0) {
            Edge currentEdge = iterator.getCurrentEdge();
            if (currentEdge == null) {
                iterator.moveToRoot();
            } else {
                String endnodeid = currentEdge.getEndnodeid();
                Step step = graph.getStep(endnodeid);
                boolean canResume = step.isResumable();
                // Stepping back repeats until the node reached is resumable or there is no current
                // edge, in which case it goes to the root.
                if (!canResume) {
                    iterator.previous();
                    moveToPreviousNode();
                }
            }
        }
    }

	/**
	 * gets the uri to the current flows state
	 * @return the uri to the current flows state
	 */
    @Override
	public String getFlowStateUri() {
		// This always returns null.
		return null;
	}

	/**
	 * initializes a flow
	 * this should be instantiated through the builder patern
	 * @return success of the initialization
	 */
	@Override
	public boolean initializeExecutor(IfcServiceConfig config) {
		boolean success;
		InputStream is = config.getFlowInputStream();
        this.persistenceAdapter = config.getFlowPersistenceAdapter();
        
        GraphBuilder gb = new GraphBuilder();
        gb.setSource(is);
        gb.setPersistAdapter(this.persistenceAdapter);

        // Graph, iterator and builders are set only when construction succeeds; on false those
        // fields stay null.
        GraphDirector<Graph> director = new GraphDirector(gb);
        if (!director.construct()) {
        	success = false;
        } else {
            this.graph = gb.getResult();
            // The flow mode must be set up on the graph before its iterator is taken.
            config.setupFlowMode(graph);
			this.iterator = this.graph.getIterator();
			builder.putAll(config.getBuilderMap());
        	success = true;
        }

        return success;
    }

	/**
	 * sets the flow client to receive processable updates from the flow
	 * @param client the receiver for processable updates
	 */
    @Override
    public void setClient(IfcServiceClient client) {
        this.client = client;
    }

	/**
	 * returns the id of the current node for the client to save state
	 * as to persist state to disk programatically
	 *
	 * @return the id of the current node for the client to save state
	 */
    public String getCurrentNodeId() {
		String nodeId = "";
		IfcNode currentNode = this.iterator.getCurrentNode();
		if(currentNode != null) {
			nodeId = currentNode.getTreeNodeId();
		}
		return nodeId;
    }
}
