/*
 * Receives display updates for a flow screen: showing or hiding the preview grid, replacing or
 * adding preview data, and setting the flow name, assignee, profile image and name, assignments,
 * label and the work's delete state.
 */
package com.selmetor.management.library.flow;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Work;

public interface IfcFlowView {


    void showPreviewGrid(boolean visible);


    void updateFlowGridData(FlowPreviewData flowGridData);

    void addFlowGridData(FlowPreviewData flowGridData);


    void updateWorkDeleteState(Work work);

    void updateFlowName(String flowName);

    void updateAssignedTo(String assignedTo);

    void updateSelectedProfileImage(String imageUrl);

    void updateSelectedProfileName(String name);

    void updateAssignments(Assignment[] assignments);

    void updateLabel(String label);
}
