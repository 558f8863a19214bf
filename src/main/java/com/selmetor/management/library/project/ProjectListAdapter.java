/*
 * Fills CardListAdapter cards from Project rows: name, description, last-update interval and
 * owner, plus the cover path and sync status kept on the holder. Cover downloads are suppressed
 * for projects being deleted.
 */
package com.selmetor.management.library.project;

import android.app.Activity;

import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.TimeInterval;

public class ProjectListAdapter extends CardListAdapter<Project>
{
	public ProjectListAdapter(Activity contxt) {
		super(contxt, null);
	}

	@Override
	public void bindData(Project item, ViewHolder<Project> holder) {
		holder.filename = item.getCoverImageFilePath();

		holder.title.setText(item.getName());
		holder.subheader.setText(item.getDescription());

		holder.date.setText(TimeInterval.getTimeInterval(
				context, R.string.updatedOn, item.getLastUpdate()));

		holder.owner.setText(item.getOwnerId());
		holder.syncState = item.getStatus();
	}

	@Override
	public long getItemId(int position) {
		// The card id is the project's database id.
		return ((Project) getItem(position)).getId();
	}

	@Override
	public boolean shouldWeDownload(ViewHolder<Project> holder, String fn) {
		// No cover download for "marked_for_deletion" or "delete"; all other statuses defer to
		// CardListAdapter.
		if ("marked_for_deletion".equals(holder.syncState) ||
			"delete".equals(holder.syncState))
			return false;

		return super.shouldWeDownload(holder, fn);
	}
}
