/*
 * Row holder for note entries with a check button: tapping the button flips the entry's checked
 * flag and reports the entry to the adapter, and the button image shows that flag.
 */
package com.selmetor.engine.framework.android.ui;

import android.view.View;
import android.widget.ImageButton;

import com.selmetor.engine.framework.android.R;

class CheckedNoteHolder extends NoteEntryViewHolder {

	public ImageButton checkButton;
	public CheckboxListener cListener;

	@Override
	public void setupViewHolder(int position, View convertView, NoteEntryAdapter noteEntryAdapter) {
		super.setupViewHolder(position, convertView, noteEntryAdapter);
		this.checkButton = (ImageButton) convertView
				.findViewById(R.id.note_entry_section_type_image);
		// Each holder gets one listener here, and assignValues only swaps its item. So
		// assignValues must follow setupViewHolder, and a recycled row acts on the entry it now
		// shows.
		this.cListener = new CheckboxListener();
		this.checkButton.setOnClickListener(this.cListener);
	}

	@Override
	public void assignValues(int position, NoteEntryAdapter noteEntryAdapter, NoteEntry item) {
		super.assignValues(position, noteEntryAdapter, item);
		this.cListener.item = item;
		this.checkButton.setImageResource(item.isChecked() ? R.drawable.navigation_accept : R.drawable.btn_check_off_holo_light);

	}

	public class CheckboxListener implements View.OnClickListener {

		NoteEntry item;

		@Override
		public void onClick(View v) {
			item.setChecked(!item.isChecked());
			adapter.modifiedItem(item);
		}
	}

}
