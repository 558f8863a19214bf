/*
 * Draws the series in graphData as a line graph: horizontal grid lines with value labels in a left
 * column, then each series as dots joined by lines, and optionally a cursor bar that snaps to the
 * nearest sample of series 0 and reports that sample to responseListener. init reads styling from
 * XML attributes, and invalidateData caches the series keys. onDraw draws nothing until that key
 * set is non-empty. onDraw stores the plot edges in fields, and calculateScalingFactor stores
 * yScaling; reverseScale and drawPoints read both, so they give sensible results only during or
 * after a draw. setGraphData widens the layout to fit the points, and onMeasure applies that width
 * exactly.
 */
package com.selmetor.report.framework.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.selmetor.report.framework.android.R;
import com.selmetor.report.framework.android.data.InfoGraphData;
import com.selmetor.report.framework.android.data.InfoGraphPoint;
import com.selmetor.report.framework.android.data.InfoGraphSeries;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Set;
import java.util.TreeMap;

public class XYTrendGraphView extends GraphView {

	private static final String SANS_SERIF_THIN = "sans-serif-thin";
	
	private float yAxisLabelWidth;
	private float xthinkness;
	private float ythinkness;
	private float dthinkness;
	private Paint paint;
	private Path path;

	private int xAxisColor;
	private int yAxisColor;
	private int yAxisTextColor;
	private float yAxisTextSize;
	
	/**
	 * Number of grid intervals; the loop draws yNumMarkers + 1 lines, so the default 4 gives five
	 * lines.
	 */
	private float yNumMarkers;
	
	private int[] colorResourceIds;
	private int cursorBarColor;

	private RectF oval;
	private float pointSize;

	/**
	 * Plot edges, recomputed at the start of every onDraw and read by drawPoints and reverseScale.
	 */
	private float dataLeft;
	private int top;
	private int bottom;
	private int right;

	/**
	 * Key view of graphData's map, used by onDraw as the gate for drawing; it stays null while
	 * graphData is null.
	 */
	private Set<Integer> keySet;
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	/**
	 * Pixels per data unit on y, overwritten by each calculateScalingFactor call.
	 */
	private BigDecimal yScaling;

	
	@SuppressWarnings("UnusedDeclaration")
	public XYTrendGraphView(Context context) {
		super(context);
	}

	@SuppressWarnings("UnusedDeclaration")
	public XYTrendGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	@SuppressWarnings("UnusedDeclaration")
	public XYTrendGraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		final TypedArray styledAttributes = getContext().obtainStyledAttributes(
				attrs, R.styleable.XYTrendGraphView, defStyle, 0);

		xthinkness = styledAttributes.getFloat(
				R.styleable.XYTrendGraphView_x_thickness,
				2f);
		
		ythinkness = styledAttributes.getFloat(
				R.styleable.XYTrendGraphView_y_thickness,
				2f);
		
		dthinkness = styledAttributes.getFloat(
				R.styleable.XYTrendGraphView_d_thickness,
				4f);

		yNumMarkers = styledAttributes.getFloat(
				R.styleable.XYTrendGraphView_yaxis_num_markers, 
				4f);

		yAxisLabelWidth = styledAttributes.getFloat(
				R.styleable.XYTrendGraphView_yaxis_label_width, 
				40f);
		
		pointSize = styledAttributes.getFloat(
				R.styleable.XYTrendGraphView_sample_point_size, 
				2f);

		xAxisColor = styledAttributes.getColor(
				R.styleable.XYTrendGraphView_colorXAxis,
				Color.LTGRAY);
		
		yAxisColor = styledAttributes.getColor(
				R.styleable.XYTrendGraphView_colorYAxis,
				Color.LTGRAY);

		yAxisTextColor = styledAttributes.getColor(
				R.styleable.XYTrendGraphView_yaxis_text_color,
				Color.GRAY);

		yAxisTextSize = styledAttributes.getFloat(
				R.styleable.XYTrendGraphView_yaxis_font_size,
				22f);
		
		cursorBarColor = styledAttributes.getColor(
				R.styleable.XYTrendGraphView_color_cursor_bar,
				Color.LTGRAY);
		
		styledAttributes.recycle();

		paint = new Paint();
		paint.setAntiAlias(true);
		oval = new RectF();
		path = new Path();

		// Does nothing while graphData is null.
		invalidateData();
	}

	@Override
	public void invalidateData() {

		if (graphData != null) {
			TreeMap<Integer, InfoGraphSeries> keyMap = graphData.getKeyMap();
			keySet = keyMap.keySet();
			invalidate();
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
		paddingRight = getPaddingRight();
		paddingBottom = getPaddingBottom();

		// The label column of yAxisLabelWidth is taken off the left, so the data never overlaps
		// the labels.
		float contentWidth = getWidth() - paddingLeft - paddingRight - yAxisLabelWidth;
		int contentHeight = getHeight() - paddingTop - paddingBottom;

		dataLeft = paddingLeft + yAxisLabelWidth;
		top = paddingTop;
		bottom = getHeight() - paddingBottom;
		right = getWidth() - paddingRight;


		paint.setColor(xAxisColor);
		paint.setTypeface(Typeface.create(SANS_SERIF_THIN, Typeface.NORMAL));

		if ((keySet != null) && (keySet.size() != 0)) {

			// Series key 0 drives the labels and the cursor, so the map is expected to hold key 0.
			InfoGraphPoint[] samplePoints = graphData.getKeyMap().get(0).getPoints();

			for (int j = 0; j <= yNumMarkers; j++) {

				// Compute the height in y
				float y = top + BigDecimal.valueOf(j * contentHeight)
						.divide(BigDecimal.valueOf(yNumMarkers), 9, RoundingMode.HALF_UP).floatValue();
				paint.setColor(yAxisColor);
				// With no samples in series 0, lines are drawn at half alpha and labels count down
				// from yNumMarkers to 0. setColor on the next pass resets the alpha.
				boolean showUnDefinedCurve = samplePoints.length == 0;
				paint.setStrokeWidth(1.0f);
				if (showUnDefinedCurve) {
					paint.setAlpha(128);
				}

				// The line starts at paddingLeft, so it runs under the label column too.
				canvas.drawLine(paddingLeft, y, dataLeft + contentWidth, y, paint);

				// The label sits half a text size above its line, and its value is the data value
				// that reverseScale maps to that line's y.
				paint.setColor(yAxisTextColor);
				paint.setTextSize(yAxisTextSize);

				// Draw the axis label for this marker
				canvas.drawText(
						MessageFormat.format("{0,number, #.##}",
								showUnDefinedCurve ? (yNumMarkers - j) :
								reverseScale(y, graphData.getKeyMap().get(0),contentHeight)),
						paddingLeft,
						y - yAxisTextSize/2.0f,
						paint);
			}

			// Draw the data
			Collection<InfoGraphSeries> values = graphData.getKeyMap().values();
			// A TreeMap iterates in ascending key order, so higher keys paint over lower ones.
			for(InfoGraphSeries series : values) {
				drawPoints(canvas, contentWidth, contentHeight, series.getPoints());
			}
			
			
			if (showCursor) {
				// Draw cursor position.
				float xdivUnit = contentWidth / (samplePoints.length < 2 ? 1 : samplePoints.length - 1);
				// Converts the touch x into sample steps and rounds to the nearest sample. With
				// contentWidth 300 and 4 samples, a step is 100, so a touch 140 past dataLeft
				// gives u 1.4, ix 1 and a bar at dataLeft + 100.
				float u = (touchPoint.x - paddingLeft - yAxisLabelWidth) / xdivUnit;
				int ix = Math.round(u);
				float dotX = ix * xdivUnit;

				// A touch left of the data or past the last sample draws no bar and sends nothing.
				if ((responseListener != null) && ix >= 0 && (ix < samplePoints.length)) {
					paint.setColor(cursorBarColor);
					canvas.drawRect(dataLeft + dotX - 1.0f, top, dataLeft + dotX + 1.0f,top + contentHeight, paint);
					this.responseListener.pointsHighlighted(new InfoGraphPoint[]{samplePoints[ix]});
				}
			} else {
				// While the cursor is off, every redraw clears the listener's response.
				if (responseListener != null) {
					responseListener.clearResponse();
				}
			}
		}
	}

	/**
	 * Inverts drawPoints' mapping, cy = top + (1.05 * maxY - y) * yScaling. With min 0, max 100
	 * and contentHeight 440, yScaling is 4, so y = top + 220 gives 105 - 55 = 50.
	 */
	public float reverseScale(float y, InfoGraphSeries infoGraphSeries, int contentHeight) {

		InfoGraphPoint minP = graphData.getMinLimitPoint();
		InfoGraphPoint maxP = graphData.getMaxLimitPoint();
		calculateScalingFactor(contentHeight, minP, maxP);
		
		float ret = maxP.y * 1.05f -
				BigDecimal.valueOf(y - top).divide(yScaling, 2, RoundingMode.HALF_UP).floatValue();
		
		return ret;
	}

	public void drawPoints(Canvas canvas, float contentWidth, float contentHeight, InfoGraphPoint[] samplePoints) {

		if (samplePoints.length != 0) {

			InfoGraphPoint minP = graphData.getMinLimitPoint();
			InfoGraphPoint maxP = graphData.getMaxLimitPoint();
			// x positions are point.x times this step, so x values 0 to n - 1 span the width. A
			// single point uses a third of the width as its step.
			float xdivUnit = contentWidth / (samplePoints.length < 2 ? 3 : (samplePoints.length - 1));

			calculateScalingFactor(contentHeight, minP, maxP);
			
			int c = 0;

			float ox = dataLeft + samplePoints[c].x * xdivUnit;
			// The top edge stands for 1.05 times the max limit, leaving headroom above the highest
			// point.
			float oy = top
					+ BigDecimal.valueOf(-samplePoints[c].y + maxP.y * 1.05)
							.multiply(yScaling)
							.floatValue();

			Resources res = getContext().getResources();
			
			// Draw first point.
			int colorResourceId = getColorResoure(c + 1);
			int curveColor = colorResourceId == 0 ? Color.LTGRAY : res.getColor(colorResourceId);
			
			paint.setColor(curveColor);
			paint.setStrokeWidth(dthinkness);
			oval.set(ox - pointSize, oy - pointSize, ox + pointSize, oy + pointSize);
			canvas.drawOval(oval, paint);
			c++;

			// Each pass joins the previous point to the current one, then dots the current one; ox
			// and oy carry the previous point forward.
			if (1 != samplePoints.length) {
				do {
					InfoGraphPoint point = samplePoints[c];
					// Scale accordingly
					float cx = dataLeft + point.x * xdivUnit;
					float cy = top
							+ BigDecimal.valueOf(-point.y + maxP.y * 1.05f)
									.multiply(yScaling)
									.floatValue();

					canvas.drawLine(ox, oy, cx, cy, paint);

					oval.set(cx - pointSize, cy - pointSize, cx + pointSize, cy + pointSize);
					canvas.drawOval(oval, paint);

					ox = cx;
					oy = cy;
					c++;
				} while (c < samplePoints.length);
			}
		}
	}

	public void calculateScalingFactor(float contentHeight,
			InfoGraphPoint minP, InfoGraphPoint maxP) {
		// Rounds the data range to whole units. If it is 0, the max truncated to an int is used,
		// then 1, so the division never sees zero.
		int diffY = Math.round(maxP.y - minP.y);

		// If there are no differences, fall back to the max value, then to 1
		if (diffY == 0) {
			diffY = (int) maxP.y;
		}
		if (diffY == 0) diffY = 1;
		// add 10% extra headroom on Y
		diffY = Math.round(1.1f * (float)diffY);
		yScaling = BigDecimal.valueOf(contentHeight).divide(BigDecimal.valueOf(diffY),
				9, RoundingMode.HALF_UP);
	}
	
	private int getColorResoure(int index) {
		// Returns 0 when there is no array or the index is past its end; drawPoints treats 0 as
		// "no color".
		return (colorResourceIds != null && index < colorResourceIds.length) ? colorResourceIds[index] : 0;
	}

	public float getXthinkness() {
		return xthinkness;
	}

	public void setXthinkness(float xthinkness) {
		this.xthinkness = xthinkness;
	}

	public float getYthinkness() {
		return ythinkness;
	}

	public void setYthinkness(float ythinkness) {
		this.ythinkness = ythinkness;
	}

	public float getDthinkness() {
		return dthinkness;
	}

	public void setDthinkness(float dthinkness) {
		this.dthinkness = dthinkness;
	}

	public int getxAxisColor() {
		return xAxisColor;
	}

	public void setxAxisColor(int xAxisColor) {
		this.xAxisColor = xAxisColor;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public int[] getColorResourceIds() {
		return colorResourceIds;
	}

	public void setColorResourceIds(int[] colorResourceIds) {
		this.colorResourceIds = colorResourceIds;
		// Redraws so that new colors show at once.
		invalidate();
	}

	/**
	 * Takes its layout width, also inside a HorizontalScrollView, which measures its child unbounded.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's width constraint is replaced by the layout params width, so getLayoutParams
		// must be non-null. The height spec passes through unchanged.
		super.onMeasure(MeasureSpec.makeMeasureSpec(getLayoutParams().width, MeasureSpec.EXACTLY), heightMeasureSpec);
	}

	@Override
	public void setGraphData(InfoGraphData graphData) {
		super.setGraphData(graphData);

		// Adjust the size of the window
		int w = getLayoutParams().width;
		// Use data length for adjusting window size
		InfoGraphSeries infoGraphSeries = graphData.getKeyMap().get(0);
		int numPoints = infoGraphSeries.getPoints().length;
		// Allows 16 pixels per point of series 0; 50 points need 800. The width only grows, never
		// shrinks below its current layout value.
		int wc = numPoints * 16;
		if (wc > w) w = wc;

		getLayoutParams().width = w;
		requestLayout();

	}

}
