/*
 * Runs a questionnaire flow for one work item of a project and hands the outcome back to the
 * screen that started it. handleFlowFile fills the identifier fields and the work JSON from the
 * launching intent or from saved state. setupService turns those fields into a property map for
 * the flow service config, and onSaveInstanceState writes them back. finish returns them with the
 * case id and completion flag. On each resume the edit button is shown only when canEdit holds;
 * clicking it parses workJson into a Work and opens the step list with that Work's fields.
 */
package com.selmetor.management.library;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetor.engine.framework.android.Questionnaire;
import com.selmetor.engine.framework.android.service.AndroidFlowConfigFactory;
import com.selmetor.engine.framework.api.IfcFlowExecutor;
import com.selmetor.engine.framework.api.IfcServiceConfig;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.project.ProjectPermissions;
import com.selmetor.management.library.steps.StepListActivity;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WorkFlowActivity extends Questionnaire{

	/**
	 * Read in handleFlowFile before setupService uses them, then carried through saved state and
	 * the result intent; flowId itself is inherited.
	 */
	private String projectId, instanceId, flowType;
	private String assignmentId;
	/**
	 * JSON text of the work item, parsed only when the edit button is clicked; the empty default
	 * is replaced by whatever the extras or saved state hold, which may be null.
	 */
	private String workJson = "";
	
	public static final String KEY_PROJID = "KEY_PROJID";
	public static final String KEY_WORKID = "WORKID";
	public static final String KEY_INSTANCE_ID = "INSTANCE_ID";
	public static final String KEY_WORK_JSON = "KEY_WORK_JSON";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Extras of a non-null launching intent take priority, and the early return skips saved state,
	 * so the saved-state bundle is read only when getIntent returns null.
	 */
	@Override
	protected void handleFlowFile(Bundle savedInstanceState) {
		Intent intent = getIntent();
		if (intent != null ) {
			//taken from the previous activity.  Getting the flow id and instance id
			final Bundle b = intent.getExtras();
			projectId = b.getString(KEY_PROJID);
			flowId = b.getString(KEY_WORKID);
			instanceId = b.getString(KEY_INSTANCE_ID);
			flowType = b.getString("FLOW_TYPE");
			assignmentId = b.getString("KEY_ASSIGNMENT_ID");
			workJson = b.getString(KEY_WORK_JSON);
			return ;
		}
		
		projectId = savedInstanceState.getString(KEY_PROJID);
		flowId = savedInstanceState.getString(KEY_WORKID);
		instanceId = savedInstanceState.getString(KEY_INSTANCE_ID);
		flowType = savedInstanceState.getString("FLOW_TYPE");
		assignmentId = savedInstanceState.getString("KEY_ASSIGNMENT_ID");
		workJson = savedInstanceState.getString(KEY_WORK_JSON);
	}

	@Override
	protected void setupService() {
		IfcFlowExecutor service = this.getService();
		// The config is built only when no service exists yet, so repeated calls keep the existing
		// service.
		if( service == null ) {
			Map<String,Object> properties = new HashMap<String,Object>();
			properties.put("Activity", this);
			properties.put("PROJECT_ID", projectId);
			properties.put("FLOW_ID", flowId);
			properties.put("KEY_INSTANCE_ID", instanceId);
			properties.put("ctnt_reslvr", getContentResolver());
			properties.put("FLOW_TYPE", flowType);
			properties.put("KEY_ASSIGNMENT_ID", assignmentId);
			
			AndroidFlowConfigFactory configFactory = new AndroidFlowConfigFactory();
			IfcServiceConfig config = configFactory.createConfigFromProject(properties);
			setupService(config);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString(KEY_PROJID, projectId );
		outState.putString(KEY_WORKID, flowId );
		outState.putString(KEY_INSTANCE_ID, instanceId );
		outState.putString("FLOW_TYPE", flowType );
		outState.putString("KEY_ASSIGNMENT_ID", assignmentId );
		outState.putString(KEY_WORK_JSON, workJson);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void finish() {
		final Intent intent = new Intent();
		intent.putExtra(KEY_INSTANCE_ID,
				this.getCaseId());
		intent.putExtra("completed",
				this.isCompleted());
		intent.putExtra("KEY_ASSIGNMENT_ID", assignmentId );
		intent.putExtra(KEY_PROJID, projectId );
		intent.putExtra(KEY_WORKID, flowId );
		intent.putExtra("FLOW_TYPE", flowType );
		intent.putExtra(KEY_WORK_JSON, workJson);
		// Result code 11 is set whether or not the flow completed; the caller tells the two cases
		// apart by the completed extra.
		setResult(11, intent);
		super.finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		final View edit = findViewById(R.id.flow_edit_button);
		
		if(canEdit()) {
			edit.setVisibility(View.VISIBLE);
			edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Work work = getWork();
					Intent i = new Intent();
					i.setClass(WorkFlowActivity.this, StepListActivity.class);
					i.putExtra("_id",
							work.getId());
					i.putExtra("work_name",
							work.getName());
					i.putExtra("work_description",
							work.getDescription());
					i.putExtra("work_createdon",
							work.getCreatedOn().getTime());
					i.putExtra("work_flowtype",
							work.getFlowType());
					i.putExtra("work_status",
							work.getStatus());
					Date dueOn = work.getDueOn();
					// The due date is optional, so the work_dueon extra is left out when it is
					// missing rather than sent as a placeholder.
					if(dueOn!=null) {
						i.putExtra("work_dueon",
								dueOn.getTime());
					}
					i.putExtra("work_serverId",
							work.getWorkId());
					i.putExtra("work_projectId",
							work.getProjectId());
					i.putExtra("work_createdBy",
							work.getCreatedById());
					// If a StepListActivity is already in the task, the activities above it, this
					// one included, are removed from the back stack.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
					startActivity(i);
				}
			});
		} else {
			edit.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * A fresh ObjectMapper parses workJson on each call; on a parse, mapping or I/O error the
	 * stack trace is printed and the blank Work built before the try is returned.
	 */
	protected Work getWork(){
		Work work = new Work();
		ObjectMapper mapper = new ObjectMapper();
		try {
			work = mapper.readValue(
					workJson,
					Work.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return work;
	}
	
	/**
	 * The emptiness checks run first, so hasAdminRights never sees an empty project id and equals
	 * is never called on a null flow type; for example, an admin on a notes flow still gets false.
	 */
	protected boolean canEdit() {
		return
				!TextUtils.isEmpty(flowType)
				&&
				!TextUtils.isEmpty(projectId)
				&&
				ProjectPermissions.hasAdminRights(projectId)
				&&
				!flowType.equals("notes");
	}
}
