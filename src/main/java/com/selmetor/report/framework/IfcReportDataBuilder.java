package com.selmetor.report.framework;

import android.content.Context;

import com.selmetor.management.library.IfcQueryProvider;

/**
 * Interface to place data builder contract
 *
 * @param <IN> input type
 * @param <OUT> output type
 */
public interface IfcReportDataBuilder<IN,OUT> {

	/**
	 * String values passed in by the caller before loading.
	 */
	public void setParams(String... pararms);
	
	/**
	 * Reads raw data through the query provider; needs the context, query provider and item set
	 * first.
	 */
	public void loadDataFromStore();
	
	/**
	 * Set display data
	 */
	public void setDisplayText();
	
	/**
	 * To assign report data information. This is to let the viewer know
	 * how to layout the data
	 */
	public void setTypeInformation();
	
	/**
	 * Loads stored display settings; some builders create their data here, so call it before
	 * loadDataFromStore.
	 */
	public void setReportSetting();
	
	/**
	 * Input the context from which this builder gets executed
	 * 
	 * @param cxt context owning this builder instance
	 */
	public void setContext(Context cxt);
	
	/**
	 * To get the final data builder' state of the complete build process
	 *
	 * @return built data
	 */
	public OUT getResult();

    /**
     * Source of cursors for loadDataFromStore; when it is null, builders return without loading
     * anything.
     */
    public void setQueryProvider(IfcQueryProvider queryProvider);
	
	/**
	 * To track the input element for which the reporting data is built.
	 * 
	 * @param input step being processed by the builder instance
	 */
	public void setItem(IN input);
}
