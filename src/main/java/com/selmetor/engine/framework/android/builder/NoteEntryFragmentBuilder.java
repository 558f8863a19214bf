/*
 * Builds a NoteEntryFragment for a note step. initialize creates the fragment, and identify sets
 * the context's id for the step and the forward flag. updateFromData fills the title, note
 * entries, note date and last exit time from the node data map, under keys formed by getNotesKey.
 * The step is kept as a plain Step and buildStaticData only checks that one is set, so all content
 * comes from the data map.
 */
package com.selmetor.engine.framework.android.builder;

import com.selmetor.engine.framework.android.ui.NoteEntry;
import com.selmetor.engine.framework.android.ui.NoteEntryFragment;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.construct.MissingContext;
import com.selmetor.engine.framework.api.construct.MissingFlowStep;
import com.selmetor.engine.framework.api.model.Step;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class NoteEntryFragmentBuilder implements IfcStepBuilder<NoteEntryFragment> {

    private Context context;
    private Map<String, String> data;
    private boolean forwardFlag;
    private NoteEntryFragment fragment;
    private Step step;


    @Override
    public NoteEntryFragment getResult() {
        return fragment;
    }

    @Override
    public void buildStaticData() throws MissingFlowStep {
        if (step == null)
            throw new MissingFlowStep("You need to set the step");
    }

    @Override
    public void clear() {
        this.context = null;
        this.data = null;
        this.fragment = null;
        this.step = null;
    }

    @Override
    public void identify() throws MissingFlowStep, MissingContext {

        if (context == null)
            throw new MissingContext("Instantiate the context");

        if (step == null)
            throw new MissingFlowStep("You need to set the step");

        String contextualId = context.getContextualId(step);

        fragment.setStepIdentifier(contextualId);
        fragment.setForward(forwardFlag);
    }

    @Override
    public void initialize() {
        fragment = new NoteEntryFragment();
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setData(Map<String, String> data) {
        this.data = data;
    }

    @Override
    public void setForward(boolean forward) {
        this.forwardFlag  =forward;
    }

    @Override
    public void setStep(Step step) {
        this.step = step;
    }

    @Override
    public void updateFromData() throws MissingContext {
        if (data != null) {

            String notesTitle;
            String notesStr;
            String dateStr;

            String key;

            Date date;
            Date noteDate;

            String contextualId = context.getContextualId(step);

            // Keys take the form contextualId.suffix, so for an id of n1 the serialized notes are
            // read from n1.notes_str.
            notesStr = data.get(getNotesKey(contextualId, "notes_str"));
            key = getNotesKey(contextualId, "title");
            notesTitle = data.get(key);
            key = getNotesKey(contextualId, "note_date");
            dateStr = data.get(key);
            // A missing note date falls back to the current time. Long.decode also accepts hex, so
            // 0x10 gives 16 ms after the epoch, and it throws NumberFormatException on text it
            // cannot parse.
            if ( dateStr == null )
                noteDate = new Date();
            else
                noteDate = new Date(Long.decode(dateStr));

            key = getNotesKey(contextualId, "last_ext");
            dateStr = data.get(key);
            // Unlike the note date, a missing last exit time stays null.
            date = dateStr == null ? null : new Date(Long.decode(dateStr));

            fragment.setTitle(notesTitle);

            NoteEntry[] entries = NoteEntryFragment.parseNoteEntries(notesStr);
            // Without stored entries, a single REG_TEXT entry whose id is the current time in
            // milliseconds is made. It is round-tripped through getStringForEntry and
            // parseNoteEntries so the fragment receives entries in their parsed form.
            if (entries == null || entries.length == 0) {
                NoteEntry item = new NoteEntry();
                item.setType("REG_TEXT");
                item.setId(String.valueOf(new Date().getTime()));
                ArrayList<NoteEntry> list = new ArrayList<>();
                list.add(item);
                notesStr = NoteEntryFragment.getStringForEntry(list);
                entries = NoteEntryFragment.parseNoteEntries(notesStr);
            }
            fragment.setNoteEntries(entries);
            fragment.setNoteDate(noteDate);
            fragment.setLastExitOn(date);

        }
    }

    /**
     * Public and static, so the same key layout can be produced without a builder instance.
     */
    public static String getNotesKey(String contextId, String partialKey) {
        String key = contextId + "." + partialKey;
        return key;
    }
}
