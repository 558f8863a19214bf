/*
 * Runs the home screen, where a sliding pane holds a navigation drawer that picks which fragment
 * fills the main container, alongside a new-message badge. Changes to the template, message,
 * project and profile providers are funnelled into a debounced refresh of 200 ms. That refresh
 * reloads TopLevelData through a LoaderManager loader, and each result updates the badge and is
 * pushed to attached ActivityDataObserver instances. Fragment swaps go through a similar debounced
 * path that commits only while the activity is resumed. onCreate also starts several background
 * services, may trigger synchronization, and sets up billing so that one leftover purchase can be
 * consumed.
 */
package com.selmetor.management.library;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.selmetor.framework.cloud.Purchase;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.AboutDialogFragment;
import com.selmetor.management.billing.Inventory;
import com.selmetor.management.billing.ManagerResult;
import com.selmetor.management.billing.PaymentManager;
import com.selmetor.management.library.NavigationDrawerFragment.NavigatorSelection;
import com.selmetor.management.library.authentication.Synchronization;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.msg.MessageContentProvider;
import com.selmetor.management.library.msg.MessageListActivity;
import com.selmetor.management.library.profile.ProfileContentProvider;
import com.selmetor.management.library.project.ProjectContentProvider;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.template.TemplateContentProvider;
import com.selmetor.management.library.template.TemplateDeleteItemService;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the drawer's callback target and as the data subject that fragments attach to for
 * TopLevelData.
 */
public class HomeMultipane extends FragmentActivity implements ActivityDataSubject<TopLevelData>, NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * On a successful inventory query, consumes the purchase with id project_reports_02 if it is
     * owned; a failed query is only logged. It is assigned in onCreate before startSetup because
     * the setup listener reads this field.
     */
    protected PaymentManager.InventoryListener inventoryListener;

    /**
     * Identifies the single TopLevelData loader, so refreshData can tell whether that loader
     * already exists.
     */
    private static final int DATA_LOADER_ID = 6929;
    /**
     * These three strings are the category, action and label passed to
     * SelmetorApplication.sendEvent each time the message badge is tapped.
     */
    private static final String GA_ACT_MSG_LCH = "MessagingLaunch";
    private static final String GA_LBL_MSG_LCH = "Launch Messaging";

    private static final String GA_CAT_MSG = "Messaging";

    /**
     * Bundle key under which onSaveInstanceState stores currentSelectedPosition, which onCreate
     * restores on recreation.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Ordinal into NavigatorSelection.values(). It stays 0 until the drawer, a restored state or
     * the new-user check changes it.
     */
    private int currentSelectedPosition = 0;

    private PaymentManager paymentManager;
    /**
     * Latest loader result, null until the first load finishes; attach uses it to bring late
     * observers up to date.
     */
    private TopLevelData topLevelData;

    private ContentObserver tmplContentObserver;
    private ContentObserver projContentObserver;
    private ContentObserver msgDataObserver;
    private ContentObserver profContentObserver;

    private View progressView;
    private String countAsString;

    private SlidingPaneLayout slidingPane;
    /**
     * Created with capacity 2 in the constructor, filled by attach and emptied by detach.
     */
    private ArrayList<ActivityDataObserver<TopLevelData>> observers;

    /**
     * Each load creates a fresh TopLevelDataLoader. A finished load is cached, shown in the badge
     * and broadcast to observers, and a reset clears the badge by passing an empty count.
     */
    private LoaderManager.LoaderCallbacks<TopLevelData> dataLoaderCallbacks = new LoaderManager.LoaderCallbacks<TopLevelData>() {
        @Override
        public Loader<TopLevelData> onCreateLoader(int id, Bundle args) {
            TopLevelDataLoader levelDataLoader = new TopLevelDataLoader(HomeMultipane.this);
            return levelDataLoader;
        }

        @Override
        public void onLoadFinished(Loader<TopLevelData> loader, TopLevelData data) {
            topLevelData = data;
            updateViews(data);
            notifyObservers(data);
        }

        @Override
        public void onLoaderReset(Loader<TopLevelData> loader) {
            setNewMessageCount("");
        }
    };

    /**
     * Debounces reloads: each call cancels the pending run before reposting it, so a burst of
     * provider changes within 200 ms yields a single refreshData call.
     */
    public void requestRefresh() {
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.postDelayed(refreshRunnable, 200);
    }

    /**
     * initLoader is used only when no loader with this id exists yet. Otherwise restartLoader
     * discards the old loader, so a new query runs instead of the cached result being delivered
     * again.
     */
    public void refreshData() {
        LoaderManager loaderManager = getSupportLoaderManager();
        Loader<TopLevelData> loader = loaderManager.getLoader(DATA_LOADER_ID);

        if (loader == null) {
            loaderManager.initLoader(DATA_LOADER_ID, null, dataLoaderCallbacks);
        } else {
            loaderManager.restartLoader(DATA_LOADER_ID, null, dataLoaderCallbacks);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so the refresh runnable runs
     * on the main looper even when requestRefresh is called from a content observer's thread.
     */
    private Handler refreshHandler = new Handler();

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshData();
        }
    };

    /**
     * Marks a fragment swap as wanted and then debounces it like requestRefresh. The flag survives
     * onPause, so onResume can post the swap again.
     */
    public void requestReplacement() {
        replacementPending = true;
        replaceHandler.removeCallbacks(replaceRunnable);
        replaceHandler.postDelayed(replaceRunnable, 200);
    }

    /**
     * Bound to the main looper like refreshHandler, which lets the background task in
     * isNewUserViewNeeded schedule a fragment swap on the main thread.
     */
    private Handler replaceHandler = new Handler();

    private boolean replacementPending;

    /**
     * True only between onResume and onPause.
     */
    private boolean resumed;

    private Runnable replaceRunnable = new Runnable() {
        @Override
        public void run() {
            // A request posted from a background task while paused stays pending for onResume.
            if (!resumed) return;
            replacementPending = false;
            // The flag is cleared only when the swap actually runs. replaceFragment commits a
            // transaction, and commit() throws IllegalStateException once the state has been
            // saved.
            replaceFragment(currentSelectedPosition);
        }
    };

    /**
     * With a null handler, onChange runs on the thread that delivers the notification; each
     * observer only calls requestRefresh, which hands the work to the main thread. Passing true
     * for notifyForDescendants also catches changes to any URI below each provider's CONTENT_URI.
     */
    private void setUpContentObservers() {
        msgDataObserver = new ContentObserverExtension(null);
        projContentObserver = new ContentObserverExtension(null);
        profContentObserver = new ContentObserverExtension(null);
        tmplContentObserver = new ContentObserverExtension(null);

        ContentResolver resolver = getContentResolver();
        resolver.registerContentObserver(TemplateContentProvider.CONTENT_URI, true, tmplContentObserver);
        resolver.registerContentObserver(MessageContentProvider.CONTENT_URI, true, msgDataObserver);
        resolver.registerContentObserver(ProjectContentProvider.CONTENT_URI, true, projContentObserver);
        resolver.registerContentObserver(ProfileContentProvider.CONTENT_URI, true, profContentObserver);
    }

    public HomeMultipane() {
        observers = new ArrayList<>(2);
    }

    /**
     * Observers are registered before the first requestRefresh, so a change during the initial
     * load still triggers a reload. On recreation the saved drawer position is restored, and only
     * a fresh start runs the new-user check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Handler handler = new Handler(new OnError());

        Synchronization.synchronizeIfNeeded(this, handler, 0, false);

        setContentView(R.layout.activity_home_multipane);
        setUpContentObservers();

        requestRefresh();

        if (savedInstanceState != null) {
            currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, currentSelectedPosition);
        } else {
            isNewUserViewNeeded();
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setIcon(null);
            actionBar.setCustomView(null);
            actionBar.hide();
        }

        // These delete-item services are started on every creation of the activity, including each
        // recreation.
        Intent deleteItemsIntent = new Intent(this, ProjectDeleteItemService.class);
        startService(deleteItemsIntent);

        Intent deleteTemplatesIntent = new Intent(this, TemplateDeleteItemService.class);
        startService(deleteTemplatesIntent);

        Intent deleteParticipantsIntent = new Intent(this, ParticipantDeleteItemService.class);
        startService(deleteParticipantsIntent);

        startService(new Intent(this, WorkDeleteItemService.class));
        startService(new Intent(this, AssignmentDeleteItemsService.class));

        // The Messenger's handler runs on the main looper and treats any message from the service
        // as a cue to reload data.
        Intent starterIntent = new Intent(this, StarterProjectsService.class);
        starterIntent.putExtra(StarterProjectsService.KEY_MSGER, new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                requestRefresh();
            }
        }));
        startService(starterIntent);

        inventoryListener = new PaymentManager.InventoryListener() {
            @Override
            public void onInventoryListener(ManagerResult result, Inventory inventory) {
                if (!result.isSuccessful()) {
                    Log.e("HomeMultipane", "Unable to get inventory");
                    return;
                }

                Purchase oldReport = inventory.getPurchase("project_reports_02");

                if (oldReport != null) {
                    paymentManager.consumeAsync(oldReport);
                }
            }
        };

        String googleKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        paymentManager = new PaymentManager(googleKey);

        // Setup is asynchronous; the inventory query runs only from this listener, and only after
        // setup succeeds.
        PaymentManager.OnPaymentSetupListener paymentSetupListener = getPaymentSetupListener();
        paymentManager.startSetup(paymentSetupListener);
	}

    /**
     * Reads newInstall from the SelmetorSettings preferences, which defaults to true when it has
     * never been written. The project query runs in an AsyncTask, off the main thread. If the
     * query returns an empty array, the position switches to the new-user view and a replacement
     * is scheduled, which replaceHandler then runs on the main thread.
     */
    public void isNewUserViewNeeded() {
        SharedPreferences preferences = SelmetorApplication.getContext()
                .getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE);

        boolean isNewUser = preferences.getBoolean("newInstall", true);

        if (isNewUser) {
            // Show the new-user view when there are no projects.

            AsyncTask<Void, Void, Void> getProjTask;
            getProjTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ProjectCursorUtil cursorUtil = ProjectCursorUtil.getInstance();
                    BaseCursorUtil.getWhereEqualToString("projects_owner",
                            ApplicationSettings.getCurrentUserId(SelmetorApplication.getContext()));

                    Project[] projectList = cursorUtil.getItems(getContentResolver(), "");

                    if (projectList.length == 0) {
                        currentSelectedPosition = NavigatorSelection.ViewNewUser.ordinal();
                        requestReplacement();
                    }

                    return null;
                }
            };
            getProjTask.execute();
        }
    }

    protected void updateViews(TopLevelData topLevelData) {
        setNewMessageCount(topLevelData.getMessageCount());
    }

    public PaymentManager.OnPaymentSetupListener getPaymentSetupListener() {
        //noinspection UnnecessaryLocalVariable
        PaymentManager.OnPaymentSetupListener result = new PaymentManager.OnPaymentSetupListener() {
            @Override
            public void onSetupFinished(ManagerResult result) {
                if (!result.isSuccessful()) {
                    return;
                }

                paymentManager.queryInventoryAsync(inventoryListener);
            }
        };

        return result;
    }

    /**
     * An empty string or "0" hides both the count and its tap target, while "4" shows "4" and
     * makes the target open MessageListActivity. Any other non-numeric text makes Integer.valueOf
     * throw NumberFormatException. The click listener, which also sends the analytics event, is
     * set again on every call.
     */
    public void setNewMessageCount(String data) {
        countAsString = data;
        progressView.setVisibility(View.GONE);
        TextView notifyCountView = (TextView) findViewById(R.id.message_indicator_text);
        View touchTarget = findViewById(R.id.message_notify_touch_target);
        touchTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelmetorApplication.sendEvent(GA_CAT_MSG, GA_ACT_MSG_LCH, GA_LBL_MSG_LCH);
                launchMessageActivities();
            }
        });

        if (TextUtils.isEmpty(countAsString) || Integer.valueOf(countAsString) == 0) {
            notifyCountView.setVisibility(View.GONE);
            touchTarget.setVisibility(View.GONE);
        } else {
            notifyCountView.setText(countAsString);
            notifyCountView.setVisibility(View.VISIBLE);
            touchTarget.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_home_multipane, menu);
        return true;
    }

    /**
     * Sync and settings items are handled here and report true. Any other id falls back to the
     * superclass, and menu_messages first opens the message list and then also reaches the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int menuId = item.getItemId();

        if (R.id.menu_messages == menuId) {
			launchMessageActivities();
        } 

        if (R.id.menu_sync == menuId) {
            handleSyncRequest();
        } else if (R.id.menu_settings == menuId) {
			launchAboutDialog();
        } else {
			result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void launchAboutDialog() {
		FragmentManager fm = getSupportFragmentManager();
		AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
		aboutDialogFragment.show(fm, "aboutSelmetor");
	}

    public void handleSyncRequest() {
        Handler handler = new Handler(new OnError());
        Synchronization.handleSyncRequest(this, handler, 0, true);
    }

    /**
     * Views and pane listeners are looked up and bound again on every resume. The slide listener
     * fades the drawer button as the pane opens, so an offset of 0.25 gives alpha 0.75, and hides
     * the button once the pane is fully open. The current selection is then dispatched again,
     * which acts only if the pane is open, and a swap left pending by onPause is posted again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        progressView = this.findViewById(R.id.home_progress_bar);

        slidingPane = (SlidingPaneLayout) findViewById(R.id.home_SlidingPane);

        final View navigationDrawer = findViewById(R.id.home_navigation_drawer);
        navigationDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingPane.isOpen()) {
                    slidingPane.closePane();
                }
                else {
                    slidingPane.openPane();
                }
            }
        });

        slidingPane.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                navigationDrawer.setAlpha(1 - slideOffset);
            }

            @Override
            public void onPanelOpened(View panel) {
                navigationDrawer.setVisibility(View.GONE);
            }

            @Override
            public void onPanelClosed(View panel) {
                navigationDrawer.setVisibility(View.VISIBLE);
            }
        });

        NavigatorSelection itemSelected = NavigatorSelection.values()[currentSelectedPosition];
        onNavigationDrawerItemSelected(itemSelected);

        if (replacementPending) {
            requestReplacement();
        }
    }

    /**
     * Cancels a scheduled swap but leaves replacementPending set, so onResume can post it again.
     */
    @Override
    protected void onPause() {
        resumed = false;
        replaceHandler.removeCallbacks(replaceRunnable);
        super.onPause();
    }

    public void launchMessageActivities() {
        Intent intent = new Intent(this, MessageListActivity.class);
        startActivity(intent);
    }

    /**
     * Unregisters the same four observers that setUpContentObservers registered, and disposes and
     * clears the payment manager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (paymentManager != null) {
            paymentManager.dispose();
        }
        paymentManager = null;

        ContentResolver resolver = getContentResolver();

        resolver.unregisterContentObserver(tmplContentObserver);
        resolver.unregisterContentObserver(msgDataObserver);
        resolver.unregisterContentObserver(profContentObserver);
        resolver.unregisterContentObserver(projContentObserver);
    }

    /**
     * Only stores the position; no fragment swap is scheduled.
     */
    public void setSelectedPosition(int position) {
        this.currentSelectedPosition = position;
    }

    /**
     * Builds a new instance of the selection's fragment class by reflection and returns without
     * any change if that fails. Null entries in the manager's fragment list are skipped. If any
     * existing fragment has the same class, nothing is committed, so choosing the current view
     * again keeps its fragment; otherwise the container content is replaced with a fade.
     */
    public void replaceFragment(int selectedPosition) {
        NavigatorSelection selectedEnum = NavigatorSelection.values()[selectedPosition];
        Fragment fragment;

        try {
            fragment = selectedEnum.fragmentType.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fList = fragmentManager.getFragments();
        Class<? extends Fragment> fragmentClass = fragment.getClass();
        boolean foundFragment = false;

        for (Fragment f : fList) {
            if (f != null) {
                boolean isSameClass = f.getClass().equals(fragmentClass);
                if (foundFragment || isSameClass) {
                    foundFragment = true;
                }
            }
        }

        if (!foundFragment) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.home_container, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }
    }

    /**
     * Acts only while the pane is open. Messages, About and Sync run their action without changing
     * the stored position. Every other entry becomes the new position, schedules a fragment swap
     * and closes the pane.
     */
    @Override
    public void onNavigationDrawerItemSelected(NavigatorSelection selectedEnum) {
        if (slidingPane.isOpen()) {
            if (NavigatorSelection.ViewMessages.equals(selectedEnum)) {
                launchMessageActivities();
            } else if (NavigatorSelection.ViewAbout.equals(selectedEnum)) {
                launchAboutDialog();
            } else if (NavigatorSelection.SyncRequest.equals(selectedEnum)) {
                handleSyncRequest();
            } else {
                currentSelectedPosition = selectedEnum.ordinal();
                requestReplacement();
                slidingPane.closePane();
            }
        }
    }

    @Override
    public void attach(ActivityDataObserver<TopLevelData> observer) {
        observers.add(observer);

        if (topLevelData != null) {
            observer.updateItem(topLevelData);
        }
    }

    @Override
    public void detach(ActivityDataObserver<TopLevelData> observer) {
        observers.remove(observer);
    }

    @Override
    public void notifyObservers(TopLevelData item) {
        for (ActivityDataObserver<TopLevelData> observer : observers) {
            observer.updateItem(topLevelData);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
    }

    /**
     * When the pane can slide and is closed, Back opens the drawer pane. If the pane is already
     * open or cannot slide, Back uses the default handling.
     */
    @Override
    public void onBackPressed() {
        if (slidingPane.isSlideable() &&  !slidingPane.isOpen() ) {
            slidingPane.openPane();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Logs each message at verbose level and returns false, so Handler.handleMessage still runs
     * afterwards.
     */
    private final class OnError implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Log.v("HomeMultipane", msg.toString());
            return false;
        }
    }

    private final class ContentObserverExtension extends ContentObserver {
        private ContentObserverExtension(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            requestRefresh();
        }
    }
}
