/*
 * Shows a question with a free-text answer box, optionally over a background photo managed by a
 * PhotoDecorator that restyles the text when a full-screen photo is present. In onActivityCreated,
 * restore first applies any saved state, and then the question and answer are written into the
 * views. onSaveInstanceState stores both under keys prefixed by the step id. getData reads the
 * answer straight from the EditText and adds it as "<elementId>.answer".
 */
package com.selmetor.engine.framework.android.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.management.library.Constants;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.views.ScrollviewCallbacks;
import com.selmetor.views.VerticalObservableScrollView;

import java.util.Map;

public class QuestionAnswerFragment extends QuestionFragment
                                             implements ScrollviewCallbacks
{
    private EditText     atext;

    private String       answer  = "";

    private static final String VIEW_NAME = "Question Answer View";

    /**
     * Maximum number of answer lines, applied to the EditText in onActivityCreated.
     */
    private static final int MAXLINES = 200;

    public static final String ANS = "answer";

    /*
     * UI LIFECYCLE
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.ques_ans, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // generating a photo decorator for this fragment
        decorator = getPhotoDecorator();
        decorator.setTopView( getView() );

        qText = (TextView) view.findViewById(R.id.qa_question);
        atext = (EditText) view.findViewById(R.id.qa_answer);

        // restore runs before populateFields, so non-empty saved text replaces values set earlier
        // through the setters.
        restore(savedInstanceState);
        populateFields();

        atext.requestFocus();
        atext.setMaxLines(MAXLINES);
        atext.setGravity(Gravity.TOP);
        scrollView = (VerticalObservableScrollView)view.findViewById(R.id.photo_deco_scroll);
        scrollView.setCallbacks( this );
    }

    /**
     * Gets photo decorator, lazy load it if it hasn't been setup
     */
    private PhotoDecorator getPhotoDecorator()
    {
        if( decorator == null )
        {
            decorator = new PhotoDecorator()
            {
                @Override
                protected void updateBackground( View topView )
                {
                    TextView qaQuestion = (TextView) topView.findViewById( R.id.qa_question );
                    // Background protection is on only for the "full" layout with a non-empty
                    // photo path. Then the question turns white and bold and the answer white;
                    // otherwise both are gray and the question uses normal weight.
                    boolean showBackgroundProtection = QuestionAnswerFragment.this.decorator.showFullscreen && !TextUtils.isEmpty( QuestionAnswerFragment.this.decorator.photoFilePath );

                    QuestionAnswerFragment.this.decorator.animateBackgroundChangeWhiteTrans( showBackgroundProtection, (View)qaQuestion.getParent() );

                    TextView answer = (TextView) topView.findViewById( R.id.qa_answer );

                    qaQuestion.setTextColor( showBackgroundProtection? Constants.WHITE_COLOR:Constants.GRAY_COLOR );
                    qaQuestion.setTypeface( qaQuestion.getTypeface(),  showBackgroundProtection? Typeface.BOLD:Typeface.NORMAL);

                    answer.setTextColor( showBackgroundProtection? Constants.WHITE_COLOR:Constants.GRAY_COLOR );
                }
            };
            decorator.photoFilePath = this.photoFilePath;
            // A null layoutStyle counts as not full screen.
            decorator.showFullscreen = this.layoutStyle == null? false:this.layoutStyle.equals( "full" );
        }

        return decorator;
    }

    private void populateFields() {
        qText.setText(question);
        atext.setText(answer);

    }

    /*
     * DATA AND VALUES
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The views exist only after onActivityCreated; before that, nothing of this fragment's
        // own is saved. For example, elementId "q2" gives the keys "q2.question" and "q2.answer".
        if (null != qText && null != atext) {
            final CharSequence question = qText.getText();
            this.question = question.toString();
            answer = atext.getText().toString();
            outState.putString("stepid", elementId);
            outState.putString(elementId + ".question", this.question);
            outState.putString(elementId + ".answer", answer);

        }
        super.onSaveInstanceState(outState);
    }

    public void restore(Bundle outState) {
        if (outState != null) {
            // The saved step id replaces elementId first, because the answer and question keys are
            // built from it. Empty saved values leave the current ones in place.
            final String _step = (String) outState.get("stepid");
            if (null != _step && _step.length() != 0) {
                this.elementId = _step;
            }
            final String _ans = (String) outState.get(elementId + ".answer");
            final String _ques = (String) outState.get(elementId + ".question");
            if (null != _ans && _ans.length() != 0)
                setAnswer(_ans);

            if (null != _ques && _ques.length() != 0)
                setQuestion(_ques);
        }

    }

    /*
     * SETTERS
     */
    public void setAnswer(final String ans) {
        this.answer = ans;
    }

    public String getAnswer() {
        return answer;
    }

    @Override
    public Map<String, String> getData()
    {
        super.getData();
        // Reads the live EditText, so atext must already be bound by onActivityCreated.
        answer = atext.getText().toString();
        dataMap.put( elementId + "." + ANS,
                answer );
        return dataMap;
    }

    @Override
    public void setStepId(String contextualId) {
        elementId = contextualId;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // analytics
        SelmetorApplication application = (SelmetorApplication) getActivity().getApplication();
        application.sendScreenView( VIEW_NAME );
    }

}
