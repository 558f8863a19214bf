/*
 * Previews a photo step: an empty-state panel when no photo path is stored, otherwise the caption
 * texts, the image and a last-update date. initViewHolder fills the subject and note labels from
 * the step once per inflated view, setupViewHolder caches the remaining views into this class's
 * and PreviewHolder's fields, and assignValues chooses the panel from the node data.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.model.Step;

import java.util.Map;

public class PhotoPreviewHolder extends PreviewHolder {
	private TextView captionHeaderView;
	private TextView captionDetailsView;
	private TextView lastVisitedView;
	private View emptyView;
	private View contentView;

	@Override
	public View initViewHolder(PreviewNode item, LayoutInflater inflater, ViewGroup parent) {
		activity = (Activity) inflater.getContext();
		View view = inflater.inflate(R.layout.photo_upload_preview2, parent, false);
		TextView actionLabel = (TextView) view.findViewById(R.id.photo_upload_action);
		TextView subLabel = (TextView) view.findViewById(R.id.photo_upload_subject);
		// Subject and note are bound here at inflation time, not in assignValues.
		PhotoStep step = (PhotoStep) item.getElement();
		String subject = step.getSubject();
		setTextView(subLabel, subject);
		setTextView(actionLabel, step.getNote());
		return view;
	}

	@Override
	public void setupViewHolder(View convertView, PreviewNode item) {
		emptyView = convertView.findViewById(R.id.photo_upload_when_empty);
		contentView = convertView.findViewById(R.id.photo_upload_content);
		captionHeaderView = (TextView) convertView.findViewById(R.id.photo_upload_caption_header);
		captionDetailsView = (TextView) convertView.findViewById(R.id.photo_upload_caption_details);
		lastVisitedView = (TextView) convertView.findViewById(R.id.photo_upload_visited);
		photoDecoFullImage = (ImageView) convertView.findViewById(R.id.photo_upload_image);
		progresssIndicator = convertView.findViewById(R.id.photo_upload_progress);
		lastUpdateView = (TextView) convertView.findViewById(R.id.photo_upload_updated);
	}

	@Override
	public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode item, Context flowContext, View convertView) {
		Step step = (Step) item.getElement();
		String contextualId = step.getId();
		contextualId = flowContext.getResolvedKey(contextualId);
		Map<String, String> data = item.getNode().getNodeData().getData();
		// Keys are the resolved step id plus a suffix, e.g. a resolved id s1 gives
		// s1.caption_header, s1.caption_details and s1.photoPath.
		String header = data.get(contextualId + ".caption_header");
		String details = data.get(contextualId + ".caption_details");
		// Stored in the inherited photoPath field before handleImageUpdate runs in the else
		// branch.
		photoPath = data.get(contextualId + ".photoPath");
		// A null path and an empty path both count as no photo.
		if (photoPath == null || photoPath.length() == 0) {
			contentView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			// The date goes to lastVisitedView on the empty panel and to lastUpdateView when a
			// photo is shown.
			ViewHolder.setDateText(flowContext, step, lastVisitedView, data);
		} else {
			contentView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			setTextView(captionHeaderView, header);
			setTextView(captionDetailsView, details);
			handleImageUpdate();
			ViewHolder.setDateText(flowContext, step, lastUpdateView, data);
		}
	}

	@Override
	public Class<?> getStepClass() {
		return PhotoStep.class;
	}
}
