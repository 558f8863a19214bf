/*
 * Holds the data for one project details view: the project, work previews split into flows and
 * notes, its participants, visit graph data and five counts. Setters store exactly what they are
 * given and do no checks. The counts default to 0 and are set separately from the arrays, so a
 * count need not equal its array's length.
 */
package com.selmetor.management.library.project;

import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.work.WorkPreviewData;
import com.selmetor.report.framework.android.data.InfoGraphData;

public class ProjectDetailsData
{
	private Project project;
	/**
	 * Flow and note previews share the WorkPreviewData type and are kept apart only by which field
	 * they are stored in.
	 */
	private WorkPreviewData[] flows;
	private WorkPreviewData[] notes;
	private Participant[] participants;
	private InfoGraphData visits;
	/**
	 * Counts start at 0, so a count that is never set reads as zero rather than as unknown.
	 */
	private int workCount = 0;
	private int notebookCount = 0;
	private int flowCount = 0;
	private int participantCount = 0;
	private int assignmentCount = 0;
	
	public int getParticipantCount()
	{
		return participantCount;
	}
	public int getWorkCount()
	{
		return workCount;
	}
	public void setParticipantCount(int participantCount)
	{
		this.participantCount = participantCount;
	}
	public void setWorkCount(int workCount)
	{
		this.workCount = workCount;
	}
	public int getAssignmentCount()
	{
		return assignmentCount;
	}
	public void setAssignmentCount(int assignmentCount)
	{
		this.assignmentCount = assignmentCount;
	}
	public InfoGraphData getVisits()
	{
		return visits;
	}
	public void setVisits(InfoGraphData visits)
	{
		this.visits = visits;
	}
	public void setProject(Project project)
	{
		this.project = project;
	}
	public Project getProject()
	{
		return project;
	}
	public WorkPreviewData[] getFlows()
	{
		return flows;
	}
	public void setFlows(WorkPreviewData[] flows)
	{
		this.flows = flows;
	}
	public WorkPreviewData[] getNotes()
	{
		return notes;
	}
	public void setNotes(WorkPreviewData[] notes)
	{
		this.notes = notes;
	}
	public Participant[] getParticipants()
	{
		return participants;
	}
	public void setParticipants(Participant[] participants)
	{
		this.participants = participants;
	}
	public int getNotebookCount()
	{
		return notebookCount;
	}
	public void setNotebookCount(int notebookCount)
	{
		this.notebookCount = notebookCount;
	}
	public int getFlowCount()
	{
		return flowCount;
	}
	public void setFlowCount(int flowCount)
	{
		this.flowCount = flowCount;
	}
}
