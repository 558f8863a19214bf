/*
 * Text note row: it reuses the base note holder's setup and values, then hides the image button in
 * the section-type slot.
 */
package com.selmetor.engine.framework.android.ui;

import android.view.View;
import android.widget.ImageButton;

import com.selmetor.engine.framework.android.R;

/**
 * Holder class to show a text note entry
 */
class TextNoteHolder extends NoteEntryViewHolder
{
  public ImageButton hideButton;

  @Override
  public void setupViewHolder ( int position,  View convertView, NoteEntryAdapter adapter )
  {
    super.setupViewHolder( position, convertView, adapter );

    // The button comes from the recycled row, so setupViewHolder must run before assignValues
    // hides it.
    hideButton = (ImageButton)convertView.findViewById( R.id.note_entry_section_type_image );
  }

  @Override
  public void assignValues( int position, NoteEntryAdapter adapter, NoteEntry li )
  {
    super.assignValues( position, adapter, li );

    //
    // Hide the button on this view
    //
    hideButton.setVisibility( View.GONE );
  }
}
