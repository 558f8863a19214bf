package com.selmetor.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.GridLayout;

import com.selmetor.android.common.R;
import com.selmetor.management.library.SelmetorApplication;

public class VerticalScrollableViewMap<IDTYPE> extends ScrollableViewMap<IDTYPE> {
    /**
     * The default last index of data the adapter should hold. It's used to
     * calculate the dataEndIndex index.
     */
    public static final short DEF_WIN_SIZE;
    static {
        Context context = SelmetorApplication.getContext();
        // Phones load 3 items per window, every other device type loads 12.
        DEF_WIN_SIZE = (short) (context.getResources().getString(R.string.device_type).equals("phone") ? 3 : 12);
    }

    protected final VerticalObservableScrollView scrollView;

    protected final View scrollChild;

    public VerticalScrollableViewMap(VerticalObservableScrollView view, GridLayout grid) {
        super(grid);

        this.scrollView = view;

        if (this.scrollView != null) {
            this.scrollView.setCallbacks(this);
            this.scrollChild = view.getChildAt(0);
        }
        else {
            this.scrollChild = null;
        }

        dataEndIndex = DEF_WIN_SIZE;
    }


    @Override
    public void reachedScrollEnd() {
        final int itemCount = adapter.getCount();

        // The next window starts where the previous one ended and is capped at the adapter's item
        // count, so repeated scroll-end events stop growing once every item is shown.
        dataStartIndex = (short) Math.max(0, dataEndIndex);
        dataEndIndex = (short) Math.min(itemCount, dataEndIndex + DEF_WIN_SIZE);

        updateLayout();
        // Reset after the layout pass so a later updateLayout call starts again from index 0.
        dataStartIndex = 0;
    }

    /**
     * Puts views into grid view from current position (indeces dataStartIndex) to the data end.
     */
    @Override
    public void updateLayout() {
        if (this.adapter != null && onPreUpdateGrid()) {
            final int itemCount = this.adapter.getCount();
            final int gridWidth = this.grid.getWidth();
            final int columnWidth = gridWidth / this.grid.getColumnCount();
            final int start = Math.max(this.dataStartIndex, 0);
            // The loop runs at most dataEndIndex items past start, bounded by itemCount; adapter
            // positions are taken relative to start, so position 0 maps to index start.
            final int end = Math.min(this.dataEndIndex + start, itemCount + start);

            for (int i = start; i < end; i++) {
                final IDTYPE itemId = adapter.getGridItemId(i - start);
                DatedView datedView = viewMap.get(itemId);
                View viewToConvert = this.getViewToConvert(datedView);
                View newView = this.adapter.getView(i - start, viewToConvert, this.grid);


                // When inserting at the start every new view goes at the same index, which pushes
                // the earlier ones down; otherwise it goes at its adapter position, clamped to the
                // child count so addView never gets an out-of-range position.
                int position = this.insertAtStart ? start : Math.min(i - start, this.grid.getChildCount());

                // Create the layout params that define how the View will sit in the GridView
                GridLayout.LayoutParams params = getLayoutParams(columnWidth, newView);

                // Views already in the map are reused through getView and not added again, which
                // keeps each item id in the grid only once.
                boolean containsKey = viewMap.containsKey(itemId);
                if (!containsKey) {
                    this.grid.addView(newView, position, params);
                    this.put(itemId, newView);

                    final View.OnClickListener l = getOnClickListener(newView, itemId);
                    if(l == null) {
                        newView.setClickable(false);
                    }
                    else {
                        newView.setOnClickListener(l);
                    }
                }

                if(itemId.equals(activatedPosition)) {
                    setSelectedItem(itemId);
                }
            }

            requestViewReleaseAfterLong();
        }
    }

    @NonNull
    public GridLayout.LayoutParams getLayoutParams(int columnWidth, View newView) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        int rowSpan = adapter.getRowSpanForView(newView);
        params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, rowSpan);
        params.width = columnWidth;
        return params;
    }

    @Override
    public Rect getScrollBounds() {
        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);
        return scrollBounds;
    }

    @Override
    public void onScrollChanged() {
        // To detect when the scroll view has reached end,
        // we use the scrollview's scroll state and the container view height
        int scrollChildBottom = scrollChild.getScrollY() + scrollChild.getHeight();
        int scrollChildTop = scrollView.getScrollY() + scrollView.getHeight();
        int diff = scrollChildTop - scrollChildBottom;
        // A gap of 0 or 16 pixels between the two bottoms counts as the end of scrolling; any
        // other difference, including a larger overscroll, does not trigger loading.
        if (diff == 16 || diff == 0) {
            this.reachedScrollEnd();
        }

        requestViewRelease();
    }
}
