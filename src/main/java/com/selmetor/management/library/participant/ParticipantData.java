package com.selmetor.management.library.participant;

import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;

/**
 * What the participant screen shows: the participant, the project, and the participant's assignment
 * counts.
 */
public class ParticipantData {
	private Participant participant;
	private Project project;
	private int assignmentCount = 0;
	private int completedCount = 0;

	public Participant getParticipant() {
		return participant;
	}

	public void setParticipant(Participant participant) {
		this.participant = participant;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public int getAssignmentCount() {
		return assignmentCount;
	}

	public void setAssignmentCount(int assignmentCount) {
		this.assignmentCount = assignmentCount;
	}

	public int getCompletedCount() {
		return completedCount;
	}

	public void setCompletedCount(int completedCount) {
		this.completedCount = completedCount;
	}
}
