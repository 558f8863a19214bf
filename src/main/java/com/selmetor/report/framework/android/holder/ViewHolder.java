package com.selmetor.report.framework.android.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Builds a reusable view for a model type T and fills it with data.
 */
public interface ViewHolder<T> {
	
	/**
	 * Method for filling the inflated view with data.
	 * @param viewModel
	 * @param inflatedView
	 * @param inflater 
	 */
	public void setViewData(T viewModel, View inflatedView, LayoutInflater inflater); 
	
	/**
	 * This method is responsible for getting a inflated view for the ViewHolder. 
	 */
	public View getView(LayoutInflater inflater, ViewGroup parent); 
	
	/**
	 * This method is used to verify the input view, and return true if the referenced view can be used with this viewholder. 
	 * Exception handling or false is up to the implementation of the method. 
	 * @param view
	 */
	public boolean isCorrectView(View view); 
}
