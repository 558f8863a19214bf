/*
 * Loads the participant rows of the local participant provider as an array, newest joined first,
 * for the fragment's LoaderManager. It also offers a static cache of participant arrays keyed by
 * where clause. The cache map is held only through a weak reference, so it can be collected
 * between calls and rebuilt empty.
 */
package com.selmetor.management.library.participant;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.management.library.content.BasicArrayDataLoader;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.HashMap;

public class ParticipantsLoader extends BasicArrayDataLoader<Participant>  {
    /**
     * Resolves to "participant_joinedOn DESC".
     */
    private static final String SORT_ORDER =  MessageFormat.format("{0} DESC", "participant_joinedOn");
    private static WeakReference<HashMap<String, Participant[]>> participantsCache = new WeakReference<>(null);
    
    public ParticipantsLoader(Context context) {
        super(context);
    }
    
    @Override
    protected Uri getContentUri() {
        return ParticipantContentProvider.CONTENT_URI;
    }
    
    @Override
    protected Participant[] extractDataArray(Cursor cursor) {
        Participant[] participants = ParticipantCursorUtil.getInstance().extractArrayFromCursor(cursor);
        return participants;
    }
    
    @Override
    public String getSortOrder() {
        return SORT_ORDER;
    }
    
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Each start forces a fresh query instead of delivering only a previously loaded result.
        forceLoad();
    }
    public Participant[] getCachedData(String where){
        HashMap<String, Participant[]> map = getCacheMap();
        Participant[] participants = map.get(where);
        // A clause with no cached entry yields an empty array rather than null.
        if(participants == null){
            participants = new Participant[0];
        }
        return participants;
    }
    
    public void setCachedData(String where, Participant[] participants) {
        HashMap<String, Participant[]> map = getCacheMap();
        map.put(where, participants);
    }
    
    public void clearCachedData(String where) {
        HashMap<String, Participant[]> map = getCacheMap();
        map.remove(where);
    }
    
    protected HashMap<String, Participant[]> getCacheMap() {
        // After the map has been collected the reference returns null, and a new empty map
        // replaces it, so earlier entries are gone.
        HashMap<String, Participant[]> map = participantsCache.get();
        if (map == null) {
            map = new HashMap<>();
            participantsCache = new WeakReference<>(map);
        }
        return map;
    }
}
