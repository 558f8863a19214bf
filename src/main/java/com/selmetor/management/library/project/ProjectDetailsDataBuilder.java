/*
 * Assembles a ProjectDetailsData for one project row, step by step. setInput takes the row id and
 * the notes and flows caps, and init creates the empty result. buildObjects loads the project,
 * buildChildren adds recent notebooks, flows and participants through a ContentResolver, and
 * buildStats adds counts through SQL run on a RawQueryProvider. The children and stats steps read
 * the project that buildObjects stored, so calls must follow that order, and those steps do
 * nothing when no project row matched. Each work item is wrapped in a WorkPreviewData that carries
 * previews of its assignments, all produced by one shared AssignmentPreviewLoader.
 */
package com.selmetor.management.library.project;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.assignments.AssignmentPreviewData;
import com.selmetor.management.library.assignments.AssignmentPreviewLoader;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.content.IfcDataBuilder;
import com.selmetor.management.library.content.RawQueryProvider;
import com.selmetor.management.library.participant.ParticipantCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;
import com.selmetor.management.library.work.WorkPreviewData;

import java.text.MessageFormat;
import java.util.ArrayList;

public class ProjectDetailsDataBuilder
        implements IfcDataBuilder<Object, ProjectDetailsData> {

    private final Context context;
    /**
     * Maximum number of notebook rows fetched by getNotebooks; it is appended as the LIMIT of that
     * method's order-by clause.
     */
    private short notesLimit = 10;
    /**
     * Maximum number of flow rows fetched by getFlows, used the same way.
     */
    private short flowsLimit = 10;

    /**
     * Result object; it is null until init runs, so every build step and getDataItem depend on
     * init being called first.
     */
    private ProjectDetailsData dataObject;
    /**
     * Row id of the project to load; it stays null if setInput gets a null or empty array.
     */
    private Long id;
    /**
     * Single loader reused for every assignment preview; loadPreviewData overwrites its settings
     * on each call.
     */
    private AssignmentPreviewLoader assignmentPreviewLoader;

    public ProjectDetailsDataBuilder(Context context) {
        this.context = context;
        assignmentPreviewLoader = new AssignmentPreviewLoader(context);
    }

    @Override
    public void setInput(Object... input) {
        // Expects a Long id followed by two Short limits; fewer than three elements throw
        // ArrayIndexOutOfBoundsException and other types throw ClassCastException. A null or empty
        // array leaves the id and both limits unchanged.
        if (input != null && input.length != 0){
            id = (Long)input[0];
            this.notesLimit = (Short)input[1];
            this.flowsLimit = (Short)input[2];
        }
    }

    @Override
    public void init() {
        dataObject = new ProjectDetailsData();
    }

    @Override
    public void buildObjects() {
        // Matches the project by its numeric row id and uses only the first result. With no match
        // the project stays unset, which turns the later build steps into no-ops.
        String where = BaseCursorUtil.getWhereEqualToNum("_id", id);
        ContentResolver cr = context.getContentResolver();
        ProjectCursorUtil cUtil = ProjectCursorUtil.getInstance();
        Project[] projects = cUtil.getItems(cr, where, null);
        if (projects.length != 0) {
            dataObject.setProject(projects[0]);
        }
    }

    @Override
    public void buildChildren() {
        Project project = dataObject.getProject();
        if (project != null){
            // Children are keyed by the project's own project id string, not by the row id that
            // was used to find it.
            String projectId = project.getProjectId();
            ContentResolver cr = context.getContentResolver();
            getNotebooks(projectId, cr);
            getFlows(projectId, cr);
            getParticipants(projectId, cr);
        }
    }

    @Override
    public void buildStats() {
        Project project = dataObject.getProject();
        if (project != null){
            String projectId = project.getProjectId();
            RawQueryProvider provider = new RawQueryProvider(context);
            // Each count runs its own query and stores its own result, so the order of these calls
            // does not matter.
            getParticipantCount(projectId, provider);
            getWorkCount(projectId, provider);
            getAssignmentCount(project, provider);
            getFlowCount(projectId, provider);
            getNotebookCount(projectId, provider);
        }
    }

    private void getNotebookCount(String projectId, RawQueryProvider provider) {
        // Counts notes-type work in the project, leaving out rows whose status marks them as
        // deleted or pending deletion; getNotebooks uses the same filter, so the count matches the
        // source of the notebook list.
        String where =
                BaseCursorUtil.getWhereEqualToAndString("work_projectId", projectId,
                        "work_flowtype", "notes");
        where += " AND work_status NOT IN ('just_delete', 'delete', 'marked_for_deletion') ";
        int count = getCount(provider, "work", where);
        dataObject.setNotebookCount(count);
    }

    private void getFlowCount(String projectId, RawQueryProvider provider) {
        String where1 = BaseCursorUtil.getWhereEqualToString("work_projectId", projectId);
        // Flows are work rows whose flow type is journal, kiosk or plain. The two clauses are
        // joined with AND and the deletion filter is added, mirroring getFlows.
        String where2 = BaseCursorUtil.getWhereValueInStrings123(
                "work_flowtype",
                "journal", "kiosk", "plain");
        String where = MessageFormat.format("{0} AND {1}", where1, where2);

        where += " AND work_status NOT IN ('just_delete', 'delete', 'marked_for_deletion') ";
        int count = getCount(provider, "work", where);
        dataObject.setFlowCount(count);
    }

    public void getParticipants(String projectId, ContentResolver cr){
        String where = BaseCursorUtil.getWhereEqualToString("participant_projectId", projectId);
        where += " AND participant_syncStatus NOT IN ('just_delete', 'delete', 'marked_for_deletion') ";
        // The cap of ten is fixed here and does not follow notesLimit or flowsLimit; the most
        // recent joiners come first.
        String orderBy = "participant_joinedOn DESC LIMIT 10";
        BaseCursorUtil<Participant> pUtil = ParticipantCursorUtil.getInstance();
        Participant[] participants = pUtil.getItems(cr, where, orderBy);
        dataObject.setParticipants(participants);
    }

    public void getNotebooks(String projectId, ContentResolver cr){
        WorkCursorUtil wUtil = WorkCursorUtil.getInstance();
        String where =
                BaseCursorUtil.getWhereEqualToAndString("work_projectId", projectId,
                        "work_flowtype", "notes");
        where += " AND work_status NOT IN ('just_delete', 'delete', 'marked_for_deletion') ";
        // The LIMIT is carried on the order-by string, e.g. a notesLimit of 10 gives
        // "work_lastUpdate DESC LIMIT 10", so the most recently updated notebooks come first.
        String orderBy = "work_lastUpdate DESC LIMIT " + notesLimit;

        WorkPreviewData[] data =
                loadWorkPreviewData(cr, wUtil, where, orderBy);
        dataObject.setNotes(data);
    }

    public void getFlows(String projectId, ContentResolver cr){
        WorkCursorUtil wUtil = WorkCursorUtil.getInstance();
        String where1 = BaseCursorUtil.getWhereEqualToString("work_projectId", projectId);
        String where2 = BaseCursorUtil.getWhereValueInStrings123(
                "work_flowtype",
                "journal", "kiosk", "plain");
        String where = MessageFormat.format("{0} AND {1}", where1,where2);
        where += " AND work_status NOT IN ('just_delete', 'delete', 'marked_for_deletion') ";
        String orderBy = "work_lastUpdate DESC LIMIT " + flowsLimit;

        WorkPreviewData[] data =
                loadWorkPreviewData(cr, wUtil, where, orderBy);
        dataObject.setFlows(data);
    }

    private WorkPreviewData[] loadWorkPreviewData(ContentResolver cr,
                                                  WorkCursorUtil wUtil, String where, String orderBy) {
        // Wraps each fetched work item and attaches its assignment previews; the output array has
        // the same length and order as the query result.
        Work[] flows = wUtil.getItems(cr, where, orderBy);
        WorkPreviewData[] data = new WorkPreviewData[flows.length];
        int i = 0;
        BaseCursorUtil<Assignment> instance = AssignmentCursorUtil.getInstance();
        for (Work work:flows) {
            data[i] = new WorkPreviewData(work);
            ArrayList<AssignmentPreviewData> list = getPreviewDataList(cr, instance, work);
            data[i].setAssignmentsArray(list);
            i++;
        }
        return data;
    }

    private ArrayList<AssignmentPreviewData> getPreviewDataList(ContentResolver cr,
                                                                BaseCursorUtil<Assignment> instance, Work work) {
        // Fetches all assignments of one work item, with no order or limit, and builds one preview
        // per assignment; an empty result gives an empty list.
        String where = BaseCursorUtil.getWhereEqualToString("assignments_workid", work.getWorkId());
        Assignment[] items = instance.getItems(cr, where);
        ArrayList<AssignmentPreviewData> list = new ArrayList<>(items.length);
        for (Assignment assignment: items){
            AssignmentPreviewData apd = loadPreviewData(work, assignment);
            list.add(apd);
        }
        return list;
    }

    public AssignmentPreviewData loadPreviewData(Work work, Assignment assignment)
    {
        String flowId = work.getWorkId();
        // All four settings are rewritten before each load, so no value from an earlier work item
        // or assignment carries over into this preview.
        assignmentPreviewLoader.setFlowId(flowId);
        assignmentPreviewLoader.setAssignmentId(assignment.getAssignmentId());
        assignmentPreviewLoader.setFlowpath(getFlowFilePath(work.getProjectId(), flowId));
        assignmentPreviewLoader.setFlowType(work.getFlowType());

        return assignmentPreviewLoader.load();
    }

    private final static String FORMAT_FLOW_PATH = "projs/{0}/flows/{1}.flow";
    /**
     * Fills the pattern with the two ids, e.g. project "p1" and flow "f9" give
     * "projs/p1/flows/f9.flow".
     */
    public static String getFlowFilePath(String projectId, String flowId)
    {
        String format = MessageFormat.format(FORMAT_FLOW_PATH, projectId, flowId);
        return format;
    }

    public void getAssignmentCount(Project project, RawQueryProvider provider) {
        // The total is the number of finished kiosk entries plus the number of completed journal
        // entries; a null project leaves the count unset.
        if (project != null){
            // kiosk flows
            String selection = getQueryForCompletedKioskEntries(project);
            int count = getCount(provider, selection);
            // journal flows
            selection = getQueryForCompletedJournalEntries(project);
            count += getCount(provider, selection);

            dataObject.setAssignmentCount(count);
        }
    }

    protected String getQueryForCompletedJournalEntries(Project project)
    {
        // Joins flow to flowinstance on case_id and flowinstance to work on quex_id =
        // work_serverId. It then counts rows in this project whose flow has edge_id 'loopback' and
        // a response_id ending in last_vst, skipping deleted work. In MessageFormat patterns a
        // doubled quote yields one literal quote, so ''{8}'' becomes a quoted SQL string.
        return MessageFormat.format(
                "SELECT count(*) " +
                "FROM {0} f " +
                    "LEFT OUTER JOIN {1} fi ON f.{2}=fi.{3} " +
                    "LEFT OUTER JOIN {4} w ON fi.{5}=w.{6} " +
                "WHERE " +
                    "w.{7}=''{8}'' AND " +
                    "f.{9}=''{10}'' AND " +
                    "f.{11} LIKE ''%{12}'' AND " +
                    "w.{13} NOT IN (''{14}'', ''{15}'', ''{16}'') ",
                "flow", "flowinstance",
                "case_id", "case_id",
                "work", "quex_id", "work_serverId",
                // the id is placed inside a quoted SQL literal, so quotes are doubled
                "work_projectId", String.valueOf(project.getProjectId()).replace("'", "''"),
                "edge_id", "loopback",
                "response_id", "last_vst",
                "work_status",
                "marked_for_deletion", "just_delete", "delete");
    }

    protected String getQueryForCompletedKioskEntries(Project project)
    {
        // Uses the same joins and deletion filter as the journal query, but counts flow rows whose
        // response_id is 'finished' and whose response_val is 'true'.
        return  MessageFormat.format(
                "SELECT count(*) " +
                "FROM {0} f " +
                    "LEFT OUTER JOIN {1} fi ON f.{2}=fi.{3} " +
                    "LEFT OUTER JOIN {4} w ON fi.{5}=w.{6} " +
                "WHERE " +
                    "w.{7}=''{8}'' AND " +
                    "f.{9}=''{10}'' AND " +
                    "f.{11}=''{12}'' AND " +
                    "w.{13} NOT IN (''{14}'', ''{15}'', ''{16}'')",
                "flow", "flowinstance",
                "case_id", "case_id",
                "work", "quex_id", "work_serverId",
                // the id is placed inside a quoted SQL literal, so quotes are doubled
                "work_projectId", String.valueOf(project.getProjectId()).replace("'", "''"),
                "response_id", "finished",
                "response_val", "true",
                "work_status",
                "marked_for_deletion", "just_delete", "delete");
    }

    public void getWorkCount(String projectId, RawQueryProvider provider) {
        String table = "work";
        // Counts every non-deleted work row in the project regardless of flow type, so notes,
        // flows and any other type are all included.
        String selection = BaseCursorUtil.getWhereEqualToString("work_projectId", projectId);
        selection += " AND work_status NOT IN ('just_delete', 'delete', 'marked_for_deletion')";
        int count = getCount(provider, table, selection);
        dataObject.setWorkCount(count);
    }

    public void getParticipantCount(String projectId, RawQueryProvider provider) {
        String table = "participant";
        String selection = BaseCursorUtil.getWhereEqualToString("participant_projectId", projectId);
        selection += " AND participant_syncStatus NOT IN ('just_delete', 'delete', 'marked_for_deletion')";
        int count = getCount(provider, table, selection);
        dataObject.setParticipantCount(count);
    }

    /**
     * Selects count(*) from the table with the given filter and reads it through the provider. The
     * cursor is closed after reading, guarded against a null cursor.
     */
    public int getCount(RawQueryProvider provider, String table, String selection) {
        Cursor cursor = provider.runRawQuery(
                new String[]{"count(*)"}, table, selection, null, null, null, null);
        int count = provider.getCount(cursor);
        if (cursor != null){
            cursor.close();
        }
        return count;
    }

    /**
     * Variant that takes a full SQL statement; the assignment counts use it with queries that
     * select count(*).
     */
    public int getCount(RawQueryProvider provider, String query) {
        Cursor cursor = provider.runRawQuery(query);
        int count = provider.getCount(cursor);
        if (cursor != null){
            cursor.close();
        }
        return count;
    }

    @Override
    public ProjectDetailsData getDataItem() {
        return dataObject;
    }

    public short getNotesLimit() {
        return notesLimit;
    }

    public void setNotesLimit(short notesLimit) {
        this.notesLimit = notesLimit;
    }

    public short getFlowsLimit() {
        return flowsLimit;
    }

    public void setFlowsLimit(short flowsLimit) {
        this.flowsLimit = flowsLimit;
    }
}
