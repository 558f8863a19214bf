/*
 * Holds the child views and listeners of one note-entry row and rebinds them to a NoteEntry each
 * time the row is shown. setupViewHolder runs first, once per inflated row. It finds the child
 * views and creates the adapter's inner listeners, the drag starter, and the top and bottom drop
 * listeners. It also fills the style and alignment popups with their enum values. assignValues
 * then points those reused listeners at the current position and item, chooses between a stored
 * photo, a background download or plain text, and applies the item's text style and alignment. The
 * two inner listener classes write popup choices back into the NoteEntry.
 */
package com.selmetor.engine.framework.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.TextAlignmentArrayAdapter;
import com.selmetor.engine.framework.android.editors.TextAlignmentSelectionListener;
import com.selmetor.engine.framework.android.editors.TextStyleSelectionListener;
import com.selmetor.engine.framework.android.editors.TextTypeArrayAdapter;
import com.selmetor.engine.framework.android.model.TextAlignmentType;
import com.selmetor.engine.framework.android.model.TextStyleType;
import com.selmetor.management.library.content.ListItemDragListener;
import com.selmetor.management.library.content.ListItemDragStarter;
import com.selmetor.management.library.file.FileObjectDownloader;

import java.io.File;

/**
 * @see {@link NoteEntryAdapter}
 */
class NoteEntryViewHolder {

    protected NoteEntryAdapter   adapter;

    public ImageView             image;
    TextView                     textView;
    View                         deleteButton;
    public ListItemDragListener  dropTopListener, dropBottomListener;
    public ListItemDragStarter   dragStarter;

    public View                  dropTopTargetView, dropBottomTargetView, dragHandle;

    protected ListPopupWindow    stylePopup, alignPopup;
    protected TextTypeArrayAdapter    typeAdapter;
    protected TextAlignmentArrayAdapter  alignAdapter;

    public NoteEntryAdapter.OnImageTouchListener  touchListener;
    public NoteEntryAdapter.ItemTextWatcher       textWatcher;
    public NoteEntryAdapter.RowFocusChangeListener focusListener;
    public View                  controlRow;
    NoteEntryAdapter.DeletedEntryListener         deleteListener;
    protected TextView           textTypeBtn;
    protected Button             textAlignBtn;

    private TextView             spacedText;

    /**
     * Expected once per inflated row; the position given here only seeds the drag starter and text
     * watcher, and assignValues overwrites both on every bind.
     */
    public void setupViewHolder(final int position, View convertView, NoteEntryAdapter noteEntryAdapter) {
        adapter = noteEntryAdapter;
        textView = (TextView) convertView.findViewById(R.id.note_entry_textview);
        image = (ImageView) convertView.findViewById(R.id.note_entry_image);
        spacedText = (TextView) convertView.findViewById(R.id.note_entry_section_space_text);

        controlRow = convertView.findViewById(R.id.note_entry_section_type_info);
        // The qualified noteEntryAdapter.new creates inner-class instances tied to this adapter,
        // so each listener can reach that adapter's state.
        focusListener = noteEntryAdapter.new RowFocusChangeListener();
        touchListener = noteEntryAdapter.new OnImageTouchListener();

        deleteButton = convertView.findViewById(R.id.note_entry_section_delete_button);
        deleteListener = noteEntryAdapter.new DeletedEntryListener();
        deleteButton.setOnClickListener(deleteListener);

        // The drag starter and both drop listeners share NoteEntryAdapter.DATA_TYPE, and the
        // adapter is their common callback for reordering rows.
        dragStarter = new ListItemDragStarter(NoteEntryAdapter.DATA_TYPE);
        dragStarter.setContainer(convertView);
        dragStarter.setCallback(noteEntryAdapter);
        dragStarter.setOrigPosition(position);
        dragHandle = convertView.findViewById(R.id.note_entry_section_drag_background);
        dragHandle.setOnTouchListener(dragStarter);

        // The first argument is true for the top target and false for the bottom one, and each
        // shows its own drop line id.
        dropTopListener = new ListItemDragListener(true, R.id.row_top_drop_line, NoteEntryAdapter.DATA_TYPE,
                noteEntryAdapter);
        dropTopTargetView = convertView.findViewById(R.id.row_top_drop_target);
        dropTopTargetView.setOnDragListener(dropTopListener);

        dropBottomListener = new ListItemDragListener(false, R.id.row_bottom_drop_line, NoteEntryAdapter.DATA_TYPE,
                noteEntryAdapter);
        dropBottomTargetView = convertView.findViewById(R.id.row_bottom_drop_target);
        dropBottomTargetView.setOnDragListener(dropBottomListener);

        textWatcher = noteEntryAdapter.new ItemTextWatcher(position, textView);

        Context context = convertView.getContext();

        stylePopup = new ListPopupWindow(context);
        typeAdapter = new TextTypeArrayAdapter(context, 0);

        alignPopup = new ListPopupWindow(context);
        alignAdapter = new TextAlignmentArrayAdapter(context, 0);

        textTypeBtn = (TextView) convertView.findViewById(R.id.note_entry_section_text_type);
        textAlignBtn = (Button) convertView.findViewById(R.id.note_entry_section_alignment);


        // set the adapter into the popup menu for styles
        typeAdapter.clear();
        // values() lists every style in declaration order, and the clear just before it keeps the
        // popup from holding duplicate entries.
        typeAdapter.addAll(TextStyleType.values());
        stylePopup.setAdapter(typeAdapter);

        // set the adapter into the popup menu for alignments
        alignAdapter.clear();
        alignAdapter.addAll(TextAlignmentType.values());
        alignPopup.setAdapter(alignAdapter);
    }

    /**
     * Rebinds a row that may be recycled: the listeners made in setupViewHolder are reused, so
     * their item and position fields are reassigned here instead of being recreated.
     */
    public void assignValues(final int position, NoteEntryAdapter noteEntryAdapter, NoteEntry item) {
        // The watcher is detached before setText, because it still holds the previous position;
        // left attached, loading this item's text would be reported as an edit to the old row.
        textView.removeTextChangedListener(textWatcher);

        textView.setText(item.getJson());
        deleteListener.item = item;
        textWatcher.view = textView;
        textWatcher.position = position;
        focusListener.controlView = controlRow;
        touchListener.controlView = controlRow;
        textView.setOnFocusChangeListener(focusListener);
        textView.addTextChangedListener(textWatcher);
        image.setOnClickListener(touchListener);
        dropBottomListener.setPosition(position);
        dropTopListener.setPosition(position);
        dragStarter.setOrigPosition(position);

        String filepath = item.getPhotoFile();
        // Three cases: a local image is shown and the text hidden; a downloadable file hides both
        // and starts the downloader service; otherwise only the text is visible.
        if (PhotoUtil.doesImageExistInStorage(filepath)) {
            NoteEntryAdapter.updateImage(image, filepath);
            textView.setVisibility(View.GONE);
        } else if (PhotoUtil.shouldWeDownload(filepath)) {// Our file is available in server. Lets download it.
            image.setVisibility(View.GONE);
            Intent intent = new Intent(noteEntryAdapter.context, FileObjectDownloader.class);
            Bundle bundle = new Bundle();
            // The service receives only the last path segment as "fileId", so a path like
            // notes/a.jpg sends a.jpg, while the Messenger's handler keeps the full path and the
            // image view for the reply.
            File file = new File(filepath);
            String fileId = file.getName();
            bundle.putString("fileId", fileId);
            // put the Messenger in intent
            intent.putExtra("Messenger", new Messenger(new NoteEntryAdapter.HandlerExtension(image, filepath)));
            intent.putExtras(bundle);
            noteEntryAdapter.context.startService(intent);
            textView.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }

        // New selection listeners are built on every bind so they capture the current item, and
        // setting them replaces whatever the popups held from an earlier item.
        MyStyleListener sl = new MyStyleListener(typeAdapter, item, textView, stylePopup);
        stylePopup.setOnItemClickListener(sl);

        MyAlignmentListener al = new MyAlignmentListener(alignAdapter, item, textView, alignPopup);
        alignPopup.setOnItemClickListener(al);

        // The item stores a serial id rather than a style resource; the resolved styleId is
        // applied to both the entry text and the spacer text so they share one appearance.
        TextStyleType styleType = TextStyleType.getStyleBySerialId(item.getTextStyleId());
        Context context = textView.getContext();
        textView.setTextAppearance(context, styleType.styleId);
        spacedText.setTextAppearance(context, styleType.styleId);

        if (styleType.equals(TextStyleType.DISPLAY4) || styleType.equals(TextStyleType.DISPLAY3)
                || styleType.equals(TextStyleType.DISPLAY2)) {
            textView.setHint("...");
        }

        // The button's look is set from the resolved style before its click listener is attached,
        // which is taken from the same listener that handles popup picks.
        sl.setViewState(styleType, textTypeBtn);
        textTypeBtn.setOnClickListener(sl.getButtonClickListener());


        textAlignBtn.setOnClickListener(al.getButtonClickListener());

        // The alignment id is resolved the same way, and its gravity places the text inside the
        // view.
        TextAlignmentType alignment = TextAlignmentType.getAlignmentId(item.getTextAlignmentId());
        textView.setGravity(alignment.gravity);
        al.setImageState(alignment, textAlignBtn);
    }

    // these listeners are classes to organize the methods
    protected final class MyAlignmentListener extends TextAlignmentSelectionListener<NoteEntry> {
        protected MyAlignmentListener(TextAlignmentArrayAdapter adapter, NoteEntry data, TextView targetView, ListPopupWindow popUp) {
            super(adapter, data, targetView, popUp);
        }

        /**
         * Called with the picked alignment; it stores gravitySerialId, which is the id
         * getAlignmentId resolves in assignValues on the next bind.
         */
        @Override
        public void setStyle(NoteEntry data, TextAlignmentType item) {
            data.setTextAlignmentId(item.gravitySerialId);
        }
    }

    /**
     * Non-static inner class, so setStyle can update the holder's spacedText along with the entry.
     */
    protected final class MyStyleListener extends TextStyleSelectionListener<NoteEntry> {

        public MyStyleListener(TextTypeArrayAdapter adapter, NoteEntry data, TextView targetView, ListPopupWindow popUp) {
            super(adapter, data, targetView, popUp);
        }

        @Override
        public void setStyle(NoteEntry data, TextStyleType item) {
            // The spacer's appearance is updated at once, while the stored serial id is what
            // assignValues resolves on the next bind.
            spacedText.setTextAppearance(spacedText.getContext(), item.styleId);
            data.setTextStyleId(item.styleSerialId);

            // The id just stored is resolved back to its style, so the "..." hint follows the same
            // three display styles checked in assignValues.
            TextStyleType styleType = TextStyleType.getStyleBySerialId(data.getTextStyleId());
            if (styleType.equals(TextStyleType.DISPLAY4) || styleType.equals(TextStyleType.DISPLAY3)
                    || styleType.equals(TextStyleType.DISPLAY2)) {
                targetView.setHint("...");
            }
        }
    }
}
