package com.selmetor.management.library.steps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.widget.ImageView;

import com.selmetor.android.photo.HandlerExtension;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.file.FileObjectDownloader;
import com.selmetor.management.library.steps.StepArrayAdapter.ViewHolder;

import java.io.File;

/**
 * Base for step binders that show a step photo; subclasses fill the text views and then call
 * setupPhoto once holder.photoFilePath is set.
 */
public abstract class AbsStepAssign implements IfcStepAssign{

	
	/**
	 * This method will determine the path to the image on SD card,
	 * fire off the intent to download if the annotated image does not exist.
	 * @param holder view holder carrying the photo path and views
	 * @return true if the image is on the SD card, false otherwise.
	 */
	protected boolean setupPhoto(final ViewHolder holder){
		if (PhotoUtil.doesImageExistInStorage(holder.photoFilePath)) {
			
			holder.image.setVisibility(ImageView.VISIBLE);//show it because it is there
			holder.toggleViewColor(true);
			return true;
		}else{
			// When the image is missing and a download is wanted, the image view stays visible and
			// showProgress is set, so the holder can show progress until the download service
			// replies.
			if (PhotoUtil.shouldWeDownload(holder.photoFilePath)) {
				// show spinner
				holder.image.setVisibility(ImageView.VISIBLE);
				
				Intent intentObject = new Intent(SelmetorApplication.getContext(),
						FileObjectDownloader.class);
				Bundle dataBundle = new Bundle();
				// The file's name, without its directory, is sent as the "fileId" key, and the
				// full path is sent alongside it as "filePath".
				String saveFileName = new File(holder.photoFilePath).getName();
				
				dataBundle.putString("fileId", saveFileName);
				dataBundle.putString("filePath", holder.photoFilePath);
				// The reply handler wraps this holder, so the download service's reply reaches the
				// same row that started the request.
				HandlerExtension handlerExtension1 = new HandlerExtension(holder);
				Messenger messenger1 = new Messenger(handlerExtension1);  
				intentObject.putExtra("Messenger", messenger1);
				intentObject.putExtras(dataBundle);
				SelmetorApplication.getContext().startService(intentObject);
				holder.showProgress = true; 
			}else{
				// No download is wanted, so the progress view is hidden and the image is cleared
				// to transparent. This keeps a recycled holder from showing another step's
				// picture.
				holder.showProgress = false;
				holder.progressView.setVisibility(View.INVISIBLE);
				holder.image.setImageResource(android.R.color.transparent);
			}
			// Both branches that lack the image end with the unavailable colour state and return
			// false.
			holder.toggleViewColor(false);
			return false;
		}
	}
}
