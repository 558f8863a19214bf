/*
 * Shows every message as one list. A ThreadLoader reads all messages and profiles off the main
 * thread, and onLoadFinished hands the profiles and then the messages to the adapter. One
 * ContentObserver, registered on both the message and profile URIs, restarts the loader on any
 * change, so the list follows edits from sync or elsewhere. The observer is unregistered in
 * onDestroy.
 */
package com.selmetor.management.library.msg;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.management.library.R;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.profile.ProfileContentProvider;
import com.selmetor.management.library.profile.ProfileCursorUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's messages as one thread, oldest first, drawn by MessageThreadArrayAdapter with the
 * senders' profiles. Opened from the home screen's unread indicator, its menu and the drawer. The
 * adapter marks unread messages from others as read when their rows are shown.
 */
public class MessageListActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<MessageListActivity.ThreadData> {

    private static final String VIEW_NAME = "Message List View";
    /**
     * The same id is used for initLoader and restartLoader, so a restart replaces this loader
     * rather than adding another.
     */
    private static final int LOADER_ID = 7411;

    private MessageThreadArrayAdapter adapter;
    private ContentObserver observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The adapter gets an empty profile map before the first load finishes, so it never draws
        // with no map at all.
        adapter = new MessageThreadArrayAdapter(this, R.layout.message_thread_row_right);
        adapter.setProfileMap(new HashMap<String, Profile>());
        ListView listView = (ListView) findViewById(R.id.message_list);
        listView.setEmptyView(findViewById(R.id.message_list_empty));
        listView.setAdapter(adapter);

        // The Handler is created on the main thread, so onChange runs there. restartLoader drops
        // any load in progress and starts a new one.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                getSupportLoaderManager().restartLoader(LOADER_ID, null, MessageListActivity.this);
            }
        };
        ContentResolver resolver = getContentResolver();
        // With notifyForDescendants set to true, changes to single-row URIs under each table also
        // trigger a reload.
        resolver.registerContentObserver(MessageContentProvider.CONTENT_URI, true, observer);
        resolver.registerContentObserver(ProfileContentProvider.CONTENT_URI, true, observer);

        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        ((SelmetorApplication) getApplication()).sendScreenView(VIEW_NAME);
    }

    @Override
    protected void onDestroy() {
        // The anonymous observer holds the activity; without unregistering, the resolver would
        // keep it alive after it is destroyed.
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<ThreadData> onCreateLoader(int id, Bundle args) {
        return new ThreadLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<ThreadData> loader, ThreadData data) {
        // The profiles go in before the rows, since the adapter reads them while drawing.
        adapter.setProfileMap(data.profiles);
        // Notifying is turned off during clear and addAll so the list redraws only once.
        // ArrayAdapter's notifyDataSetChanged turns automatic notifying back on afterwards.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(data.messages);
        adapter.notifyDataSetChanged();
        // Matches the empty view to the new row count right away, with no wait for the list to lay
        // itself out.
        findViewById(R.id.message_list_empty).setVisibility(
                data.messages.length == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<ThreadData> loader) {
        // Only the rows are cleared; the last profile map stays in the adapter.
        adapter.clear();
    }

    /**
     * The result of one load: all messages in sorted order, and the profiles keyed by person id.
     */
    static class ThreadData {
        Message[] messages;
        Map<String, Profile> profiles;
    }

    /**
     * Loads every message, sorted by the date sent, and the profiles keyed by person id.
     */
    static class ThreadLoader extends AsyncTaskLoader<ThreadData> {

        ThreadLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Forcing a load on every start means cached data is never reused; each start queries
            // again.
            forceLoad();
        }

        @Override
        public ThreadData loadInBackground() {
            ContentResolver resolver = getContext().getContentResolver();
            ThreadData data = new ThreadData();

            Cursor cursor = resolver.query(MessageContentProvider.CONTENT_URI, null, null, null, null);
            data.messages = MessageCursorUtil.getInstance().extractArrayFromCursor(cursor);
            if (cursor != null) {
                cursor.close();
            }
            // A missing date counts as 0, so undated messages sort first. Arrays.sort on objects
            // is stable, so messages with equal times keep the order the query returned.
            Arrays.sort(data.messages, new Comparator<Message>() {
                @Override
                public int compare(Message a, Message b) {
                    long ta = a.getDateSent() == null ? 0 : a.getDateSent().getTime();
                    long tb = b.getDateSent() == null ? 0 : b.getDateSent().getTime();
                    // Compares with explicit branches, because the long difference of two times
                    // cast to int could overflow and flip the sign.
                    return ta < tb ? -1 : (ta == tb ? 0 : 1);
                }
            });

            data.profiles = new HashMap<String, Profile>();
            for (Profile profile : ProfileCursorUtil.getInstance().getItems(resolver, null)) {
                // When two profiles share a person id, the later one from getItems replaces the
                // earlier one in the map.
                data.profiles.put(profile.getPersonId(), profile);
            }
            return data;
        }
    }
}
