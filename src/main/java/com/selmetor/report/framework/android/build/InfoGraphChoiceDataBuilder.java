package com.selmetor.report.framework.android.build;

import android.database.Cursor;
import android.text.TextUtils;

import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.api.model.Text;
import com.selmetor.report.framework.ColorSchemer;
import com.selmetor.report.framework.android.R;
import com.selmetor.report.framework.android.data.InfoGraphData;

import java.util.HashMap;
import java.util.List;

/**
 * To assist on data setup for choice step information. Its work involves
 * counting the responses per choice option and categorizing the result
 * by the number of options.
 */
public class InfoGraphChoiceDataBuilder extends ReportStepDataBuilder {

	/** Determine the category the supposed data series is being mapped **/
	private int size;
	
	/**
	 * Pattern for the store key: three parts joined by dots.
	 */
	private static final String KEY_FORMAT = "{0}.{1}.{2}";
	
	@Override
	public void setReportSetting() {
		//no settings involved as this non-time stamp based
	}
	
	/**
	 * Returns without creating data when a prerequisite is missing, so the later steps must cope
	 * with null data. No choices gives a single "no data" series.
	 */
	@Override
	public void loadDataFromStore() {
		
		if (this.queryProvider == null || step == null
				|| TextUtils.isEmpty(workId) || TextUtils.isEmpty(flowId)) {
			return;
		}
		
		this.data = new InfoGraphData();
		final ChoiceStep choiceStep = (ChoiceStep) step;
		
		final List<Text> choices = choiceStep.getChoices();
		
		// setTypeInformation picks the chart category from this value.
		this.size = choices.size(); //keep since will be used in setting the type
		
		if (this.size == 0) {
			final String noDataStr = this.context.getString(R.string.no_data_available);
			this.data.put(0, noDataStr, 0, R.color.blue_nv);
		} else {
			final Cursor cursor = retrieveCursor(KEY_FORMAT, "selection");
			
			processCursor(choices, cursor);
			
			closeCursor(cursor);
		}
	}

	protected void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Every option is first set to zero, so options without responses still show. The first column
	 * is the choice id and the second is its count; ids that are not among the choices are
	 * skipped.
	 */
	protected void processCursor(final List<Text> choices, final Cursor cursor) {
		int choiceCount;
		String choiceId;
		boolean hasRows = cursor.moveToFirst();
		
		if (hasRows) {
			final HashMap<String, Integer> cMap = new HashMap<String, Integer>(size);
			// The colours repeat once a set has more choices than its palette has colours.
			final int[] colors = ColorSchemer.getColorsForSetSized(size);
			
			initializeAllOptionsToZero(choices, cMap, colors);
			
			do {
				choiceId = cursor.getString(0);
				choiceCount = cursor.getInt(1);
				
				if (cMap.containsKey(choiceId)) {
					final int integer = cMap.get(choiceId);
					this.data.put(integer, choices.get(integer).getValue()
							, choiceCount, colors[integer % colors.length]);
				}
				
			} while(cursor.moveToNext());
		} else {
			String noDataStr = this.context.getString(R.string.no_data_available);
			this.data.put(0, noDataStr, 0, R.color.blue_nv);
		}
	}
	
	/**
	 * Small and large sets are scaled by the total, medium sets by the largest value. A size of
	 * 100 or more sets no type and is not scaled.
	 */
	@Override
	public void setTypeInformation() {
		if (size < 4) {
			this.data.setType("SmallSizedSet");
			final int values = this.data.getSumOfValues();
			this.data.normalizeSeries(values);
		} else if (size < 7) {
			this.data.setType("MediumSizedSet");
			final int value = this.data.seriesMaxNumericValue();
			this.data.normalizeSeries(value);
		} else if (size < 100) {
			this.data.setType("LargeSizedSet");
			final int values = this.data.getSumOfValues();
			this.data.normalizeSeries(values);
		}
		
		this.data.setTypeText("Response(s)");
	}
	
	@Override
	public void setDisplayText() {
		this.data.setTitle(((ChoiceStep) this.step).getQuestion());
	}
	
	/**
	 * Maps each choice id to its list position, which is also its series index and colour index.
	 */
	protected void initializeAllOptionsToZero(final List<Text> choices, 
			final HashMap<String, Integer> cMap
			, final int[] colors) {
	
		int i = 0;
		String legend;
		
		for (Text text : choices) {
			legend = text.getValue();
			
			cMap.put(text.getId(), i);
			this.data.put(i, legend, 0, colors[i % colors.length]);
			
			i++;
		}
		
	}
}
