/*
 * Supplies works to an AutoCompleteTextView, showing each as a row with its name. getFilter never
 * narrows the list: it reports the full count whatever text is typed and only tells the view to
 * refresh. It also turns a chosen Work into its name for the text field.
 */
package com.selmetor.engine.framework.android.editors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.framework.cloud.project.Work;

/**
 * Works a feed step can invoke, for the feed editor's AutoCompleteTextView. The works are
 * already filtered by WorkflowsLoader, so the filter here passes every loaded work through.
 */
public class FlowsArrayAdapter extends ArrayAdapter<Work>
{
	private LayoutInflater inflater;
	private int viewId;

	public FlowsArrayAdapter(Context context, int viewId)
	{
		super(context, viewId);
		this.viewId = viewId;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public Filter getFilter()
	{
		return new Filter()
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults filterResults = new FilterResults();
				// The count is the whole list, whatever the constraint, so no loaded work is ever
				// filtered out.
				filterResults.count = getCount();
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// An empty list invalidates the data set so the dropdown shows nothing; otherwise
				// the rows are simply refreshed.
				if (getCount() > 0)
				{
					notifyDataSetChanged();
				}
				else
				{
					notifyDataSetInvalidated();
				}
			}

			@Override
			public CharSequence convertResultToString(Object resultValue)
			{
				// The chosen work's name is the text that goes into the field.
				return ((Work) resultValue).getName();
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		// A recycled row is reused; a new one is inflated from viewId only when convertView is
		// null.
		if (rowView == null)
		{
			rowView = inflater.inflate(viewId, parent, false);
		}
		TextView name = (TextView) rowView.findViewById(R.id.workflow_compact_name);
		name.setText(getItem(position).getName());
		return rowView;
	}
}
