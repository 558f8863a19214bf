package com.selmetor.management.library.project;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.file.FileObjectDownloader;
import com.selmetor.views.GridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CardListAdapter provides an adapter 
 * pattern that is narrowly tailored
 * for those classes that need to 
 * provide a card list adapter.
 * @param <T>
 */
public abstract class CardListAdapter<T> extends BaseAdapter implements GridAdapter<Long> {
	
	//shared data items
	protected LayoutInflater inflater;
	/**
	 * The activity passed in is kept as the context used to start downloads.
	 */
	protected Context context;
	
	//list content
	private List<T> items;
	
	//an interface that our button listeners are capable of calling.
	CardActionObserver<T> observer;

	/**
	 * Instantiate a shared inflater to use when inflating
	 * new rows and also connect in the observer that 
	 * will handle actions.
	 */
	public CardListAdapter(Activity activity, CardActionObserver<T> observer) {
		super();
		this.context = activity;
		this.inflater = LayoutInflater.from(activity);
		this.observer = observer;
	}
	
	
	/**
	 * This method is used to update a view's image.
	 * @param imageView
	 * @param filename
	 */
	public static void updateImage(final ImageView imageView, final String filename) {
		imageView.setVisibility(View.VISIBLE);		
		// Posted so the scaling runs after the view has been laid out.
		imageView.post(new Runnable() {
			@Override
			public void run() {
				  File imageFile = new File(SelmetorApplication.getDir(), filename);
				  PhotoUtil.scaleBitmap(imageFile, imageView, false, true); 
			}
		});		
	}
	
	
	/**
	 * Bind the data from this object into the 
	 * view objects contained by the view holder.
	 * @param item
	 * @param holder
	 */
	public abstract void bindData(T item, ViewHolder<T> holder);
	
	
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// Rows are reused through the holder tag; listeners are made once per row view.
		T item = (T)getItem(position);
		ViewHolder<T> holder;
		if (row == null) {
			holder = new ViewHolder<T>();
			row = inflater.inflate(R.layout.project_row, parent, false);
			
			holder.image = (ImageView)row.findViewById(R.id.project_row_image);
			holder.title = (TextView)row.findViewById(R.id.project_row_header);
			
			holder.subheader = (TextView)row.findViewById(R.id.project_row_subheader);
			
			holder.date = (TextView)row.findViewById(R.id.project_row_date);
			holder.owner = (TextView)row.findViewById(R.id.project_row_owner);
			
			holder.cardActions = row.findViewById(R.id.card_actions);
			holder.discardAction = row.findViewById(R.id.card_content_discard);
			holder.undoAction = row.findViewById(R.id.card_row_undo);
			holder.positiveAction = row.findViewById(R.id.card_content_action1);
			
			holder.positiveListener = new AffirmativeActionItemListener<T>(this.observer);
			holder.positiveAction.setOnClickListener(holder.positiveListener);
			
			holder.deleteListener = new DeleteItemListener<T>(this.observer);
			holder.discardAction.setOnClickListener(holder.deleteListener);
			
			holder.undoView = row.findViewById(R.id.card_row_deletion_undo);
			holder.undoDeleteListener = new UndoDeleteItemListener<T>(this.observer);
			holder.undoAction.setOnClickListener(holder.undoDeleteListener);
			
			
			row.setTag(holder);
		}
		else {
			holder = (ViewHolder<T>) row.getTag();
		}
		
		//update values and fonts for affected views
		bindData(item, holder);
		// Uses the filename set by bindData, so subclasses must set holder.filename there.
		setupImage(holder, holder.filename);
		
		return row;
	}
	
	
	/**
	 * Setup the image view. If the image already exists in storage,
	 * the view is simply made visible; otherwise a download may be started.
	 * @param holder
	 * @param filepath
	 */
	public void setupImage(ViewHolder<T> holder, String filepath) {
		boolean localExists = PhotoUtil.doesImageExistInStorage(filepath);
		if (localExists) {
			//skip to displaying the file that we found
			holder.image.setVisibility(View.VISIBLE);
		}
		else {
			//download the image file from the cloud. The file should
			//be downloaded to primary storage
		  	boolean shouldDownloadImage = shouldWeDownload(holder, filepath);
		  	if (shouldDownloadImage) {
			  	// The image stays hidden until the downloader's message shows it has arrived.
			  	holder.image.setVisibility(View.GONE);
				
			  	Intent downloadService = new Intent(context, FileObjectDownloader.class);
			  	Bundle options = new Bundle();
			  	
			  	File resourceFile = new File(filepath);
			  	// The file name of the path is sent as the file id.
			  	String resourceId = resourceFile.getName();
			  	options.putString("fileId", resourceId);
			  	options.putString("filePath", filepath);
			  		  	
			  	// The messenger carries the handler back to this view once the service replies.
			  	Messenger handlerMessanger = new Messenger(new HandlerExtension(holder.image, filepath));
			  	downloadService.putExtra("Messenger", handlerMessanger);
			  	downloadService.putExtras(options);
			  	context.startService(downloadService);
		  	}
			else {
				holder.image.setVisibility(View.GONE);
			}
		}		
	}
	
	
	/**
	 * Determine if we should download the specified
	 * path, as decided by PhotoUtil.
	 * @param holder
	 * @param filename
	 * @return true if the file should be downloaded
	 */
	public boolean shouldWeDownload(ViewHolder<T> holder, String filename) {
		boolean shouldDownload = PhotoUtil.shouldWeDownload(filename);
		return shouldDownload;
	}
	
	
	public static int roundUp(int value, int roundBy) {
		// Integer ceiling division; 120 with roundBy 55 gives 3. roundBy must not be zero.
		return (value + roundBy - 1) / roundBy;
	}
	
	
	@Override
	public int getCount() {
		int count = 0;
		if (items == null) {
			count = 0;
		}
		else {
			count = items.size();
		}
		return count;
	}
	
	
	@Override
	public Object getItem(int position) {
		// Throws if no items were ever added, because items is still null.
		return items.get(position);
	}
	
	
	/**
	 * Replaces the current contents with the given array.
	 */
	public void addAll(T[] items) {
		if (this.items == null) {
			this.items = new ArrayList<T>(items.length);
			this.items.addAll(Arrays.asList(items));
		}
		else {
			this.items.clear();
			this.items.addAll(Arrays.asList(items));
		}
	}
	
	
	/**
	 * Remove all items from the list.
	 */
	public void clear() {
		if (items != null) {
			items.clear();
		}
	}


	@Override
	public int getRowSpanForView(View view) {
		int rowSpan;
		ViewHolder<T> holder = (ViewHolder<T>) view.getTag();
		if (holder == null) {
			// A view without a holder spans 3 rows.
			rowSpan = 3;
		}
		else {
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.UNSPECIFIED);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.UNSPECIFIED);
			view.measure(widthMeasureSpec, heightMeasureSpec);
			// The measured height is divided into rows of 55 pixels each, rounding up.
			int rowHeight = 55;
			int viewHeight = view.getMeasuredHeight();
			rowSpan = roundUp(viewHeight, rowHeight);
		}

		return rowSpan;
	}


	@Override
	public Long getGridItemId(int position) {
		return getItemId(position);
	}

	
	
	//The following set of methods pertains to the processing 
	//of a background-bitmap thread.
	@Override
	public void clearLargeBitmaps(View row) {
		// Assumes the row carries a holder; a row without one throws.
		ViewHolder<T> holder = (ViewHolder<T>)row.getTag();
		if (holder.image.getDrawable() != null) {
			holder.image.setImageDrawable(null);
		}
	}


	@Override
	public void restoreLargeBitmaps(View row) {
		ViewHolder<T> holder = (ViewHolder<T>)row.getTag();
		if (holder.image.getDrawable() == null) {
			String filename = holder.filename;
			boolean localFileExists = PhotoUtil.doesImageExistInStorage(filename);
			if (localFileExists == true) {
				updateImage(holder.image, filename);
			}
		}
	}


	@Override
	public void loadLargeBitmaps(View row) {
		ViewHolder<T> holder = (ViewHolder<T>)row.getTag();
		if (holder.image.getDrawable() == null) {
			String filename = holder.filename;
			boolean localFileExists = PhotoUtil.doesImageExistInStorage(filename);
			if (localFileExists == true) {
				updateImage(holder.image, filename);
			}
		}
	}
	
	
	/**
	 * Get an interface used to handle the affirmative
	 * action that the user is taking on an item.
	 * @param view
	 * @return the listener, or null if the view has no holder
	 */
	public View.OnClickListener getPositiveActionListener(View view) {
		View.OnClickListener listener = null;
		ViewHolder<T> holder = (ViewHolder<T>)view.getTag();
		if (holder != null) {
			listener = holder.positiveListener;
		}
		return listener;
	}	
	
	
	/**
	 * Instance specific holder for the view objects.
	 */
	public static class ViewHolder<T> {		
		protected ViewHolder() { /* default constructor prevents outside instantiation */ }		
		public TextView title;
		public TextView date;
		public TextView subheader;
		public TextView owner;
		public View cardActions;
		public View undoView;
		public View positiveAction;
		public AffirmativeActionItemListener<T> positiveListener;
		public View undoAction;
		public UndoDeleteItemListener<T> undoDeleteListener;
		public View discardAction;
		public DeleteItemListener<T>deleteListener;
		public ImageView image;
		public String filename = "";
		public String syncState = "synced";
	}
	
	
	/**
	 * A helper class used to handle the various types of 
	 * messages this adapter needs to process in the main
	 * thread. 
	 */
	protected static final class HandlerExtension extends Handler {

		//set in the construction method, but cleaned up once the action completes
		private ImageView imageView;
		private String filePath;
		
		/**
		 * This constructor allows us to stab in any values that we absolutely need.
		 */
		private HandlerExtension(ImageView view, String asset) {
			super();
			imageView = view;
			filePath = asset;
		}

		
		@Override
		public void handleMessage(Message message) {			
			//the message content is ignored; show the image
			//whenever it is now present in storage
			boolean weHaveImage = PhotoUtil.doesImageExistInStorage(filePath);
			if (weHaveImage == true) {
				updateImage(imageView, filePath);
			}  
			
			//release the values set on in our extended constructor
			imageView = null;
			filePath = null;
		}
	}
}
