/*
 * Base adapter that renders a step's form components as grid cells. It picks a holder class by
 * each component's type string and creates it by reflection. Each holder inflates its view, is
 * stored as the view's tag and is rebound on reuse, and the grid's bitmap calls go to that tagged
 * holder. Images missing from local storage are fetched by starting a download service, and a
 * handler passed to it in a Messenger redraws the image view when the service replies.
 */
package com.selmetor.engine.framework.android.ui;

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

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.ui.holders.AbstractFormComponentHolder;
import com.selmetor.engine.framework.android.ui.holders.CheckboxFormComponentHolder;
import com.selmetor.engine.framework.android.ui.holders.LabelFormComponentHolder;
import com.selmetor.engine.framework.android.ui.holders.TextInputFormComponentHolder;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.ImageFullscreen;
import com.selmetor.management.library.file.FileObjectDownloader;
import com.selmetor.views.GridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FormComponentAdapter extends BaseAdapter implements GridAdapter<String> {

	/**
	 * One instance is created per download request; it holds the target view and path until a
	 * message arrives.
	 */
	static final class HandlerExtension extends Handler {
		private String filePath;
		private ImageView imageView;

		private HandlerExtension(ImageView imageView, String filePath) {
			this.imageView = imageView;
			this.filePath = filePath;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any reply leads to this check. The image is drawn only if the file is now in
			// storage; otherwise the view stays hidden, as requestDownload left it.
			if (PhotoUtil.doesImageExistInStorage(filePath)) {
				updateImage(imageView, filePath);
			}

			// Dropping the references after the first message lets the view be collected once the
			// reply is handled.
			imageView = null;
			filePath = null;
		}
	}

	/**
	 * Keys are the strings returned by FormComponent.getType(); a type not listed here gets the
	 * plain base holder.
	 */
	private static HashMap<String, Class<?>> holderMap = new HashMap<String, Class<?>>();
	static {
		holderMap.put("LabelFormComponent", (Class<?>) LabelFormComponentHolder.class);
		holderMap.put("TextInputFormComponent", (Class<?>) TextInputFormComponentHolder.class);
		holderMap.put("ImageFormComponent", (Class<?>) ImageFormComponentHolder.class);
		holderMap.put("CheckboxFormComponent", (Class<?>) CheckboxFormComponentHolder.class);
	}

	/**
	 * Resolves filename against the application directory and scales it into the view from a
	 * Runnable posted to the view. The bitmap work therefore runs from the view's UI-thread queue
	 * after this method returns.
	 */
	public static void updateImage(ImageView imageView, String filename) {
		imageView.setVisibility(View.VISIBLE);
		imageView.post(new Runnable() {
			@Override
			public void run() {
				File imageFile = new File(SelmetorApplication.getDir(), filename);
				PhotoUtil.scaleBitmap(imageFile, imageView, false, true);
			}
		});
	}

	private final LayoutInflater inflater;
	private ArrayList<FormComponent> data = new ArrayList<FormComponent>();
	private final String stepId;

	private Context selmetorContext;

	/**
	 * stepId is exposed to holders through getStepId.
	 */
	public FormComponentAdapter(android.content.Context context, int resource, String stepId) {
		inflater = LayoutInflater.from(context);
		this.stepId = stepId;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public FormComponent getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports the same id, 0; component identity is exposed through
		// getGridItemId instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FormComponent item = getItem(position);

		AbstractFormComponentHolder holder;
		// Only a null convertView gets a new holder. A recycled view is expected to carry a holder
		// that this method set, and it is rebound whatever its component type.
		if (convertView == null) {
			try {
				Class<?> holderClazz = holderMap.get(item.getType());
				if (holderClazz == null) {
					holder = new AbstractFormComponentHolder();
				} else {
					holder = (AbstractFormComponentHolder) holderClazz.newInstance();
				}

			} catch (Exception e) {
				holder = new AbstractFormComponentHolder();
			}

			convertView = holder.inflate(inflater, parent);
			holder.setupViewHolder(position, convertView, this);

			convertView.setTag(holder);
		} else {
			holder = (AbstractFormComponentHolder) convertView.getTag();
		}

		holder.assignValues(position, this, parent);

		return convertView;
	}

	@Override
	public int getRowSpanForView(View view) {
		return 1;
	}

	@Override
	public String getGridItemId(int position) {
		return ((FormComponent) data.get(position)).getId();
	}

	public ArrayList<FormComponent> getData() {
		return data;
	}

	public void setData(ArrayList<FormComponent> data) {
		this.data = data;
	}

	public String getStepId() {
		return stepId;
	}

	public void setSelmetorContext(Context selmetorContext) {
		this.selmetorContext = selmetorContext;
	}

	public Context getSelmetorContext() {
		return selmetorContext;
	}

	/**
	 * Hides the view until the handler finds the file. The service receives only the file name, so
	 * "photos/a.jpg" gives fileId "a.jpg", while the handler keeps the full path for its existence
	 * check.
	 */
	public void requestDownload(ImageView imageView, String filepath) 
	{
		android.content.Context c = inflater.getContext();
		imageView.setVisibility(View.GONE);
		Intent intent = new Intent(c, FileObjectDownloader.class);
		Bundle b = new Bundle();
		String fileId = (new File(filepath)).getName();

		b.putString("fileId", fileId);
		intent.putExtra("Messenger", new Messenger(new HandlerExtension(imageView, filepath)));
		intent.putExtras(b);
		c.startService(intent);
	}

	/**
	 * Does nothing when the image is not in storage. The empty strings fill the viewer's remaining
	 * parameters.
	 */
	protected void launchImageActivity(String photoPath, View view) {
		if (PhotoUtil.doesImageExistInStorage(photoPath)) {
			android.content.Context c = inflater.getContext();
			Intent intent = ImageFullscreen.getIntentToLaunch(c, photoPath, "",
					"", "");
			Bundle b = null;

			b = ImageFullscreen.getZoomAnimationBundleFrom(view);
			c.startActivity(intent, b);
		}

	}

	public AbstractFormComponentHolder getHolderForItem(FormComponent item) {

		AbstractFormComponentHolder holder;
		try {
			Class<?> holderClazz = holderMap.get(item.getType());
			if (holderClazz == null) {
				holder = new AbstractFormComponentHolder();
			} else {
				holder = (AbstractFormComponentHolder) holderClazz.newInstance();
			}

		} catch (Exception e) {
			holder = new AbstractFormComponentHolder();
		}

		return holder;
	}

	/**
	 * Every view passed to the three bitmap methods must carry an AbstractFormComponentHolder tag,
	 * as views from getView do; otherwise the cast throws.
	 */
	@Override
	public void loadLargeBitmaps(View view) {
		AbstractFormComponentHolder componentHolder = (AbstractFormComponentHolder)view.getTag();
		componentHolder.loadLargeBitmaps();
		
	}

	@Override
	public void clearLargeBitmaps(View view) {
		AbstractFormComponentHolder componentHolder = (AbstractFormComponentHolder)view.getTag();
		componentHolder.clearLargeBitmaps();
	}

	@Override
	public void restoreLargeBitmaps(View view) {
		AbstractFormComponentHolder componentHolder = (AbstractFormComponentHolder)view.getTag();
		componentHolder.restoreLargeBitmaps();
	}
}
