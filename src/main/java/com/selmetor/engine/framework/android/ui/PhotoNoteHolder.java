/*
 * Binds a note-list row for photo entries: the section-type button shows a full-screen icon and
 * opens the photo, and the text type and alignment buttons are hidden. setupViewHolder creates one
 * PhotoExpandListener per holder. assignValues rebinds that listener's note entry and context each
 * time the row shows an item, so a click opens the current item's photo.
 */
package com.selmetor.engine.framework.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.selmetor.engine.framework.android.R;
import com.selmetor.management.library.content.ImageFullscreen;

class PhotoNoteHolder extends NoteEntryViewHolder
{

    public ImageButton         photoButton;

    public PhotoExpandListener pListener;

    /**
     * Opens the bound item's photo in ImageFullscreen with a zoom animation starting from the
     * note_entry_image view next to the clicked button. item and context must be set by
     * assignValues before any click.
     */
    public class PhotoExpandListener implements View.OnClickListener
    {
        Context   context;

        NoteEntry item;

        @Override
        public void onClick( View v )
        {
            String photoFile = item.getPhotoFile();
            Intent intent = ImageFullscreen.getIntentToLaunch(  context, photoFile, "", "", "" );

            // calculated based on button parent
            View view = ((View)v.getParent()).findViewById(R.id.note_entry_image);
            Bundle bundle = ImageFullscreen.getZoomAnimationBundleFrom(view);

            // note the context should be an activity context so that we know the task flags are valid
            // launching using the activity context will also have bundle support
            context.startActivity( intent, bundle );
        }

    }

    @Override
    public void setupViewHolder( int position, View convertView,
            NoteEntryAdapter noteEntryAdapter )
    {
        super.setupViewHolder( position, convertView, noteEntryAdapter );
        photoButton = (ImageButton) convertView.findViewById(R.id.note_entry_section_type_image);
        pListener = new PhotoExpandListener();
        photoButton.setOnClickListener(pListener);
        textTypeBtn.setVisibility(View.GONE);
        textAlignBtn.setVisibility(View.GONE);
    }

    @Override
    public void assignValues(int position, NoteEntryAdapter noteEntryAdapter,
            NoteEntry item)
    {
        super.assignValues(position, noteEntryAdapter, item);
        pListener.item = item;
        // The adapter's context launches the full-screen activity, so it should be an activity
        // context.
        pListener.context = noteEntryAdapter.context;
        photoButton.setImageResource(R.drawable.ic_action_full_screen);
    }

}
