package com.selmetor.views;

import android.view.View;
import android.widget.ListAdapter;

/**
 * Adapter for a grid of views keyed by IDTYPE. Large bitmaps can be loaded, restored or cleared as
 * views enter or leave the screen.
 */
public interface GridAdapter<IDTYPE> extends ListAdapter {
    /**
     * Get the item id corresponding to the view at given position.
     * @param position The position of the view.
     * @return The id represented by the item at the give position.
     */
    IDTYPE getGridItemId(int position);

    /**
     * Get the number of grid spans a particular view will fill
     * @param view The view to ask about
     * @return The grid row span this view requires
     */
    int getRowSpanForView(View view);

    /**
     * If the view contains a large bitmap to be loaded, load it.
     * @param view The view to load.
     */
    void loadLargeBitmaps(View view);

    /**
     * Restore large bitmaps when view is scrolling onto the screen.
     * @param view The view to restore.
     */
    void restoreLargeBitmaps(View view);

    /**
     * Clear large bitmaps when a view is scrolled off the screen.
     * @param view The view to clear.
     */
    void clearLargeBitmaps(View view);
}
