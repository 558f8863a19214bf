package com.selmetor.views;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.GridLayout;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeMap;

/**
 * A view map that can be scrolled.
 * Provides mechanism for determining when view is scrolled off.
 */
abstract public class ScrollableViewMap<IDTYPE> implements ScrollviewCallbacks {

    // Map of IDTYPE to Views that are part of this map.
    protected TreeMap<IDTYPE, DatedView> viewMap = new TreeMap<>();

    // A pointer to the grid to hold the state map.
    protected final GridLayout grid;

    // Adapter supplying the views of this map.
    protected GridAdapter<IDTYPE> adapter;
    // The position in the data now being activated
    protected IDTYPE activatedPosition;

    // Data start index
    protected short dataStartIndex = 0;
    // Data end index
    protected short dataEndIndex = 0;

    // Insert at start of set.
    protected boolean insertAtStart = false;

    /**
     * The handler binds to the looper of the thread that creates this object, so the object must
     * be created on a thread with a looper, such as the main thread.
     */
    private Handler viewReleaseHandler = new Handler();
    private Runnable viewReleaseRunnable = new Runnable() {
        @Override
        public void run() {
            handleBitmapsBasedVisibility();
        }
    };


    public ScrollableViewMap(GridLayout grid) {
        // The view map goes directly to the grid to be used.
        this.grid = grid;
    }

    /**
     * Restart the delay to request a view release.
     */
    public void requestViewRelease() {
        viewReleaseHandler.removeCallbacks(viewReleaseRunnable);
        viewReleaseHandler.postDelayed(viewReleaseRunnable, 200L);
    }
    /**
     * Restart the delay to request a view release.
     */
    public void requestViewReleaseAfterLong() {
        viewReleaseHandler.removeCallbacks(viewReleaseRunnable);
        viewReleaseHandler.postDelayed(viewReleaseRunnable, 340L);
    }

    /**
     * Check identifier if already exists
     * @param id to check
     * @return true if id exists in map
     */
    public boolean containsKey(IDTYPE id) {
        return viewMap.containsKey(id);
    }

    /**
     * Put a new item into the view map
     * @param key to put view in
     * @param newView to put in key location
     */
    public void put(IDTYPE key, View newView) {
        DatedView datedView = new DatedView();
        datedView.view = newView;
        viewMap.put(key, datedView);
    }

    /**
     * Get a view mapped from the view map
     * @param key to look for
     * @return view location
     */
    public View get(IDTYPE key) {
        DatedView datedView =  viewMap.get(key);
        return datedView == null ? null : datedView.view;
    }

    /**
     * Get the view held by the given entry, to be converted.
     * @param oldView the stored entry, may be null
     * @return the stored view, or null if there is none
     */
    public View getViewToConvert(DatedView oldView) {
        return oldView == null ? null : oldView.view;
    }

    /**
     * Set the selected item, this may correspond to an entry in the data.
     * @param id The grid id to select
     */
    protected void setSelectedItem(IDTYPE id) {
        DatedView datedView = viewMap.get(id);
        if ((datedView != null) && (datedView.view != null)) {
            datedView.view.setSelected(true);
        }
    }

    public void reachedScrollTop() {}

    public void reachedScrollEnd() {}

    public abstract Rect getScrollBounds();

    /**
     * Load or release bitmaps based on the current visibility of each view.
     */
    public void handleBitmapsBasedVisibility() {

        Rect scrollBounds = getScrollBounds();

        Set<IDTYPE> keySet = viewMap.keySet();
        // Iterates over a copy of the keys, so changes to the map during the pass do not break the
        // iteration.
        Object[] keyArray = keySet.toArray();

        for (Object key : keyArray) {
            DatedView datedView = viewMap.get(key);
            handleBitmapsVisibility(scrollBounds, datedView.view);
        }
    }

    public void handleBitmapsVisibility(Rect scrollBounds, View view) {
        boolean localVisibleRect = isViewVisible(scrollBounds, view);
        if (!localVisibleRect) {
            adapter.clearLargeBitmaps(view);
        } else {
            adapter.restoreLargeBitmaps(view);
        }
    }

    public void loadBitmapsIfVisible(Rect scrollBounds, View view) {
        boolean localVisibleRect = isViewVisible(scrollBounds, view);
        if (localVisibleRect) {
            adapter.loadLargeBitmaps(view);
        }
    }

    /**
     * This passes scrollBounds to getLocalVisibleRect, which writes into it, so the rectangle
     * changes on every call in a loop.
     */
    public boolean isViewVisible(Rect scrollBounds, View view) {
        boolean localVisibleRect = view.getLocalVisibleRect(scrollBounds);
        return localVisibleRect;
    }

    /**
     * If relevant, create on click listener for the view.
     * An override can perform a preview, for example.
     * @param newView to set listener on
     * @param key of the new view
     * @return an on click listener if it is to be set, or null if not.
     */
    public View.OnClickListener getOnClickListener(View newView, IDTYPE key) {
        return null;
    }

    /**
     * Callback method to be invoked before updating the layout.
     * Can be used to ready the layout for updating.
     *
     * @return true if updating the layout is OK, false if update should be delayed or canceled.
     */
    public boolean onPreUpdateGrid() {
        return true;
    }

    public GridAdapter<IDTYPE> getAdapter() {
        return adapter;
    }

    public void setAdapter(GridAdapter<IDTYPE> adapter) {
        this.adapter = adapter;
    }

    public short getDataEndIndex() {
        return dataEndIndex;
    }

    public void setDataEndIndex(short dataEndIndex) {
        this.dataEndIndex = dataEndIndex;
    }

    /**
     * Removes both the map entry and its view in the grid; an unknown id does nothing.
     */
    public void removeItem(IDTYPE itemId) {
        DatedView view = viewMap.remove(itemId);
        if (view != null) {
            grid.removeView(view.view);
        }
    }

    public void unSelectAllViews() {
        Collection<DatedView> values = viewMap.values();
        for (DatedView dView : values) {
            dView.view.setSelected(false);
        }
    }

    public IDTYPE getActivatedPosition() {
        return activatedPosition;
    }

    public void setActivatedPosition(IDTYPE activatedPosition) {
        this.activatedPosition = activatedPosition;
    }

    /**
     * Wraps a view with the time it was created; entries compare oldest first, and any entry sorts
     * after a null one.
     */
    class DatedView implements Comparable<DatedView>{
        Date timestamp = new Date();
        View view;

        @Override
        public int compareTo(DatedView another) {
            int result = another == null ? 1 : timestamp.getTime() < another.timestamp.getTime() ? -1 :
                    timestamp.getTime() > another.timestamp.getTime() ? 1 : 0;
            return result;
        }
    }

    /**
     * Update the layout.
     */
    abstract void updateLayout();
}
