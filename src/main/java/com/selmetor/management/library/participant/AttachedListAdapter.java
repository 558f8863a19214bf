/*
 * Backs a list of selectable work items. The items are held in a map keyed by work id and are
 * replaced as a whole by addAll. A second map with the same keys holds the selected items, and
 * each selection call also sets the item's own flag, so the row drawn by getView and the selected
 * set stay in step. getSelectionState, getSelectedCount and getSelectedIDs read only that second
 * map.
 */
package com.selmetor.management.library.participant;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class AttachedListAdapter extends BaseAdapter {

	/**
	 * Flags returned by getSelectionState: 1, 2 and 4 (1 << 2).
	 */
	public static final int OPTION_ALL_ASSIGN  = 1;
	public static final int OPTION_NO_ASSIGN   = 2;
	public static final int OPTION_SEL_ASSIGN  = 1 << 2;
	
	/**
	 * Null until the first addAll, so getCount reports 0 before then.
	 */
	private HashMap<String,WorkSelectable> items;
	private HashMap<String,WorkSelectable> selectableMap = new HashMap<String,WorkSelectable>();
	private LayoutInflater inflater;
	
	private Activity context;
	
	public AttachedListAdapter(Activity context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}
	
	@Override
	public int getCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// The position indexes the map's current iteration order, which is not insertion order, so
		// a position holds only while the map is unchanged.
		return items.values().toArray()[position];
	}

	@Override
	public long getItemId(int position) {
		// The row id comes from Work.getId, not from the string work id used as the map key.
		return ((WorkSelectable) getItem(position)).getWork().getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WorkSelectable item = (WorkSelectable)getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.selectable_item, parent, false);
			holder.header = (TextView) convertView.findViewById(R.id.selectable_item_text);
			holder.icon = (ImageView) convertView.findViewById(R.id.selectable_item_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Work data = item.getWork();
		boolean selectable = item.isSelected();
		holder.header.setText(data.getName());
		// Selected rows show the confirm icon at full opacity, and unselected rows are dimmed to
		// 0.3 alpha.
		holder.icon.setImageResource(selectable ? 
				R.drawable.ic_action_confirm_icon : R.drawable.ic_action_unselected);
		convertView.setAlpha(selectable ? 1.0f : 0.3f);
		
		return convertView;
	}
	
	public void addAll(ArrayList<WorkSelectable> workItems) {
		if (items == null) {
			this.items = new HashMap<String,WorkSelectable>(workItems.size());
			addAllItemsToMap(workItems);
		} else {
			// Existing items are cleared, not merged; selectableMap is not touched here.
			this.items.clear();
			addAllItemsToMap(workItems);
		}
	}
	
	private void addAllItemsToMap(ArrayList<WorkSelectable> workItems) {
		
		for (WorkSelectable item : workItems) {
			// Items that share a work id collapse to the last one in the list.
			this.items.put(item.getWork().getWorkId(), item);
		}
	}

	public void handleClick(WorkSelectable selectable) {
		// Toggles the item, so an unselected item becomes selected and a selected one is removed
		// from the selection.
		boolean selected = !selectable.isSelected();
		if (selected) {
			setSelected(selectable);
		} else { 
			removeFromSelection(selectable);
		}
	}
	
	public void setSelected(WorkSelectable selectable) {
		selectable.setSelected(true);
		selectableMap.put(selectable.getWork().getWorkId(), selectable);
	}
	
	public void removeFromSelection(WorkSelectable selectable) {
		selectable.setSelected(false);
		selectableMap.remove(selectable.getWork().getWorkId());
	}

	public int getSelectedCount() {
		return selectableMap.size();
	}

	public String[] getSelectedIDs() {
		Set<String> keySet = selectableMap.keySet();
		String[] array = keySet.toArray(new String[selectableMap.size()]);
		return array;
	}
	
	public void setSelectedItems(String[] ids) {
		
		// Each id is looked up in items, and the item found is marked selected.
		for(String id : ids) {
			WorkSelectable item = items.get(id);
			setSelected(item);
		}
		
	}
	
	public void selectAll() {
		Collection<WorkSelectable> values = items.values();
		for (WorkSelectable item : values) {
			setSelected(item);
		}
	}
	
	public void unSelectAll() {
		// Clearing the values view empties selectableMap itself, after each item's flag has been
		// reset.
		Collection<WorkSelectable> values = selectableMap.values();
		for (WorkSelectable selectable : values) {
			selectable.setSelected(false);
		}
		values.clear();
	}
	
	public int getSelectionState() {
		int selected = selectableMap.size();
		int itemCount = items.size();
		
		// With 3 items: 0 selected gives OPTION_NO_ASSIGN (2), 3 gives OPTION_ALL_ASSIGN (1), and
		// 1 or 2 give OPTION_SEL_ASSIGN (4). An empty list with nothing selected gives NO_ASSIGN,
		// because zero is checked first.
		return (selected == 0 ? OPTION_NO_ASSIGN : 
				(selected == itemCount ? OPTION_ALL_ASSIGN : OPTION_SEL_ASSIGN ));
	}
	
	static class ViewHolder {
		ImageView icon;
		TextView header;
	}
}
