package com.selmetor.engine.framework.android.ui.holders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.api.model.Text;

import java.util.HashMap;
import java.util.List;

/**
 * A {@link ViewHolder preview view holder} for the text choice step.
 */
public class ChoicePreviewHolder extends ChoiceViewHolder
{

  // ----------------------------------------------------------------------------------
  @Override
  public View initViewHolder ( PreviewNode item, LayoutInflater inflater, ViewGroup parent )
  {
    //
    // Inflate the top view
    //
    View topView = inflater.inflate( R.layout.choice_preview2, parent, false );
    // The preview layout differs from the review one: rows go before its last two children, not
    // its last one.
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

      //Attach this view before the last two items in the list
      int count = choiceListHolder.getChildCount();

      // Assumes the layout holds at least two fixed children; with fewer the index is negative and
      // addView throws.
      choiceListHolder.addView( v, count - 2 );
    }

    return topView;
  }


}
