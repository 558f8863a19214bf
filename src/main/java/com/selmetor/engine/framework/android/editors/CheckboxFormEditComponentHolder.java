/*
 * Edits one checkbox form component inside a list: inflate builds the row view and two popup
 * lists, setupViewHolder finds the child views and fills the popups with every text style and
 * alignment, and assignValues binds a given component to those views. Typed label text is written
 * into the component by a text watcher, and picking from the style or alignment popup stores that
 * choice on the component. The calls must run in that order, because each one reads fields that
 * the one before it set. updateComponent copies the current label text back into a component.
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
import com.selmetor.engine.framework.android.model.CheckboxFormComponent;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.TextAlignmentType;
import com.selmetor.engine.framework.android.model.TextStyleType;
import com.selmetor.views.DragableAdapter;

public class CheckboxFormEditComponentHolder extends
		FormEditComponentViewHolder {

	private ListPopupWindow stylePopup;
	private ListPopupWindow alignPopup;


	private TextView idLabel;
	private LabelTextWatcher textWatcher;

	private TextTypeArrayAdapter typeAdapter;
	private TextAlignmentArrayAdapter alignAdapter;
	private EditText textView;


	private Context context;
	private Button textAlignBtn;
	private View textTypeBtn;

	/**
	 * Creates the popups and their adapters once per holder. The context is kept for
	 * setTextAppearance in assignValues, and the row is inflated without attaching, so the caller
	 * adds it to the parent.
	 */
	@Override
	public View inflate(LayoutInflater inflater, ViewGroup parent) {
		context = inflater.getContext();
		stylePopup = new ListPopupWindow(context);
		typeAdapter = new TextTypeArrayAdapter(context, 0);
		alignPopup = new ListPopupWindow(context);
		alignAdapter = new TextAlignmentArrayAdapter(context, 0);
		return inflater.inflate(R.layout.form_component_edit_checkbox, parent,
				false);
	}

	@Override
	public void setupViewHolder(int position, View layout,
			FormEditComponentAdapter adapter) {
		super.setupViewHolder(position, layout, adapter);

		CheckboxFormComponent item = (CheckboxFormComponent) adapter
				.getItem(position);
		textView = (EditText) layout
				.findViewById(R.id.form_component_label_edit);
		// The watcher is only created here; it is attached to the field later, in assignValues.
		textWatcher = new LabelTextWatcher(item, textView);

		idLabel = (TextView) layout.findViewById(R.id.form_component_edit_id);
		textTypeBtn = layout.findViewById(R.id.context_menu_text_type);
		textAlignBtn = (Button) layout.findViewById(R.id.context_menu_alignment);

		// Clearing before addAll keeps a repeated setup from listing each style or alignment
		// twice.
		typeAdapter.clear();
		typeAdapter.addAll(TextStyleType.values());
		stylePopup.setAdapter(typeAdapter);
		
		alignAdapter.clear();
		alignAdapter.addAll(TextAlignmentType.values());
		alignPopup.setAdapter(alignAdapter);


	}

	/**
	 * The item must be a CheckboxFormComponent or the cast throws; the same object is changed and
	 * returned.
	 */
	@Override
	public FormComponent updateComponent(FormComponent item) {
		String text = textView.getText().toString();
		CheckboxFormComponent parsed = (CheckboxFormComponent) item;
		parsed.setLabel(text);
		return parsed;
	}

	@Override
	public void assignValues(int position,
			DragableAdapter<FormComponent> adapter, ViewGroup parent) {
		super.assignValues(position, adapter, parent);
		// The watcher stays detached while the field is refilled below, so setText does not write
		// a label into the previously bound component or back into the new one.
		textView.removeTextChangedListener(textWatcher);

		textWatcher.view = textView;

		CheckboxFormComponent item = (CheckboxFormComponent) adapter
				.getItem(position);
		textWatcher.data = item;
		
		// New listeners are built on every bind so that popup clicks change the component at this
		// position, not a recycled one.
		MyStyleListener sl = new MyStyleListener(typeAdapter, item,
				textView, stylePopup);
		stylePopup.setOnItemClickListener(sl);
		MyAlignmentListener al = new MyAlignmentListener(alignAdapter, item, textView, alignPopup);
		alignPopup.setOnItemClickListener(al);


		String id = item.getId();
		String pId = item.getParentId();

		// The label shows the parent id and the id joined by a dot, for example "3" and "7" give
		// "3.7".
		idLabel.setText(pId + "." + id);
		textView.setText(item.getLabel());

		textView.setOnFocusChangeListener(focusListener);
		textView.addTextChangedListener(textWatcher);

		TextStyleType styleType = TextStyleType.getStyleBySerialId(item
				.getTextStyle());
		textView.setTextAppearance(context, styleType.styleId);
		// The "..." hint is set only for DISPLAY2, DISPLAY3 and DISPLAY4; other styles leave the
		// hint as it was.
		if (styleType.equals(TextStyleType.DISPLAY4)
				|| styleType.equals(TextStyleType.DISPLAY3)
				|| styleType.equals(TextStyleType.DISPLAY2)) {
			textView.setHint("...");
		}

		sl.setViewState(styleType, (TextView) textTypeBtn);
		
		textTypeBtn.setOnClickListener(sl.getButtonClickListener());
		textAlignBtn.setOnClickListener(al.getButtonClickListener());

		
		// The stored alignment serial id is turned back into a type whose gravity is applied to
		// the field and whose state sets the alignment button.
		TextAlignmentType alignment = TextAlignmentType.getAlignmentId(item.getTextAlignment());
		textView.setGravity(alignment.gravity);
		al.setImageState(alignment, textAlignBtn);

	}



	/**
	 * Writes the label both before and after each edit; afterTextChanged runs last, so the
	 * component ends with the edited text.
	 */
	public final class LabelTextWatcher extends
			ItemTextWatcher<CheckboxFormComponent> {

		public LabelTextWatcher(CheckboxFormComponent checkboxFormComponent,
				View view) {
			super(checkboxFormComponent, view);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			this.data.setLabel(String.valueOf(s));
		}

		public void afterTextChanged(Editable s) {
			this.data.setLabel(String.valueOf(s.toString()));
		}
	}

	/**
	 * Stores the chosen style's serial id on the component, then reads it back to decide whether
	 * the "..." hint is needed.
	 */
	private final class MyStyleListener extends
			TextStyleSelectionListener<CheckboxFormComponent> {

		public MyStyleListener(TextTypeArrayAdapter adapter,
				CheckboxFormComponent data, TextView targetView,
				ListPopupWindow popUp) {
			super(adapter, data, targetView, popUp);
		}

		@Override
		public void setStyle(CheckboxFormComponent data, TextStyleType item) {
			data.setTextStyle(item.styleSerialId);
			TextStyleType styleType = TextStyleType.getStyleBySerialId(data
					.getTextStyle());
			if (styleType.equals(TextStyleType.DISPLAY4)
					|| styleType.equals(TextStyleType.DISPLAY3)
					|| styleType.equals(TextStyleType.DISPLAY2)) {
				targetView.setHint("...");
			}
		}

	}
	/**
	 * Stores only the chosen alignment's gravity serial id on the component.
	 */
	private final class MyAlignmentListener extends
	TextAlignmentSelectionListener<CheckboxFormComponent> {

		public MyAlignmentListener(TextAlignmentArrayAdapter adapter,
				CheckboxFormComponent data, TextView targetView,
				ListPopupWindow popUp) {
			super(adapter, data, targetView, popUp);
		}

		@Override
		public void setStyle(CheckboxFormComponent data,
				TextAlignmentType item) {
			data.setTextAlignment(item.gravitySerialId);
		}
		
	}
}
