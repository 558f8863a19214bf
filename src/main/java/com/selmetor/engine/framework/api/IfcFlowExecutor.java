package com.selmetor.engine.framework.api;

/**
 * IfcFlowExector is direct entry point to the flowgraph engine it is the responsibility of the user
 * of the class to execute the flow
 * correctly this requires executing the current step by using executeCurentStep() and navigating
 * through the flow using the gotoNextStep(), and gotoPreviousStep() methods.
 *
 */
public interface IfcFlowExecutor {
	
	/**
	 * this method executes the current step of the flow. The step that gets executed is defined
	 * by the iterator
	 * @return true if the iterator's current element was a step
	 */	
	public boolean executeCurrentStep();

	/**
	 * this method increments the iterator to the next step in the flow. If there is no next step it returns false
	 * @return whether or not the iterator is on a new step
	 */
	public boolean gotoNextStep();

	/**
	 * this method decrements the iterator to the previous step in the flow. If there is no !null previous step it returns false
	 * @return whether or not the iterator is on a new step
	 */
	public boolean gotoPreviousStep();
	
	/**
	 * cleans up the FlowExecutor
	 */
	public void shutdown();
	
	/**
	 * saves the current state of the flow
	 */
	public void persist();     
	
	/**
	 * saves the current state of the flow
	 */
	public void paused();
	
	/**
	 * resumes the current state of the flow
	 */
	public void resumed();

    /**
     * gets the uri to the current flows state
     * @return the uri to the current flows state
     */
    public String getFlowStateUri();

    /**
     * initializes a flow
     * @param config the flow configuration
     * @return success of the initialization
     */
    public boolean initializeExecutor(IfcServiceConfig config);

	/**
	 * sets the flow client to receive processable updates from the flow
	 * @param client the receiver for processable updates
	 */
	public void setClient(IfcServiceClient client);
}
