/*
 * Draws the graph data's series as consecutive ring segments, each sweeping normalizedValue × 360
 * degrees clockwise from angle 0 in its own colour. onDraw copies the padding into fields that
 * drawCurve and drawHighlightCurve read to place their arcs, so those helpers rely on onDraw
 * having run first. While a touch is active, the segment whose angle range holds the touch is
 * redrawn as a half-alpha band just outside the ring and passed to the listener. With no active
 * touch, the listener is told to clear its response. getAngle turns the touch point into a 0–360
 * degree angle around the ring's centre for that test.
 */
package com.selmetor.report.framework.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.selmetor.report.framework.android.R;
import com.selmetor.report.framework.android.data.InfoGraphSeries;

import java.util.Collection;
import java.util.TreeMap;

public class DoughnutGraphView extends GraphView {
  private Paint paint;
  /**
   * Centre of the square drawing area, recomputed on each draw and used as the origin of the touch
   * angle test.
   */
  private Point center;
  /**
   * Shared by both draw helpers; each call resets the path and overwrites the rectangle before
   * use.
   */
  private Path path;
  private RectF rectF;
  private static final int STARTING_ANGLE = 0;
  /**
   * Inset in pixels of the inner arc's bounds, read from dngthickness with a default of 80; with
   * the outer inset of 20 the default ring band is 60 px wide.
   */
  private float thickness = 0;

  /**
   * Cached by onDraw so the draw helpers can read the current padding without taking it as
   * arguments.
   */
  private int paddingLeft;
  private int paddingRight;
  private int paddingTop;
  private int paddingBottom;

  public DoughnutGraphView(final Context context) {
    super(context);
    center = new Point();
    init(null, 0);
  }

  public DoughnutGraphView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    center = new Point();
    init(attrs, 0);
  }

  public DoughnutGraphView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    center = new Point();
    init(attrs, defStyle);
  }

  private void init(final AttributeSet attrs, final int defStyle) {
    // Load attributes
    final TypedArray ta =
        getContext().obtainStyledAttributes(attrs, R.styleable.DoughnutGraphView, defStyle, 0);
    // Read with getFloat, so the value is a plain pixel count and is not scaled for screen
    // density.
    thickness = ta.getFloat(R.styleable.DoughnutGraphView_dngthickness, 80f);
    ta.recycle();
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(Color.RED);
    path = new Path();
    rectF = new RectF();
    invalidateData();
  }

  @Override
  public void invalidateData() {}

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    paddingLeft = getPaddingLeft();
    paddingTop = getPaddingTop();
    paddingRight = getPaddingRight();
    paddingBottom = getPaddingBottom();

    final int contentWidth = getWidth() - paddingLeft - paddingRight;
    final int contentHeight = getHeight() - paddingTop - paddingBottom;
    // The ring fits the shorter content side; for example, a 300 × 200 content area with no
    // padding gives circleSize 200 and a centre at (100, 100).
    final int circleSize = Math.min(contentWidth, contentHeight);
    float startAngle = STARTING_ANGLE;
    if (getGraphData() != null) {
      final TreeMap<Integer, InfoGraphSeries> seriesMap = getGraphData().getKeyMap();
      if (seriesMap != null) {
        final Collection<InfoGraphSeries> seriesList = seriesMap.values();
        if (seriesList != null && seriesList.size() != 0) {
          center.x = paddingLeft + circleSize / 2;
          center.y = paddingTop + circleSize / 2;
          final Resources res = getContext().getResources();
          for (final InfoGraphSeries data : seriesList) {
            // A single series with a zero value gets a 1px outline of the full ring; the paint
            // returns to FILL style afterwards.
            if (seriesList.size() == 1 && data.numericValue == 0) {
              paint.setStrokeWidth(1);
              paint.setStyle(Paint.Style.STROKE);
              drawCurve(canvas, circleSize, 0, 359.999f);
              paint.setStyle(Paint.Style.FILL);
            }

            paint.setColor(res.getColor(data.colorResourceId));
            paint.setAlpha(255);
            // For example, normalizedValue 0.25 gives a 90 degree sweep.
            final Float sweepAngle = data.normalizedValue * 360;
            // An exact full turn becomes 359.999 degrees, the same value the outline case uses, so
            // the arcs are never asked for a whole 360 degree sweep.
            final float degAngle =
                360f == sweepAngle.floatValue() ? 359.999f : sweepAngle.floatValue();
            drawCurve(canvas, circleSize, startAngle, degAngle);
            if (showCursor) {
              // The test uses the angle alone, so any touch in a segment's direction matches,
              // whatever its distance from the centre; it compares with the unclamped sweepAngle.
              final double tapAngle = getAngle(center, touchPoint);
              if (startAngle <= tapAngle && tapAngle <= startAngle + sweepAngle) {
                paint.setAlpha(128);
                drawHighlightCurve(canvas, circleSize, startAngle, degAngle);
                if (responseListener != null) {
                  responseListener.seriesHighlighted(data);
                }
              }
            }
            // Segments follow one another; with values 0.25 and 0.5 the second starts at 90
            // degrees and ends at 270.
            startAngle += sweepAngle;
          }
          // The clear is sent only when no touch is active, so a highlighted series stays reported
          // until the finger lifts.
          if (!showCursor && responseListener != null) {
            responseListener.clearResponse();
          }
        }
      }
    }
  }

  /**
   * Builds a closed band by tracing the outer arc forward and then the inner arc backward from the
   * end angle to the start; arcTo joins the two with straight lines at each end. Both bounds are
   * inset from the top-left padding and from circleSize on the right and bottom.
   */
  private void drawCurve(final Canvas canvas, final int circleSize, final float startAngle,
      final float sweepAngle) {
    path.reset();
    rectF.set(paddingLeft + 20, paddingTop + 20, circleSize - 20, circleSize - 20);
    path.arcTo(rectF, startAngle, sweepAngle);
    rectF.set(paddingLeft + thickness, paddingTop + thickness, circleSize - thickness, circleSize
        - thickness);
    path.arcTo(rectF, sweepAngle + startAngle, -sweepAngle);
    canvas.drawPath(path, paint);
  }

  /**
   * The outer arc sits on the bounds with no inset and the inner arc is inset 18, so this band
   * lies just outside the normal segment, which starts at an inset of 20.
   */
  private void drawHighlightCurve(final Canvas canvas, final int circleSize, final float startAngle,
      final float sweepAngle) {
    rectF.set(paddingLeft, paddingTop, circleSize, circleSize);
    path.reset();
    path.arcTo(rectF, startAngle, sweepAngle);
    rectF.set(paddingLeft + 18, paddingTop + 18, circleSize - 18, circleSize - 18);
    path.arcTo(rectF, sweepAngle + startAngle, -sweepAngle);
    canvas.drawPath(path, paint);
  }

  public double getDistance(final Point p1, final Point p2) {
    final double A = p1.x - p2.x;
    final double B = p1.y - p2.y;
    final double C = Math.sqrt(A * A + B * B);
    return C;
  }

  /**
   * Returns the direction from p1 to p2 in degrees, shifted from atan2's −180..180 range into
   * 0..360; coincident points give 0. Because screen y grows downward, a touch straight below the
   * centre gives 90, matching the clockwise sweep of the canvas arcs.
   */
  public double getAngle(final Point p1, final Point p2) {
    final double tem_len = getDistance(p1, p2);
    double angle;
    if (tem_len == 0) {
      angle = 0;
    } else {
      final double rad = Math.atan2(p2.y - p1.y, p2.x - p1.x);
      angle = Math.toDegrees(rad);
      if (angle < 0) {
        angle += 360;
      }
    }
    return angle;
  }

}
