/*
 * List adapter over the choices of a ChoiceStep, one editable row per option with a radio or
 * checkbox layout, a drag handle, top and bottom drop targets and a delete button. The step's
 * choice list is the backing store: getCount and getItem read it directly, and adding, removing
 * and moving change it and report to the OptionListClient. The text watchers keep one blank choice
 * at the end, adding a new one when the last row gets text. setStep has to be called before the
 * list is shown, since every count and item lookup reads the step.
 */
package com.selmetor.engine.framework.android.editors;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.api.model.Text;
import com.selmetor.management.library.Constants;
import com.selmetor.management.library.content.ListItemDragCallback;
import com.selmetor.management.library.content.ListItemDragListener;
import com.selmetor.management.library.content.ListItemDragStarter;

import java.util.Date;

public class OptionListArrayAdapter extends BaseAdapter implements ListItemDragCallback {
	private final OptionListClient client;

	private LayoutInflater inflater;
	/**
	 * The same type string goes to each row's drag starter and both drop listeners.
	 */
	private static final String DATA_TYPE = Text.class.getCanonicalName();
	private static final String EMPTY = "";
	private boolean multipleChoice = false;
	private ChoiceStep step;
	private boolean backgroundProtection; 
	
	public interface OptionListClient {
		void itemAdded(Text newText);
		void itemRemoved(int removePosition);
		void itemMoved(Text item, int insertAt);
	};
	
	public OptionListArrayAdapter(Context ctx, int resourceId, OptionListClient cli) {
		super();
		inflater = LayoutInflater.from(ctx);
		client = cli;
	}
	
	/**
	 * Adds a blank only if the list is empty or the last choice has text; a last choice of "Yes"
	 * gets a blank after it, a last choice of "" is left alone, so two blanks never stack up here.
	 */
	public void addLastBlankLine() {
		int cnt = getCount();
		if (cnt == 0) {
			addBlankLine();
		} else {
			Text lastItem = (Text)getItem(cnt -1);
			if (!TextUtils.isEmpty(lastItem.getValue())) {
				addBlankLine();
			} 
		}
	}
	
	public void addBlankLine() {
		Text newText = new Text();
		// The new choice's id is the current time in milliseconds as a string.
		long t = new Date().getTime();
		final String itemId = String.valueOf(t);
		newText.setId(itemId);
		newText.setValue(EMPTY);
		step.addChoice(newText);
		if (client != null) {
			client.itemAdded(newText);
		}
	}
	
	public void removeLastBlankLine() {
		// Removes the last choice whatever its value and reports its old index to the client.
		int lastPosition = getCount()-1;
		step.removeChoice(lastPosition);
		if (client != null) {
			client.itemRemoved(lastPosition);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		// The layout is picked only when a row is inflated, so a recycled row keeps the radio or
		// checkbox layout it was created with.
		if (convertView == null) {
			int res;
			if (multipleChoice) {
				res = R.layout.step_option_row_chkbox;
			} else {
				res = R.layout.step_option_row_radio;
			}
			convertView = inflater.inflate(res, parent, false);
			
			holder = new ViewHolder();
			holder.textView = (EditText)convertView.findViewById(R.id.option_row_text);
			RowFocusChangeListener fl = new RowFocusChangeListener();
			holder.textView.setOnFocusChangeListener(fl);
			holder.focusListener =fl;
			
			// Drag and Drop
			
			holder.dragStarter = new ListItemDragStarter(DATA_TYPE);
			holder.dragStarter.setContainer(convertView);
			holder.dragHandle = convertView.findViewById(R.id.option_row_drag_icon);
			holder.dragHandle.setOnTouchListener(holder.dragStarter);

			holder.dropTopListener = new ListItemDragListener(true, R.id.row_top_drop_line, DATA_TYPE, this);
			holder.dropTopTargetView = convertView.findViewById(R.id.row_top_drop_target);
			holder.dropTopTargetView.setOnDragListener(holder.dropTopListener);
			
			holder.dropBottomListener = new ListItemDragListener(false, R.id.row_bottom_drop_line, DATA_TYPE, this);
			holder.dropBottomTargetView = convertView.findViewById(R.id.row_bottom_drop_target);
			holder.dropBottomTargetView.setOnDragListener(holder.dropBottomListener);

			holder.deleteButton = (ImageButton)convertView.findViewById(R.id.option_row_delete);
			DeleteButtonListener l = new DeleteButtonListener();
			holder.deleteListener = l;
			holder.deleteButton.setOnClickListener(l);
			
			ListItemTextWatcher watcher = new ListItemTextWatcher(position, holder.textView);
			holder.listItemWatcher = watcher; 
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
			
		// Detached while the holder is repointed at the new position, so setText below does not
		// write this row's text into another choice.
		holder.textView.removeTextChangedListener(holder.listItemWatcher);
		holder.listItemWatcher.view= holder.textView;
		holder.listItemWatcher.position = position;
		holder.deleteListener.pos = position;
		
		holder.dropBottomListener.setPosition(position);
		holder.dropTopListener.setPosition(position);
		holder.dragStarter.setOrigPosition(position);
		
		Text text = (Text)getItem(position);
		String newText = text.getValue();
		String currentText = holder.textView.getText().toString();

		// Text is set only when it differs, so a rebind does not reset the cursor in a row being
		// typed in.
		if (!newText.equals(currentText)) {
			holder.textView.setText(newText);
		}

		// With a photo behind the list, text is white, regular sans-serif with a black shadow;
		// otherwise gray, light sans-serif and a transparent shadow.
		int textColor = backgroundProtection ? Constants.WHITE_COLOR : Constants.GRAY_COLOR;
		holder.textView.setTextColor(textColor);
		Typeface tf = Typeface.create(backgroundProtection ? "sans-serif" : "sans-serif-light", Typeface.NORMAL);		
		
		holder.textView.setTypeface(tf);
		holder.textView.addTextChangedListener(holder.listItemWatcher);

		int shadowColor = backgroundProtection ?  0xFF000000 : 0x00000000;
		holder.textView.setShadowLayer(2, 0, 0, shadowColor);
		
		return convertView;
	}



	@Override
	public void performMoveItem(int originalPosition, int insertAt) {
		Text item = (Text)getItem(originalPosition);
		step.removeChoice(originalPosition);
		if (insertAt == getCount()) {
			step.addChoice(item);
			addLastBlankLine();
		} else {
			
			step.addChoice(insertAt, item);
			addLastBlankLine();
		}
		if (client != null) {
			client.itemMoved(item, insertAt);
		}
	}
	
	public boolean isMultipleChoice() {
		return multipleChoice;
	}

	public void setMultipleChoice(boolean multipleChoice) {
		this.multipleChoice = multipleChoice;
	}

	public void setBackgroundProtection(boolean b) {
		backgroundProtection = b;
	}
	
	public String getItemOptionId(int pos) {
		Text item = (Text)getItem(pos);
		return item.getId();
	}

	@Override
	public int getCount() {
		return step.getChoices().size();
	}

	@Override
	public Object getItem(int position) {
		return step.getChoices().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is the id, so ids change whenever choices move or are removed.
		return position;
	}
	
	public ChoiceStep getStep() {
		return step;
	}

	public void setStep(ChoiceStep step) {
		this.step = step;
	}

	static class ViewHolder {
		public EditText textView;
		public View dragHandle;
		public ImageButton deleteButton;
		public ListItemDragListener dropTopListener;
		public ListItemTextWatcher listItemWatcher;
		public ListItemDragListener dropBottomListener;
		public ListItemDragStarter dragStarter;
		public RowFocusChangeListener focusListener;
		public View dropTopTargetView;
		public View dropBottomTargetView;
		public DeleteButtonListener deleteListener;
	}
	

	private final class RowFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Shows the delete button only while this row's text field has focus; the button is
			// found through the field's parent.
			View parent = (View)v.getParent();
			View delView = parent.findViewById(R.id.option_row_delete);
			delView.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
		}

	}
	
	private final class ListItemTextWatcher implements TextWatcher {
		
		int position = 0;
		private View view;
		
		public ListItemTextWatcher(int pos, View v) {
			position = pos;
			view = v;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// The text before the change is written into the choice here; afterTextChanged writes
			// the result.
			Text text = (Text)getItem(position);
			text.setValue(String.valueOf(s.toString()));
			int currentLength = s.length();
			int newLength = currentLength + after;
			int cnt = getCount();
			boolean isSecondToLast = position == (cnt -2);
			// newLength adds inserted characters only; deleting the single character of the
			// second-to-last row gives 1 + 0 = 1, and the trailing choice is removed.
			if (newLength == 1 && isSecondToLast) {
				removeLastBlankLine();
			}
			// Typing into the empty last row adds a new blank; pasting "ab" gives currentLength 0
			// and after 2, and the posted task puts the cursor at 2 once the field is at least
			// that long.
			if (currentLength ==0 && after>0 && position == (cnt -1)) {
				addBlankLine();
				final EditText et = (EditText)view;
				final int focusOn = after;
				et.post(new Runnable(){
	                public void run() {
	                	if (et.length() >= focusOn) {
	                		et.setSelection(focusOn);
	                	}
	                }
				});
			}
		}
 
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Writes the new text into the choice; when the last row reaches one character, a
			// blank is added if none exists yet and the cursor goes after that character.
			final EditText et = (EditText)view;
			Text text = (Text)getItem(position);
			text.setValue(String.valueOf(s.toString()));
			int currentLength = s.length();
			int cnt = getCount();
			boolean isLast = position == (cnt -1);
			if (currentLength ==1 && isLast) {	
				addLastBlankLine();				
                et.post(new Runnable(){
	                public void run() {
                		et.setSelection(1);
	                }
                });

			}
		}
	}


	private final class DeleteButtonListener implements View.OnClickListener {
		
		int pos = -1;
		
		@Override
		public void onClick(View v) {
			// pos starts at -1 and is set in getView; a click on the last row, the trailing blank,
			// does nothing.
			boolean isLast = getCount()-1 == pos;			
			if (!isLast) {
				getStep().removeChoice(pos);
				client.itemRemoved(pos);
			}
		}
	}

}
