package com.selmetor.engine.framework.android.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.ui.FormComponentAdapter;

/**
 * Base form component view holder.  All sub-type holders should override this.
 */
public class AbstractFormComponentHolder {
    protected String filePath = "";


    /**
     * Subclasses should inflate with attachToRoot false, because list views attach the returned
     * view themselves.
     */
    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        // Do not set the attach to root to true if this view holder
        // may be used for a list.
        return new Space(inflater.getContext());
    }

    public void setupViewHolder(int position, View v, FormComponentAdapter adapter) {
        //
        // Base form component nothing to do.
        //
    }

    /**
     * Override this method to write code to assign values to the component.
     * Android re-uses the view holder to update a new view.
     */
    public void assignValues(int position, FormComponentAdapter adapter, ViewGroup parent) {
        //
        // Base form component nothing to do.
        //
    }

    public void computeDependencies(FormComponent component, FormComponentAdapter adapter) {
        //
        // Base class. Do nothing.
        //
    }

    public void loadLargeBitmaps() {

        //
        // Base class. Do nothing.
        //
    }

    public void clearLargeBitmaps() {

        //
        // Base class. Do nothing.
        //
    }

    public void restoreLargeBitmaps() {
        //
        // Base class. Do nothing.
        //
    }
}
