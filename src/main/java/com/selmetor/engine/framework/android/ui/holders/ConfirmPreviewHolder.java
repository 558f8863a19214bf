package com.selmetor.engine.framework.android.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.PreviewNode;

/**
 * A {@link ViewHolder preview view holder} for the confirm text step.
 */
public class ConfirmPreviewHolder extends ConfirmViewHolder
{
  // ----------------------------------------------------------------------------------


  @Override
  public View initViewHolder ( PreviewNode item, LayoutInflater inflater, ViewGroup parent )
  {
    // Inflated without attaching, as the list attaches the view itself.
    View textConfirm = inflater.inflate( R.layout.textpage_confirm_preview2, parent, false );
    return textConfirm;
  }

  /**
   * Does not support image
   */
  @Override
  protected void launchImageActivity ( String photoPath, View imageView )
  {
    //
    // Not supported in this layout
    //
  }
}
