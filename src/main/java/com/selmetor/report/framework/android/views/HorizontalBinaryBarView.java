/*
 * Draws the first three series of the graph data as one horizontal bar: the first grows from the
 * left edge, the second follows it, and the third is anchored at the right edge and grows
 * leftward. Each segment is a slanted shape whose bottom edge lies on the vertical middle of the
 * content area and which rises barHeight pixels, with its ends offset by EDGESLOPE. A single
 * series whose value is zero is stroked across the full width instead. During a touch, a
 * half-alpha rectangle above the bar marks the segment under the touch's x position, and that
 * series is passed to the listener.
 */
package com.selmetor.report.framework.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.selmetor.report.framework.android.R;
import com.selmetor.report.framework.android.data.InfoGraphData;
import com.selmetor.report.framework.android.data.InfoGraphSeries;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

public class HorizontalBinaryBarView extends GraphView {
	private Path path;
	private Paint paint;
	private float barHeight;
	/**
	 * Horizontal offset in pixels between a segment's bottom and top edges, which gives the
	 * slanted ends.
	 */
	static final int EDGESLOPE = 10;

	public HorizontalBinaryBarView(final Context context) {
		super(context);
		init(null, 0);
	}

	public HorizontalBinaryBarView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	public HorizontalBinaryBarView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	private void init(final AttributeSet attrs, final int defStyle) {
		final Context context = getContext();
		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.HorizontalBinaryBarView, defStyle, 0);
		// Read as a dimension, so the value is converted to pixels; the default is 10.
		barHeight = a.getDimension(R.styleable.HorizontalBinaryBarView_hbarHeight, (float) 10);
		path = new Path();
		paint = new Paint();
		a.recycle();
	}

	public float getBarHeight() {
		return barHeight;
	}

	/**
	 * Does not redraw; the new height applies on the next draw.
	 */
	public void setBarHeight(final float barHeight) {
		this.barHeight = barHeight;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();
		final int paddingRight = getPaddingRight();
		final int paddingBottom = getPaddingBottom();
		final int contentWidth = getWidth() - paddingLeft - paddingRight;
		final int contentHeight = getHeight() - paddingTop - paddingBottom;
		final InfoGraphData data = getGraphData();
		if (data != null) {
			final TreeMap<Integer, InfoGraphSeries> seriesMap = data.getKeyMap();
			if (seriesMap != null) {
				float lSweep = 0;
				float cSweep = 0;
				float rSweep = 0;
				InfoGraphSeries lLeft = null;
				InfoGraphSeries lRight = null;
				InfoGraphSeries lCenter = null;
				final Collection<InfoGraphSeries> l = seriesMap.values();
				// The TreeMap yields series in ascending key order, so the three lowest keys fill
				// left, centre and right, and any further series are not drawn.
				final Iterator<InfoGraphSeries> it = l.iterator();
				/******************** Collect the series **************************/
				if (it.hasNext()) {
					lLeft = it.next();
				}
				if (it.hasNext()) {
					lCenter = it.next();
				}
				if (it.hasNext()) {
					lRight = it.next();
				}
				// A missing series contributes zero width.
				lSweep = lLeft == null ? 0 : lLeft.normalizedValue;
				cSweep = lCenter == null ? 0 : lCenter.normalizedValue;
				rSweep = lRight == null ? 0 : lRight.normalizedValue;
				final Resources rs = getContext().getResources();
				int leftColor;
				int rightColor;
				int centerColor;
				// A missing series falls back to the blue_dk colour.
				centerColor = rs.getColor(lCenter == null ? R.color.blue_dk
						: lCenter.colorResourceId);
				rightColor = rs.getColor(lRight == null ? R.color.blue_dk
						: lRight.colorResourceId);
				leftColor = rs
						.getColor(lLeft == null ? R.color.blue_dk : lLeft.colorResourceId);
				// A single series with a zero value draws the left segment across the full width
				// as an outline. Other data sets the paint back to FILL style.
				if (l.size() == 1 && lLeft.numericValue == 0) {
					paint.setStyle(Paint.Style.STROKE);
					final int startDrawingBoxAtY = paddingTop + contentHeight / 2;
					path.reset();
					path.moveTo(paddingLeft, startDrawingBoxAtY);
					lSweep = 1f;
					lSweep *= contentWidth;
					// With contentWidth 200 and padding 0, the bottom edge runs from 0 to 210, the
					// slant rises to x 200, and the top edge returns to x 0.
					path.rLineTo(lSweep + EDGESLOPE, 0);
					path.rLineTo(-EDGESLOPE, -barHeight);
					path.rLineTo(-lSweep, 0);

					path.rMoveTo(0, barHeight);
					paint.setColor(leftColor);
					paint.setAntiAlias(true);
					canvas.drawPath(path, paint);
				} else {
					/*************************** Draw the left segment *****************************/
					paint.setStyle(Paint.Style.FILL);
					final int startDrawingBoxAtY = paddingTop + contentHeight / 2;
					path.reset();
					path.moveTo(paddingLeft, startDrawingBoxAtY);
					// Converts the fraction to pixels; for example, 0.4 of a 200 px width gives
					// 80.
					lSweep *= contentWidth;
					path.rLineTo(lSweep + EDGESLOPE, 0);
					path.rLineTo(-EDGESLOPE, -barHeight);
					path.rLineTo(-lSweep, 0);

					path.rMoveTo(0, barHeight);
					paint.setColor(leftColor);
					paint.setAntiAlias(true);
					canvas.drawPath(path, paint);
					if (showCursor && paddingLeft <= touchPoint.x && touchPoint.x <= lSweep) {
						// Paint.setColor also sets alpha, so the next segment's setColor restores
						// full opacity from its colour.
						paint.setAlpha(128);
						canvas.drawRect(paddingLeft, paddingTop, lSweep, (contentHeight - barHeight)
								/ 2, paint);
						if (responseListener != null) {
							responseListener.seriesHighlighted(lLeft);
						}
					}
					// The centre segment starts where the left segment's bottom edge ends; with
					// lSweep 80 and padding 0 that is x 90.
					final float sweepStart = lSweep + paddingLeft + EDGESLOPE;
					/*************************** Draw the center segment *****************************/
					path.reset();// Be sure all the calculations accumulate based on same start
					path.moveTo(sweepStart, startDrawingBoxAtY);
					cSweep *= contentWidth;
					path.rLineTo(cSweep, 0);
					path.rLineTo(-EDGESLOPE, -barHeight);
					path.rLineTo(-cSweep, 0);
					path.moveTo(EDGESLOPE, barHeight);
					paint.setColor(centerColor);
					canvas.drawPath(path, paint);
					if (showCursor && sweepStart <= touchPoint.x && touchPoint.x <= cSweep
							+ sweepStart) {
						paint.setAlpha(128);
						canvas.drawRect(sweepStart - EDGESLOPE, paddingTop, cSweep + sweepStart
								- EDGESLOPE, (contentHeight - barHeight) / 2, paint);
						if (responseListener != null) {
							responseListener.seriesHighlighted(lCenter);
						}
					}
					/*************************** Draw the right segment *****************************/
					path.reset();// Be sure all the calculations accumulate based on same start
					// Traced leftward from the right edge: with rSweep 0.3 and width 200, the
					// bottom edge spans 150..200 and the top edge 140..200, slanted the same way
					// as the other segments.
					path.moveTo(paddingLeft + contentWidth, startDrawingBoxAtY);
					path.rLineTo(-contentWidth * rSweep + EDGESLOPE, 0);
					path.rLineTo(-EDGESLOPE, -barHeight);
					path.rLineTo(contentWidth * rSweep, 0);
					path.rMoveTo(0, barHeight);
					paint.setColor(rightColor);
					canvas.drawPath(path, paint);
					if (showCursor && cSweep + sweepStart <= touchPoint.x
							&& touchPoint.x <= paddingLeft + contentWidth) {
						paint.setAlpha(128);
						canvas.drawRect(cSweep + sweepStart - EDGESLOPE, paddingTop, paddingLeft
								+ contentWidth, (contentHeight - barHeight) / 2, paint);
						if (responseListener != null) {
							responseListener.seriesHighlighted(lRight);
						}
					}
				}
				/*********************************************************************************/
				if (!showCursor && responseListener != null) {
					responseListener.clearResponse();
				}
			}
		}
	}

	@Override
	public void invalidateData() {
	}
}
