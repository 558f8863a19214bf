/*
 * Base for the graph views: it holds the graph data, the response listener and the touch state
 * that subclasses read while drawing. onTouchEvent records the touch position on every event, sets
 * showCursor on a press and clears it on release or cancel, then requests a redraw so the
 * subclass's onDraw can hit-test touchPoint. setGraphData passes new data to the subclass through
 * the invalidateData hook.
 */
package com.selmetor.report.framework.android.views;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selmetor.report.framework.android.data.InfoGraphData;
import com.selmetor.report.framework.android.data.InfoGraphPoint;
import com.selmetor.report.framework.android.data.InfoGraphSeries;

public abstract class GraphView extends View {
	protected InfoGraphData graphData;
	protected GraphResponseListener responseListener;
	/**
	 * Last touch position in view coordinates; it is updated on every event, including ones the
	 * branches below ignore.
	 */
	protected Point touchPoint = new Point();
	protected boolean showCursor = false;

	public GraphView(final Context context) {
		super(context);
	}

	public GraphView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public GraphView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @return the graphData
	 */
	public InfoGraphData getGraphData() {
		return graphData;
	}

	/**
	 * @param graphData
	 *            the graphData to set
	 */
	public void setGraphData(final InfoGraphData graphData) {
		this.graphData = graphData;
		// Only runs the subclass hook; it does not request a redraw itself.
		invalidateData();
	}

	/**
	 * @return the responseListener
	 */
	public GraphResponseListener getResponseListener() {
		return responseListener;
	}

	/**
	 * @param responseListener
	 *            the responseListener to set
	 */
	public void setResponseListener(final GraphResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final int action = MotionEventCompat.getActionMasked(event);
		touchPoint.x = Math.round(event.getAxisValue(MotionEvent.AXIS_X));
		touchPoint.y = Math.round(event.getAxisValue(MotionEvent.AXIS_Y));
		if (action == MotionEvent.ACTION_DOWN) {
			showCursor = true;
			invalidate();
		} else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
			showCursor = false;
			invalidate();
		} else if (MotionEvent.ACTION_MOVE == action) {
			invalidate();
		}
		// Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
		// coming to this view.
		return true;
	}

	public abstract void invalidateData();

	/**
	 * seriesHighlighted and clearResponse are called from the subclasses' onDraw, so they can fire
	 * again on every redraw during a touch.
	 */
	public interface GraphResponseListener {
		void seriesHighlighted(InfoGraphSeries info);

		void pointsHighlighted(InfoGraphPoint[] points);

		void clearResponse();
	}
}
