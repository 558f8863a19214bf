package com.selmetor.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.GridLayout;

import com.selmetor.android.common.R;
import com.selmetor.management.library.SelmetorApplication;

/**
 * Horizontally scrolling grid that adds adapter data one window at a time whenever the scroll view
 * reaches its end.
 */
public class HorizontalScrollableViewMap<IDTYPE> extends ScrollableViewMap<IDTYPE> {

    protected final HorizontalObservableScrollView scrollView;

    // Window size
    public static final short DEF_WIN_SIZE;
    static {
        Context context = SelmetorApplication.getContext();
        String deviceType = context.getResources().getString(R.string.device_type);

        // Smaller window for phones
        short dw = deviceType.equals("phone") ? (short) 2 : (short) 12;
        DEF_WIN_SIZE = dw;
    }


    protected final View scrollChild;

    public HorizontalScrollableViewMap(HorizontalObservableScrollView scrollView, GridLayout layout) {
        super(layout);
        this.scrollView = scrollView;
        this.scrollView.setCallbacks(this);
        this.dataEndIndex = DEF_WIN_SIZE;

        this.scrollChild = scrollView.getChildAt(0);

    }

    /**
     * Makes the next window start at the old end and grow by DEF_WIN_SIZE, capped at count. The
     * start is reset to 0 after the layout pass, so it only applies to that one pass.
     */
    @Override
    public void reachedScrollEnd() {
        int count = adapter.getCount();

        dataStartIndex = (short) Math.max(0, dataEndIndex);
        dataEndIndex = (short) Math.min(count, dataEndIndex + DEF_WIN_SIZE);
        updateLayout();
        dataStartIndex = 0;
    }



    /**
     * Update grid content with nearest adapter data.
     */
    @Override
    public void updateLayout() {
        if ((adapter == null) || !onPreUpdateGrid()) return;

        int count = adapter.getCount();

        int start = Math.max(dataStartIndex, 0);
        // Loops from start over at most dataEndIndex items; for example, with start 12, end 24 and
        // count 20, c runs from 12 to 31.
        int end = Math.min(dataEndIndex + start, count + start);

        for (int c = start; c < end; c++) {
            // Adapter positions are offset by start, so each pass reads adapter items from 0
            // upward.
            IDTYPE key = adapter.getGridItemId(c - start);

            DatedView oldView = viewMap.get(key);

            View convertView = getViewToConvert(oldView);

            View view = adapter.getView(c - start, convertView, grid);

            // Append at the index corresponding to data index, this makes sure we show the views neatly.
            int position = insertAtStart ? start : Math.min(c, grid.getChildCount());


            GridLayout.LayoutParams params = getLayoutParams(c);

            // A key that is already mapped keeps its existing view, so a repeated key adds nothing
            // to the grid.
            boolean containsKey = viewMap.containsKey(key);
            if (!containsKey) {
                // If they key doesn't exist in map... add a view
                grid.addView(view, position, params);
                put(key, view);

                // Set a click listener if one is provided.
                View.OnClickListener onClickListener = getOnClickListener(view, key);
                if (onClickListener == null) {
                    view.setClickable(false);
                } else {
                    view.setOnClickListener(onClickListener);
                }
            }
            if (key.equals(activatedPosition)) {
                setSelectedItem(key);
            }
        }

        // The longer delay gives newly added views time to lay out before they are checked for
        // visibility.
        requestViewReleaseAfterLong();
    }

    @NonNull
    public GridLayout.LayoutParams getLayoutParams(int c) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
        params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
        return params;
    }

    @Override
    public Rect getScrollBounds() {
        Rect rect = new Rect();
        scrollView.getHitRect(rect);
        return rect;
    }


    @Override
    public void onScrollChanged() {
        // If we are the end of the scroll view, then reload with most recently loaded data.
        int childSum = scrollChild.getScrollX() + scrollChild.getWidth();
        int parentSum = scrollView.getScrollX() + scrollView.getWidth();
        int diff = parentSum - childSum;
        // A difference of exactly 0 or 16px counts as the end of the scroll; any other gap does
        // not trigger loading.
        if ((diff == 16) || (diff == 0)) {
            reachedScrollEnd();
        }
        requestViewRelease();
    }


    /**
     * Set the boolean for if new data should be appended at the start of the grid.
     *
     * @param insertAtStart If true, the new data should be inserted at the start of the current grid content.
     */
    public void setInsertAtStart(boolean insertAtStart) {
        this.insertAtStart = insertAtStart;
    }



}
