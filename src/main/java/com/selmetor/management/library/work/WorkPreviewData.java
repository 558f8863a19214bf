/*
 * Pairs a Work with its assignment previews for display; the assignment list is set separately and
 * starts out null.
 */
package com.selmetor.management.library.work;

import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.assignments.AssignmentPreviewData;

import java.util.ArrayList;

public class WorkPreviewData {
    private Work work;
    private ArrayList<AssignmentPreviewData> assignmentsArray;

    public WorkPreviewData(Work work) {
	this.work = work;
    }

    public Work getWork() {
	return work;
    }
    
    public void setWork(Work newData){
	this.work = newData;
    }    
    
    public ArrayList<AssignmentPreviewData> getAssignmentsArray() {
	return assignmentsArray;
    }

    public void setAssignmentsArray(ArrayList<AssignmentPreviewData> assignmentsArray) {
	this.assignmentsArray = assignmentsArray;
    }    

    /**
     * Returns the first assignment whose person id equals owner, or null if none matches;
     * setAssignmentsArray must have been called before this.
     */
    public AssignmentPreviewData getAssignment(final String owner){
	AssignmentPreviewData assignment = null;
	for(AssignmentPreviewData a : assignmentsArray){
	    if(a.getAssignment().getPersonId().equals(owner)){
		assignment = a;
		break;
	    }
	}
	return assignment;
    }
    
    public boolean isThisTypeNotebook(){
    	// A work is a notebook when its flow type is "notes".
    	return work.getFlowType().equals("notes");
    }
    
}
