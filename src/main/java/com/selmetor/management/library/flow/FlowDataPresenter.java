/*
 * Pushes a loaded FlowData snapshot into an IfcFlowView and answers later queries about it.
 * setFlowData is the entry point. It stores the snapshot and sends the work, project and
 * assignment details to the view. It then chooses how preview tiles reach the grid and shows the
 * profile of the assignment whose id was passed in. getAssignment(String) and getWorkId read the
 * stored snapshot, so setFlowData must first have run with non-null data; getProject, getWork and
 * getProjectName fall back to null or an empty string instead.
 */
package com.selmetor.management.library.flow;

import android.text.TextUtils;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;

import java.util.HashMap;
import java.util.Iterator;

public class FlowDataPresenter {
    private final IfcFlowView flowView;
    /**
     * Last snapshot given to setFlowData; it is null until then, and a null argument leaves the
     * previous snapshot in place.
     */
    private FlowData data;

    public FlowDataPresenter(IfcFlowView view){
        this.flowView = view;
    }

    public void setFlowData(FlowData data, String instanceId, String assignmentId){
        if (data == null) return;
        this.data = data;

        Work work = data.getWork();
        if (work != null){
            flowView.updateWorkDeleteState(work);
            flowView.updateFlowName(work.getName());
        }

        Project project = data.getProject();
        if (project != null){
            flowView.updateLabel(project.getName());
        }

        Assignment[] assignments = data.getAssignments();
        flowView.updateAssignments(assignments);

        // The label carries only the count, e.g. three assignments give "Assigned To 3".
        String assignmentLabel = "Assigned To "+assignments.length;
        flowView.updateAssignedTo(assignmentLabel);

        HashMap<String,FlowPreviewData> dataMap = data.getDataMap();
        FlowPreviewData flowPreviewData = dataMap.get(instanceId);

        boolean isKiosk = data.getWork().getFlowType().equals("kiosk");
        // An empty map hides the grid whatever the flow type. Otherwise kiosk flows append the
        // tiles of every entry through updateFlowGridData, while other flows replace the grid with
        // the single entry keyed by instanceId, which is null when that key is absent.
        boolean isDataAvailable = dataMap.keySet().size() > 0;

        if (!isDataAvailable){
            flowView.showPreviewGrid(false);
        }
        else if (isKiosk) {
            flowView.showPreviewGrid(true);

            Iterator<String> keys = dataMap.keySet().iterator();

            while(keys.hasNext()) {
                String key = keys.next();
                FlowPreviewData value = dataMap.get(key);

                flowView.updateFlowGridData(value);
            }
        }
        else {
            flowView.showPreviewGrid(true);
            // add the tile into the grid of tiles
            flowView.addFlowGridData(flowPreviewData);
        }

        // The profile is chosen from this call's assignments array; with no matching id nothing
        // profile-related is sent to the view.
        Assignment assignment = getAssignment(assignments,assignmentId);

        if (assignment != null){
            updateProfile(assignment);
        }
    }

    public Assignment getAssignment(String assignmentId){
        return getAssignment(data.getAssignments(),assignmentId);
    }

    /**
     * Linear scan with no early exit, so when several assignments share the id the last one wins;
     * no match returns null.
     */
    public Assignment getAssignment(Assignment[] assignments, String assignmentId){
        Assignment selectedAssignment = null;

        for(Assignment assignment : assignments) {
            if(assignment.getAssignmentId().equals(assignmentId))
                selectedAssignment = assignment;
        }
        return selectedAssignment;
    }

    public String getProjectName() {
        String projectName = "";

        if (data == null) {
            projectName = "";
        } else {
            Project project = data.getProject();
            if (project == null)
                projectName = "";
            else
                projectName = project.getName();
        }
        return projectName;
    }

    public String getWorkId() {
        return data.getWork().getWorkId();
    }

    public Project getProject(){
        return data == null ? null : data.getProject();
    }

    public com.selmetor.framework.cloud.project.Work getWork(){
        return data == null ? null : data.getWork();
    }

    /**
     * A profile counts only when it exists and has a non-empty person id; otherwise the
     * assignment's own person id is shown as the name and no image is sent.
     */
    public void updateProfile(Assignment assignment) {
        boolean hasProfile = true;
        Profile profile = assignment.getProfile();
        if (profile == null || TextUtils.isEmpty(profile.getPersonId()))
            hasProfile = false;
        if (hasProfile) {
            updateProfileImage(profile);
            updateProfileName(profile);
        } else
            flowView.updateSelectedProfileName(assignment.getPersonId());
    }

    private void updateProfileImage(Profile profile) {
        String filePath = profile.getPhotoPath();
        // The image is sent only when PhotoUtil finds the file in storage, so a missing photo
        // leaves the view's current image untouched.
        if (PhotoUtil.doesImageExistInStorage(filePath))
            flowView.updateSelectedProfileImage(filePath);
    }

    protected void updateProfileName(Profile profile) {
        String name;
        // A blank profile name falls back to the current user id from ApplicationSettings.
        if (TextUtils.isEmpty(profile.getName()))
            name = ApplicationSettings.getCurrentUserId(SelmetorApplication.getContext());
        else name = profile.getName();
        flowView.updateSelectedProfileName(name);
    }
}
