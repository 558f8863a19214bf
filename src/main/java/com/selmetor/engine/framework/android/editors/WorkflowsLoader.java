/*
 * Loads, in the background, the Work records for one project by building a where condition from
 * projectId and filterText against the work_projectId and work_name columns and querying through
 * the content resolver. Both values start empty and should be set before loading starts.
 */
package com.selmetor.engine.framework.android.editors;

import android.content.ContentResolver;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

public class WorkflowsLoader extends AsyncTaskLoader<Work[]>
{

	private String projectId = "";
	private String filterText = "";
	
	public WorkflowsLoader(Context context) 
	{
		super(context);
	}

	@Override
	public Work[] loadInBackground()
	{
		Context c = getContext();
		ContentResolver cr = c.getContentResolver();
		String cond = BaseCursorUtil.getWhereEqualToAndContains("work_projectId", projectId, "work_name", filterText);
		
		Work[] list = WorkCursorUtil.getInstance().getItems(cr, cond);
				
		return list;
	}
	
	@Override
	protected void onStartLoading() 
	{
		super.onStartLoading();
		// Forcing a load here makes each start run loadInBackground again, because no earlier
		// result is kept or delivered from a cache.
		forceLoad();
	}
	
	public void setProjectId(String projectId)
	{
		this.projectId = projectId;
	}
	
	public String getProjectId()
	{
		return projectId;
	}
	
	public String getFilterText()
	{
		return this.filterText;
	}
	
	public void setFilterText(String filterText)
	{
		this.filterText = filterText;
	}
}
