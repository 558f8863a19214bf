package com.selmetor.engine.framework.android.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The interface for interacting with the generated content during a presentation
 */
public interface IfcViewHolder<DATA, ADAPTER, CONTEXT> {
    /**
     * Implementing classes will be responsible for providing the view to be displayed for the
     * data passed in.
     * @param current
     * @param inflater
     * @param parent
     * @return a new view to be displayed
     */
    View initViewHolder(DATA current, LayoutInflater inflater, ViewGroup parent);

    /**
     * Allow implementation classes to initialize the view only one time and set objects on the
     * view.
     * @param v
     * @param data
     */
    void setupViewHolder(View v, DATA data);

    /**
     * Assign values to the view that was previously generated in
     * {@link #initViewHolder(Object, android.view.LayoutInflater, android.view.ViewGroup)}. This should
     * only be applied to views that have changing values.
     * @param adapter
     * @param current
     * @param context
     * @param v
     */
    void assignValues(ADAPTER adapter, DATA current, CONTEXT context, View v);

    /**
     * Returns true when convertView cannot be reused for current and a new view must be inflated.
     */
    boolean needsInitialization(View convertView, DATA current);
}
