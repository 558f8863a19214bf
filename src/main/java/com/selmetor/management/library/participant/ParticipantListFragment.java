/*
 * Shows the participants of the project that the host activity supplies, as a grid of participant
 * views with a count header, a footer note, a cover image and a sticky title bar. The activity
 * pushes a project through updateItem between onResume's attach and onPause's detach. That starts
 * or restarts a loader that queries participants for that project. Loaded rows go into the
 * adapter, and updateGridItems mirrors the adapter into the GridLayout. A content observer on the
 * participant provider reruns refreshData whenever participant data changes, so the grid follows
 * local edits and sync writes.
 */
package com.selmetor.management.library.participant;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.ActivityDataObserver;
import com.selmetor.management.library.ActivityDataSubject;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.authentication.Synchronization;
import com.selmetor.management.library.content.ImageFullscreen;
import com.selmetor.management.library.content.TimeInterval;
import com.selmetor.management.library.project.CardListAdapter;
import com.selmetor.management.library.project.ProjectDetailsData;
import com.selmetor.management.library.project.ProjectPermissions;
import com.selmetor.views.InformationClickListener;
import com.selmetor.views.ScrollviewCallbacks;
import com.selmetor.views.VerticalObservableScrollView;

import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ParticipantListFragment extends Fragment implements ScrollviewCallbacks,
                                                                 LoaderManager.LoaderCallbacks<Participant[]>, ActivityDataObserver<ProjectDetailsData> {
    private static final String VIEW_NAME = "Participants List View";
    protected static final int PROFILES_LOADER = 8771;
    
    /**
     * Id of the participant query in this fragment's LoaderManager; refreshData uses it to decide
     * between initLoader and restartLoader.
     */
    private static final int PARTICIPANTS_LOADER_ID = 9009;
    private TextView subHeader;
    /**
     * Maps each adapter item id to the view already placed in the grid, so updateGridItems can
     * rebind existing views and add or remove only the difference.
     */
    private HashMap<Long, View> viewMap = new HashMap<Long, View>();
    private GridLayout gridView;
    private ParticipantArrayAdapter participantAdapter;
    private View sticky;
    private ContentObserver observer;
    private TextView updatedDateView;
    private Project project;
    public LoaderManager.LoaderCallbacks<Profile[]> profileLoaderHandler;
    private VerticalObservableScrollView scrollView;
    private View placeHolder;

    public ParticipantListFragment() {
    
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
        // The host activity must implement ActivityDataSubject for ProjectDetailsData, otherwise
        // this cast throws; detaching here pairs with the attach in onResume.
        ActivityDataSubject<ProjectDetailsData> projectActivity = (ActivityDataSubject<ProjectDetailsData>)getActivity();
        projectActivity.detach(this);
    
    }
    
    @Override
    public Loader<Participant[]> onCreateLoader(int loaderId, Bundle bundle) {
        
        // quotes in the id are doubled so the value cannot end the SQL literal
        String projectId = String.valueOf(project.getProjectId()).replace("'", "''");
        // Rows whose sync status is delete are left out, so participants queued for deletion
        // disappear before sync runs; for project id 42 the clause reads
        // participant_projectId='42' AND NOT participant_syncStatus='delete'.
        String where = "participant_projectId='" + projectId + "' AND  NOT participant_syncStatus='delete'";
        ParticipantsLoader loader = new ParticipantsLoader(getActivity());
        loader.setWhere(where);
        return loader;
    }
    
    @Override
    public void onLoadFinished(Loader<Participant[]> loader, Participant[] data) {
        updateFooter(data);
        
        participantAdapter.clear();
        participantAdapter.addAll(data);
        updateGridItems();
    
    }
    
    @Override
    public void onLoaderReset(Loader<Participant[]> loader) {
        participantAdapter.clear();
    }
    
    public void refreshData() {
        // project stays null until updateItem delivers one, and the loader's where clause needs
        // its id, so nothing is loaded before that.
        if (project == null) {
            return;
        }
        boolean canEdit = ProjectPermissions.hasAdminRights(project.getProjectId());
        participantAdapter.isEditable(canEdit);
        LoaderManager loadmanager = getLoaderManager();
        
        // restartLoader makes the LoaderManager call onCreateLoader again, which rebuilds the
        // where clause from the current project; initLoader on an existing loader would keep the
        // old query.
        Loader existingLoader = loadmanager.getLoader(PARTICIPANTS_LOADER_ID);
        if (existingLoader == null) {
            loadmanager.initLoader(PARTICIPANTS_LOADER_ID, null, this);
        } else {
            loadmanager.restartLoader(PARTICIPANTS_LOADER_ID, null, this);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        getView();
        participantAdapter = new ParticipantArrayAdapter(getActivity(), R.layout.participantlist_layout);
        
        // Any change the adapter reports rebuilds the grid, so the views track the adapter even
        // outside onLoadFinished.
        participantAdapter.registerDataSetObserver(new DataSetObserver() {
            
            @Override
            public void onChanged() {
                updateGridItems();
            }
        });
        
        // The handler brings onChange to the main thread, where refreshData restarts the loader.
        observer = new ContentObserver(new Handler()) {
            
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                refreshData();
            }
        };
        
        ContentResolver resolver = getActivity().getContentResolver();
        // Passing true also delivers changes on URIs below CONTENT_URI, such as single participant
        // rows.
        resolver.registerContentObserver(ParticipantContentProvider.CONTENT_URI, true, observer);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SelmetorApplication application = (SelmetorApplication)getActivity().getApplication();
        String name = VIEW_NAME;
        application.sendScreenView(name);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // With no container the default Fragment implementation is used and no layout is inflated,
        // so the info click listener is set only when there is a container.
        if (container == null) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            view = inflater.inflate(R.layout.participantlist_layout, null);
            
            View participantInfoView = view.findViewById(R.id.project_details_partpnt_info);
            participantInfoView.setOnClickListener(new InformationClickListener(getActivity(), R.string.lbl_participants,
                                                                                R.drawable.social_group, R.string.desc_participant));
        }
        return view;
    }
    
    private void updateFooter(Participant[] data) {
        // An empty or null result leaves the footer text as it was.
        if (data == null || data.length == 0) {
        
        } else {
            TextView note = (TextView)getView().findViewById(R.id.participantlist_footer);
            
            // For 5 rows this sets "5 participants"; MessageFormat formats the number with the
            // default locale.
            if (data.length > 1) {
                note.setText(MessageFormat.format("{0} participants", data.length));
            }
            if (data.length == 1) {
                note.setText("Only one participant in project");
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The sign-in panel and the content panel are mutually exclusive: the content shows only
        // when at least one registered user exists.
        boolean anyRegisteredUsers = ApplicationSettings.areThereAnyRegisteredUsers(getActivity());
        
        View view = getView();
        final View signIn = view.findViewById(R.id.participantlistSignIn_ref);
        View content = view.findViewById(R.id.participantlist_content_ref);
        sticky = view.findViewById(R.id.project_title_bar_cont_sticky_ref);
        placeHolder = view.findViewById(R.id.participantsStickySpace);
        
        gridView = (GridLayout)view.findViewById(R.id.participantlist_gridView);
        updatedDateView = (TextView)view.findViewById(R.id.project_last_updated);
        scrollView = (VerticalObservableScrollView)view.findViewById(R.id.participantsScrollView);
        scrollView.setCallbacks(this);
        // The sticky bar's position depends on the layout, so each layout pass reruns the scroll
        // handler to place the bar and the date correctly before any scrolling.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onScrollChanged();
            }
        });
        
        if (anyRegisteredUsers) {
            signIn.setVisibility(View.GONE);
            
            content.setVisibility(View.VISIBLE);
        } else {
            content.setVisibility(View.GONE);
            signIn.setVisibility(View.VISIBLE);
            TextView regDescriptionView = (TextView)signIn.findViewById(R.id.newTemplateActionRegDescription);
            TextView regHeaderView = (TextView)signIn.findViewById(R.id.newTemplateActionRegHeader);
            regDescriptionView.setText("Invite other");
            regHeaderView.setText("P E O P L E");
        }
        
        getView().findViewById(R.id.newTemplateActionSigninButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelmetorApplication.sendEvent(ParticipantListFragment.this, "Participant", "ParticipantSignIn", "Participant SignIn");
                // Errors from the sync request reach OnError, which logs them.
                Synchronization.handleSyncRequest(getActivity(), new Handler(new OnError()), 0, true);
            }
        });
        
        ActivityDataSubject<ProjectDetailsData> projActivity = (ActivityDataSubject<ProjectDetailsData>)getActivity();
        // Attaching lets the activity call updateItem, which writes to updatedDateView, so that
        // view is looked up before this point.
        projActivity.attach(this);
        
        subHeader = (TextView)view.findViewById(R.id.project_details_partpnt_title_stat);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        ContentResolver resolver = getActivity().getContentResolver();
        // Paired with the registration in onActivityCreated, so refreshData is not triggered while
        // the fragment has no view.
        resolver.unregisterContentObserver(observer);
        
    }
    @Override
    public void updateItem(ProjectDetailsData item) {
        // A missing item or project is ignored, and the previous project stays in effect.
        if(item == null || item.getProject() == null )
            return;
        this.project = item.getProject();
        refreshData();
        // The activity's options menu is rebuilt so that it reflects the newly set project.
        getActivity().invalidateOptionsMenu();
        long id = project.getId();
        // Header text and the cover image are filled in only for a project with a positive local
        // id.
        if (0 < id) {
            String interval = TimeInterval.getTimeInterval(getActivity(), R.string.updatedOn, project.getLastUpdate());
            updatedDateView.setText(interval);
            
            View view = getView();
            TextView titleBarView = (TextView)view.findViewById(R.id.project_title_bar);
            titleBarView.setText(project.getName());
            
            View imageWindow = view.findViewById(R.id.imageProjectWindow);
            final String filePath = project.getCoverImageFilePath();
            boolean photoExists = PhotoUtil.doesImageExistInStorage(filePath);
            // The cover frame shows only when the image file exists in storage; otherwise it is
            // hidden, and no click listener is set on it for this project.
            if (photoExists) {
                imageWindow.setVisibility(View.VISIBLE);
                CardListAdapter.updateImage((ImageView) imageWindow.findViewById(R.id.imageProjectCover), filePath);
                imageWindow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelmetorApplication.sendEvent("Project", "ProjectImageClick", "Clicked Project Image");
                        launchImageActivity(filePath);
                    }
                });
            } else {
                imageWindow.setVisibility(View.GONE);
            }
        }
        
    }
    
    protected void launchImageActivity(String photoPath) {
        // Existence is checked again at click time, so a file removed after binding does not open
        // the fullscreen viewer.
        boolean photoExists = PhotoUtil.doesImageExistInStorage(photoPath);
        if (photoExists) {
            Intent intent = ImageFullscreen.getIntentToLaunch(getActivity(), photoPath, project.getName(), project
                .getDescription(), "Project // " + project.getName());
            View view = getActivity().findViewById(R.id.imageProjectCover);
            Bundle bundle = ImageFullscreen.getZoomAnimationBundleFrom(view);
            startActivity(intent, bundle);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivity(Intent intent, Bundle bundle) {
        // Launch options, which here carry the zoom animation, exist only from API 16; older
        // devices start the activity without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getActivity().startActivity(intent, bundle);
        } else {
            getActivity().startActivity(intent);
        }
    }
    
    /**
     * Views are cached by item id in viewMap and only ids not seen before are inserted. A
     * participant that leaves the data has its view removed from the grid.
     */
    protected void updateGridItems() {
        int count = participantAdapter.getCount();
        
        if (count == 0) {
            // INVISIBLE rather than GONE keeps the grid's space in the layout; the cached views
            // stay in the grid.
            gridView.setVisibility(View.INVISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            subHeader.setText(getMessageText(count));
    
            int parentWidth = gridView.getWidth();
            int columnCount = gridView.getColumnCount();
            // Integer division: a grid 1080 pixels wide with 3 columns gives cells 360 wide, and
            // any remainder pixels are dropped.
            int cellWidth = parentWidth / columnCount;
            
            int viewsInGrid = gridView.getChildCount();
    
            // A grid with no children cannot hold any cached view, so the cache is emptied and
            // every item is added again below.
            if(viewsInGrid <= 0) {
                viewMap.clear();
            }
            
            HashSet<Long> currentIds = new HashSet<Long>();
            for (int i = 0; i < count; i++) {
                long itemId = participantAdapter.getItemId(i);
                currentIds.add(itemId);
                View convertView = viewMap.get(itemId);
                // A cached view is handed back to the adapter to be rebound in place, so a
                // participant already shown updates without being re-added.
                View newConvertView = participantAdapter.getView(i, convertView, gridView);
                
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                
                // each cell starts at row 0, spans two rows and takes one column's share of the grid width
                params.rowSpec = GridLayout.spec(0, 2);
                params.width = cellWidth;
                
                // only views not yet in the grid are added, at the front
                boolean toBeAdded = !viewMap.containsKey(itemId);
                if(toBeAdded) {
                    // Each new view goes in at index 0, so on a first fill the grid order is the
                    // reverse of adapter order: adapter items A, B, C end up as C, B, A.
                    gridView.addView(newConvertView, 0, params);
                    gridView.forceLayout();
                    viewMap.put(itemId, newConvertView);
                }
            }
            
            // Second pass: any cached id absent from the current data loses its view from the grid
            // and its cache entry, through the iterator so the map can be changed during the loop.
            Iterator<Map.Entry<Long, View>> entries = viewMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<Long, View> entry = entries.next();
                if (!currentIds.contains(entry.getKey())) {
                    gridView.removeView(entry.getValue());
                    entries.remove();
                }
            }
        }
    }
    
    protected String getMessageText(int count) {
        MessageFormat form = new MessageFormat("{0}");// message and choice formatters
        
        String message = null;
        // ChoiceFormat picks the last limit not above the count: 0 gives "NO PARTICIPANTS", 1
        // gives "1 PARTICIPANT", and 7 matches limit 2 and gives "7 PARTICIPANTS", because
        // MessageFormat formats a choice result containing braces again with the same arguments;
        // negative counts fall to the first entry.
        double[] filelimits = {0, 1, 2};
        
        String[] filepart = {"NO PARTICIPANTS", "1 PARTICIPANT", "{0,number} PARTICIPANTS"};
        
        ChoiceFormat flowForm = new ChoiceFormat(filelimits, filepart);
        form.setFormatByArgumentIndex(0, flowForm);
        Object[] args = {count};
        message = form.format(args);
        return message;
    }
    
    @Override
    public void onScrollChanged() {
        // With the placeholder top at 300 and scroll 120 the bar sits at 180 and the date shows;
        // at scroll 400 the value is -100, so the bar is pinned at 0 and the date is hidden.
        int yLocation = placeHolder.getTop() - scrollView.getScrollY();
        int stickyValue = Math.max(0, yLocation);
        sticky.setTranslationY(stickyValue);
        
        if(yLocation<0){
            updatedDateView.setVisibility(View.GONE);
        }else if(yLocation >=0){
            updatedDateView.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
     * Logs each sync error message; returning false lets the Handler's own handleMessage run as
     * well.
     */
    private final class OnError implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Log.v("EditAssignments", msg.toString());
            return false;
        }
    }
}
