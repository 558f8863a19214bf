/*
 * Base holder for form-component rows: it keeps the adapter passed to setupViewHolder, inflates an
 * empty Space, returns components unchanged from updateComponent and does nothing in its bitmap
 * hooks, so unknown component types still get a placeholder view. Type-specific holders must
 * extend it, since getView casts each created holder to this class.
 */
package com.selmetor.engine.framework.android.editors;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.management.library.content.MutableViewHolder;

public class FormEditComponentViewHolder extends MutableViewHolder<FormComponent> {

    protected FormEditComponentAdapter adapter;

    protected String filePath = "";

    public void setupViewHolder(int position, View convertView, FormEditComponentAdapter adapter) {
        super.setupViewHolder(position, convertView, adapter);
        this.adapter = adapter;
    }

    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        return new Space(inflater.getContext());
    }

    public FormComponent updateComponent(FormComponent component) {
        return component;
    }

    public void loadLargeBitmaps() {

    }

    public void clearLargeBitmaps() {

    }

    public void restoreLargeBitmaps(){

    }
}
