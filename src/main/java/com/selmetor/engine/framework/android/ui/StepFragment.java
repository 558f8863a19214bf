/*
 * Shows one step of a flow as a Fragment and records how long the user spends on it. serviceClient
 * swaps this fragment into the host activity's container and stamps the visit time. onResume wires
 * the activity's next and previous buttons to the activity as IfcServiceObserver, and onPause
 * unwires them. getData turns the visit and exit times into string entries keyed by elementId,
 * adding this visit's duration to any stored total. setForward must be called before
 * serviceClient, and serviceClient before getData.
 */
package com.selmetor.engine.framework.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.api.IfcProcessable;
import com.selmetor.engine.framework.api.IfcServiceClient;
import com.selmetor.engine.framework.api.IfcServiceObserver;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class StepFragment extends Fragment implements IfcProcessable
{
  public static final String THREE_PARAMS = "{0}.{1}.{2}";
  /**
   * MessageFormat pattern that getData uses to build keys of the form "elementId.suffix".
   */
  public static final String TWO_PARAMS = "{0}.{1}";
  protected long cumulativeTime = 0;
  protected Date lastVisitOn;
  protected Date lastExitOn;
  protected View view;
  protected View nextButton;
  protected String elementId;
  protected Map<String,String> dataMap;
  /**
   * Set through setForward and read only in serviceClient; the default false selects the backward
   * animations.
   */
  private boolean forwardFlag;
  private View previousButton;

  public long getCumulativeTime ()
  {
    return cumulativeTime;
  }

  public void setCumulativeTime ( long cumulativeTime )
  {
    this.cumulativeTime = cumulativeTime;
  }

  public Date getLastVisitOn ()
  {
    return lastVisitOn;
  }

  public void setLastVisitOn ( Date lastVisitOn )
  {
    this.lastVisitOn = lastVisitOn;
  }

  public Date getLastExitOn ()
  {
    return lastExitOn;
  }

  public void setLastExitOn ( Date lastExitOn )
  {
    this.lastExitOn = lastExitOn;
  }

  @Override
  public void serviceClient ( IfcServiceClient client )
  {
    // The client must be an Activity, or this cast throws ClassCastException.
    Activity activity = (Activity) client;
    FragmentManager fm = activity.getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();

    //Hardcoded page transitions here.
    if ( forwardFlag )
    {
      // Forward: the incoming step flips in from the right, and a back-stack pop uses the
      // left-hand pair.
      ft.setCustomAnimations( R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                              R.animator.card_flip_left_in, R.animator.card_flip_left_out );
    }
    else
    {
      // Backward mirrors the forward case, so the step appears to come from the left.
      ft.setCustomAnimations( R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                              R.animator.card_flip_right_in, R.animator.card_flip_right_out );
    }
    // Replace the previous fragment in the 'fragment_browse_cont' container with this one.
    ft.replace( R.id.fragment_browse_cont, this );
    ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );

    // commit schedules the transaction, so lastVisitOn records when the switch was requested, not
    // when the fragment became visible.
    ft.commit();
    lastVisitOn = new Date();

  }

  /**
   * This id is returned by getElementId, getFlowId and getStepIdentifier, and it prefixes every
   * key getData writes.
   */
  public void setStepIdentifier ( String contextualId )
  {
    elementId = contextualId;

  }

  /**
   * Empty; the step id is taken only through setStepIdentifier.
   */
  @Override
  public void setStepId ( String stepId )
  {

  }

  public void setupNavigation ()
  {
    Activity activity = getActivity();
    nextButton = activity.findViewById( R.id.next );
    previousButton = activity.findViewById( R.id.previous );
    // The host activity must implement IfcServiceObserver and its layout must contain R.id.next
    // and R.id.previous.
    final IfcServiceObserver serviceObserver = (IfcServiceObserver) getActivity();

    nextButton.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick ( View arg0 )
      {
        serviceObserver.onNextStepRequest();
      }
    } );
    previousButton.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick ( View arg0 )
      {
        serviceObserver.onPreviousStepRequest();
      }
    } );
  }


  @Override
  public void onDestroyView ()
  {
    super.onDestroyView();
  }

  @Override
  public void onResume ()
  {
    super.onResume();
    // Listeners are set again on every resume because onPause removes them.
    setupNavigation();
    hideKeyboard();
  }

  @Override
  public void onPause ()
  {
    //Null out the buttons click listeners when we leave a fragment
    super.onPause();
    // While paused, taps on the activity's shared buttons no longer reach the observer through
    // this fragment.
    clearNavigation();
  }

  private void hideKeyboard ()
  {
    Activity activity = getActivity();
    activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
  }

  public void clearNavigation ()
  {
    if ( nextButton != null )
      nextButton.setOnClickListener( null );
    if ( previousButton != null )
      previousButton.setOnClickListener( null );
  }

  public String getStepIdentifier ()
  {
    return elementId;
  }

  @Override
  public String getElementId ()
  {
    return elementId;
  }

  public String getFlowId ()
  {
    return elementId;
  }

  public View getNextButton ()
  {
    return nextButton;
  }

  protected View getPreviousButton ()
  {
    return previousButton;
  }

  @Override
  public Map<String,String> getData ()
  {
    // The map is created on first use; lastVisitOn must already be set by serviceClient, or
    // getTime below throws NullPointerException.
    if ( dataMap == null )
    {
      dataMap = new HashMap<>();
    }
    // String format of visit on
    long visitdate = lastVisitOn.getTime();
    String visitDateString = String.valueOf( visitdate );
    // For elementId "s1" this yields "s1.last_vst".
    String key = MessageFormat.format( TWO_PARAMS, elementId, "last_vst" );
    dataMap.put( key, visitDateString );

    // String format of last exit
    lastExitOn = new Date();
    // Each call moves the exit stamp to the current time.
    long exitDate = lastExitOn.getTime();
    String exitDateString = String.valueOf( exitDate );
    key = MessageFormat.format( TWO_PARAMS, elementId, "last_ext" );
    dataMap.put( key, exitDateString );

    // Get elapsed time
    long elapsedTime = exitDate - visitdate;
    key = MessageFormat.format( TWO_PARAMS, elementId, "ttl_time" );
    String totalElapsedTimeStr = dataMap.get( key );
    // Example: visit at 1000 and exit at 4000 give 3000; with a stored total of "2000" the entry
    // becomes "5000".
    if ( !TextUtils.isEmpty( totalElapsedTimeStr ) )
    {
      // Update
      elapsedTime += Long.valueOf( totalElapsedTimeStr );
      dataMap.put( key, String.valueOf( elapsedTime ) );
    }
    else
    {
      // Set
      dataMap.put( key, String.valueOf( elapsedTime ) );
    }
    return dataMap;
  }

  @Override
  public void copyDataFrom ( IfcProcessable src )
  {
  }

  /**
   * Undoes serviceClient by removing this fragment with a fade; the client must be an Activity.
   */
  public void removeClient ( IfcServiceClient client )
  {
    Activity activity = (Activity) client;
    FragmentManager fm = activity.getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.remove( this );
    ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
    ft.commit();
  }

  public void setForward ( boolean forward )
  {
    forwardFlag = forward;
  }
}
