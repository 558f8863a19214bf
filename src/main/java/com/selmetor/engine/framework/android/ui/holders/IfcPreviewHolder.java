package com.selmetor.engine.framework.android.ui.holders;

import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;

/**
 * Implementing classes will be responsible for providing the views to be displayed for a given
 * {@link PreviewNode}.
 */
public interface IfcPreviewHolder extends IfcViewHolder<PreviewNode, FlowUseReviewBaseAdapter, Context> {

}
