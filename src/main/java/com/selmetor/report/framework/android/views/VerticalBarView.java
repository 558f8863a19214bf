/*
 * Draws each series as a vertical bar rising from the bottom of the content area, with its height
 * set by normalizedValue and its colour taken from the series. The bars sit in a row roughly
 * centred horizontally, each at most 64 px wide and followed by a 16 px gap. A single series whose
 * value is zero is replaced by three stepped outline bars. During a touch, the bar under the
 * touch's x position gets a larger half-alpha rectangle drawn over it and is passed to the
 * listener, and when no touch is active the listener is told to clear its response.
 */
package com.selmetor.report.framework.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.selmetor.report.framework.android.R;
import com.selmetor.report.framework.android.data.InfoGraphData;
import com.selmetor.report.framework.android.data.InfoGraphSeries;

import java.util.Collection;
import java.util.TreeMap;

public class VerticalBarView extends GraphView {
	private Paint paint;

	private float barWidth;
	private float barHeight;
	private int color;

	private int paddingLeft;
	private int paddingRight;
	private int paddingTop;
	private int paddingBottom;

	public VerticalBarView(final Context context) {
		super(context);
		init(null, 0);
	}

	public VerticalBarView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public VerticalBarView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(final AttributeSet attrs, final int defStyle) {
		final Context context = getContext();
		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalBarView,
				defStyle, 0);
		// barHeight is read as a plain float with default 0.5, the colour defaults to white, and
		// barWidth is read as a dimension with default 20.
		setBarHeight(a.getFloat(R.styleable.VerticalBarView_barHeight, (float) 0.5));
		color = a.getColor(R.styleable.VerticalBarView_barColor, Color.WHITE);
		setBarWidth(a.getDimension(R.styleable.VerticalBarView_barWidth, (float) 20));
		paint = new Paint();
		a.recycle();
		invalidateData();
	}

	@Override
	public void invalidateData() {
		// Puts the stored colour on the paint; onDraw replaces it with each series' colour.
		paint.setColor(color);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		final int maxBarWidth = 64;
		final float gap = 16;
		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
		paddingRight = getPaddingRight();
		paddingBottom = getPaddingBottom();
		final int contentWidth = getWidth() - paddingLeft - paddingRight;
		final int contentHeight = getHeight() - paddingTop - paddingBottom;
		final InfoGraphData data = getGraphData();
		if (data != null) {
			final TreeMap<Integer, InfoGraphSeries> seriesMap = data.getKeyMap();
			if (seriesMap != null) {
				final Collection<InfoGraphSeries> seriesList = seriesMap.values();
				if (seriesList != null && seriesList.size() != 0) {
					// Integer division before the cap; for example, a 300 px width with 2 series
					// gives min(64, 150) = 64.
					final float barWidth = Math.min(maxBarWidth, contentWidth / seriesList.size());
					final Resources res = getContext().getResources();
					float startBarLeft = paddingLeft;
					// The total counts one gap per bar, including a trailing one: with width 300
					// and 2 bars, (300 − 160) / 2 = 70, so the row starts 70 px in and sits 8 px
					// left of true centre.
					startBarLeft += (contentWidth - (gap + barWidth) * seriesList.size()) / 2;
					float barRight;
					for (final InfoGraphSeries series : seriesList) {
						barRight = startBarLeft + barWidth;
						paint.setColor(res.getColor(series.colorResourceId));
						// The three placeholder tops are at 70%, 80% and 90% of the content
						// height, and the loop stops after drawing them.
						if (seriesList.size() == 1 && series.numericValue == 0) {
							// Placeholder outline of three bars for a single empty series
							startBarLeft = paddingLeft
									+ (contentWidth - (gap + barWidth) * 3) / 2;
							barRight = startBarLeft + barWidth;
							paint.setStrokeWidth(1);
							paint.setStyle(Paint.Style.STROKE);
							canvas.drawRect(startBarLeft, contentHeight * 0.7f + paddingTop,
									barRight, contentHeight, paint);
							startBarLeft = barRight + gap;
							barRight = startBarLeft + barWidth;
							canvas.drawRect(startBarLeft, contentHeight * 0.8f + paddingTop,
									barRight, contentHeight, paint);
							startBarLeft = barRight + gap;
							barRight = startBarLeft + barWidth;
							canvas.drawRect(startBarLeft, contentHeight * 0.9f + paddingTop,
									barRight, contentHeight, paint);
							break;
						} else {
							final Float height = series.normalizedValue;
							paint.setStyle(Paint.Style.FILL);
							// The bar top is paddingTop + contentHeight × (1 − value); for
							// example, value 0.25 with height 400 and no padding puts the top at
							// 300.
							canvas.drawRect(startBarLeft, paddingTop + contentHeight
									* (1 - height.floatValue()), barRight, contentHeight, paint);
							// Only the x coordinate is tested, so a touch anywhere in the bar's
							// column matches.
							if (showCursor && startBarLeft <= touchPoint.x
									&& touchPoint.x <= barRight) {
								// The next series' setColor restores alpha, so only this highlight
								// is translucent.
								paint.setAlpha(128);
								final float yGap = 8;
								// The highlight extends 8 px beyond the bar on each side.
								canvas.drawRect(startBarLeft - yGap, paddingTop + contentHeight
										* (1 - height.floatValue()) - yGap, barRight + yGap,
										contentHeight + yGap, paint);
								if (responseListener != null) {
									responseListener.seriesHighlighted(series);
								}
							}
							startBarLeft = barRight + gap;
						}
					}
					if (!showCursor && responseListener != null) {
						responseListener.clearResponse();
					}
				}
			}
		}
	}

	public int getColor() {
		return color;
	}

	/**
	 * Reapplies the colour to the paint through invalidateData but does not request a redraw.
	 */
	public void setColor(final int color) {
		this.color = color;
		invalidateData();
	}

	public float getBarWidth() {
		return barWidth;
	}

	public void setBarWidth(final float barWidth) {
		this.barWidth = barWidth;
	}

	public float getBarHeight() {
		return barHeight;
	}

	public void setBarHeight(final float barHeight) {
		this.barHeight = barHeight;
	}
}
