/*
 * Binds one text-input form component to an editable row in a form editor list. inflate creates
 * the popups and adapters once per holder. setupViewHolder finds the row's views and refills both
 * adapters with every style and alignment value. assignValues then loads the model's hint, id
 * label, style and alignment into the views and wires the listeners that write edits back. The
 * calls must come in that order, since each one uses fields set by the one before it. Text edits
 * reach the model's hint through HintTextWatcher, style picks go through MyStyleListener and
 * alignment picks through MyAlignmentListener. updateComponent copies the current text into the
 * hint on demand.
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
import com.selmetor.engine.framework.android.model.TextAlignmentType;
import com.selmetor.engine.framework.android.model.TextInputFormComponent;
import com.selmetor.engine.framework.android.model.TextStyleType;
import com.selmetor.views.DragableAdapter;

public class TextInputFormEditComponentHolder extends FormEditComponentViewHolder
{
    private EditText textView;
    private TextView idLabel;
    private ListPopupWindow stylePopup;
    private View textTypeBtn;
    private Button textAlignBtn;
    private HintTextWatcher textWatcher;
    private TextTypeArrayAdapter typeAdapter;
    private ListPopupWindow alignPopup;
    private TextAlignmentArrayAdapter alignAdapter;
    private Context context;

    
    public TextInputFormEditComponentHolder()
    {
    }

    @Override
	public View inflate(LayoutInflater inflater, ViewGroup rootView)
    {  	
    	context = inflater.getContext();
    	// Made once per holder, so later rebinds reuse the same style and alignment popups and
    	// only swap their adapters' contents and listeners.
    	stylePopup = new ListPopupWindow(context);
    	
    	typeAdapter = new TextTypeArrayAdapter(context, 0);


    	alignPopup = new ListPopupWindow(context);
    	
    	alignAdapter = new TextAlignmentArrayAdapter(context, 0);

    	
    	return inflater.inflate(R.layout.form_component_edit_textinput, rootView, false);
    }

    @Override
    public void setupViewHolder(int position, View rowView, FormEditComponentAdapter adapter)
    {
    	super.setupViewHolder(position, rowView, adapter);
    	
    	TextInputFormComponent model = (TextInputFormComponent) adapter.getItem(position);
    	// assignValues sets this watcher's view and data again before it attaches it, so the
    	// values given here are not the ones it ends up using.
    	textWatcher = new HintTextWatcher(model, textView);
    	
    	
    	// get views        
        textView = (EditText) rowView.findViewById( R.id.form_component_textinput_edit );     
        idLabel = (TextView) rowView.findViewById( R.id.form_component_edit_id );
        
        
        
        // init context menu views
        textTypeBtn = rowView.findViewById(R.id.context_menu_text_type );
        textAlignBtn = (Button) rowView.findViewById(R.id.context_menu_alignment );
        
        // Clearing first stops the lists from gaining duplicate entries when the same holder is
        // set up again.
        typeAdapter.clear();
    	typeAdapter.addAll( TextStyleType.values() );
    	stylePopup.setAdapter(typeAdapter);
    	
        alignAdapter.clear();
    	alignAdapter.addAll( TextAlignmentType.values() ); 
    	alignPopup.setAdapter(alignAdapter);        
    }    

    @Override
	public FormComponent updateComponent(FormComponent item) 
	{
		// Overwrites the model's hint with whatever the field shows, and returns the same item it
		// was given after changing it.
		String text = textView.getText().toString();
		TextInputFormComponent ch = (TextInputFormComponent)item;
		ch.setHint(text);
		
		return item;
	}	
    
    
    @Override
	public void assignValues(int position, DragableAdapter<FormComponent> adapter, ViewGroup rootView)
    {
    	super.assignValues(position, adapter, rootView);
    	
        // Detached before setText below, so loading the model's hint into the field does not fire
        // the watcher and write back during rebinding; it is attached again afterwards.
        textView.removeTextChangedListener(textWatcher);
        
    	// populate the views
        textWatcher.view = textView;
        TextInputFormComponent model = (TextInputFormComponent)adapter.getItem(position);
        textWatcher.data = model;
        

        // New listeners on each bind hold this row's model, so choices made in a reused popup
        // reach the component currently shown.
        MyStyleListener popupListener = new MyStyleListener(typeAdapter, model, textView, stylePopup);
        stylePopup.setOnItemClickListener(popupListener); 
        
        MyAlignmentListener alignPopupListener = new MyAlignmentListener(alignAdapter, model, textView, alignPopup);
        alignPopup.setOnItemClickListener(alignPopupListener); 
        
        
        String name = model.getId();
        String parentName = model.getParentId();
        // Shows the label as parentId.id; for example, parent "form1" and id "name" give
        // "form1.name", and a null part prints as "null".
        idLabel.setText(parentName + "." +name);
        textView.setText( model.getHint() );
        
        textView.setOnFocusChangeListener(focusListener);
        textView.addTextChangedListener(textWatcher);
        
        
        // The model stores the style as a serial id. It is mapped back to a style type, whose
        // styleId sets the field's appearance and whose short label goes on the style button.
        TextStyleType type = TextStyleType.getStyleBySerialId(model.getTextStyle());
        textView.setTextAppearance(context, type.styleId);
        popupListener.setViewState(type, (TextView)textTypeBtn);
        
        // Only for DISPLAY4, DISPLAY3 and DISPLAY2 does the field get "..." as its placeholder;
        // other styles leave the view's hint as it is.
        if (type.equals(TextStyleType.DISPLAY4) || 
        		type.equals(TextStyleType.DISPLAY3) ||
        		type.equals(TextStyleType.DISPLAY2))
        {
        	textView.setHint("...");
        }

        textTypeBtn.setOnClickListener(popupListener.getButtonClickListener());

        textAlignBtn.setOnClickListener(alignPopupListener.getButtonClickListener());
        
        // Alignment is also stored as a serial id and mapped back to a gravity for the field and
        // an icon for the button.
        TextAlignmentType align = TextAlignmentType.getAlignmentId(model.getTextAlignment());
        textView.setGravity(align.gravity);
        
        alignPopupListener.setImageState(align, textAlignBtn);
    }


    /**
     * Copies the field's text into the model's hint both before and after each change:
     * beforeTextChanged stores the old text, and afterTextChanged then replaces it with the new
     * text.
     */
    private final class HintTextWatcher extends ItemTextWatcher<TextInputFormComponent>
    {    	
		public HintTextWatcher(TextInputFormComponent data, View view)
		{
			super(data, view);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
			data.setHint(String.valueOf(s.toString()));
		}    	
		
		@Override
		public void afterTextChanged(Editable s)
		{
			data.setHint(String.valueOf(s.toString()));
		}    
    }

    /**
     * Stores the chosen style's serial id, then reads it back to decide, as assignValues does,
     * whether the target field gets the "..." placeholder.
     */
    private final class MyStyleListener extends TextStyleSelectionListener<TextInputFormComponent>
	{	
		public MyStyleListener(TextTypeArrayAdapter adapter, TextInputFormComponent data, TextView targetView, ListPopupWindow popUp)
		{
			super(adapter, data, targetView, popUp);
		}

		@Override
		public void setStyle(TextInputFormComponent data, TextStyleType type)
		{
			data.setTextStyle(type.styleSerialId);
			
			TextStyleType style = TextStyleType.getStyleBySerialId(data.getTextStyle());
	        if (style.equals(TextStyleType.DISPLAY4) || 
	        		style.equals(TextStyleType.DISPLAY3) ||
	        		style.equals(TextStyleType.DISPLAY2))
	        {        		
	        	targetView.setHint("...");
	        }
		}
	}
    
    /**
     * Stores only the alignment's serial id; the base listener has already updated the field's
     * gravity and the button's icon.
     */
    private final class MyAlignmentListener extends TextAlignmentSelectionListener<TextInputFormComponent>
	{	
		public MyAlignmentListener(TextAlignmentArrayAdapter adapter, TextInputFormComponent data, TextView targetView, ListPopupWindow popUp)
		{
			super(adapter, data, targetView, popUp);
		}

		@Override
		public void setStyle(TextInputFormComponent data, TextAlignmentType type)
		{
			data.setTextAlignment(type.gravitySerialId);
		}
	}
    
}
