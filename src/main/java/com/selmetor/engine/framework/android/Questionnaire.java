package com.selmetor.engine.framework.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.selmetor.engine.framework.android.service.AndroidFlowConfigFactory;
import com.selmetor.engine.framework.api.FlowExecutor;
import com.selmetor.engine.framework.api.IfcFlowExecutor;
import com.selmetor.engine.framework.api.IfcProcessable;
import com.selmetor.engine.framework.api.IfcServiceClient;
import com.selmetor.engine.framework.api.IfcServiceConfig;
import com.selmetor.engine.framework.api.IfcServiceObserver;

/**
 * Runs a flow one step at a time: the executor hands each step's processable to this activity,
 * which lets it show itself (a step fragment goes into fragment_browse_cont). The next and previous
 * buttons of the layout come back here through {@link IfcServiceObserver}. The run is saved on
 * pause and taken up again on resume.
 */
public abstract class Questionnaire extends AppCompatActivity implements IfcServiceClient, IfcServiceObserver {

	/**
	 * Id of the flow (work) being run.
	 */
	protected String flowId;

	private FlowExecutor service;
	private IfcServiceConfig config;
	private boolean completed = false;
	private View navBar;

	/**
	 * Reads the ids of the flow to run from the intent or the saved state.
	 */
	protected abstract void handleFlowFile(Bundle savedInstanceState);

	/**
	 * Builds the configuration of the flow and hands it to {@link #setupService(IfcServiceConfig)}.
	 */
	protected abstract void setupService();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The step container comes before the navigation bar, so a step layout's own next button is
		// found before the bar's one.
		setContentView(R.layout.questionnaire);
		navBar = findViewById(R.id.questionnaire_nav);
		handleFlowFile(savedInstanceState);
		setupService();
	}

	/**
	 * Stores the config so getCaseId can read the instance id, and registers this activity as the
	 * client so steps come back through acceptProcessableVisitor. Must run from setupService()
	 * during onCreate, since onResume uses service.
	 */
	protected void setupService(IfcServiceConfig config) {
		this.config = config;
		service = FlowExecutor.getExecutor(config);
		service.setClient(this);
	}

	public IfcFlowExecutor getService() {
		return service;
	}

	/**
	 * The id of the flow instance being run.
	 */
	public String getCaseId() {
		// Null until setupService(config) has run.
		return config == null ? null
				: (String) config.getPropertiesMap().get(AndroidFlowConfigFactory.KEY_INSTANCE_ID);
	}

	/**
	 * Owner id of the files this run adds: the flow's work id.
	 */
	public String getQuexfile() {
		return flowId;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public void hideNav() {
		// Stops a running fade-in, so it does not keep changing the alpha of the hidden bar.
		navBar.animate().cancel();
		navBar.setVisibility(View.GONE);
	}

	/**
	 * Shows the navigation bar, fading it in over the given milliseconds.
	 */
	public void showNav(int ms) {
		// Only a hidden bar starts from alpha 0. A visible bar fades from its current alpha to 1,
		// and showNav(0) brings it to full opacity without a visible fade.
		if (navBar.getVisibility() != View.VISIBLE) {
			navBar.setAlpha(0f);
			navBar.setVisibility(View.VISIBLE);
		}
		navBar.animate().alpha(1f).setDuration(ms);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The current step is built again from its stored data: a step that removed itself (photo
		// result) or a recreated activity shows it afresh.
		service.resumed();
		service.executeCurrentStep();
	}

	@Override
	protected void onPause() {
		super.onPause();
		service.paused();
	}

	@Override
	protected void onDestroy() {
		service.shutdown();
		super.onDestroy();
	}

	@Override
	public void acceptProcessableVisitor(IfcProcessable processable) {
		// Every step starts with the bar shown; a step that wants it gone calls hideNav after
		// this.
		showNav(0);
		processable.serviceClient(this);
	}

	/**
	 * A step that does its work without the user (log, analytics) moves the flow on by itself.
	 */
	@Override
	public void taskProcessed() {
		onNextStepRequest();
	}

	@Override
	public void onNextStepRequest() {
		// When gotoNextStep returns false nothing is executed, so a request at the edge of the
		// flow does nothing.
		if (service.gotoNextStep()) {
			service.executeCurrentStep();
		}
	}

	@Override
	public void onPreviousStepRequest() {
		if (service.gotoPreviousStep()) {
			service.executeCurrentStep();
		}
	}
}
