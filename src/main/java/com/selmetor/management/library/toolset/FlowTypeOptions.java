/*
 * Holds the fixed list of selectable flow types. Each entry ties its name, description and icon
 * resources to the key stored as a work's flow type, and getPosition maps a key back to its list
 * position.
 */
package com.selmetor.management.library.toolset;

import com.selmetor.management.library.R;

import java.util.ArrayList;

/**
 * Defines the options for configuring a flow type.
 */
public final class FlowTypeOptions {
    /**
     * name and description are string resource ids, imageIcon is a drawable id, and workFlowType
     * is the key matched against stored values.
     */
    public static class FlowType { 
        public final int name; 
        public final int description;
        public final int imageIcon;
        public final String workFlowType;

        public FlowType(int name, int description, int drawable, String workFlowType) { 
            this.name = name; 
            this.description = description;
            this.imageIcon = drawable;
            this.workFlowType = workFlowType;
        } 
    }

    public static final ArrayList<FlowType> flowTypes = new ArrayList<FlowType>(); 
    
    static {
        flowTypes.add(new FlowType(R.string.plainflow, R.string.plainflow_desc, R.drawable.ic_action_flows_lt, "plain"));
        flowTypes.add(new FlowType(R.string.journal, R.string.journal_desc, R.drawable.ic_action_journal, "journal"));
        flowTypes.add(new FlowType(R.string.kiosk, R.string.kiosk_desc, R.drawable.ic_action_kiosk, "kiosk"));
    } 

	/**
	 * Find the flow type position using a given string.
	 */
	public static int getPosition(String flowType) {
		int retcode = 0;
		int index = 0;
		
		// Returns the first index whose key equals flowType, so "kiosk" gives 2; an unknown or
		// null key falls back to 0, the plain option.
		for (FlowType type : flowTypes) {
			boolean isIt = type.workFlowType.equals(flowType);
			if(isIt) return index;
			index++;
		}
		
		return retcode;
	}
	
}
