/*
 * Shows the current profile's name and avatar, a last-sync label or a sign-in prompt, and turns
 * taps into navigation requests for the host activity. On attach it casts the host to
 * NavigationDrawerCallbacks and, when the host is an ActivityDataSubject, registers itself as an
 * observer. Each updateItem stores the TopLevelData and schedules a delayed redraw through
 * requestDraw, which then fills the views from the stored data. When the avatar file is not on
 * disk, the redraw may start FileObjectDownloader with a Messenger, and the Messenger's
 * HandlerExtension shows the image once the service replies. The view fields used by updateView
 * and addClickListeners are assigned in onCreateView, so that must have run first.
 */
package com.selmetor.management.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.management.library.content.TimeInterval;
import com.selmetor.management.library.file.FileObjectDownloader;
import com.selmetor.management.library.profile.ProfileDetailsFragment;
import com.selmetor.management.library.profile.ProfileEditorActivity;
import com.selmetor.management.library.project.ProjectListFragment;
import com.selmetor.management.library.template.NewUserFragment;
import com.selmetor.management.library.template.TemplateListFragment;
import com.selmetor.views.TextViewStyled;

import java.io.File;

public class NavigationDrawerFragment extends Fragment implements ActivityDataObserver<TopLevelData>{
    private ImageView avatarView;
    private TextView profileNameView;
	/**
	 * Root of the inflated drawer layout; updateView and addClickListeners find child views
	 * through it.
	 */
	private View view;

    /**
     * Callbacks interface that all activities using this fragment must
     * implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(NavigatorSelection selection);
    }

    /**
     * Non-null only between onAttach and onDetach; the navigation click listeners call it.
     */
    private NavigationDrawerCallbacks callBacks; 

    public NavigationDrawerFragment() {
    }

	/**
	 * Latest snapshot handed over by updateItem; the delayed redraw and the profile-edit click
	 * both read it when they run, not when it was posted.
	 */
	private TopLevelData drawerData;
	
	/**
	 * Created with the fragment, so the redraw runs on that thread's looper.
	 */
	private Handler drawRequestHandler = new Handler();
	/**
	 * Draws whatever drawerData holds when the runnable fires, so only the newest data posted
	 * during a burst reaches the views.
	 */
	private Runnable drawRequestRunnable = new Runnable() {

		public void run() {
			
			updateView(drawerData);
			
		}
	};

	/**
	 * Receives the download service's reply through a Messenger. It is static and keeps only the
	 * ImageView and path, with no reference to the fragment.
	 */
	private static final class HandlerExtension extends Handler {
		private ImageView imageView;
		private String filePath;
		
		private HandlerExtension(ImageView imageView_, String filePath_) {
			imageView = imageView_;
			filePath = filePath_;
		}

		/**
		 * The message content is not read: any reply triggers a storage check, and the image is
		 * shown only if the file now exists. Both fields are then cleared so the handler no longer
		 * holds the view.
		 */
		public void handleMessage(Message message) {
			if (PhotoUtil.doesImageExistInStorage(filePath)) {
				NavigationDrawerFragment.updateImage(imageView, filePath);
			}
			imageView = null;
			filePath = null;
		}
	};

	/**
	 * Debounces redraws: the pending runnable is removed before the new post. For example, updates
	 * at 0, 50 and 120 ms produce a single draw at about 320 ms.
	 */
	public void requestDraw() {
		drawRequestHandler.removeCallbacks(drawRequestRunnable);
		drawRequestHandler.postDelayed(drawRequestRunnable, 200);
	}
	
	/**
	 * The name view keeps its old text when the profile name is empty. The avatar is shown from
	 * disk when present. Otherwise, if PhotoUtil says to download, the avatar is hidden until
	 * HandlerExtension shows it. The sync label reads drawerData rather than the data argument.
	 */
	public void updateView(TopLevelData data) {
		  Profile profile = data.getProfile();
		    
        String pname = profile.getName();
        if(!TextUtils.isEmpty(pname)) {
        	profileNameView.setText(pname);
        }
        
        String filepath = profile.getPhotoPath();
        if(PhotoUtil.doesImageExistInStorage(filepath)) {
        	updateImage(avatarView, filepath);
        } else {
        	if(PhotoUtil.shouldWeDownload(filepath)) {
        			avatarView.setVisibility(View.GONE);
        			// Starts the service from the application context, so the request does not
        			// depend on the activity instance.
        			Context ctx = getActivity().getApplicationContext();
					Intent fileDownloaderIntent = new Intent(ctx, FileObjectDownloader.class);
					Bundle bundle = new Bundle();
					// The id sent to the service is the last path segment: "photos/abc.jpg" gives
					// "abc.jpg".
					String fileId = new File(filepath).getName();
					bundle.putString("fileId", fileId);
					bundle.putString("filePath", filepath);
					// The reply handler is bound to this avatar view and path, so the reply
					// re-checks the same file.
					fileDownloaderIntent.putExtra("Messenger", new Messenger(new HandlerExtension(avatarView, filepath)));
					fileDownloaderIntent.putExtras(bundle);
					ctx.startService(fileDownloaderIntent);
			}	
        }
        
	   	TextView syncLabel = (TextView) view.findViewById(R.id.navbar_sync_lastupdated);

		FragmentActivity activity = getActivity();
		View noSignInCont = view.findViewById(R.id.newTemplateActionSignIn);
		boolean anyRegisteredUsers = ApplicationSettings.areThereAnyRegisteredUsers(activity);
		// With registered users, the prompt is hidden and the label shows the time since
		// drawerData's last sync. Without them, the prompt is shown with fixed header and
		// description text.
		if(anyRegisteredUsers) {
    		noSignInCont.setVisibility(View.GONE);
    		syncLabel.setText(TimeInterval.getTimeInterval(activity, R.string.updatedOn, drawerData.getLastSync()));
    	} else {
    		noSignInCont.setVisibility(View.VISIBLE);
        	TextViewStyled av = (TextViewStyled) noSignInCont.findViewById(R.id.newTemplateActionRegDescription);
        	TextView sv       = (TextView) noSignInCont.findViewById(R.id.newTemplateActionRegHeader);
        	av.setText("Backup & Synchronize.");
        	sv.setText("Register or Sign-in");
					
    	}
       
        
		
	}
	
	/**
	 * Makes the view visible at once but defers the bitmap load with post(), so decoding happens
	 * after the view is laid out. The file name is resolved against SelmetorApplication.getDir().
	 */
	public static void updateImage(final ImageView imageView,
			final String filename) {
		imageView.setVisibility(View.VISIBLE);
		imageView.post(new Runnable() {
			public void run() {
				File imageFile = new File(SelmetorApplication.getDir(),
						filename);
				PhotoUtil.scaleBitmap(imageFile, imageView, false, true);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
       // Indicate that this fragment would like to influence the set of actions in the action bar.
         setHasOptionsMenu(true);
         
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	 	// attachToRoot is false because the fragment framework adds the returned view to the
    	 	// container itself.
    	 	view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        avatarView = (ImageView)view.findViewById(R.id.navbar_avatar);
        profileNameView = (TextView)view.findViewById(R.id.navbar_person_name);
        addClickListeners();
        return view;
    }

	/**
	 * Called from onCreateView once view and avatarView are set. The avatar and its background
	 * share one listener. Most items forward a NavigatorSelection to callBacks. Profile edit
	 * starts ProfileEditorActivity directly, and sign-in calls HomeMultipane on the host.
	 */
	public void addClickListeners() {
		//On Avatar click, navigate to person details page
		View.OnClickListener avatarClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				callBacks.onNavigationDrawerItemSelected(NavigatorSelection.ViewProfile);
			}
		};
		avatarView.setOnClickListener(avatarClickListener);
		View avatarViewBg = view.findViewById(R.id.navbar_avatar_bg);
		avatarViewBg.setOnClickListener(avatarClickListener);
		
		View syncView = view.findViewById(R.id.navbar_sync);
		syncView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				callBacks.onNavigationDrawerItemSelected(NavigatorSelection.SyncRequest);
				
			}
		});
		
		
		//When Profile Edit is clicked
		View editProfileView = view.findViewById(R.id.navbar_profile_edit);
		editProfileView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg) {
				SelmetorApplication.sendEvent(NavigationDrawerFragment.this, "Profile", "ProfileEdit", "Edit Profile CLicked");
				Intent intent = new Intent(getActivity(), ProfileEditorActivity.class);
				// The bundle is null below Jelly Bean, where startActivity below drops it anyway.
				Bundle animationBundle = getAnimationBundle(R.id.navbar_profile_edit_icon);
				
				// Profile values are copied into extras at click time, so the editor opens with
				// the data from the latest updateItem.
				Profile profile = drawerData.getProfile();
				
				intent.putExtra(BaseColumns._ID, profile.getId());
				intent.putExtra("profile_name", profile.getName());
				intent.putExtra("profile_about", profile.getAbout());
				intent.putExtra("profile_location", profile.getLocation());
				intent.putExtra("profile_serverId", profile.getPersonId());
				intent.putExtra("profile_photopath", profile.getPhotoPath());
				intent.putExtra("profile_title", profile.getTitle());
				intent.putExtra("profile_syncStatus", profile.getSyncStatus());
				
				startActivity(intent, animationBundle);
				
			}
		});
		
		Button signinButton = (Button) view.findViewById(R.id.newTemplateActionSigninButton);
		// The sign-in listener is attached only when the layout contains this button.
		if(signinButton != null) {
			signinButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					SelmetorApplication.sendEvent(NavigationDrawerFragment.this, "Profile", "ProfileSignIn", "Profile SignIn");
			        ((HomeMultipane)getActivity()).handleSyncRequest();
				}
			});
		}
		
		
		//When Messages is clicked
		View msgViewIcon = view.findViewById(R.id.navbar_msg);
		View.OnClickListener msgClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				callBacks.onNavigationDrawerItemSelected(NavigatorSelection.ViewMessages);
			}
		};
		msgViewIcon.setOnClickListener(msgClickListener);
		
		//When Projects is clicked
		View projectsViewIcon = view.findViewById(R.id.navbar_projects);
		View.OnClickListener projectsClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				callBacks.onNavigationDrawerItemSelected(NavigatorSelection.ViewProjects);
			}
		};
		projectsViewIcon.setOnClickListener(projectsClickListener);
		
		//When About is clicked
		View aboutView = view.findViewById(R.id.navbar_about);
		View.OnClickListener aboutClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				callBacks.onNavigationDrawerItemSelected(NavigatorSelection.ViewAbout);
			}
		};
		aboutView.setOnClickListener(aboutClickListener);
		
		//When Templates is clicked
		View templateView = view.findViewById(R.id.navbar_templates);
		View.OnClickListener templateClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				callBacks.onNavigationDrawerItemSelected(NavigatorSelection.ViewTemplates);
			}
		};
		templateView.setOnClickListener(templateClickListener);
		
	}
	
	/**
	 * Routes through the host activity. The two-argument overload with animation options exists
	 * only from API 16, so older devices start the activity without options.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void startActivity(Intent intent, Bundle options) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {			
			getActivity().startActivity(intent, options);
		} else {
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Builds a scale-up transition that starts from the given view's position and size. It returns
	 * null below API 16.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public Bundle getAnimationBundle(int viewId) {
		Bundle retval = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			View startView = getView().findViewById(viewId);
			// getX and getY are relative to the view's parent and are rounded: 12.6 becomes 13.
			int x = Math.round(startView.getX());
			int y = Math.round(startView.getY());
    		ActivityOptions options = ActivityOptions
    				.makeScaleUpAnimation(startView, x, y,
    								startView.getWidth(), startView.getHeight()
    			);
    		retval = options.toBundle();
    	}

		return retval;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host that does not implement the callbacks fails here at attach time, with a clearer
        // message than a failure at the first tap would give.
        try {
            callBacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
        
        attachingObserver();
        
    }
	
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops a pending redraw so the runnable does not touch views after detach.
        drawRequestHandler.removeCallbacks(drawRequestRunnable);
        // Unregisters while getActivity still returns the host, so the same subject that attach
        // used is reached.
        detachObservers();
       callBacks = null;
    }
    
	
 
    public void detachObservers() {
    	//Detach self from the subject
    	FragmentActivity activity = getActivity();
    	if(activity instanceof ActivityDataSubject) {
    		@SuppressWarnings("unchecked")
			ActivityDataSubject<TopLevelData> topActivity = ((ActivityDataSubject<TopLevelData>)activity);
    		topActivity.detach(this);
    	}
    }
  

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

	/**
	 * Invoked by the observed activity. It stores the data and only schedules drawing, so frequent
	 * updates stay cheap.
	 */
	@Override
	public void updateItem(TopLevelData item) {
		this.drawerData = item;
		requestDraw();
	}

	public void attachingObserver() {
        //Attach this observer
		Activity activity = getActivity();
		if(activity instanceof ActivityDataSubject) {
			@SuppressWarnings("unchecked")
			ActivityDataSubject<TopLevelData> topActivity = ((ActivityDataSubject<TopLevelData>)activity);
			topActivity.attach(this);
		}
	}
	
	/**
	 * Each selection carries a fragment class for the host to use. ViewMessages, ViewAbout,
	 * SyncRequest and EditProfile carry plain Fragment.class.
	 */
	public enum NavigatorSelection {
		ViewProjects(ProjectListFragment.class), ViewProfile(ProfileDetailsFragment.class), ViewMessages(Fragment.class), ViewTemplates(TemplateListFragment.class), ViewNewUser(NewUserFragment.class), ViewAbout(Fragment.class), SyncRequest(Fragment.class), EditProfile(Fragment.class);
		
		public final Class<? extends Fragment> fragmentType;
		
		private NavigatorSelection(Class <? extends Fragment> fragmentType_) {
			fragmentType = fragmentType_;
		}
	}
	
	
}
