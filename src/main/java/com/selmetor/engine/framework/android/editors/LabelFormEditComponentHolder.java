/*
 * View holder for one editable label row in a form component list. inflate builds the style and
 * alignment popups and their adapters once per holder. setupViewHolder finds the row's views and
 * refills both adapters. assignValues binds a given LabelFormComponent each time the row is shown:
 * it detaches the text watcher, retargets it, sets text, style, hint and gravity, then reattaches
 * it. Popup choices reach the component through the two inner listeners, typing reaches it through
 * LabelTextWatcher, and updateComponent copies the field's current text into a component.
 */
package com.selmetor.engine.framework.android.editors;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.LabelFormComponent;
import com.selmetor.engine.framework.android.model.TextAlignmentType;
import com.selmetor.engine.framework.android.model.TextStyleType;
import com.selmetor.views.DragableAdapter;

public class LabelFormEditComponentHolder extends FormEditComponentViewHolder {
    private EditText textView;
    private LabelTextWatcher textWatcher;
    private TextView idLabel;
    
    private TextTypeArrayAdapter typeAdapter;
	private Button textAlignBtn;
	private ListPopupWindow alignPopup;
	private View textTypeBtn;
	private ListPopupWindow stylePopup;
	private TextAlignmentArrayAdapter alignAdapter;
	private Context context;
	
	@Override
	public View inflate(LayoutInflater inflater, ViewGroup parent) {
		// Kept for setTextAppearance in assignValues, which needs a Context.
		context = inflater.getContext();
		stylePopup = new ListPopupWindow(context);
		typeAdapter = new TextTypeArrayAdapter(context, 0);
		alignPopup = new ListPopupWindow(context);
		alignAdapter = new TextAlignmentArrayAdapter(context, 0);
		return inflater.inflate(R.layout.form_component_edit_label, parent, false);
	}	
	
	@Override
	public void setupViewHolder(int position,  View convertView, FormEditComponentAdapter adapter) {
	 	super.setupViewHolder(position, convertView, adapter);	
	 	LabelFormComponent lfc = (LabelFormComponent)adapter.getItem(position);
		// The view passed here is whatever textView held before the lookups below; assignValues
		// sets the watcher's view and data to the current field and item.
		textWatcher = new LabelTextWatcher(lfc, textView);
		
		textView = (EditText)convertView.findViewById(R.id.form_component_label_edit);
		idLabel = (TextView)convertView.findViewById(R.id.form_component_edit_id);
		textTypeBtn = convertView.findViewById(R.id.context_menu_text_type);
		textAlignBtn = (Button)convertView.findViewById(R.id.context_menu_alignment);
		  // Cleared before addAll so calling setup again on the same holder does not list each
		  // style or alignment twice.
		  typeAdapter.clear();
	      typeAdapter.addAll(TextStyleType.values());
	        stylePopup.setAdapter(typeAdapter);
	        alignAdapter.clear();
	        alignAdapter.addAll(TextAlignmentType.values());
	        alignPopup.setAdapter(alignAdapter);
	}

	@Override
	public FormComponent updateComponent(FormComponent comp) {
		String n = textView.getText().toString();
		((LabelFormComponent)comp).setLabel(n);	
		return comp;
	}	
	
	@Override
	public void assignValues(int position,  DragableAdapter<FormComponent> adapter, ViewGroup parent) {
		super.assignValues(position, adapter, parent);	
		// Detached before setText, so loading the item's label does not fire the watcher; it is
		// added back only after the text is set.
		textView.removeTextChangedListener(textWatcher);
		textWatcher.view = textView;

		LabelFormComponent item = (LabelFormComponent)adapter.getItem(position);
		textWatcher.data = item;

		// New listeners on every bind, so popup choices write to the item now shown rather than
		// one from an earlier position.
		MyStyleListener myStyleListener = new MyStyleListener(typeAdapter,item, textView, stylePopup);
	    stylePopup.setOnItemClickListener(myStyleListener);	        
        MyAlignmentListener myAlignmentListener = new MyAlignmentListener(alignAdapter,item,textView,alignPopup);
        alignPopup.setOnItemClickListener(myAlignmentListener);       
        String n = item.getId();
        String pId = item.getParentId();
        // Shows the id qualified by its parent, e.g. parent "3" and id "7" display as "3.7".
        idLabel.setText(pId+"."+n);

		textView.setText(item.getLabel());
		textView.setOnFocusChangeListener(focusListener);
		textView.addTextChangedListener(textWatcher);	
		// Only the DISPLAY2, DISPLAY3 and DISPLAY4 styles get the "..." hint.
		TextStyleType style = TextStyleType.getStyleBySerialId(item.getTextStyle());
		textView.setTextAppearance(context,style.styleId);
		if (style.equals(TextStyleType.DISPLAY4) || style.equals(TextStyleType.DISPLAY3) || style.equals(TextStyleType.DISPLAY2)) {
			textView.setHint("...");
		}		
        myStyleListener.setViewState(style, (TextView)textTypeBtn);
		textTypeBtn.setOnClickListener(myStyleListener.getButtonClickListener());
		textAlignBtn.setOnClickListener(myAlignmentListener.getButtonClickListener());
		// The stored alignment id is mapped to a gravity for the field and an icon state for the
		// alignment button.
		TextAlignmentType aType = TextAlignmentType.getAlignmentId(item.getTextAlignment());
		textView.setGravity(aType.gravity);
		myAlignmentListener.setImageState(aType, textAlignBtn);
	}
	
    private final class MyAlignmentListener extends TextAlignmentSelectionListener<LabelFormComponent> {

		public MyAlignmentListener(TextAlignmentArrayAdapter adapter, LabelFormComponent data, TextView targetView, ListPopupWindow popUp) {
			super(adapter, data, targetView, popUp);
		}

		@Override
		public void setStyle(LabelFormComponent data, TextAlignmentType item) {
			 // Stores the alignment's serial id, not the gravity value.
			 data.setTextAlignment(item.gravitySerialId);
			
		}
    }
    
    
    private final class MyStyleListener extends TextStyleSelectionListener<LabelFormComponent> {

		public MyStyleListener(TextTypeArrayAdapter adapter, LabelFormComponent data, TextView targetView, ListPopupWindow popUp) {
			super(adapter, data, targetView, popUp);
		}

		@Override
		public void setStyle(LabelFormComponent data, TextStyleType item) {
			 data.setTextStyle(item.styleSerialId);
		        // Reads the style back through its serial id to choose the hint, as assignValues
		        // does.
		        TextStyleType style = TextStyleType.getStyleBySerialId(data.getTextStyle());
		        if (style.equals(TextStyleType.DISPLAY4) || style.equals(TextStyleType.DISPLAY3) || style.equals(TextStyleType.DISPLAY2)) {
		        	targetView.setHint("...");
		        }		
			
		}
    }

	

    
	private final class LabelTextWatcher extends ItemTextWatcher<LabelFormComponent>  {
		
		public LabelTextWatcher(LabelFormComponent lbl, View v) {
			super(lbl, v);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// The old text is written here and the new text in afterTextChanged, so after an edit
			// the label holds the new text.
			data.setLabel(String.valueOf(s.toString()));

		}
 
		@Override
		public void afterTextChanged(Editable s) {
			data.setLabel(String.valueOf(s.toString()));
		}
	}
}
