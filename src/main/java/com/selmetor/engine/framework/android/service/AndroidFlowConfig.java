/*
 * Supplies the Android side of a flow service configuration: a parameter map, the flow source
 * stream, a persistence adapter built from that map, and the builders that turn each step model
 * class into its processable. The parameter map is the shared input: the persistence adapter reads
 * its ids and content resolver from it, and setupFlowMode reads its flow type to decide whether
 * the graph loops. The map should be set before getFlowPersistenceAdapter is first called, since
 * the adapter is built once from whatever the map holds at that moment.
 */
package com.selmetor.engine.framework.android.service;

import android.content.ContentResolver;

import com.selmetor.engine.framework.android.builder.ChoiceFragmentBuilder;
import com.selmetor.engine.framework.android.builder.ConfirmFragmentBuilder;
import com.selmetor.engine.framework.android.builder.FeedFragmentBuilder;
import com.selmetor.engine.framework.android.builder.FlowEndBuilder;
import com.selmetor.engine.framework.android.builder.FlowStartBuilder;
import com.selmetor.engine.framework.android.builder.FormFragmentBuilder;
import com.selmetor.engine.framework.android.builder.InformationFragmentBuilder;
import com.selmetor.engine.framework.android.builder.MultiChoiceFragmentBuilder;
import com.selmetor.engine.framework.android.builder.NoteEntryFragmentBuilder;
import com.selmetor.engine.framework.android.builder.PhotoFragmentBuilder;
import com.selmetor.engine.framework.android.builder.QuestionAnswerFragmentBuilder;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.android.model.FeedStep;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.android.model.MultiChoiceStep;
import com.selmetor.engine.framework.android.model.NoteEntryStep;
import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.android.provider.FlowPersistenceAdapter;
import com.selmetor.engine.framework.api.IfcPersistenceAdapter;
import com.selmetor.engine.framework.api.IfcProcessable;
import com.selmetor.engine.framework.api.IfcServiceConfig;
import com.selmetor.engine.framework.api.construct.AnalyticsEndActionBuilder;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.AnalyticsEnd;
import com.selmetor.engine.framework.api.model.Element;
import com.selmetor.engine.framework.api.model.Finish;
import com.selmetor.engine.framework.api.model.Start;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation for {@link IfcServiceConfig} interface.
 */
public class AndroidFlowConfig implements IfcServiceConfig {
	/**
	 * Created lazily by getFlowPersistenceAdapter and then reused, so it keeps the ids the
	 * properties map held at that first call.
	 */
	private FlowPersistenceAdapter persistanceAdapter;
	/**
	 * Flow source handed in by setFlowInputStream; this class only stores and returns it, and
	 * never reads or closes it.
	 */
	private InputStream quexSource;
	/**
	 * Replaced wholesale by setPropertiesMap; until then it is an empty map, so every lookup
	 * returns null.
	 */
	private Map<String, Object> propertiesMap = new HashMap<String, Object>();

	/**
	 * Maps each step model class to the builder for its {@link IfcProcessable}.
	 * 
	 * @return the shared builder map, filled on first use
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<Class<? extends Element>, IfcStepBuilder<? extends IfcProcessable>> getBuilderMap() {

		// builderMap is declared on the interface, so it is one map shared by every config
		// instance; it is filled only while it holds no entries, so if it already has any entry,
		// even one put elsewhere, none of these twelve builders are added.
		if (IfcServiceConfig.builderMap.isEmpty()) {
			IfcServiceConfig.builderMap.put(FeedStep.class,
					new FeedFragmentBuilder());
			IfcServiceConfig.builderMap.put(FormStep.class,
					new FormFragmentBuilder());
			IfcServiceConfig.builderMap.put(QAStep.class,
					new QuestionAnswerFragmentBuilder());
			IfcServiceConfig.builderMap.put(InformationStep.class,
					new InformationFragmentBuilder());
			IfcServiceConfig.builderMap.put(Finish.class,
					new FlowEndBuilder());
			IfcServiceConfig.builderMap.put(Start.class,
					new FlowStartBuilder());
			IfcServiceConfig.builderMap.put(ConfirmStep.class,
					new ConfirmFragmentBuilder());
			IfcServiceConfig.builderMap.put(ChoiceStep.class,
					new ChoiceFragmentBuilder());
			IfcServiceConfig.builderMap.put(MultiChoiceStep.class, new MultiChoiceFragmentBuilder());
			IfcServiceConfig.builderMap.put(PhotoStep.class, new PhotoFragmentBuilder());
			IfcServiceConfig.builderMap.put(AnalyticsEnd.class, new AnalyticsEndActionBuilder());
			IfcServiceConfig.builderMap.put(NoteEntryStep.class, new NoteEntryFragmentBuilder());
		}
		return IfcServiceConfig.builderMap;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmetor.engine.framework.api.IfcServiceConfig#getPropertiesMap()
	 */
	@Override
	public Map<String, Object> getPropertiesMap() {
		return propertiesMap;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmetor.engine.framework.api.IfcServiceConfig#getFlowInputStream ()
	 */
	@Override
	public InputStream getFlowInputStream() {
		return quexSource;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmetor.engine.framework.api.IfcServiceConfig#getFlowPersistenceAdapter
	 * ()
	 */
	@Override
	public IfcPersistenceAdapter getFlowPersistenceAdapter() {
		// check for non-null persistence adapter object
		if (persistanceAdapter != null) {
			// Later calls return this cached adapter even if the properties map has changed since
			// it was built.
			return persistanceAdapter;
		} else {
			// A key absent from the map yields null, so the adapter can end up with null ids or a
			// null resolver; the casts expect the factory's keys to hold Strings and a
			// ContentResolver.
			String instanceId = (String) getPropertiesMap().get(
					AndroidFlowConfigFactory.KEY_INSTANCE_ID);
			String flowId = (String) getPropertiesMap().get(
					AndroidFlowConfigFactory.KEY_FLOW_ID);
			String assignmentId = (String) getPropertiesMap().get(
					AndroidFlowConfigFactory.KEY_ASSIGNMENT_ID);
			ContentResolver cr = (ContentResolver) getPropertiesMap().get(
					AndroidFlowConfigFactory.RESOLVER);

			persistanceAdapter = new FlowPersistenceAdapter();
			persistanceAdapter.setInstanceId(instanceId);
			persistanceAdapter.setAssignmentId(assignmentId);
			persistanceAdapter.setFlowId(flowId);
			persistanceAdapter.setContentResolver(cr);
			return persistanceAdapter;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmetor.engine.framework.api.IfcServiceConfig#setPropertiesMap(java
	 * .util.Map)
	 */
	@Override
	public void setPropertiesMap(Map<String, Object> properties) {
		// Stores the caller's map itself, so later changes the caller makes to it are seen by
		// setupFlowMode.
		this.propertiesMap = properties;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmetor.engine.framework.api.IfcServiceConfig#setFlowInputStream(java
	 * .io.InputStream)
	 */
	@Override
	public void setFlowInputStream(InputStream inputStream) {
		this.quexSource = inputStream;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmetor.engine.framework.api.IfcServiceConfig#setupFlowMode(com.
	 * selmetor .engine.framework.api.graph.Graph)
	 */
	@Override
	public void setupFlowMode(Graph graph) {
		String flowType;
		// With no KEY_FLOW_TYPE entry the graph is left as it is.
		boolean hasKey = propertiesMap
				.containsKey(AndroidFlowConfigFactory.KEY_FLOW_TYPE);
		if (hasKey) {
			flowType = (String) propertiesMap
					.get(AndroidFlowConfigFactory.KEY_FLOW_TYPE);
			// For example 'notes' loops the graph, while 'survey' or 'Notes' does not, since the
			// comparison is exact and case-sensitive.
			if (shouldWeLoop(flowType)) {
				graph.loopGraph();
			}
		}
	}

	/**
	 * Checks if a flow needs to looped or not.
	 * 
	 * @param flowType
	 *            type of flow. If flowType is 'journal' or 'notes', then the
	 *            flow will be looped.
	 * @return <code>true</code> if the flow should be looped
	 */
	private boolean shouldWeLoop(String flowType) {
		return flowType.equals("journal")
				|| flowType.equals("notes");
	}
}
