/*
 * Builds chart data for one choice question in a background loader. It parses the flow file under
 * the app directory into a Graph and finds the ChoiceStep named by stepId. For each choice, it
 * counts the FlowTreeRow rows whose quex_id equals flowId and whose treeflow_id equals
 * "<contextual question id>.<choice id>". The setters must be called before the load starts, since
 * loadInBackground reads all three fields.
 */
package com.selmetor.management.infograph;

import android.content.ContentResolver;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.selmetor.android.common.R;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.provider.FlowTreeRowCursorUtil;
import com.selmetor.engine.framework.api.construct.GraphBuilder;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Text;
import com.selmetor.framework.engine.dto.FlowTreeRow;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.report.framework.android.data.InfoGraphData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.List;

public class InfoGraphDataloader extends AsyncTaskLoader<InfoGraphData>
{
	private static final String FORMAT_KEY = "{0}.{1}";
	/**
	 * flowPath, flowId and stepId start empty and are set by the caller before the load; loading
	 * with the defaults would open the data directory itself as the flow file.
	 */
	private String flowPath = "";
	private String flowId = "";
	protected Graph graph;
	private String stepId = "";

	public InfoGraphDataloader(Context context)
	{
		super(context);
	}

	@Override
	public InfoGraphData loadInBackground()
	{

		// flowPath is resolved relative to SelmetorApplication.getDir(). A missing file makes the
		// load return null, and the loader delivers that null as its result.
		File file = new File(SelmetorApplication.getDir(), flowPath);
		FileInputStream stream = null;
		try
		{
			stream = new FileInputStream(file);
		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			return null;
		}
		GraphBuilder gb = new GraphBuilder();
		gb.setSource(stream);
		// Build exceptions are only printed, and getResult is still used afterwards.
		try
		{
			gb.buildModel();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		graph = gb.getResult();
		// The step must be a ChoiceStep; any other step type throws ClassCastException here.
		ChoiceStep step = (ChoiceStep) graph.getStep(stepId);
		String stepPrefixedQuesId = graph.getContext().getContextualId(step);
		String question = step.getQuestion();

		InfoGraphData igd = new InfoGraphData();
		igd.setTitle(question);
		FlowTreeRowCursorUtil cursorUtil = FlowTreeRowCursorUtil.getInstance();
		ContentResolver contentResolver = getContext().getContentResolver();
		List<Text> choices = step.getChoices();
		int i = 0;
		for (Text key : choices)
		{
			// For example, a contextual id "Q" and a choice id "2" give "Q.2", the treeflow_id
			// this choice's rows are stored under.
			String value = MessageFormat.format(FORMAT_KEY, stepPrefixedQuesId,
			    key.getId());
			String where = BaseCursorUtil.getWhereEqualToAndString(
			    "quex_id", flowId,
			    "treeflow_id", value);
			// All matching rows are fetched only to count them. A choice with no answers still
			// gets an entry, with count 0.
			FlowTreeRow[] rows = cursorUtil.getItems(contentResolver, where);
			int count = rows.length;
			// The index i keeps the chart entries in the step's choice order, and every entry uses
			// the same blue color.
			igd.put(i, key.getValue(), count, R.color.blue);
			i++;
		}
		return igd;
	}

	public void setFlowPath(String flowPath)
	{
		this.flowPath = flowPath;
	}

	public void setFlowId(String flowId)
	{
		this.flowId = flowId;
	}

	public void setStepId(String stepId)
	{
		this.stepId = stepId;
	}

}
