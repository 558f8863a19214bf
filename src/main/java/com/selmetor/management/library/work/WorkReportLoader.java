/*
 * Builds a work's report in the background. A count query gives the work's assignments that are
 * not being deleted, and two further count queries are summed into the completed count. Only when
 * a verified purchase exists for the current user and project is one chart built per supported
 * flow step. The fragment sets base path, file name, work id and project id before the load runs.
 * DirectorReporting picks each step's builder by exact class from a shared static map and runs it
 * in a fixed order.
 */
package com.selmetor.management.library.work;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.content.AsyncTaskLoader;

import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.android.model.MultiChoiceStep;
import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.android.provider.GraphFlowLoader;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Flow;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.framework.cloud.Purchase;
import com.selmetor.management.billing.PaymentManager;
import com.selmetor.management.billing.PurchaseCursorUtil;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.content.RawQueryProvider;
import com.selmetor.report.framework.IfcDirectorDataReporting;
import com.selmetor.report.framework.IfcReportDataBuilder;
import com.selmetor.report.framework.android.build.EndLastVisitsBuilder;
import com.selmetor.report.framework.android.build.InfoGraphChoiceDataBuilder;
import com.selmetor.report.framework.android.build.IntroductionLastVisitsBuilder;
import com.selmetor.report.framework.android.build.PhotoLastVisitBuilder;
import com.selmetor.report.framework.android.build.TextStepVisitsBuilder;
import com.selmetor.report.framework.android.data.InfoGraphData;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class WorkReportLoader extends AsyncTaskLoader<WorkReportData> {
	/**
	 * Keys are exact step classes, so a step whose class is not listed gets no chart. Each builder
	 * instance is shared by every load and reconfigured for each step.
	 */
	private static HashMap<Class<? extends Step>, IfcReportDataBuilder<Step,InfoGraphData>>map =
			new HashMap<Class<? extends Step>, IfcReportDataBuilder<Step,InfoGraphData>>(4);
	static {
		map.put(MultiChoiceStep.class, new InfoGraphChoiceDataBuilder());
		map.put(ChoiceStep.class, new InfoGraphChoiceDataBuilder());

		map.put(InformationStep.class, new IntroductionLastVisitsBuilder());
		
		map.put(PhotoStep.class, new PhotoLastVisitBuilder());
		
		map.put(ConfirmStep.class, new EndLastVisitsBuilder());
		map.put(QAStep.class, new TextStepVisitsBuilder());
	}

	private String basePath;
	private String filename;
	private String workId = "";
	/**
	 * Set from the loaded flow in loadGraphData and passed to every builder.
	 */
	private String flowId;
	private String projectId;

	public WorkReportLoader(Context context) {
		super(context);
	}

	@Override
	public WorkReportData loadInBackground() {
		final Context context = getContext();
		final WorkReportData reportData = new WorkReportData();
		final RawQueryProvider queryProvider = new RawQueryProvider(context);
		final String baseQuery = "SELECT count(*) FROM assignments WHERE  ";
		
		String whereStr = BaseCursorUtil.getWhereEqualToString("assignments_workid", workId);
		// Assignments in any of the three deletion states are not counted.
		String query = baseQuery + whereStr + " AND assignments_syncstatus NOT IN ('just_delete', 'delete', 'marked_for_deletion')";
		
		int totalCount = getCount(queryProvider, query);
		reportData.setAssignmentCount(totalCount);
		// totalCount is reassigned here, not added to, so completed is only the kiosk count plus
		// the journal count; for example 3 and 5 give 8.
		query = getQueryForCompletedKioskEntries();
		totalCount= getCount(queryProvider, query);
		query = getQueryForCompletedJournalEntries();
		totalCount += getCount(queryProvider, query);
		reportData.setCompletedCount(totalCount);
		InfoGraphData[] infoGraphData = loadGraphData(context, reportData);
		reportData.setGraphData(infoGraphData);
		return reportData;
	}
	
	/**
	 * Counts flow rows of this work whose edge_id is loopback and whose response_id ends in
	 * last_vst, joining flow to flowinstance on case_id and flowinstance to work on quex_id; work
	 * rows in deletion states are left out.
	 */
	protected String getQueryForCompletedJournalEntries() {
		// In MessageFormat a doubled quote yields one literal quote, so ''{10}'' becomes a quoted
		// SQL string with the value filled in.
		final String FLOW_QUERY_FORMAT = "SELECT count(*) FROM {0} f LEFT OUTER JOIN {1} fi ON f.{2}=fi.{3} LEFT OUTER JOIN {4} w ON fi.{5}=w.{6} WHERE w.{7}={8} AND f.{9}=''{10}'' AND f.{11} LIKE ''%{12}'' AND w.{13} NOT IN (''{14}'', ''{15}'', ''{16}'') ";
		String query = MessageFormat.format(FLOW_QUERY_FORMAT, 
				"flow", 
				"flowinstance", 
				"case_id", 
				"case_id", 
				"work", 
				"quex_id", 
				"work_serverId",
				"work_serverId", 
				DatabaseUtils.sqlEscapeString(String.valueOf(workId)),
				"edge_id",
				"loopback",
				"response_id",
				"last_vst",
				"work_status",
				"marked_for_deletion",
				"just_delete",
				"delete"
				);
		return query;
	}
	/**
	 * Same joins and exclusions as the journal query, but counts flow rows whose response_id is
	 * finished and response_val is true.
	 */
	protected String getQueryForCompletedKioskEntries() {
		final String FLOW_QUERY_FORMAT = "SELECT count(*) FROM {0} f LEFT OUTER JOIN {1} fi ON f.{2}=fi.{3} LEFT OUTER JOIN {4} w ON fi.{5}=w.{6} WHERE w.{7}={8} AND f.{9}=''{10}'' AND f.{11}=''{12}'' AND w.{13} NOT IN (''{14}'', ''{15}'', ''{16}'') ";
		String query = MessageFormat.format(FLOW_QUERY_FORMAT, 
				"flow", 
				"flowinstance", 
				"case_id", 
				"case_id", 
				"work", 
				"quex_id", 
				"work_serverId",
				"work_serverId", 
				DatabaseUtils.sqlEscapeString(String.valueOf(workId)),
				"response_id",
				"finished",
				"response_val",
				"true",
				"work_status",
				"marked_for_deletion",
				"just_delete",
				"delete"
				);
		return query;
	}

	/**
	 * Returns RawQueryProvider's count for the query's cursor and closes that cursor after the
	 * count is read.
	 */
	public int getCount(final RawQueryProvider queryProvider, String query) {
		int totalCount;
		Cursor cursor = queryProvider.runRawQuery(query);
		totalCount = queryProvider.getCount(cursor);
		if (cursor != null) {
			cursor.close();
		}
		return totalCount;
	}

	/**
	 * Charts are built only when a purchase matches the payload encoded from the current user and
	 * project ids and the first match verifies; otherwise the empty array makes the fragment show
	 * its upgrade option.
	 */
	protected InfoGraphData[] loadGraphData(final Context context, WorkReportData reportData) {
		final String userId = ApplicationSettings.getCurrentUserId(context);
		final String payload = PaymentManager.getEncodedPayload(userId, projectId);
		PurchaseCursorUtil cursorUtil = PurchaseCursorUtil.getInstance();
		String whereStr = BaseCursorUtil.getWhereEqualToString("purchase_dev_payload", payload);
		Purchase[] purchases = cursorUtil.getItems(context.getContentResolver(), whereStr);
		// Has purchases
		if ((purchases.length != 0) && (PaymentManager.verifyPayload(purchases[0]) == true)) {
			final GraphFlowLoader flowLoader = new GraphFlowLoader(context);
			// The flow file is read from basePath and filename as set by the fragment.
			final Graph graph = flowLoader.getGraph(basePath, getFilename());

			final Flow flow = graph.getFlow();
			flowId = flow.getId();
	
			final List<Step> steps = flow.getStep();
			final int size = steps.size();
			// The array is sized for every step, but only steps with a builder fill it; the
			// filled part is returned.
			final InfoGraphData[] items = new InfoGraphData[size];
			int i = 0;
			// One director serves every step; only its step changes between calls.
			final DirectorReporting reporting = new DirectorReporting(context);
			for(Step step: steps ) {
				reporting.setStep(step);
				boolean result = reporting.constructReportData();
				if ( result == true ) {
					// builder is the field that the last constructReportData call set.
					items[i] = reporting.builder.getResult();
					i++;
				}
			}
			// Example: five steps of which three have builders give a three-element array in step
			// order.
			return Arrays.copyOf(items, i);
		} else {
			return new InfoGraphData[0];
		}
	}

	/**
	 * Picks the builder for the current step and drives it to build one chart.
	 */
	public class DirectorReporting implements IfcDirectorDataReporting {
		private RawQueryProvider queryProvider;
		/** The context available for loading databases */
		private Context context;
		/** The item for which we are going to construct a report on. */
		private Step step;
		IfcReportDataBuilder<Step, InfoGraphData> builder;
		public DirectorReporting(final Context context) {
			this.context = context;
			this.queryProvider = new RawQueryProvider(context);
		}
		@Override
		public boolean constructReportData() {
			// An unlisted class yields null, and the step is skipped.
			builder = map.get(step.getClass());
			if ( builder == null ) {
				return false;
			}
			// Context, ids, step, report setting and query provider are all set before the data
			// load, and display text and type information are set after it.
			builder.setContext(context);
			builder.setParams(workId, flowId);
			builder.setItem(step);
			builder.setReportSetting();
			builder.setQueryProvider(queryProvider);
			builder.loadDataFromStore();
			builder.setDisplayText();
			builder.setTypeInformation();
			return true;
		}
		public Step getStep() {
			return step;
		}
		public void setStep(Step step) {
			this.step = step;
		}
	}
	
	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getWorkId() {
		return workId;
	}

	public void setWorkId(String workId) {
		this.workId = workId;
	}
	
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
}
