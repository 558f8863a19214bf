/*
 * Edit fragment for a question step with a photo header. It binds the question text to the QAStep
 * and keeps the photo path and full or half layout in the decorator it creates. updateContent
 * copies the model into the decorator and views, requests a download for a missing photo, and
 * redraws the header. saveContent writes the question, path and layout back and asks the activity
 * to save the photo file. updateBackground, run by each layout toggle, fades the question and
 * answer backgrounds and switches their text style.
 */
package com.selmetor.engine.framework.android.editors;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.management.library.Constants;
import com.selmetor.management.library.SelmetorApplication;

public class QAStepEdit extends PhotoDecoratorEdit {

    protected EditText questionView;


    /**
     * Screen name reported to the application in onCreate.
     */
    final private static String VIEW_NAME = "Question Edit View";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_edit_ques_ans, container, false);
		setIntercept(rootView);
		return rootView;
	}
    
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {

		 super.onActivityCreated(savedInstanceState);
		 View rootView = getView();
		 questionView = (EditText)rootView.findViewById(R.id.edit_qa_question);

	 }


	@Override
	protected void updateContent() {
		final Graph graph = getGraph();
		if (graph != null) {
			
			Step stepToBeChecked = graph.getStep(itemId);
			
			if (stepToBeChecked != null && stepToBeChecked instanceof QAStep) {
				QAStep update = (QAStep)stepToBeChecked;

				questionView.setText(update.getQuestion());

                // A path already set, e.g. restored from saved state or just picked, takes
                // priority over the model's value.
                if (TextUtils.isEmpty(decorator.photoFilePath)){
                    // transfer to decorator value if value not set by photo
				    decorator.photoFilePath = update.getPhotoPath();
                }

                String layoutStyle = update.getLayoutStyle();
				// Only the exact string full selects fullscreen; null or any other value gives
				// half mode, and saveContent writes back full or half.
				decorator.showFullscreen = layoutStyle == null ? false : layoutStyle.equals("full");

                // Requested before updateImage so the progress flag is already set when the posted
                // redraw reads it.
                requestFileDownload();

                updateImage();
			}
		}
	}
	
	@Override
    protected void saveContent() {
		final Graph graph = getGraph();

		if (graph != null) {
			
			// No type check here: the step must be a QAStep or the cast throws.
			QAStep update = (QAStep)graph.getStep(itemId);
			if (update != null) {
			
			String question = getStringValue(questionView);


				// After a clear, the empty path is written to the model as-is.
				update.setPhotoPath(decorator.photoFilePath);


				update.setQuestion(question);
				update.setLayoutStyle(decorator.showFullscreen ? "full" : "half");

                // Runs on every successful save, passing the current photo path to the activity.
                saveFileObject();
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void removeModelBinding() {
        questionView.removeTextChangedListener(watcher);
    }

    @Override
    protected void addModelBinding() {
        questionView.addTextChangedListener(watcher);
    }

    protected void updateBackground(View topView) {

        // Dark styling needs fullscreen and a non-empty path; a path whose file is still missing
        // counts as well.
        boolean hasPhoto = decorator.showFullscreen && !TextUtils.isEmpty(decorator.photoFilePath);

        // Dark styling fades both backgrounds from transparent to the dark tint; otherwise the
        // fade runs the other way.
        decorator.animateBackgroundChange(hasPhoto, questionView);

        TextView answerView = (TextView) topView.findViewById(R.id.edit_qa_answer);
        decorator.animateBackgroundChange(hasPhoto, answerView);

        questionView.setTextColor(hasPhoto ? Constants.WHITE_COLOR : Constants.GRAY_COLOR);
    // Bold only when dark styling applies; the typeface itself is kept.
    questionView.setTypeface(questionView.getTypeface(), hasPhoto? Typeface.BOLD: Typeface.NORMAL);

        answerView.setTextColor(hasPhoto ? Constants.WHITE_COLOR : Constants.GRAY_COLOR);
    }


    @Override
    protected PhotoDecorator getPhotoDecorator() {

        // Created once and reused; the anonymous subclass sends the decorator's updateBackground
        // calls to this fragment.
        if (decorator == null) {
            decorator = new PhotoDecorator() {
                @Override
                protected void updateBackground(View topView) {
                    QAStepEdit.this.updateBackground(topView);
                }
            };
        }
        return decorator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity's Application must be a SelmetorApplication, or this cast throws.
        SelmetorApplication application = (SelmetorApplication) (SelmetorApplication) getActivity().getApplication();

        application.sendScreenView(VIEW_NAME);
    }
}
