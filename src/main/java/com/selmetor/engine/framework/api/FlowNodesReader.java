package com.selmetor.engine.framework.api;

import com.selmetor.engine.framework.api.graph.FlowEdgeNode;
import com.selmetor.engine.framework.api.model.Step;

import java.util.ArrayList;

/**
 * FlowNodesReader is direct entry for reading nodes in the flowgraph engine.
 * This does not require executing the current step by using executeCurentStep() and navigating
 * through the flow using the gotoNextStep(), and gotoPreviousStep() methods.
 *
 */
public class FlowNodesReader extends FlowExecutor {
	private ArrayList<IfcNode> nodes = new ArrayList<IfcNode>();
	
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
     * returns a new FlowNodesReader based on the flow param
     *
     * @param config the flow configuration
     * @return a FlowNodesReader based on the FlowType param
     */
    protected static FlowExecutor getNewExecutor(IfcServiceConfig config) {
        FlowExecutor executor = new FlowNodesReader();
        executor.initializeExecutor(config);
        return executor;
    }
		
    /**
     * this method gets a step of the flow. The step that gets executed is defined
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
    @Override
    protected void executeStep(Step step) {
		IfcNode currentNode = iterator.getCurrentNode();
		
		// The list check makes each node register only once, even when the backward walk passes it
		// again.
		if(!nodes.contains(currentNode)){
			currentNode.setNodeType(step.getClass().getCanonicalName());
			((FlowEdgeNode)currentNode).setElement(step);
			nodes.add(currentNode);
			// The client is handed the inherited processable, which this class never sets, so it
			// is null unless set elsewhere.
			client.acceptProcessableVisitor(processable);
		}
    }
    
    public boolean gotoLatestSpot(){
		boolean found = false;
		IfcNode currentNode = iterator.getCurrentNode();
		if (currentNode != null) {
			IfcNode node = this.iterator.getLatestNode(currentNode);
			if (node != null) {
				iterator.setCurrentNode(node);
				found = true;
			}
		}
		return found;
	}
	
    /**
     * this method increments the iterator to the next step in the flow. If there is no next step it returns false
     * @return whether or not the iterator is on a new step
     */
    @Override
    public boolean gotoNextStep() {
        boolean response = false;

        IfcNode currentNode = iterator.getCurrentNode();
        // This uses the data stored on the node rather than live processable data, since no steps
        // run here.
        response = iterator.next(currentNode.getNodeData().getData());
        return response;
    }

	/**
	 * this method decrements the iterator to the previous step in the flow. If there is no !null previous step it returns false
	 * @return whether or not the iterator is on a new step
	 */
    @Override
	public boolean gotoPreviousStep() {
    	// Unlike the parent, this does not write data back before moving.
    	return iterator.previous();
    }

	public ArrayList<IfcNode> getNodes() {
		return nodes;
	}

	public void setNodes(ArrayList<IfcNode> nodes) {
		this.nodes = nodes;
	}
	
	public int readAllNodes(){
		int count = 0;
		if(nodes == null){
			nodes = new ArrayList<IfcNode>();
		}
		// The walk goes backward from the latest node to the start, so the list is in reverse
		// order of the flow.
		if(gotoLatestSpot()){
			do{
				this.executeCurrentStep();
			}while(gotoPreviousStep());
			// When there is no latest node, 0 is returned and the list is left unchanged.
			count =  nodes.size();
		}
		return count;
	}
	
	public Context getContext(){
		return this.graph.getContext();
	}
}
