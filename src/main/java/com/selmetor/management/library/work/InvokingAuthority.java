/*
 * Callback contract a host implements so loader helpers such as AssignmentLoaderInvoker can get a
 * Context and receive a loaded assignment along with the mode it should open in.
 */
package com.selmetor.management.library.work;

import android.content.Context;
import android.content.Intent;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Work;

public interface InvokingAuthority
{
	void invokeFlow(Assignment assignment, InvocationMode mode);
	Context getContext();
	void setItemClicked(boolean prjCntnt_isItemClicked);
	void setWork(Work selectedActiveWork);
	void onResult( int requestCode, int resultCode, Intent data );
	void setRequestCode(int requestCode);

	enum InvocationMode
	{
		REVIEW_MODE,
		EDIT_MODE,
		PREVIEW_MODE,
	}
}
