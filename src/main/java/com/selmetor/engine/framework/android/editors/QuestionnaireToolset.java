/*
 * Keeps a fixed, ordered catalogue of seven step tools. Each tool pairs a string resource for its
 * name and a drawable for its icon with the Step subclass it stands for. A static initializer
 * fills the public list, indexes each tool by its class in a private map, and builds a fallback
 * tool bound to the base Step class. getTool looks a class up in that map and returns the fallback
 * for any class not registered, so it never returns null, even for null input.
 */
package com.selmetor.engine.framework.android.editors;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.android.model.MultiChoiceStep;
import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.api.model.Step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QuestionnaireToolset
{

	/**
	 * Public and mutable; its order is the order in which ToolArrayAdapter adds tools when it
	 * shows all of them or filters them.
	 */
	public static final ArrayList<Tool> toolSet = new ArrayList<>(); 
	/**
	 * Lookup is by exact class, so a subclass of a registered step class is not matched and gets
	 * nullTool.
	 */
	private static final Map<Class<? extends Step>, Tool> toolStepMap = new HashMap<>();
	private static final Tool nullTool;
	static
	{
		toolSet.add(new Tool(	R.string.introduction_page,	R.drawable.ic_action_information_icon, InformationStep.class));
		toolSet.add(new Tool(	R.string.form,				R.drawable.ic_action_form_icon,		FormStep.class));
	    toolSet.add(new Tool(	R.string.multichoice,		R.drawable.ic_action_multiple_choice,	MultiChoiceStep.class));
	    toolSet.add(new Tool(	R.string.singlechoice,		R.drawable.ic_action_single_choice,	ChoiceStep.class));
		toolSet.add(new Tool(	R.string.textual_ans,		R.drawable.collections_view_as_list,QAStep.class));
	    toolSet.add(new Tool(	R.string.photo,				R.drawable.device_access_camera,	PhotoStep.class));
	    toolSet.add(new Tool(	R.string.confirmation,		R.drawable.ic_action_confirm_icon,	ConfirmStep.class));
	    
	    // Runs after all seven adds so every listed tool is indexed; a repeated class would
	    // replace the earlier entry.
	    for (Tool tool : toolSet)
	    	toolStepMap.put(tool.klass, tool);
	    
	    // Never added to toolSet, so it never shows in the tool list and serves only as getTool's
	    // fallback.
	    nullTool = new Tool(	R.string.tool,				R.drawable.btn_check_off_holo_light,	Step.class);
	}

	public static final Tool getTool(Class<? extends Step> klass)
	{
		Tool tool = toolStepMap.get(klass);
		if (tool == null)
			tool = nullTool;
		
		return tool;
	}
	
	
	public static class Tool
	{
		public final int name;
		public final int imageIcon;
		public final Class<? extends Step> klass;
		
		public Tool (int name, int icon, Class<? extends Step> klass)
		{
			this.name=name;
			this.imageIcon = icon;
			this.klass = klass;
		}
	}
	
	
	
}
