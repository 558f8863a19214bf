/*
 * Shows an image component as one row of the form editor. It inflates the image row layout and
 * labels the row as parentId.id. The picture is shown when it exists in local storage; otherwise
 * the adapter is asked to download it when PhotoUtil says so, or the image view is hidden. Tapping
 * the image shows the control row for three seconds. The large-bitmap methods load, drop and
 * reload the picture on demand.
 */
package com.selmetor.engine.framework.android.editors;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.ImageFormComponent;
import com.selmetor.views.DragableAdapter;

public class ImageFormEditComponentHolder extends FormEditComponentViewHolder {

	private TextView idLabel;
	private ImageView imageView;
	@Override
	public View inflate(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.form_component_edit_image, parent,false);
	}
	
	@Override
	public void setupViewHolder(int position, View convertView,
			FormEditComponentAdapter adapter) {
		super.setupViewHolder(position, convertView, adapter);
		idLabel = (TextView) convertView.findViewById(R.id.form_component_edit_id);
		imageView = (ImageView) convertView.findViewById(R.id.form_component_edit_image);
		// Created here, so setupViewHolder must run before assignValues, which writes into this
		// listener.
		touchListener = new OnImageTouchListener();
		
	}
	
	@Override
	public void assignValues(int position,
			DragableAdapter<FormComponent> adapter, ViewGroup listView) {
		super.assignValues(position, adapter, listView);
		ImageFormComponent item = (ImageFormComponent) adapter.getItem(position);
		FormEditComponentAdapter feca = (FormEditComponentAdapter)adapter;
		// Rebound on every assignValues, so a reused row's listener shows that row's current
		// controls.
		touchListener.controlView = controlRow;
		String id = item.getId();
		String pId = item.getParentId();
		idLabel.setText(pId+"."+id);
		imageView.setOnClickListener(touchListener);
		filePath = item.getPath();
		boolean doesImageExist = PhotoUtil.doesImageExistInStorage(filePath);
		
		if (doesImageExist) {
			imageView.setVisibility(View.VISIBLE);
			
		} else {
			boolean doWeDownLoad = PhotoUtil
					.shouldWeDownload(filePath);

			if (doWeDownLoad) {
				feca.requestDownload(imageView, filePath);
				}
			else
			{
				imageView.setVisibility(View.GONE);
			}
		}
		
		
		
	}
	
	private OnImageTouchListener touchListener;

	final class OnImageTouchListener implements View.OnClickListener
	{

		public View controlView;

		@Override
		public void onClick(View view) {
			if(controlView!=null)
			{
				controlView.setVisibility(View.VISIBLE);
				// Hidden again after 3000 ms; each tap posts another delayed hide.
				controlView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						controlView.setVisibility(View.GONE);
						
					}
				}, 3000);
			}
			
		}
		
	};
	@Override
	public void loadLargeBitmaps() {
		// Made visible even when the file is missing, in which case no image is loaded into it.
		imageView.setVisibility(View.VISIBLE);
		boolean doesImageExist = PhotoUtil.doesImageExistInStorage(filePath);
		if (doesImageExist) {
			FormEditComponentAdapter.updateImage(imageView, filePath);
			
		}
		
	}

	@Override
	public void clearLargeBitmaps() {
		if(imageView.getDrawable()!=null)
		{
			imageView.setImageDrawable(null);
		}
	}

	@Override
	public void restoreLargeBitmaps() {
		// Reloads only once clearLargeBitmaps has emptied the view, so an image still shown is not
		// loaded again.
		if (imageView.getDrawable() == null) {
			boolean doesImageExist = PhotoUtil
					.doesImageExistInStorage(filePath);
			if (doesImageExist) {

				FormEditComponentAdapter.updateImage(imageView, filePath);
			}
		}
	}
}
