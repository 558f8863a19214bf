/*
 * Binds a list of work items to row views, each showing a name, an optional description, a due
 * date, the last-update time, up to three assignee profiles with photos, and a report option shown
 * only when managing is allowed. Callers fill the rows with addAll and set canManage. getView
 * reuses row views through a ViewHolder stored as the view's tag. For each row, setupFlow checks
 * whether the work's flow file is in app storage; if it is not, it disables the row and starts a
 * download service. That service replies through a Messenger to HandlerExtension, which enables
 * the row once the file exists. Tapping a profile hands off to the project activity, and tapping
 * the report option hands off to a flow invocation manager.
 */
package com.selmetor.management.library.work;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.assignments.AssignmentMiniPreviewAdapter;
import com.selmetor.management.library.assignments.AssignmentPreviewData;
import com.selmetor.management.library.content.TimeInterval;
import com.selmetor.management.library.file.FileObjectDownloader;
import com.selmetor.management.library.flow.FlowInvocationManager;
import com.selmetor.management.library.participant.ImageBaseAdapter;
import com.selmetor.management.library.project.ProjectActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Extends ImageBaseAdapter, which supplies the context field and the image helpers
 * updateImage(ImageView, String) and startImageDownload used below.
 */
public class WorkListAdapter extends ImageBaseAdapter {
	
    private final FlowUseReviewBaseAdapter assignmentAdapter;
	private LayoutInflater inflater;
	/**
	 * Backing rows; null until the first addAll, which getCount treats as zero rows.
	 */
	private List<WorkPreviewData> items;
    private long projectId;
    private FlowInvocationManager flowInvocationManager;
    /**
     * Set by setCanManage; getView shows each row's report option only when this is true.
     */
    private boolean canManage;
    @SuppressLint("UseSparseArrays")
    private HashMap<Long,View> workPreviewMap = new HashMap<Long,View>();
    
    
    //Flow file name and path formats, and the empty default
    private static final String FORMAT_FLOW_FILE = "{0}.flow";
    /**
     * {0} is the project id and {1} the flow id, so project 7 and flow abc give
     * projs/7/flows/abc.flow, which is resolved under the application directory.
     */
    private static final String FORMAT_FLOW_PATH = "projs/{0}/flows/{1}.flow";
    private static final String EMPTY = ""; 

    /**
     * The activity is kept as context for inflation and date formatting; profile taps cast it to
     * ProjectActivity, so those clicks need that activity type.
     */
    public WorkListAdapter(Activity context) {
    	this.context = context;
		inflater = LayoutInflater.from(context);
        assignmentAdapter = new AssignmentMiniPreviewAdapter(context, R.layout.assignment_row);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each work's own id, the same key getWork searches by.
        return items.get(position).getWork().getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        final WorkPreviewData previewData = (WorkPreviewData)getItem(position);
        final Work item = previewData.getWork();
        
        // A new row inflates work_row and caches its child views, including the three participant
        // profile slots, in a ViewHolder on the tag; a recycled row reuses them, so every field
        // below is reset for the new item in both branches, not only set when a value is present.
        if (convertView == null) {
        	holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.work_row, parent, false);

			holder.header = (TextView) convertView.findViewById(R.id.work_row_header);
			holder.subHeader = (TextView) convertView.findViewById(R.id.work_row_subheader);
			holder.date = (TextView) convertView.findViewById(R.id.work_row_date);
			holder.dateIcon = (ImageView) convertView.findViewById(R.id.work_row_image_date_icon);
			holder.footer = (TextView) convertView.findViewById(R.id.work_row_footer);
			holder.reportOption = (GridLayout) convertView.findViewById(R.id.work_row_options);
			// One listener per row view; since rows are recycled, its workId is overwritten on
			// each bind rather than fixed here.
			holder.reportClick = new ReportClickListener();
			holder.reportOption.setOnClickListener(holder.reportClick);

            holder.profile1 = convertView.findViewById(R.id.work_row_profile1);
            holder.profile2 = convertView.findViewById(R.id.work_row_profile2);
            holder.profile3 = convertView.findViewById(R.id.work_row_profile3);

            holder.profile1_image = (ImageView)holder.profile1.findViewById(R.id.participant_profile_image);
            holder.profile2_image = (ImageView)holder.profile2.findViewById(R.id.participant_profile_image);
            holder.profile3_image = (ImageView)holder.profile3.findViewById(R.id.participant_profile_image);

            holder.profile1_text = (TextView)holder.profile1.findViewById(R.id.participant_profile_name);
            holder.profile2_text = (TextView)holder.profile2.findViewById(R.id.participant_profile_name);
            holder.profile3_text = (TextView)holder.profile3.findViewById(R.id.participant_profile_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        holder.header.setText(item.getName());

        String description = item.getDescription();

        // An empty or missing description hides the sub-header, so the row collapses instead of
        // leaving a blank line.
        if (description != null && description.length() != 0) {
            holder.subHeader.setVisibility(View.VISIBLE);
            holder.subHeader.setText(description);
        } else {
            holder.subHeader.setVisibility(View.GONE);
        }

        Date dueOn = item.getDueOn();
        // The date format follows the device's locale and date settings.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        if (dueOn != null) {
            holder.dateIcon.setVisibility(View.VISIBLE);
            holder.date.setVisibility(View.VISIBLE);
            holder.date.setText(dateFormat.format(dueOn));
        } else {
            // The text is cleared as well as hidden, so a recycled row never keeps the previous
            // item's date.
            holder.date.setText("");
            holder.dateIcon.setVisibility(View.GONE);
            holder.date.setVisibility(View.GONE);
        }
        
        // Points the row's listener at this item, so a tap on the report option acts on the work
        // now shown.
        holder.reportClick.workId = item.getId();
        String interval = TimeInterval.getTimeInterval(context, R.string.updatedOn, item.getLastUpdate());
        holder.footer.setText(interval);
        holder.reportOption.setVisibility(canManage ? View.VISIBLE : View.GONE);

        // Profiles are bound before the flow check; setupFlow may then disable the whole row until
        // the flow file is downloaded.
        handleAssignmentRow(holder, previewData);
        setupFlow(item,convertView);

        return convertView;
    }

    /**
     * Fills the three profile slots from the first three assignments; slot n is visible only when
     * there are at least n, so two assignments show slots 1 and 2 and hide slot 3, and any beyond
     * three are not shown.
     */
    private void handleAssignmentRow(final ViewHolder holder, WorkPreviewData previewData) {
        ArrayList<AssignmentPreviewData> list = previewData.getAssignmentsArray();
        Work work = previewData.getWork();
        final long workId = work.getId();

        final int size = list == null ? 0 : list.size();
        // For notebook works each visible profile opens the creator's assignment instead of its
        // own; that assignment is found by the work's creator id, and the lookup is skipped when
        // no list was given.
        boolean isNotebook = previewData.isThisTypeNotebook();
        // The work list page hands works without assignments (a null list), so there is none to look up.
        final AssignmentPreviewData notebookAssignment = list == null ? null : previewData.getAssignment(work.getCreatedById());

        AssignmentPreviewData assignmentPreviewData;
        String displayName;

        if (size >= 3) {
            holder.profile3.setVisibility(View.VISIBLE);
            assignmentPreviewData = list.get(2);
            displayName = getDisplayName(assignmentPreviewData);
            holder.profile3_text.setText(displayName);
            updateImage(assignmentPreviewData, holder.profile3_image);
            setProfileClickListener(holder, isNotebook ? notebookAssignment : assignmentPreviewData, workId, holder.profile3);
        } else {
            holder.profile3.setVisibility(View.GONE);
        }

        if (size >= 2) {
            holder.profile2.setVisibility(View.VISIBLE);
            assignmentPreviewData = list.get(1);
            displayName = getDisplayName(assignmentPreviewData);
            holder.profile2_text.setText(displayName);
            updateImage(assignmentPreviewData, holder.profile2_image);
            setProfileClickListener(holder, isNotebook ? notebookAssignment : assignmentPreviewData, workId, holder.profile2);
        } else {
            holder.profile2.setVisibility(View.GONE);
        }
        
        if (size >= 1) {
            holder.profile1.setVisibility(View.VISIBLE);
            assignmentPreviewData = list.get(0);
            displayName = getDisplayName(assignmentPreviewData);
            holder.profile1_text.setText(displayName);
            ImageView imageView = holder.profile1_image;
            updateImage(assignmentPreviewData, imageView);
            
            View profileView = holder.profile1;
            setProfileClickListener(holder, isNotebook ? notebookAssignment : assignmentPreviewData, workId, profileView);
        } else {
            holder.profile1.setVisibility(View.GONE);
        }

    }
    
    /**
     * Each bind replaces the slot's listener, capturing the assignment to open, the work id, and
     * the report option view that is passed on to the activity.
     */
    private void setProfileClickListener(final ViewHolder holder, final AssignmentPreviewData assignmentPreviewData, final long workId, View vp) {
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ProjectActivity)context).launchPreviewAssignment(assignmentPreviewData, workId, holder.reportOption);
            }
        });

	}

    /**
     * Three outcomes: a photo already in storage is shown from its file, one that should be
     * fetched is downloaded into the view, and otherwise the generic person drawable is shown.
     */
    private void updateImage(AssignmentPreviewData assignmentPreviewData, ImageView imageView) {
        String filepath = getImageFilePath(assignmentPreviewData);
        if (PhotoUtil.doesImageExistInStorage(filepath)) {
            updateImage(imageView, filepath);
        }
        else if (PhotoUtil.shouldWeDownload(filepath)) {
            imageView.setVisibility(View.VISIBLE);
            startImageDownload(filepath, imageView);
        } else {
            imageView.setImageResource(R.drawable.large_person);
        }
    }

    /**
     * Never returns null: a missing profile or a missing photo path yields the empty string.
     */
    public String getImageFilePath(AssignmentPreviewData item) {
        Assignment assignment = item.getAssignment();
        Profile profile = assignment.getProfile();
        String photoPath = profile == null ? EMPTY : profile.getPhotoPath();

        photoPath = photoPath == null ? EMPTY : photoPath;

        return photoPath;
    }

    /**
     * Prefers the profile's name and falls back to the assignment's person id when there is no
     * profile or the name is null or empty.
     */
    private String getDisplayName(AssignmentPreviewData assignmentPreviewData) {
        Assignment assignment = assignmentPreviewData.getAssignment();
        Profile profile = assignment.getProfile();

        String name = assignment.getPersonId();

        if (profile != null) {
            String pname = profile.getName();
            if (!TextUtils.isEmpty(pname)) {
                name = pname;
            }
        }
        
        return name;
    }
    

	/**
	 * Replaces the rows rather than appending: an existing list is cleared first, and the first
	 * call creates a list sized to the array.
	 */
	public void addAll(WorkPreviewData[] workItems) {
        if (items == null) {
            items = new ArrayList<WorkPreviewData>(workItems.length);
            items.addAll(Arrays.asList(workItems));
        } else {
            items.clear();
            items.addAll(Arrays.asList(workItems));
        }
	}
	
    /**
     * Keeps the list instance, so later addAll calls reuse it.
     */
    public void clear() {
        if (items != null) items.clear();
    }

    /**
     * Measures the row at up to 1000 pixels each way and converts its height into 56-pixel rows,
     * rounding up; a view with no ViewHolder tag counts as 3 rows.
     */
    public int getRowSpanForView(View view) {
        ViewHolder holder = (ViewHolder)view.getTag();
        if (holder == null) return 3;

        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);

        view.measure(widthMeasureSpec, heightMeasureSpec);
        // A measured height of 120 gives (120 + 55) / 56 = 3.
        return roundUp(view.getMeasuredHeight(), 56);
    }

    /**
     * Integer ceiling of num / divisor for positive values: roundUp(112, 56) = 167 / 56 = 2, while
     * roundUp(113, 56) = 168 / 56 = 3.
     */
    public static int roundUp(int num, int divisor) {
        return (num + divisor - 1) / divisor;
    }
    
    /**
     * Cached child views of one row, stored as its tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
		TextView header;
		TextView subHeader;
		TextView date;
		ImageView dateIcon;
		TextView footer;
		GridLayout reportOption;
		ReportClickListener reportClick;

        public ImageView profile1_image;
        public ImageView profile2_image;
        public ImageView profile3_image;

        public TextView profile1_text;
        public TextView profile2_text;
        public TextView profile3_text;
        
        public View profile1;
        public View profile2;
        public View profile3;
	}

    /**
     * Stored only for callers; nothing else in this class reads it, and setupFlow takes the
     * project id from each work instead.
     */
    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setCanManage(boolean canEdit) {
        this.canManage = canEdit;
    }

    
    /**
     * One instance per row view; workId starts at -1 and is set on every bind by getView.
     */
    class ReportClickListener implements View.OnClickListener {
    	long workId = -1;
		@Override
		public void onClick(View v) {
			// Each tap builds a fresh manager into the adapter's field, marks it as launched by an
			// item click, attaches the work found by id, and invokes the flow in preview mode with
			// no extra argument.
			flowInvocationManager = new FlowInvocationManager(context, 9999);
			flowInvocationManager.setItemClicked(true);
			flowInvocationManager.setWork(getWork(workId));
	        ApplicationSettings.getCurrentUserId(SelmetorApplication.getContext());
	        flowInvocationManager.invokeFlow(null, InvokingAuthority.InvocationMode.PREVIEW_MODE);
		}
    }
    
    /**
     * If the flow file is not in storage, the row is disabled and the FileObjectDownloader service
     * is started with the file id, the relative file path and a Messenger. The service's reply
     * reaches HandlerExtension, which enables the row once the file exists. A row whose file
     * already exists is enabled at once.
     */
    public void setupFlow(Work work, View view1) { 
    	
    	Handler flowFileHandler;
    	        
        String projId = work.getProjectId();
        String flowId = work.getWorkId();
        boolean exists = doesFlowExist(projId, flowId);
        
        if (exists == false) {
        	// Start a service to download the flow.
        	view1.setEnabled(false); // disable flow until downloaded
            Intent intent2 = new Intent(SelmetorApplication.getContext(), FileObjectDownloader.class);
            
            Bundle extras = new Bundle();
            // For flow id abc the file id is abc.flow, while filePath carries the full relative
            // path under the project.
            String fileId = MessageFormat.format(FORMAT_FLOW_FILE, flowId);
            extras.putString("fileId", fileId);
            String filePath = getFlowFilePath(projId, flowId);
            extras.putString("filePath", filePath);
            // The handler holds this row view and both ids, and acts on the view when the reply
            // arrives.
            flowFileHandler = new HandlerExtension(view1,projId,flowId);
            Messenger messenger = new Messenger(flowFileHandler); // create messenger for handler
            intent2.putExtra("Messenger", messenger);
            intent2.putExtras(extras);    
            context.startService(intent2);
            
        } else {        				 			
			view1.setEnabled(true); // we have a flow			
        }        
    }
    
    /**
     * Resolves the relative flow path against the application directory and reports whether the
     * file is there.
     */
    private static boolean doesFlowExist(String projectId2, String flowId2) {
        String filePath = getFlowFilePath(projectId2, flowId2);
        File file = new File(SelmetorApplication.getDir(), filePath);
        return file.exists();
    }
    
    public static String getFlowFilePath(String projectId2, String flowId2) {
        return MessageFormat.format(FORMAT_FLOW_PATH, projectId2, flowId2);
    }
    
    /**
     * Created in setupFlow, so it runs on the Looper of the thread that called it; the message
     * content is ignored and the file system is checked again instead.
     */
    public static final class HandlerExtension extends Handler
    {
    	private View view;
    	private String flowId;
    	private String projectId;
    	
    	private HandlerExtension(View view, String projectId, String flowId) {
    		this.view = view;
    		this.flowId = flowId;
    		this.projectId=projectId;
    	}
    	
    	@Override
    	public void handleMessage(Message message) {
    	    // handle message from the download service: enable the view
    	    // once the flow file is present
    		boolean fileExists = WorkListAdapter.doesFlowExist(projectId, flowId);
    		if (fileExists) {
    			view.setEnabled(true);
    		}
    		else {
                /// disable view - handle failure case.
    			view.setEnabled(false);	
    		}
    		// References are dropped after handling so the handler no longer holds the row view.
    		view = null;
    		flowId = null;
    		projectId = null;
    	}
    }

    /**
     * Linear search of the rows by work id; returns null when no row matches.
     */
    public Work getWork(long itemId) {
        for (WorkPreviewData workPV : items) {
            Work work = workPV.getWork();
            if (work.getId() == itemId) return work;
        }
        
        return null;
    }	
}
