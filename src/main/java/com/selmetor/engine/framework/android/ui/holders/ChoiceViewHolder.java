package com.selmetor.engine.framework.android.ui.holders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.engine.framework.android.model.BackgroundPhotoStep;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.model.Text;
import com.selmetor.management.library.Constants;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.ImageFullscreen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holder class to show a text choice step
 */
public class ChoiceViewHolder extends ViewHolder
{
  private TextView questionTextView;

  protected Activity activity;

  private TextView lastUpdateView;
  //
  // Gets the items (text views) contained in the linear layout above
  //
  protected LinearLayout choiceListHolder;

  // Choice Option view holders
  protected HashMap<String, View> optionViews;

  // ----------------------------------------------------------------------------------
  /**
   * Use the new photo decorator
   */
  @Override
  public PhotoDecorator getPhotoDecorator ()
  {
    if ( decorator == null )
    {
      decorator = new PhotoDecorator()
      {
        private int imageViewHeight;

        @Override
        protected void updateBackground ( View view )
        {
          // Light text and a shadow are used only in fullscreen layout with a photo, where text
          // sits on the image.
          boolean needsBackgroundProtection = ( decorator.showFullscreen && !TextUtils.isEmpty( decorator.photoFilePath ) );

          // Question text background
          decorator.animateBackgroundChangeTransProtected( needsBackgroundProtection, questionTextView );

          // Answer choice options linear layout
          decorator.animateBackgroundChangeTransProtected( needsBackgroundProtection, choiceListHolder );

          // Question text
          questionTextView.setTextColor( ( needsBackgroundProtection ) ? Color.WHITE : Constants.GRAY_COLOR );
          Typeface font = Typeface.create( ( decorator.showFullscreen ) ? "sans-serif-light" : "sans-serif-thin", Typeface.NORMAL );
          questionTextView.setTypeface( font );
          // Zero is a fully transparent color, so without protection the shadow is invisible.
          int shadowColor = 0;
          if ( needsBackgroundProtection )
          {
            shadowColor = Color.BLACK;
          }
          questionTextView.setShadowLayer( 2.0F, 0.0F, 0.0F, shadowColor );
        }

        @Override
        public void setSpaceForTopRow ( View topView, int defaultHeight )
        {
          //
          // Only reserve space when there is a photo
          //
          if ( !TextUtils.isEmpty( photoFilePath ) )
          {
            super.setSpaceForTopRow( topView, defaultHeight );
          }
        }

        @Override
        public int getToggleHeight ()
        {
          int height = 0;
          // The height is computed once and cached: half of min_review_card_height in pixels.
          if ( imageViewHeight > 0 )
          {
            height = imageViewHeight;
          }
          else
          {
            Context context = SelmetorApplication.getContext();
            Resources res = context.getResources();
            imageViewHeight = res.getDimensionPixelSize( R.dimen.min_review_card_height ) / 2;
            height = imageViewHeight;
          }
          return height;
        }
      };
      decorator.photoFilePath = photoFilePath;
      // Only the layout style "full" enables fullscreen; null or any other style means no
      // fullscreen.
      decorator.showFullscreen = ( layoutStyle == null ) ? false : layoutStyle.equals( "full" );
    }
    return decorator;
  }


  /**
   * Calls this method after the view holder is completely created for a view
   * assign some default values, layout styles, and dimensions here.
   */
  @Override
  public void setupViewHolder ( View v, PreviewNode item )
  {
    super.setupViewHolder( v, item );

    ChoiceStep choiceStep = (ChoiceStep) item.getElement();
    photoFilePath = choiceStep.getPhotoPath();
    // The element must be both a ChoiceStep and a BackgroundPhotoStep, or one of the casts throws.
    layoutStyle = ( (BackgroundPhotoStep) item.getElement() ).getLayoutStyle();

    // Called for its side effect of creating the decorator before it is used directly below.
    getPhotoDecorator();

    // Get the image downloaded
    decorator.requestFileDownload();

    // Cache the text views
    questionTextView = (TextView) v.findViewById( R.id.choicequestion );
    lastUpdateView = (TextView) v.findViewById( R.id.choice_updated );

    List<Text> choices = choiceStep.getChoices();

    boolean needsBackgroundProtection = ( decorator.showFullscreen && !TextUtils.isEmpty( decorator.photoFilePath ) );
    for ( Text choice : choices )
    {
      // This is the row view
      View view = optionViews.get( choice.getId() );
      TextView tView = (TextView) view.findViewById( R.id.option_row_text );

      tView.setTextSize( 24.0F );
      tView.setTextColor( needsBackgroundProtection ? Color.WHITE : Color.DKGRAY );
      tView.setMinimumHeight( 64 );
      Typeface font = Typeface.create( ( needsBackgroundProtection ) ? "sans-serif" : "sans-serif-light", Typeface.NORMAL );
      tView.setTypeface( font );
      tView.setShadowLayer( 2.0F, 0, 0, needsBackgroundProtection ? Color.BLACK : 0 );
    }
  }

  @Override
  public void assignValues ( FlowUseReviewBaseAdapter adapter, PreviewNode node,
                             com.selmetor.engine.framework.api.Context flowContext, View convertView )
  {
    super.assignValues( adapter, node, flowContext, convertView );

    ChoiceStep choiceStep = (ChoiceStep) node.getElement();
    //
    // Sets the question text
    //
    questionTextView.setText( choiceStep.getQuestion() );
    //
    // Get the choice selection updated date
    //
    String contextualId = choiceStep.getId();
    // The raw step id is resolved through the flow context before building the ".selection" key
    // into the node data.
    contextualId = flowContext.getResolvedKey( contextualId );
    Map<String, String> flowData = node.getNode().getNodeData().getData();

    // Update the date and background if needed.
    ViewHolder.setDateText( flowContext, choiceStep, lastUpdateView, flowData );

    //
    // Selection
    //
    String selectionId = contextualId + ".selection";
    String selectionValue = flowData.get( selectionId );

    //Mark the selected row with the confirm icon
    if ( selectionValue != null )
    {
      // Only a non-empty selection marks a row; the selection must be a choice id present in
      // optionViews.
      if ( selectionValue.length() != 0 )
      {
        View view = optionViews.get( selectionValue );
        ImageView imageIcon = (ImageView) view.findViewById( R.id.option_row_chk_box );

        imageIcon.setImageResource( R.drawable.ic_action_confirm_icon );

      }
    }

  }

  /**
   * Called to create a 'fresh' view
   */
  @Override
  public View initViewHolder ( PreviewNode item, LayoutInflater inflater, ViewGroup parent )
  {
    //
    // Inflate the top view
    //
    View topView = inflater.inflate( R.layout.choice_review, parent, false );
    ChoiceStep step = (ChoiceStep) item.getElement();

    List<Text> choices = step.getChoices();


    //
    // Populate map with the individual option selections
    // and then attach the child views in that order
    //
    optionViews = new HashMap<>( choices.size() );

    //Populate the LinearLayout for the choices listed.
    choiceListHolder = (LinearLayout) topView.findViewById( R.id.choicecontentlist );
    activity = (Activity) inflater.getContext();

    for ( Text choice : choices )
    {
      View v = inflater.inflate( R.layout.step_option_row_radio_review, null );
      optionViews.put( choice.getId(), v );

      TextView textView = (TextView) v.findViewById( R.id.option_row_text );

      textView.setText( choice.getValue() );

      //Attach this view as the next to be last item in the list
      int count = choiceListHolder.getChildCount();

      // Inserts before the last child, so a footer row stays at the bottom; the layout needs at
      // least one child.
      choiceListHolder.addView( v, count - 1 );
    }

    return topView;
  }

  @Override
  public Class<?> getStepClass ()
  {
    return ChoiceStep.class;
  }


  /**
   * Launches the image in the activity for full view.
   */
  @Override
  protected void launchImageActivity ( String photoPath, View imageView )
  {
    // Opens fullscreen only when the file is stored locally; otherwise the tap does nothing.
    if ( PhotoUtil.doesImageExistInStorage( photoPath ) )
    {
      Intent intent = ImageFullscreen.getIntentToLaunch( activity, photoPath, questionTextView.getText().toString(), "", "" );
      Bundle bundle = ImageFullscreen.getZoomAnimationBundleFrom( imageView );
      activity.startActivity( intent, bundle );
    }
  }

}
