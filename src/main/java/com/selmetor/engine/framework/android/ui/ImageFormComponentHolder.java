/*
 * Grid cell holder for an image form component. It either shows a stored photo, starts a download
 * with a progress indicator, or hides both views. The adapter captured in setupViewHolder is used
 * for item lookup, downloads and the full-screen viewer, and the large-bitmap calls drop or redraw
 * the image drawable.
 */
package com.selmetor.engine.framework.android.ui;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.FormEditComponentAdapter;
import com.selmetor.engine.framework.android.model.ImageFormComponent;
import com.selmetor.engine.framework.android.ui.holders.AbstractFormComponentHolder;

public class ImageFormComponentHolder extends AbstractFormComponentHolder 
{
	private ImageView imageView;
	private View progressView;
	private OnImageTouchListener touchListener;
	private FormComponentAdapter adapter;
	
	/**
	 * There is one listener per holder, and its photoPath is rewritten on each bind, so a recycled
	 * cell opens its current image.
	 */
	final class OnImageTouchListener implements View.OnClickListener
	{
		String photoPath;
		public void onClick(View v) 
		{
			adapter.launchImageActivity(photoPath, imageView);
		}
	}

	public View inflate(LayoutInflater inflater, ViewGroup parent) 
	{
		return inflater.inflate(R.layout.form_component_imageview, parent, false);
	}
	
	public void setupViewHolder(int position, View convertView, FormComponentAdapter formComponentAdapter) 
	{
		this.adapter = formComponentAdapter;
		progressView = convertView.findViewById(R.id.form_component_progress_bar);
		imageView =(ImageView) convertView.findViewById(R.id.form_component_imageview);

		touchListener = new OnImageTouchListener();
	
		
	}
	public void assignValues(int position, FormComponentAdapter formComponentAdapter,  ViewGroup parent) 
	{
		// Reads the item through the adapter kept from setupViewHolder, so setupViewHolder must
		// run first.
		ImageFormComponent component = (ImageFormComponent)adapter.getItem(position);
		this.filePath = component.getPath();

		touchListener.photoPath = filePath;
		imageView.setOnClickListener(touchListener);
		if (PhotoUtil.doesImageExistInStorage(filePath)) 
		{
			progressView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		} 
		else if(PhotoUtil.shouldWeDownload(filePath))
		{
			progressView.setVisibility(View.VISIBLE);
			adapter.requestDownload(imageView, filePath);
		}
		else
		{
			progressView.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void loadLargeBitmaps() {
		imageView.setVisibility(View.VISIBLE);
		// The view is made visible even when the file is not stored yet.
		if (PhotoUtil.doesImageExistInStorage(filePath)) {
			FormEditComponentAdapter.updateImage(imageView,
					filePath);
		} 
	}
	
	@Override
	public void clearLargeBitmaps() {
		Drawable drawable = imageView.getDrawable();
		if (drawable != null) 
		{
			imageView.setImageDrawable(null);
		}
	}
	

	@Override
	public void restoreLargeBitmaps() {
		Drawable drawable = imageView.getDrawable();
		// Redraws only after clearLargeBitmaps removed the drawable, and only if the file is
		// present.
		if (drawable == null) {
			if (PhotoUtil.doesImageExistInStorage(filePath)) {
				FormEditComponentAdapter.updateImage(imageView,
						filePath);
			}

		}
		
	}

}
