package com.selmetor.views;

import android.view.View;
import android.widget.BaseAdapter;

import com.selmetor.management.library.content.ComponentSectionObserver;
import com.selmetor.management.library.content.ListItemDragCallback;
import com.selmetor.management.library.content.ListItemDragStarter;

public abstract class DragableAdapter<DATA> extends BaseAdapter implements ListItemDragCallback, ListItemDragStarter.OnDragStarterCallback {

    /**
     * Observer for the section that this adapter's data belongs to.
     */
    public abstract ComponentSectionObserver<DATA> getComponentSectionObserver();

    public abstract String getDataType();

    @Override
    public abstract DATA getItem(int position);

    public abstract int getControlViewId();

    /**
     * The dragged item is hidden while it is carried, and dragEnded shows it again.
     */
    @Override
    public void dragStarted(View selectedItem) {
        selectedItem.setVisibility(View.GONE);
    }

    /**
     * Called when the drag operation ends. Activity can resume for the list and item view.
     *
     * @param selectedItem The item clicked to initiate the drag.
     */
    @Override
    public void dragEnded(View selectedItem) {
        if (selectedItem != null)
        {
            selectedItem.setVisibility(View.VISIBLE);
        }
    }

}
