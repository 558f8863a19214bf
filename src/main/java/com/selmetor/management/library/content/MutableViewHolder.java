package com.selmetor.management.library.content;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.selmetor.android.common.R;
import com.selmetor.views.DragableAdapter;

/**
 * Per-row holder for a draggable list. It wires delete, focus, drag and drop listeners to the
 * row's views.
 */
public abstract class MutableViewHolder<DATA> {
	public View controlRow;
	public ImageButton deleteButton;
	public DeletedEntryListener<DATA> deleteListener;
	public RowFocusChangeListener<DATA> focusListener;
	public View dragHandle;
	public ListItemDragStarter dragStarter;
	public ListItemDragListener dropTopListener;
	public ListItemDragListener dropBottomListener;
	public View dropTopTargetView;
	public View dropBottomTargetView;
	public String dataType = "";
	ComponentSectionObserver<DATA> observer;

	/**
	 * Bind data to the view holder
	 * @param position
	 * @param adapter
	 */
	public void assignValues(int position, DragableAdapter<DATA> adapter, ViewGroup container) {
		// Called on every bind so reused views get the current item and position. setupViewHolder
		// must have run first, or these listeners are null.
		deleteListener.item = adapter.getItem(position);
		focusListener.controlView = controlRow;
		dropBottomListener.setPosition(position);
		dropTopListener.setPosition(position);
		dragStarter.setOrigPosition(position);
	}
	

	/**
	 * Setup the views and listeners per view holder
	 * @param position
	 * @param convertView
	 * @param adapter
	 */
	public void setupViewHolder(int position, View convertView, DragableAdapter<DATA> adapter) {
		
		// get component section observer
		observer = adapter.getComponentSectionObserver();
		// get id of the control row
		int viewId = adapter.getControlViewId();
		
		// set the control row
		controlRow = convertView.findViewById(viewId);
		
		RowFocusChangeListener<DATA> fl = new RowFocusChangeListener<DATA>();
		focusListener = fl;
		
		// delete button listener
		deleteButton = (ImageButton) convertView.findViewById(R.id.dragable_section_delete_button);
		deleteListener = new DeletedEntryListener<DATA>(this);
		deleteButton.setOnClickListener(deleteListener);
		
		// get the data type
		String dataType = adapter.getDataType();
		// setup the drag start listener
		dragStarter = new ListItemDragStarter(dataType);
		dragStarter.setContainer(convertView);
		dragStarter.setCallback(adapter);
		dragStarter.setOrigPosition(position);
		// get the drag handle
		dragHandle = convertView.findViewById(R.id.dragable_section_drag_background);
		dragHandle.setOnTouchListener(dragStarter);
		
		// initial position indicator of the top drop target
		dropTopListener = new ListItemDragListener(true, R.id.row_top_drop_line, dataType , adapter);
		dropTopTargetView = convertView.findViewById(R.id.row_top_drop_target);
		dropTopTargetView.setOnDragListener(dropTopListener);
		// initial position indicator of the bottom drop target
		dropBottomListener = new ListItemDragListener(false, R.id.row_bottom_drop_line, dataType, adapter);
		dropBottomTargetView = convertView.findViewById(R.id.row_bottom_drop_target);
		dropBottomTargetView.setOnDragListener(dropBottomListener);
	}

}
