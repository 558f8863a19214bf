/*
 * Starts a platform drag when the drag handle is touched. The drag carries two clip items that
 * ListItemDragListener reads back: item 0 holds the row's original position as text and item 1
 * holds the data type. setContainer and setOrigPosition must be called before the first touch,
 * because the container is both the shadow and the drag source. While a drag runs the parent list
 * is told not to intercept touches, and the callback is told when the drag starts and ends.
 */
package com.selmetor.management.library.content;

import android.content.ClipData;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ListItemDragStarter implements View.OnTouchListener {
	public final static CharSequence POSITION = "position";
	public final static CharSequence TYPE = "type";
	View.DragShadowBuilder shadowBuilder;
	private int origPosition;
	private final String dataType;
	private View container;
	private OnDragStarterCallback callback;

	public ListItemDragStarter(String dataType) {
		this.dataType = dataType;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		
		
		if (action == MotionEvent.ACTION_DOWN) {
			// The position is sent as decimal text, e.g. row 3 becomes "3", which the drop
			// listener turns back into a number with Integer.valueOf.
			ClipData data = ClipData.newPlainText(POSITION, String.valueOf(origPosition));
			ClipData.Item item = new ClipData.Item(dataType);
			data.addItem(item);
			
			shadowBuilder = new View.DragShadowBuilder(getContainer()) {
				@Override
				public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
					super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
					// Pins the shadow to the finger's offset inside the touched view, not to the
					// shadow's centre.
					shadowTouchPoint.x = (int) x;
					shadowTouchPoint.y = (int) y;
				}
			};
			container.startDrag(data, shadowBuilder, container, 0);
			if (callback != null) {
				((ViewGroup) v.getParent()).requestDisallowInterceptTouchEvent(true);
				callback.dragStarted(container);
			}
		}
		else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			((ViewGroup) v.getParent()).requestDisallowInterceptTouchEvent(false);
			if (callback != null) {
				callback.dragEnded(container);
			}
		}
		// Consumes every event so that the later UP or CANCEL also reaches this listener.
		return true;
	}

	public View getContainer() {
		return container;
	}

	public void setContainer(View container) {
		this.container = container;
	}

	public int getOrigPosition() {
		return origPosition;
	}

	public void setOrigPosition(int origPosition) {
		this.origPosition = origPosition;
	}
	public OnDragStarterCallback getCallback() {
		return callback;
	}

	public void setCallback(OnDragStarterCallback callback) {
		this.callback = callback;
	}

	/**
	 * Interface definition for a callback to be started and ended
	 */
	public interface OnDragStarterCallback {
		
		/**
		 * Called when drag start
		 */
		void dragStarted(View view);
		/**
		 * Called when drag end
		 */
		void dragEnded(View view);
	}
}
