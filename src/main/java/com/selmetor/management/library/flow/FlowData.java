/*
 * Holds the result of one flow load: preview data keyed by string, the assignments, the work and
 * its project. FlowActivity's loader callback hands it to the presenter.
 */
package com.selmetor.management.library.flow;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;

import java.util.HashMap;

public class FlowData
{
    /**
     * Starts as an empty map sized for one entry; setDataMap replaces the reference itself,
     * without copying the entries.
     */
    private HashMap<String, FlowPreviewData> dataMap = new HashMap<>(1);
    private Assignment[] assignments;
    private Work work;
    private Project project;

    public HashMap<String, FlowPreviewData> getDataMap()
    {
        return dataMap;
    }

    public void setDataMap(HashMap<String, FlowPreviewData> dataMap)
    {
        this.dataMap = dataMap;
    }

    public Assignment[] getAssignments()
    {
        return assignments;
    }

    public void setAssignments(Assignment[] assignments)
    {
        this.assignments = assignments;
    }

    public Work getWork()
    {
        return work;
    }

    public void setWork(Work work)
    {
        this.work = work;
    }

    public void setProject(Project project)
    {
        this.project = project;
    }

    public Project getProject()
    {
        return project;
    }

}
