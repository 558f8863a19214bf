/*
 * Opens the right flow screen for an assignment and reacts to the result it returns. A caller sets
 * the current Work, marks an item as clicked and then calls invokeFlow. invokeFlow looks up the
 * flow instances stored for the assignment through the content resolver. It either starts the
 * activity at once or, when several instances qualify, first has the user pick one in
 * PickFlowInstanceDialog. The mode chooses WorkFlowActivity, FlowActivity or FlowDetailActivity,
 * and each launch carries the ids plus the Work as JSON. onResult handles results for the same
 * request code and, for a completed kiosk entry, starts a fresh edit session whose result comes
 * back here too.
 */
package com.selmetor.management.library.flow;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetor.engine.framework.android.provider.FlowInstanceCursorUtil;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.management.library.WorkFlowActivity;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.work.InvokingAuthority;
import com.selmetor.management.library.work.WorkContentProvider;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.io.IOException;
import java.util.UUID;

public class FlowInvocationManager implements InvokingAuthority{

    private final Activity activity;
    /**
     * One-shot gate set by setItemClicked; invokeFlow does nothing unless it is true and clears it
     * once it goes on to launch.
     */
    private boolean itemClicked = false;
    private int requestCode;
    /**
     * Current work for launches; flow type, project and work ids and the JSON all come from here,
     * and onResult may replace it with a freshly read row.
     */
    private Work work;
    /**
     * Jackson mapper used by getJson to serialize work.
     */
    ObjectMapper om = new ObjectMapper();

    public FlowInvocationManager(Activity context, int requestCode){
        this.activity = context;
        this.requestCode = requestCode;
    }

    @Override
    public void setItemClicked(boolean itemClicked) {
        this.itemClicked = itemClicked;
    }
    @Override
    public void setWork(Work work) {
        this.work = work;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public void invokeFlow(final Assignment assignment, InvocationMode mode) {
        // The empty work id check below returns before the flag is cleared, so a later call can
        // still proceed without another click.
        if (!itemClicked){
            return;
        }

        if (assignment != null){
            String workId = assignment.getWorkId();

            if (TextUtils.isEmpty(workId)){
                Toast toast = Toast.makeText(activity, "Flow not assigned to you.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
        }

        this.itemClicked = false;
        boolean isKiosk = isWorkTypeKiosk();
        boolean isEditMode = mode.equals(InvocationMode.EDIT_MODE);
        // A null assignment skips the work id check and searches for instances under an empty
        // assignment id.
        String assignmentId = assignment == null ? "" : assignment.getAssignmentId();
        final FlowInstanceData[] items = getFlowInstanceData(assignmentId);

        // The picker appears for more than one instance unless the flow is kiosk and the mode is
        // edit; a kiosk edit always gets a new instance id, so existing instances need no choice.
        if (items.length > 1 && (!isKiosk || !isEditMode)) {
            PickFlowInstanceDialog newFragment = new PickFlowInstanceDialog();
            final String finalAssignmentId = assignmentId;
            newFragment.setCallbacks(new PickFlowInstanceDialog.PickFlowCallbacks() {
                @Override
                public void flowInstanceSelected(int selectedIndex) {
                    // The index comes from the picker and selects from the same items array whose
                    // ids labelled the choices.
                    String instanceId = items[selectedIndex].getInstanceId();
                    String flowType = work.getFlowType();

                    // Edit mode opens WorkFlowActivity, preview mode opens FlowActivity, and every
                    // other mode opens FlowDetailActivity.
                    Class<?> cls = isEditMode ? WorkFlowActivity.class :
                            mode.equals(InvocationMode.PREVIEW_MODE) ? FlowActivity.class :
                                    FlowDetailActivity.class;

                    Intent intent = new Intent(activity, cls);
                    intent.putExtra(FlowDetailActivity.KEY_PROJID, work.getProjectId());
                    intent.putExtra(FlowDetailActivity.KEY_WORKID, work.getWorkId());
                    intent.putExtra("KEY_ASSIGNMENT_ID", finalAssignmentId);
                    intent.putExtra(FlowDetailActivity.KEY_INSTANCE_ID, isEditMode && isKiosk ? UUID.randomUUID().toString() : instanceId);
                    intent.putExtra("FLOW_TYPE", flowType);

                    String json = getJson();
                    intent.putExtra("KEY_WORK_JSON",json);

                    activity.startActivityForResult(intent, requestCode);
                }
            });

            // The dialog shows each instance's id as text, in the same order as items.
            String[] strings = new String[items.length];

            for (int i=0; i<items.length; i++)
                strings[i] = ""+items[i].getId();

            newFragment.setIds(strings);
            newFragment.show(activity.getFragmentManager(), "Missiles Away");
        }
        else {
            // With zero or one instance, or a kiosk edit, there is no choice to make and
            // getInstanceId decides.
            String instanceId = getInstanceId(isKiosk, mode, items, assignmentId);
            String flowType = work.getFlowType();

            Class<?> cls = mode.equals(InvocationMode.EDIT_MODE) ? WorkFlowActivity.class :
                    mode.equals(InvocationMode.PREVIEW_MODE) ? FlowActivity.class :
                            FlowDetailActivity.class;

            Intent intent = new Intent(activity, cls);
            intent.putExtra(FlowDetailActivity.KEY_PROJID, work.getProjectId());
            intent.putExtra(FlowDetailActivity.KEY_WORKID, work.getWorkId());
            intent.putExtra("KEY_ASSIGNMENT_ID", assignmentId);
            intent.putExtra(FlowDetailActivity.KEY_INSTANCE_ID, instanceId);
            intent.putExtra("FLOW_TYPE", flowType);

            String json = getJson();
            intent.putExtra("KEY_WORK_JSON",json);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * A kiosk flow in edit mode always gets a new random UUID. Otherwise a single instance gives
     * its own id, and zero or several give the assignment id itself; for example, no stored
     * instances for assignment "a1" yields "a1".
     */
    public String getInstanceId(boolean isKiosk, InvocationMode mode, FlowInstanceData[] items, String assignmentId) {
        String instanceId;

        if (isKiosk && mode.equals(InvocationMode.EDIT_MODE)){
            instanceId = UUID.randomUUID().toString();
        }
        else {
            instanceId = items.length == 1 ? items[0].getInstanceId() : assignmentId;
        }

        return instanceId;
    }

    /**
     * Matches instance rows whose assignment_id equals the given id, read through
     * FlowInstanceCursorUtil on this activity's content resolver.
     */
    public FlowInstanceData[] getFlowInstanceData(String assignmentId) {
        final ContentResolver cr = this.activity.getContentResolver();
        String where = BaseCursorUtil.getWhereEqualToString("assignment_id", assignmentId);
        final FlowInstanceData[] items = FlowInstanceCursorUtil.getInstance().getItems(cr, where);
        return items;
    }

    /**
     * Serialization errors are printed and yield an empty string, so the launch still goes ahead
     * with an empty KEY_WORK_JSON.
     */
    public String getJson() {
        String json = "";
        try {
            json = om.writeValueAsString(work);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    private boolean isWorkTypeKiosk() {
        // False with no work set; otherwise true only for the flow type "kiosk".
        boolean hasWork = work != null;
        boolean isWorkTypeKiosk = hasWork && work.getFlowType().equals("kiosk");

        return hasWork && isWorkTypeKiosk ? true:false;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent returnToProject) {
        // Results for other request codes, without an intent or without extras are ignored; the
        // result code is not checked.
        if (this.requestCode == requestCode && returnToProject != null){
            Bundle extras = returnToProject.getExtras();
            if (extras != null){
                final ContentResolver cr = activity.getContentResolver();
                String workId = extras.getString(FlowDetailActivity.KEY_WORKID);
                String projId = extras.getString(FlowDetailActivity.KEY_PROJID);
                String assgnId = extras.getString("KEY_ASSIGNMENT_ID");
                String flowType = extras.getString("FLOW_TYPE");

                // Both the work and project ids are passed to touchObjectinBackground whenever a
                // matching result arrives, whether or not the entry was completed.
                WorkCursorUtil.getInstance().touchObjectinBackground(cr,workId );
                ProjectCursorUtil.getInstance().touchObjectinBackground(cr,projId );

                boolean completed = extras.getBoolean("completed");
                boolean isKiosk = flowType.equals("kiosk");

                // check if completed
                if (completed && !TextUtils.isEmpty(assgnId) && isKiosk){
                    // the work may have been renamed in this entry, so its row is read again
                    Cursor cursor = cr.query(WorkContentProvider.CONTENT_URI, null,
                            WorkContentProvider.KEY_SERVERID + "=?", new String[] { workId }, null);
                    Work[] works = WorkCursorUtil.getInstance().extractArrayFromCursor(cursor);
                    if (cursor != null) {
                        cursor.close();
                    }
                    // If the row is not found, the previously set work stays in use for the JSON
                    // below.
                    if (works.length > 0) {
                        work = works[0];
                    }
                    // Launch the edit mode
                    Intent intentEdit = new Intent(this.activity, WorkFlowActivity.class);
                    // These literal keys equal the values of FlowDetailActivity's KEY_PROJID,
                    // KEY_WORKID and KEY_INSTANCE_ID.
                    intentEdit.putExtra("KEY_PROJID", projId);
                    intentEdit.putExtra("WORKID", workId);
                    intentEdit.putExtra("KEY_ASSIGNMENT_ID", assgnId);
                    intentEdit.putExtra("INSTANCE_ID", UUID.randomUUID().toString());
                    intentEdit.putExtra("FLOW_TYPE", flowType);
                    intentEdit.putExtra("KEY_WORK_JSON", getJson());

                    // The same request code is reused, so this session's result returns to
                    // onResult and, if completed again, opens yet another fresh edit session.
                    this.activity.startActivityForResult(intentEdit, requestCode);
                }
            }
        }
    }
}
