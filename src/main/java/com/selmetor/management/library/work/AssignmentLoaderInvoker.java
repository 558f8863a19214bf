/*
 * Loader callbacks that fetch the assignment for a chosen work item and pass it to an
 * InvokingAuthority with a mode. onCreateLoader builds an escaped where clause from the bundle's
 * work id and person id, using the current user when no person id is given. onLoadFinished
 * compares the loaded assignment's person with the current user to choose edit or review mode,
 * then calls invokeFlow.
 */
package com.selmetor.management.library.work;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.assignments.AssignmentLoader;

public final class AssignmentLoaderInvoker implements LoaderManager.LoaderCallbacks<Assignment>
{
	private final InvokingAuthority invokingAuthority;

	/**
	 * Bundle keys read by onCreateLoader; callers put the work id and, optionally, the person id
	 * under these names.
	 */
	public final static String SEL_WORK_ID="sel_workId";
	public final static String SEL_PERSON_ID="sel_person_id";
	public AssignmentLoaderInvoker(InvokingAuthority workListFragment)
	{
		invokingAuthority = workListFragment;
	}

	@Override
	public Loader<Assignment> onCreateLoader(int id, Bundle args)
	{
		// args must be non-null, since both ids are read from it.
		final String workId = args.getString( SEL_WORK_ID );
		String personId = args.getString( SEL_PERSON_ID, "" );
		final String currentPersonId = ApplicationSettings.getCurrentUserId( invokingAuthority.getContext() );

		// An absent or empty person id falls back to the current user, so that user's own
		// assignment is loaded.
		if(  personId.length() == 0) personId = currentPersonId;
		// Rows whose sync status is marked_for_deletion, just_delete or delete are excluded, so
		// deleted assignments are not loaded.
		final String where = "personid=" + DatabaseUtils.sqlEscapeString( personId ) + " "
				+ " AND assignments.assignments_workid=" + DatabaseUtils.sqlEscapeString( String.valueOf( workId ) )
				+ " AND assignments.assignments_syncstatus NOT IN (" +
				"'marked_for_deletion', 'just_delete', 'delete')";

		AssignmentLoader assignmentLoader = new AssignmentLoader( invokingAuthority.getContext());
		assignmentLoader.setWhere( where );
		return assignmentLoader;
	}

	@Override
	public void onLoadFinished(Loader<Assignment> loader, Assignment assignment)
	{
		final String currentPersonId = ApplicationSettings.getCurrentUserId( invokingAuthority.getContext() );
		final String personId = assignment.getPersonId();

		// getPersonId must be non-null here; a match with the current user gives EDIT_MODE, any
		// other person gives REVIEW_MODE.
		final boolean personIsAssigedToTask = personId.equals( currentPersonId );
		InvokingAuthority.InvocationMode invokeMode =  personIsAssigedToTask
				? InvokingAuthority.InvocationMode.EDIT_MODE
				: InvokingAuthority.InvocationMode.REVIEW_MODE;

		invokingAuthority.invokeFlow( assignment, invokeMode );

	}

	@Override
	public void onLoaderReset(Loader<Assignment> loader)
	{
	}
}
