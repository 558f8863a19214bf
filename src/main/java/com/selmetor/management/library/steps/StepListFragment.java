/*
 * Edits one work item in a step-list screen: its name, due date and time, flow type, and the grid
 * of steps built from the host activity's graph. Lifecycle callbacks run in a set order:
 * onCreateView caches the due date and time fields, onActivityCreated wires the tool row, the step
 * grid map and the flow type adapter, and onResume installs handlers and fills the fields through
 * updateView. The host must implement Callbacks and be a StepActivity, and setWork must supply a
 * Work before onResume, because toggleViews reads its flow type. Step grid redraws go through
 * drawRequestCaller, and getWorkData copies the edited fields back into a Work.
 */
package com.selmetor.management.library.steps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.selmetor.engine.framework.android.editors.IfcFragmentEditorCallbacks;
import com.selmetor.engine.framework.android.editors.QuestionnaireToolset;
import com.selmetor.engine.framework.android.editors.ToolArrayAdapter;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.TimePickerFramgent;
import com.selmetor.management.library.content.DatePickerFragment;
import com.selmetor.management.library.content.DatePickerSupportFragment;
import com.selmetor.management.library.toolset.FlowTypeAdapter;
import com.selmetor.management.library.toolset.FlowTypeOptions;
import com.selmetor.management.library.util.DelayedFunctionCaller;
import com.selmetor.views.VerticalObservableScrollView;
import com.selmetor.views.VerticalScrollableViewMap;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * A fragment representing a list of Steps. List items can be given an
 * 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class StepListFragment extends Fragment {

	/**
	 * Various TAG to denote certain subfragments
	 */
	private static final String TAG_PICK_A_DATE = "PickADate";
	/**
	 * Both tags are used when a picker is shown and again in onActivityCreated, where they find
	 * pickers that survived recreation so listeners can be reattached.
	 */
	private static final String TAG_PICK_A_TIME = "PickATime";

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	
	/**
	 * THe states of the name, date, and time
	 */
	private static final String STATE_FLOW_TITLE = "flowTitle";
	/**
	 * These keys hold the raw text of the name, date and time fields; onSaveInstanceState writes
	 * them and onViewCreated reads them back.
	 */
	private static final String STATE_FLOW_DATE = "flowDate";
	private static final String STATE_FLOW_TIME = "flowTime";
	

	/**
	 * Reported once per creation through the application's sendScreenView in onCreate.
	 */
	private static final String VIEW_NAME = "Step List View";
	/**
	 * Returned by getValueFromTextBox for a blank field, and also used as the "no activated step"
	 * marker in activatedPosition.
	 */
	private static final String EMPTY = "";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = null;

	/**
	 * The current activated item position.
	 */
	private String activatedPosition = EMPTY;

	/**
	 * The Work being edited, set through setWork; updateView, isNotebook, handleFlowTypeOptions,
	 * onItemClick and the flow type click handlers all read it.
	 */
	private Work work;

	/**
	 * Receives the graph through setGraph; viewMap draws the step grid from it.
	 */
	private StepArrayAdapter arrayAdapter;

	/**
	 * Holds FlowTypeOptions.flowTypes with one type marked selected; updateFlowTypeGrid places its
	 * views in flowTypesRow.
	 */
	private FlowTypeAdapter flowTypeAdapter;

	/**
	 * The last due moment worked out by getWorkData, which also writes it into the Work.
	 */
	private Date date = new Date();

	/**
	 * Field texts restored from saved state; when they are non-null, updateView lets them override
	 * the values taken from work.
	 */
	private String workFlowTitle;

	private String workFlowTimeText;

	private String workFlowDateText;

	/**
	 * Maps step ids to their views inside the scrolling grid; created in onActivityCreated.
	 */
	private StepsVerticalScrollableGridMap viewMap;

	private VerticalObservableScrollView scrollView;
	
	private GridLayout grid;
	/**
	 * Lists the questionnaire tools; tapping one adds a step of that tool's class to the graph.
	 */
	private GridView toolRow;

	private GridLayout flowTypesRow;

	private View flowTypesLabel;
	private View flowLabel;
	private View custmzLabel;
	private View flowTypesExplainLabel;
	private View toolbarLabel;
	private View componentsLabel;	

	private TextView workEditPageTitle;
	
	private TextView dueDateView;
	private TextView dueTimeView;

	/**
	 * Flow type option views by their position
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, View> flowTypeMap = new HashMap<Integer, View>();

	/**
	 * Each redraw request from updateGraph, removeStepItem, modifiedStepItem and doGridCheck goes
	 * through requestOperation, and runOp redraws the steps through updateGridItems.
	 */
	private DelayedFunctionCaller drawRequestCaller = new DelayedFunctionCaller(
			200) {

		@Override
		public void runOp() {
			updateGridItems();
		}
	};

	/**
	 * Callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks extends IfcFragmentEditorCallbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String projectId, String workId, Step step);
	}

	/**
	 * Inflates without a parent root and keeps the due date and time views in fields, so
	 * onActivityCreated can bind picker listeners to them before onResume runs.
	 */
	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_edit_details, null);
		
		dueDateView = (TextView)view.findViewById(R.id.editWorkDueDate);
		dueTimeView = (TextView)view.findViewById(R.id.editWorkDueTime);
				
		return view;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public StepListFragment() {
	}

	/**
	 * The step adapter is created here, before any views exist, so onActivityCreated can hand it
	 * to viewMap and updateGraph can feed it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		arrayAdapter = new StepArrayAdapter(getActivity(),
				R.layout.step_row);

		// track the Screen View
		SelmetorApplication application = (SelmetorApplication) getActivity()
				.getApplication();
		application.sendScreenView(VIEW_NAME);
	}

	/**
	 * Each saved key is checked on its own; the restored texts reach the screen later, when
	 * updateView runs from onResume.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		boolean hasState = savedInstanceState != null;
		if (hasState
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			activatedPosition = savedInstanceState
					.getString(STATE_ACTIVATED_POSITION);
		}
		
		if (hasState	
				&& savedInstanceState.containsKey(STATE_FLOW_TITLE)) {
			workFlowTitle = savedInstanceState.getString(STATE_FLOW_TITLE);
		}
		
		if (hasState	
				&& savedInstanceState.containsKey(STATE_FLOW_DATE)) {
			workFlowDateText = savedInstanceState.getString(STATE_FLOW_DATE);
		}
		
		if (hasState	
				&& savedInstanceState.containsKey(STATE_FLOW_TIME)) {
			workFlowTimeText = savedInstanceState.getString(STATE_FLOW_TIME);
		}
	}

	/**
	 * Needs getView to be non-null, which holds because onCreateView has already returned the
	 * inflated layout.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View view = this.getView();

		// GridView
		this.toolRow = (GridView) view
				.findViewById(R.id.step_toolrow);
		FragmentActivity activity = getActivity();
		ToolArrayAdapter recordingAdapter = new ToolArrayAdapter(
				activity, R.layout.toolset_row);
		// The adapter positions match toolSet order, and the tool row click handler uses the
		// position to pick the tool.
		recordingAdapter.addAll(QuestionnaireToolset.toolSet);
		toolRow.setAdapter(recordingAdapter);

		scrollView = (VerticalObservableScrollView) view
				.findViewById(R.id.work_edit_grid_scroll);
		grid = (GridLayout) view
				.findViewById(R.id.work_edit_steps_grid);
		// The map draws arrayAdapter's steps into the grid; before each update it asks doGridCheck
		// whether to proceed.
		viewMap = new StepsVerticalScrollableGridMap(scrollView, grid);

		viewMap.setAdapter(arrayAdapter);

		this.flowLabel = view.findViewById(R.id.editWorkFlowLabel);
		this.custmzLabel = view.findViewById(R.id.editWorkCustomizeLabel);
		this.toolbarLabel = view.findViewById(R.id.editWorkToolbarLabel);
		this.componentsLabel = view.findViewById(R.id.workEditComponentsLabel);
		
		this.workEditPageTitle = (TextView)view.findViewById(R.id.workEditPageTitle);
		

		flowTypesRow = (GridLayout) view
				.findViewById(R.id.work_report_type_options);
		this.flowTypesLabel = view.findViewById(R.id.editWorkFlowTypeLabel);
		this.flowTypesExplainLabel = view
				.findViewById(R.id.editWorkFlowTypeExplainLabel);
		flowTypeAdapter = new FlowTypeAdapter(this.getActivity(),
				R.layout.flow_type_option_item);
		// Filled once here; setSelectedFlowType later clears it and refills it with the same list.
		flowTypeAdapter.addAll(FlowTypeOptions.flowTypes);

		// Open Pane
		SlidingPaneLayout pane = (SlidingPaneLayout) activity
				.findViewById(R.id.step_list_SlidingPane);
		// The sliding pane exists only in some layouts, so null means there is nothing to open.
		if (pane != null) {
			pane.openPane();
		}
			
		// Add the listeners and stuff back
		if (savedInstanceState != null) {
			FragmentManager fm = getFragmentManager();
			DatePickerSupportFragment dateFragment = (DatePickerSupportFragment)fm.findFragmentByTag(TAG_PICK_A_DATE);
			if (dateFragment != null) {
				this.setDateListener(dueDateView, dateFragment);
			}
			TimePickerFramgent timeFragment = (TimePickerFramgent) fm.findFragmentByTag(TAG_PICK_A_TIME);
			if (timeFragment != null) {
				this.setTimeListener(dueTimeView, timeFragment);
			}
		}

	}

	/**
	 * Handlers are installed on every resume, and updateView runs last so the fields are filled
	 * after the watchers are attached.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// tool row click handler
		this.setupAutoTextView();
		
		// hide the keyboard
		hideKeyboard();
		
		// dates and times		
		this.setUpDatePickerForView(R.id.editWorkDueDateIcon, R.id.editWorkDueDate);
		// Each resume adds another MyTextWatcher to the date and time fields; each watcher only
		// clears the field's error.
		this.setUpTimePickerForView(R.id.editWorkDueTimeIcon, R.id.editWorkDueTime);		
		
		this.updateView();
		
	}

	/**
	 * Sets all of the fields in the view
	 */
	private void updateView() {
		// Values from work are written first and the saved texts second. For example, after
		// rotation a typed but unsaved title replaces work.getName() in the name field.
		FragmentActivity activity = getActivity();

		// hide or display views
		this.toggleViews();		
		
		TextView workname = getTextView(R.id.editWorkName);
		if (work != null) {
			Date dateTime = work.getDueOn();
			// A null due date leaves the date and time fields as they were.
			if (dateTime!=null) {
				// The locale date and time formats used here are the same ones getWorkData and
				// extractTime parse with, so the displayed text can be read back.
				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);
				CharSequence dueDateText = dateFormat.format(dateTime);
				dueDateView.setText(dueDateText);
				
				DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
				String dueTimeText = timeFormat.format(dateTime);
				dueTimeView.setText(dueTimeText);			
				
			}
			workname.setText(work.getName());
			this.handleFlowTypeOptions();
			
		} 
		if (this.workFlowDateText!=null) {
			this.dueDateView.setText(this.workFlowDateText);
		}		
		if (this.workFlowTimeText!=null) {
			this.dueTimeView.setText(this.workFlowTimeText);
		}
		if (this.workFlowTitle!=null) {
			workname.setText(this.workFlowTitle);
		}
		
	} 

	/**
	 * Sets the proper view elements for a notebook
	 */
	private void toggleViews() {
		
		// Notebooks hide the step grid, the tool row and their labels and get the notebook title;
		// the flow type row is handled separately in handleFlowTypeOptions.
		if (this.isNotebook()) {
			this.workEditPageTitle.setText(R.string.lbl_notebook_editor);
			
			// hide the flow stuff
			this.grid.setVisibility(View.GONE);
			this.toolRow.setVisibility(View.GONE);			
			this.toolbarLabel.setVisibility(View.GONE);
			this.custmzLabel.setVisibility(View.GONE);
			this.flowLabel.setVisibility(View.GONE);
			this.componentsLabel.setVisibility(View.GONE);
			
			
		} else {
			this.workEditPageTitle.setText(R.string.lbl_flow_editor);
			
			this.grid.setVisibility(View.VISIBLE);
			this.toolRow.setVisibility(View.VISIBLE);			
			this.toolbarLabel.setVisibility(View.VISIBLE);
			this.custmzLabel.setVisibility(View.VISIBLE);
			this.flowLabel.setVisibility(View.VISIBLE);
			this.componentsLabel.setVisibility(View.VISIBLE);	
		}
	}

	/**
	 * True only when the flow type equals "notes"; a null flow type gives false, but work itself
	 * must be non-null.
	 */
	private boolean isNotebook() {
		return "notes".equals(this.work.getFlowType());
	}

	/**
	 * A touch on the icon opens the time picker, and the watcher clears any format error that
	 * getWorkData put on the text field once the user edits it.
	 */
	private void setUpTimePickerForView(int iconId, int textId) {
	
		final View iconView = getView().findViewById(iconId);				
		View.OnTouchListener listener = getOnTouchTimeListener(textId);
		iconView.setOnTouchListener(listener);
		
		MyTextWatcher mTextWatcher = new MyTextWatcher();		
		// The cast requires the text id to refer to an EditText in the layout.
		mTextWatcher.view = (EditText) this.getTextView(textId);
	    mTextWatcher.view.addTextChangedListener(mTextWatcher);
	    
	    
	}

	private void setUpDatePickerForView(int iconId, int textId) {
		final View iconView = getView().findViewById(iconId);
		View.OnTouchListener listener = getOnTouchDateListener(textId);
		iconView.setOnTouchListener(listener);
		
		MyTextWatcher mTextWatcher = new MyTextWatcher();		
		mTextWatcher.view = (EditText) this.getTextView(textId);
	    mTextWatcher.view.addTextChangedListener(mTextWatcher);
	}

	/**
	 * While the pane is closed it returns false, so the touch is not consumed. While the pane is
	 * open it consumes every event of the gesture and opens the picker only on ACTION_UP, so one
	 * tap shows one dialog.
	 */
	private View.OnTouchListener getOnTouchDateListener(final int viewId) {

		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean alreadyOpen = ((StepActivity) getActivity())
						.isPaneOpened();
				if (!alreadyOpen) {
					return false;
				} else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						showDatePickerDialog(viewId);
					}
					return true; // consume the event
				}
			}
		};
	}

	/**
	 * Same gating as getOnTouchDateListener, but opens the time picker.
	 */
	private View.OnTouchListener getOnTouchTimeListener(final int viewId) {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean alreadyOpen = ((StepActivity) getActivity())
						.isPaneOpened();
				if (!alreadyOpen) {
					return false;
				} else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						showTimePickerDialog(viewId);
					}
					return true; // consume the event
				}
			}
		};
	}

	/**
	 * Clears focus, seeds the picker with the current date text through setupDatePicker, and binds
	 * its listener to dueDateView before showing it under TAG_PICK_A_DATE.
	 */
	public void showDatePickerDialog(int viewId) {
		
		TextView field = this.getTextView(viewId);
		field.clearFocus();

		FragmentManager fragmentManager = this.getFragmentManager();
		DatePickerSupportFragment newFragment = new DatePickerSupportFragment();
		// Use the entered date as the default date in the picker
		String currentDateTime = this.getValueFromTextBox(R.id.editWorkDueDate);
		this.setDateListener(dueDateView, newFragment);
		
		newFragment.setupDatePicker(currentDateTime);
		newFragment.show(fragmentManager, TAG_PICK_A_DATE);
	}

	/**
	 * Seeds the picker with "hour" and "minute" arguments only when the time text parses. For
	 * example, "2:30 PM" in a 12-hour locale gives hour 14 and minute 30. Empty or unparsable text
	 * leaves the arguments unset, and the picker chooses its own starting time.
	 */
	public void showTimePickerDialog(int viewId) {

		TextView field = this.getTextView(viewId);
		String currentDateTime = this.getValueFromTextBox(R.id.editWorkDueTime);
		TimePickerFramgent newFragment = new TimePickerFramgent();
		this.setTimeListener(dueTimeView, newFragment);

		if (!TextUtils.isEmpty(currentDateTime)) {
			Date date = null ;
			try {
				date = this.extractTime(currentDateTime);
			} catch (ParseException e) {
				// ignore.
				// if the user can't parse the time, 
				// they will get an error on the screen
			}
			
			if (date != null) {
				// populate with a default time
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);

				Bundle args = new Bundle();
				args.putInt("hour", hour);
				args.putInt("minute", minute);
				newFragment.setArguments(args);		
			}
		}
		
		field.clearFocus();
		FragmentManager fragmentManager = this.getFragmentManager();
		newFragment.show(fragmentManager, 	TAG_PICK_A_TIME);
	}
	
	/**
	 * Parses with the locale time format; callers use only HOUR_OF_DAY and MINUTE of the result,
	 * because the date part of a time-only parse carries no meaning.
	 */
	private Date extractTime(String currentDateTime) throws ParseException {
		DateFormat dateFormat = android.text.format.DateFormat
				.getTimeFormat(getActivity());
		Date date;
		date = dateFormat.parse(currentDateTime);
		return date;
	}


	/**
	 * Clicks act only while the pane is open. When the graph holds a step with id "confirmstep",
	 * the new step is moved ahead of it so that step stays last.
	 */
	public void setupAutoTextView() {
		
		AdapterView.OnItemClickListener listener2 = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final FragmentActivity activity = getActivity();   
				StepActivity stepActivity = (StepActivity) activity;
				if (stepActivity.isPaneOpened()) {
					Graph graph = getGraph();
					ToolArrayAdapter adapter = (ToolArrayAdapter) toolRow
							.getAdapter();
					QuestionnaireToolset.Tool tool = (QuestionnaireToolset.Tool) adapter.getItem(position);
					Step confirmStep = graph.getStep("confirmstep");
					if (confirmStep == null) {
						graph.addStep(tool.klass);
					} else {
						// The id is read from getNewStepID before addStep, and the step with that
						// id is then moved ahead of "confirmstep".
						String id2 = graph.getNewStepID();
						graph.addStep(tool.klass);
						graph.moveStepBefore(id2, "confirmstep");
					}

					Toast toast = Toast.makeText(activity, "Added Step",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
					// hide keyboard
					hideKeyboard();
					
					// scroll to bottom
					final ScrollView sview = (ScrollView) getView().findViewById(R.id.work_edit_grid_scroll);
					 // The scroll is posted with a delay so it runs after the grid has had time to
					 // show the added step.
					 sview.postDelayed(new Runnable()
			            {
			                @Override
			                public void run()
			                {
			                	sview.fullScroll(ScrollView.FOCUS_DOWN);
			                }
			            }, 500L);
				}
				
			}
		};
		toolRow.setOnItemClickListener(listener2);
	}

	/**
	 * The cast holds because onAttach requires Callbacks, which extends
	 * IfcFragmentEditorCallbacks.
	 */
	public Graph getGraph() {
		IfcFragmentEditorCallbacks fragmentCallback = (IfcFragmentEditorCallbacks) getActivity();
		Graph graph = fragmentCallback.getGraph();

		return graph;
	}

	/**
	 * Copies the fields into the given work. A blank title becomes the "untitled" string in both
	 * the work and the field. The name is set before the date and time are checked, so it is kept
	 * even when this method returns false. For an unparsable date or time it puts an error and
	 * focus on that field and returns false; otherwise it returns true.
	 */
	public boolean getWorkData(Work work) {

		FragmentActivity activity = getActivity();
		TextView field;
		String flowTitle = this.getValueFromTextBox(R.id.editWorkName);

		// getValueFromTextBox returns EMPTY rather than null, so in practice the length test
		// decides.
		if (flowTitle == null || flowTitle.length() == 0) {
			field = this.getTextView(R.id.editWorkName);
			flowTitle = getString(R.string.work_name_untitled);
			work.setName(flowTitle);
			field.setText(flowTitle);
		} else
			work.setName(flowTitle);

		// get the date
		String dueOnDate = this.getValueFromTextBox(R.id.editWorkDueDate);
		Calendar cal = Calendar.getInstance();
		if (dueOnDate != null && dueOnDate.length() != 0) {

			DateFormat dateFormat = android.text.format.DateFormat
					.getDateFormat(activity);
			try {
				this.date = dateFormat.parse(dueOnDate);
			} catch (ParseException e) {
				// The error text shows the locale pattern and a hint to use the picker;
				// MyTextWatcher removes it once the field is edited.
				dueDateView
						.setError(getString(R.string.error_date_format,
								((SimpleDateFormat) dateFormat).toPattern(),
								getString(R.string.error_pick_datepicker)));
				dueDateView.requestFocus();
				return false;
			}

			cal.setTime(this.date);

		}

		// get the time
		String dueOnTime = this.getValueFromTextBox(R.id.editWorkDueTime);
		if (dueOnTime != null && dueOnTime.length() != 0) {
			
			Date time;
			try {
				time = this.extractTime(dueOnTime);
			} catch (ParseException e) {
				DateFormat dateFormat = android.text.format.DateFormat
						.getTimeFormat(activity);
				dueTimeView
						.setError(getString(R.string.error_time_format,
								((SimpleDateFormat) dateFormat).toPattern(),
								getString(R.string.error_pick_timepicker)));
				dueTimeView.requestFocus();
				return false;
			}			
			
			Calendar cal2 = Calendar.getInstance();
			cal2.setTime(time);

			// Only hour and minute are copied; seconds and milliseconds stay as they were in cal.
			// For example, a time of 09:15 with no date gives today at 09:15 plus the current
			// seconds.
			cal.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
			
		}

		// The due date changes only when a date or time was entered; with both blank, the work
		// keeps its previous dueOn.
		if ((dueOnDate != null && dueOnDate.length() != 0)
				|| (dueOnTime != null && dueOnTime.length() != 0)) {
			this.date = cal.getTime();
			work.setDueOn(this.date);
		}

		return true;

	}

	/**
	 * Returns EMPTY for missing or zero-length text, so callers never receive null.
	 */
	public String getValueFromTextBox(int viewId) {
		TextView box = this.getTextView(viewId);
		CharSequence text = box.getText();
		if (text == null || text.length() == 0) {
			return EMPTY;

		} else {
			return text.toString();
		}
	}

	/**
	 * Valid only while the fragment's view exists; the view id must refer to a TextView or a
	 * subclass of it.
	 */
	private TextView getTextView(int viewId) {
		View top = getView();
		return (TextView) top.findViewById(viewId);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Fails fast when the host lacks Callbacks, so later casts in getGraph and onItemClick cannot
	 * fail for that reason.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Because getValueFromTextBox never returns null, all three text keys are always written, even
	 * as empty strings. The cached fields are also updated on this live instance, so a later
	 * updateView here also prefers them over work.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		// Only a non-empty activated id is saved; EMPTY means nothing is selected.
		if (!TextUtils.isEmpty(activatedPosition)) {
			outState.putString(STATE_ACTIVATED_POSITION, activatedPosition);
		}
		
		
		// the work title/date/time
		this.workFlowTitle = this.getValueFromTextBox(R.id.editWorkName);
		if (this.workFlowTitle!=null) {
			outState.putString(STATE_FLOW_TITLE, workFlowTitle);
		}
		this.workFlowDateText = this.getValueFromTextBox(R.id.editWorkDueDate);
		if (this.workFlowDateText!=null) {
			outState.putString(STATE_FLOW_DATE, workFlowDateText);
		}
		this.workFlowTimeText = this.getValueFromTextBox(R.id.editWorkDueTime);
		if (this.workFlowTimeText!=null) {
			outState.putString(STATE_FLOW_TIME, workFlowTimeText);
		}
	}

	/**
	 * Clears every selection, marks the clicked view, records the id in this fragment and in
	 * viewMap, then reports the work's ids and the matching step to the host.
	 */
	public void onItemClick(AdapterView<?> parent, String id) {
		// Just need to find the view and set as active

		viewMap.unSelectAllViews();
		this.setSelectedItem(id);
		this.activatedPosition = id;
		viewMap.setActivatedPosition(activatedPosition);
		Graph graph = getGraph();
		mCallbacks.onItemSelected(work.getProjectId(), work.getWorkId(),
				graph.getStep(id));

	}

	/**
	 * Needs a non-null flow type. Notebooks hide the flow type controls; other types mark the
	 * current type as selected and redraw the option views.
	 */
	private void handleFlowTypeOptions() {

		String flowType = work.getFlowType();
		boolean notebook = flowType.equals("notes");
		if (notebook) {
			// hide it
			flowTypesRow.setVisibility(View.GONE);
			flowTypesLabel.setVisibility(View.GONE);
			flowTypesExplainLabel.setVisibility(View.GONE);

		} else {
			this.setSelectedFlowType(flowType);

			// display it
			flowTypesLabel.setVisibility(View.VISIBLE);
			flowTypesRow.setVisibility(View.VISIBLE);
			flowTypesExplainLabel.setVisibility(View.VISIBLE);

			this.updateFlowTypeGrid();

		}

	}

	/**
	 * Clearing and refilling the adapter makes it rebuild its items with the new selection before
	 * updateFlowTypeGrid binds them again.
	 */
	protected void setSelectedFlowType(String flowType) {

		flowTypeAdapter.clear();
		flowTypeAdapter.setSelectedFlowType(flowType);
		flowTypeAdapter.addAll(FlowTypeOptions.flowTypes);

	}

	/**
	 * An id with no view in the map is ignored.
	 */
	protected void setSelectedItem(String id) {
		View view = this.viewMap.get(id);
		if (view != null) {
			view.setSelected(true);
		}
	}

	/**
	 * Update Step Items
	 */
	protected void updateGridItems() {
		viewMap.updateLayout();
	}

	/**
	 * Update Flow Type
	 */

	protected void updateFlowTypeGrid() {
		// Views are cached by position in flowTypeMap. The first pass creates each view, adds it
		// at its position and attaches a click handler; later passes hand the cached view to
		// getView as convertView, so it is rebound in place. For example, with three types the
		// first call adds three children, and a click that reruns handleFlowTypeOptions adds none.
		int count = this.flowTypeAdapter.getCount();

		for (int i = 0; i < count; i++) {

			View convertView = this.flowTypeMap.get(i);
			View newConvertView = flowTypeAdapter.getView(i, convertView,
					flowTypesRow);
			if (!this.flowTypeMap.containsKey(i)) {
				GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				// Copied into a final local so the click handler remembers which flow type it
				// stands for.
				final int pos = i;
				flowTypesRow.addView(newConvertView, pos, params);
				flowTypeMap.put(pos, newConvertView);
				flowTypesRow.forceLayout();

				// set the click listener
				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A click does nothing until a work is set. Otherwise it stores the chosen
						// type and redraws, which also hides the row if "notes" was chosen.
						if (work != null) {
							FlowTypeOptions.FlowType item = FlowTypeOptions.flowTypes.get(pos);
							work.setFlowType(item.workFlowType);
							handleFlowTypeOptions();
						}
					}

				};
				newConvertView.setOnClickListener(listener);

			}
		}

	}

	/**
	 * The returned listener forwards to onItemClick only while the pane is open.
	 */
	public View.OnClickListener getItemClickListener(final String id,
			final View newConvertView) {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean alreadyOpen = ((StepActivity) getActivity())
						.isPaneOpened();
				if (alreadyOpen) {
					onItemClick(null, id);
				}
			}

		};
		return listener;
	}

	/**
	 * Clears the activated id when the removed step was the active one, drops its view, then
	 * refreshes the adapter and requests a redraw only if the host currently has a graph.
	 */
	protected void removeStepItem(Step item) {
		String id = item.getId();
		if (id.equals(this.activatedPosition)) {
			this.activatedPosition = "";
			this.viewMap.setActivatedPosition(this.activatedPosition);
		}
		this.viewMap.removeItem(item.getId());

		Graph graph = this.getGraph();
		if (graph != null) {
			this.arrayAdapter.setGraph(graph);
			this.drawRequestCaller.requestOperation();
		}
	}

	/**
	 * Links the generic scrollable map to this fragment: step clicks go to getItemClickListener,
	 * and each grid update is gated by doGridCheck.
	 */
	private class StepsVerticalScrollableGridMap extends
			VerticalScrollableViewMap<String> {

		public StepsVerticalScrollableGridMap(
				VerticalObservableScrollView scrollView,
				android.widget.GridLayout grid) {
			super(scrollView, grid);
		}

		@Override
		public View.OnClickListener getOnClickListener(View convertView,
				final String id) {
			return StepListFragment.this.getItemClickListener(id, convertView);
		}

		@Override
		public boolean onPreUpdateGrid() {
			return StepListFragment.this.doGridCheck();
		}

	}

	/**
	 * Only stores the reference; the screen reflects it the next time updateView runs from
	 * onResume.
	 */
	public void setWork(Work work) {
		this.work = work;
	}

	/**
	 * The adapter always receives the graph, but a redraw is requested only for a non-null graph.
	 */
	public void updateGraph(Graph graph) {
		this.arrayAdapter.setGraph(graph);
		if (graph != null) {
			this.drawRequestCaller.requestOperation();
		}
	}

	/**
	 * The picker's chosen date is written into the given TextView through a new DateSetListener.
	 */
	public void setDateListener(TextView viewId,
			DatePickerSupportFragment newFragment) {
		DateSetListener dialogListener = new DateSetListener();
		dialogListener.setTextView(viewId);
		newFragment.setListener(dialogListener);
	}

	public void setTimeListener(TextView viewId,
			TimePickerFramgent newFragment) {
		TimeSetListener timeSetListener = new TimeSetListener();
		timeSetListener.setTextView(viewId);
		newFragment.setListener(timeSetListener);
	}

	
	/**
	 * Formatting is delegated to DatePickerFragment.setDateTextView, which receives the month
	 * exactly as DatePicker reports it.
	 */
	public class DateSetListener implements DatePickerDialog.OnDateSetListener {
		private TextView textView;

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			DatePickerFragment.setDateTextView(textView, year, month, day);

		}

		public void setTextView(TextView viewId) {
			this.textView = viewId;
		}

	}
	
	/**
	 * Builds today's date with the chosen hour and minute and formats it with the locale time
	 * format, the same format extractTime parses. For example, 14 and 5 become "2:05 PM" or
	 * "14:05", depending on the locale.
	 */
	public class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
		private TextView textView;

		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			
			Date date = cal.getTime();
			Context mContext = SelmetorApplication.getContext();
			DateFormat dateFormat = android.text.format.DateFormat
					.getTimeFormat(mContext);
			String dispStr = dateFormat.format(date);
			
			this.textView.setText(dispStr);

		}

		public void setTextView(TextView viewId) {
			this.textView = viewId;
		}

	}

	/**
	 * Fetches the graph from the host again and requests a redraw even when that graph is null.
	 */
	public void modifiedStepItem(Step item) {
		Graph graph = this.getGraph();
		this.arrayAdapter.setGraph(graph);
		this.drawRequestCaller.requestOperation();
	}

	/**
	 * Changes the window's soft input mode instead of dismissing the keyboard directly, so the
	 * keyboard stays hidden when the window next gains focus.
	 */
	private void hideKeyboard() {
		final FragmentActivity activity = getActivity();
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * The view field must be assigned before the watcher is registered, because afterTextChanged
	 * clears that view's error.
	 */
	private final class MyTextWatcher implements
	TextWatcher {

		TextView view;
		
		@Override
		public void beforeTextChanged(CharSequence s, int start,
		int count, int after) {
		// not used
		}

		@Override
		public void onTextChanged(CharSequence s, int start,
		int before, int count) {
		// not used

		}

		@Override
		public void afterTextChanged(Editable s) {
			view.setError(null);
		}

		};
	
    /**
     * Returns a step id, or EMPTY when nothing is selected.
     */
    public String getActivatedPosition() {
		return activatedPosition;
	}

	public void setActivatedPosition(String activatedPosition) {
		this.activatedPosition = activatedPosition;
	}

	/**
	 * Returns true only for a non-notebook whose view exists. For a non-notebook without a view
	 * yet, it requests another draw and returns false; for a notebook it returns false and
	 * requests nothing.
	 */
	public boolean doGridCheck() {

		boolean result = false;

		if (!this.isNotebook()) {
			// check draw request 
			View top = this.getView();
			if (top == null) {
				this.drawRequestCaller.requestOperation();
			}else{
				result = true;
			}
		}
		
		return result ;
	}
	
	
}
