/*
 * Array adapter over preview nodes that builds each row through a holder chosen from the
 * subclass's map by the class name of the node's element. An unknown type or a failed reflective
 * construction falls back to an empty holder, so getView still returns a view. A new view gets its
 * holder attached as the tag, and values are bound on every call with the flow context set through
 * the setter.
 */
package com.selmetor.engine.framework.android.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.holders.EmptyHolder;
import com.selmetor.engine.framework.android.ui.holders.IfcPreviewHolder;
import com.selmetor.engine.framework.android.ui.holders.IfcViewHolder;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.views.GridAdapter;

import java.util.HashMap;

public abstract class FlowUseReviewBaseAdapter extends ArrayAdapter<PreviewNode> implements GridAdapter<String>
{

	protected LayoutInflater  inflater;
	private HashMap<String, Class<?>> holderMap = new HashMap<String, Class<?>>();
	protected Context flowContext;
	
	public abstract HashMap<String, Class<?>> getHolderMap();
	
	public FlowUseReviewBaseAdapter(android.content.Context context, int resource)
	{
		super(context, resource);

		inflater = LayoutInflater.from(context);
		// The map is read only once, here, so the subclass must already be able to return it
		// during construction.
		holderMap = this.getHolderMap();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		PreviewNode node = getItem(position);
		return getView(convertView, parent, node);
	}

	public View getView(View convertView, ViewGroup parent, PreviewNode node) 
	{
	
		IfcViewHolder holder;
		String typeName = node.getElement().getClass().getName();
		try
		{
			// A missing key gives null and selects the empty holder.
			Class<?> clazz = holderMap.get(typeName);
			if(clazz == null)
			{
				holder = new EmptyHolder();
			}
			else
			{
				Object objHolder = clazz.newInstance();
				holder = (IfcViewHolder)objHolder; 
			}
		}
		catch(InstantiationException ie)
		{
			Log.e(FlowUsePreviewAdapter.class.getName(), "Could not instatiate for" + typeName,ie);
			holder = new EmptyHolder();
		}
		catch(IllegalAccessException ie)
		{
			Log.e(FlowUsePreviewAdapter.class.getName(), "Illegal access for" + typeName,ie);
			holder = new EmptyHolder();
		}
		
		// A new holder is created on every call only to answer this check. When the recycled view
		// fits, the holder already stored in its tag replaces the new one, so that tag must be a
		// preview holder.
		if(holder.needsInitialization(convertView, node))
		{
			convertView = holder.initViewHolder(node, inflater, parent);
			holder.setupViewHolder(convertView, node);
			convertView.setTag(holder);
		}
		else
		{
			holder = (IfcPreviewHolder)convertView.getTag();
		}
		// flowContext stays null unless setFlowContext was called first.
		holder.assignValues(this, node, flowContext, convertView);

		return convertView;
	}
	
	public Context getFlowContext() {
		return flowContext;
	}

	public void setFlowContext(Context flowContext) {
		this.flowContext = flowContext;
	}

	public String getItemStringId(int position) 
	{
		PreviewNode node = getItem(position);
		return node.getNode().getTreeNodeId();
	}
	


}
