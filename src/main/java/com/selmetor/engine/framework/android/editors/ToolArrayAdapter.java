/*
 * Lists step tools as rows with an icon and a name, and filters them by name prefix. A filter pass
 * rebuilds the adapter's own contents from QuestionnaireToolset.toolSet. Empty input or a single
 * space restores every tool, and any other input keeps the tools whose localized name starts with
 * it, ignoring case. Null input leaves the list empty. publishResults then reports a data change,
 * or invalidates the data when nothing matched. getView reuses row views through a ViewHolder
 * stored in each row's tag.
 */
package com.selmetor.engine.framework.android.editors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;

import java.util.Locale;

public class ToolArrayAdapter extends ArrayAdapter<QuestionnaireToolset.Tool> implements Filterable
{
	private LayoutInflater inflater;
	private Context context;
			
	
	/**
	 * Treated like empty input, so a lone space shows every tool.
	 */
	private static final String SPACE = " ";
	
	public ToolArrayAdapter(Context context, int viewId) 
	{
		super(context, viewId);
		
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public Filter getFilter() 
	{
	
		Filter filter = new Filter() 
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint) 
			{
				FilterResults filterResults = new FilterResults();
				// The adapter is emptied before any branch, so null input ends with no rows and a
				// count of zero.
				clear();
				
				filterResults.count = 0;
			    if (constraint != null)
			    {
			    	if (constraint.length() == 0 || constraint.equals(SPACE))
			    	{
			    		addAll( QuestionnaireToolset.toolSet);
						filterResults.count = QuestionnaireToolset.toolSet.size();			    		
			    	}
			    	else
			    	{
				    	Locale locale = Locale.getDefault();
				    	for (QuestionnaireToolset.Tool t : QuestionnaireToolset.toolSet)
				    	{
				    		String name = context.getString(t.name);
				    		
					    	// Both sides are upper-cased with the default locale; for example,
					    	// input "ph" matches a tool named "Photo" because "PHOTO" starts with
					    	// "PH".
					    	String s = String.valueOf(constraint).toUpperCase(locale);
					    	String upperName = name.toUpperCase(locale);
					    	if (upperName.startsWith(s))
					    	{
					    		add(t);
					    		filterResults.count++;
					    	}
				    	}
			    	}
			    }
			    
			    return filterResults;
			}
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) 
			{
				// Zero matches, including the null-input case, invalidate the data set instead of
				// reporting a change.
				if (results!=null && results.count > 0)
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
		        	// Turns a tool back into its localized name, which is the text the filter
		        	// reports for that result.
		        	String s = context.getString(((QuestionnaireToolset.Tool)resultValue).name);
		            return s;
			}
		};
		
		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView = convertView;

        // reuse views
        if (rowView == null) 
        {
            // Views are looked up only for a newly inflated row; the holder keeps them, so
            // recycled rows skip findViewById.
            rowView = inflater.inflate(R.layout.toolset_row, parent, false);
            
            ViewHolder viewHolder = new ViewHolder();
            
            viewHolder.textName = (TextView) rowView.findViewById(R.id.tool_row_text);
            viewHolder.icon = (ImageView) rowView.findViewById(R.id.tool_row_image);
            
            rowView.setTag(viewHolder);
        }
        
        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        
        QuestionnaireToolset.Tool tool = getItem(position);
        // Both the icon and the name are resource ids, resolved here for each row the adapter
        // shows.
        holder.icon.setImageDrawable(context.getResources().getDrawable(tool.imageIcon));   
        holder.textName.setText(tool.name);

		return rowView;
	}
	
	static class ViewHolder
	{
		ImageView icon;
		TextView textName;
		
	}
}
