package com.selmetor.management.library.content;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Drop target at the top or bottom edge of a row. It turns a drop into a move of the dragged item
 * before or after this row.
 */
public class ListItemDragListener implements View.OnDragListener {
	final String dataType;
	final int dropTargetId;
	final boolean insertBefore;
	private ListItemDragCallback callback;
	/** the position where we need to get dropped at
	 * 
	 */
	private int position = ListView.INVALID_POSITION;
	
	public ListItemDragListener(boolean insertBefore, int targetId, String dataType, ListItemDragCallback callback) {
		this.dataType = dataType;
		this.insertBefore = insertBefore;
		this.dropTargetId = targetId;
		this.callback = callback;
	}

	@Override
	public boolean onDrag(View v, DragEvent event)
	{
		// Handles each of the expected events
		int action = event.getAction();
		View parent = ((View) v.getParent());

		// find the line indicator for dropping the item
		View line = parent.findViewById(dropTargetId);

		switch (action) {

			// Clip item 0 holds the source position and item 1 holds the data type, as
			// ListItemDragStarter builds them.
			case DragEvent.ACTION_DROP: {
				// Gets the item containing the dragged data
				ClipData.Item citem = event.getClipData().getItemAt(0);

				// Gets the text data from the item.
				String text = citem.getText().toString();

				// Gets the data type from the second item
				String type = event.getClipData().getItemAt(1).getText().toString();

				// we accept only if the same type
				if (type.equals(dataType)) {
					Integer origPosition = Integer.valueOf(text);
					// Example: dragging item 2 below row 5 gives a target of 6, then 5, because
					// removing item 2 first shifts the later rows up by one.
					int position = (insertBefore) ? this.position : this.position + 1;
					// we need to adjust since when moving we remove the drag item prior
					// to adding in
					// drag item
					if (origPosition < position) {
						position -= 1;
					}
					callback.performMoveItem(origPosition, position);
					// hide the drop line
					line.setVisibility(View.GONE);
				}
				break;
			}
			case DragEvent.ACTION_DRAG_ENTERED:
				// show the drop line
				line.setVisibility(View.VISIBLE);
				break;

			case DragEvent.ACTION_DRAG_ENDED:
				// set line to invisible
				line.setVisibility(View.GONE);
				break;

			case DragEvent.ACTION_DRAG_EXITED:
				// set line to invisible
				line.setVisibility(View.GONE);
				break;
				
			case DragEvent.ACTION_DRAG_STARTED:
				// nothing to do here
				break;
				
			default:
		}
		// Returning true for every event, including DRAG_STARTED, keeps this view receiving the
		// later drag events.
		return true;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

}
