/*
 * Drives the step editor end to end under Robolectric: a new work is opened in StepListActivity,
 * steps are added from the tool grid, each step is edited in StepDetailActivity, and "back" queues
 * a GraphFileIntentService run that writes the flow file. The assertions then read the flow back
 * through GraphFlowLoader, and read the work, assignment and file rows through the cursor
 * utilities on the shared ContentResolver. The helpers must run in order: openNewWork comes first,
 * leave closes each editor, and back, which runs the queued saves, comes before any savedFlow
 * read. waitFor and idle drain the paused main looper so that posted work and delayed posts run.
 */
package com.selmetor.management.library.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selmetor.engine.framework.android.editors.QuestionnaireToolset;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.android.model.LabelFormComponent;
import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.android.model.TextInputFormComponent;
import com.selmetor.engine.framework.android.provider.GraphFlowLoader;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.R;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.WorkFlowActivity;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.content.ListItemDragStarter;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StepEditorTest {
    /**
     * The account registered in setUp; the tests expect it as the assignment's person and as the
     * project owner.
     */
    private static final String USER = "ann@example.com";
    /**
     * Sent as the "work_projectId" extra and also used to pick the base path that the saved flow
     * file is read from.
     */
    private static final String PROJECT = "p1";

    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        app = (Application) SelmetorApplication.getContext();
        cr = app.getContentResolver();
        // The providers are created before any test queries the resolver or opens an activity.
        ProviderStart.createAll(app);
        // background writes finish at once, as they would have before the user looks again
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The assertions later expect this account's name as the person on the new work's
        // assignment.
        shadowOf(AccountManager.get(app)).addAccount(new Account(USER, "com.selmetor.management.library"));
    }

    /**
     * Polls the condition in a loop. Each pass first runs every main-looper task that is due, then
     * sleeps 5 ms so background threads can move on. The test fails with "timed out" once the
     * deadline passes.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of real wall time, not looper time, so a condition that never
        // becomes true ends the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the delayed redraws
    }

    /**
     * Moves the paused looper's clock forward 300 ms, which runs anything posted with a delay up
     * to that long.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A new work as WorkListFragment's "new" menu opens it. */
    private StepListActivity openNewWork() throws InterruptedException {
        // These extras open a fresh work for PROJECT with flow type "plain", which is the type
        // asserted later when no other type is picked.
        Intent intent = new Intent(app, StepListActivity.class);
        intent.putExtra("work_projectId", PROJECT);
        intent.putExtra("work_flowtype", "plain");
        StepListActivity list = Robolectric.buildActivity(StepListActivity.class, intent).setup().get();
        // The graph is loaded asynchronously; the list is ready once getGraph returns non-null.
        waitFor(() -> list.getGraph() != null);
        return list;
    }

    /**
     * Clicks the tool for the given step class and returns the id the new step should get. The
     * tool's position comes from its index in QuestionnaireToolset.toolSet, which the test treats
     * as the grid's item order.
     */
    private static String addTool(StepListActivity list, Class<? extends Step> klass) {
        GridView tools = (GridView) list.findViewById(R.id.step_toolrow);
        int position = QuestionnaireToolset.toolSet.indexOf(QuestionnaireToolset.getTool(klass));
        // The id is read before the click, so the returned value is the id the graph offers at the
        // moment the step is added. Three adds in a row yield three ids in add order.
        String id = list.getGraph().getNewStepID();
        // getChildAt counts from the first visible item, so this matches the tool index only while
        // the grid shows its items from the first tool.
        tools.performItemClick(tools.getChildAt(position), position, position);
        idle();
        return id;
    }

    /**
     * Finds a row by scanning the grid's children and comparing each row tag's step id.
     */
    private static StepArrayAdapter.ViewHolder row(StepListActivity list, String stepId) {
        GridLayout grid = (GridLayout) list.findViewById(R.id.work_edit_steps_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            StepArrayAdapter.ViewHolder holder = (StepArrayAdapter.ViewHolder) grid.getChildAt(i).getTag();
            if (holder.listener.step.getId().equals(stepId)) {
                return holder;
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no row for " + stepId);
        return null;
    }

    /** "Back" on the list, then the host runs the save service the editor started. */
    private void back(StepListActivity list) {
        list.findViewById(R.id.step_list_back).performClick();
        saveFiles();
    }

    /** The host's part: runs the save services the editor started. */
    private void saveFiles() {
        // Drains every started service from the shadow application. Only GraphFileIntentService
        // intents are run, each one synchronously through handleIntent; any other service intents
        // are dropped.
        Intent started;
        // getNextStartedService removes the intent it returns, so the loop ends when the queue is
        // empty and a later call sees only new starts.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (GraphFileIntentService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(GraphFileIntentService.class, started).create().handleIntent();
            }
        }
        idle();
    }

    private List<String> savedStepIds(String workId) {
        List<String> ids = new ArrayList<>();
        for (Step step : savedFlow(workId)) {
            ids.add(step.getId());
        }
        return ids;
    }

    private List<Step> savedFlow(String workId) {
        // Reads the flow file from disk. Its folder comes from PROJECT and its file name from the
        // work id, so the result reflects only saves that have already run.
        Graph saved = new GraphFlowLoader(app).getGraph(GraphFileCacheAdapter.getBasePath(PROJECT),
                GraphFileCacheAdapter.getFlowFileName(workId));
        return saved.getFlow().getStep();
    }

    private static void tap(View view) {
        // A lone ACTION_UP at (0,0) is sent through dispatchTouchEvent rather than performClick,
        // so the view's touch handling receives it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    @Test
    public void newWorkIsNamedDatedTypedAndItsStepsSavedInOrder() throws Exception {
        StepListActivity list = openNewWork();
        ((EditText) list.findViewById(R.id.editWorkName)).setText("Stock count");
        // The date icon shows a DialogFragment tagged "PickADate". Setting the picker and pressing
        // its positive button writes the date back.
        tap(list.findViewById(R.id.editWorkDueDateIcon));
        DatePickerDialog date = (DatePickerDialog) ((android.support.v4.app.DialogFragment) list
                .getSupportFragmentManager().findFragmentByTag("PickADate")).getDialog();
        date.updateDate(2031, Calendar.MARCH, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time icon works the same way, with the tag "PickATime". The assertions then expect
        // the due date to be 14 March 2031, 09:30 in the default time zone.
        tap(list.findViewById(R.id.editWorkDueTimeIcon));
        TimePickerDialog time = (TimePickerDialog) ((android.support.v4.app.DialogFragment) list
                .getSupportFragmentManager().findFragmentByTag("PickATime")).getDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((ViewGroup) list.findViewById(R.id.work_report_type_options)).getChildAt(1).performClick(); // journal

        // After these three adds the list order is info (0), question (1), choice (2).
        String info = addTool(list, InformationStep.class);
        String question = addTool(list, QAStep.class);
        String choice = addTool(list, ChoiceStep.class);
        // drag the choice step onto the top edge of the first row
        ClipData clip = ClipData.newPlainText(ListItemDragStarter.POSITION, "2");
        clip.addItem(new ClipData.Item(Step.class.getCanonicalName()));
        StepArrayAdapter.ViewHolder first = row(list, info);
        // Dropping on the first row's top target moves the choice step to the front, so the order
        // becomes choice, info, question.
        first.dropTopListener.onDrag(first.dropTopTargetView,
                DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, null, null, clip, null, null, true));
        idle();
        // Deleting the question row leaves choice, info and then "confirmstep", the id the saved
        // flow ends with.
        row(list, question).deleteButton.performClick();
        idle();
        // The id is captured before back, because the assertions look everything up by it after
        // the activity finishes.
        String workId = list.work.getWorkId();
        back(list);

        assertTrue(list.isFinishing());
        assertEquals(List.of(choice, info, "confirmstep"), savedStepIds(workId));
        Work work = WorkCursorUtil.getInstance().getItems(cr,
                BaseCursorUtil.getWhereEqualToString("work_serverId", workId))[0];
        assertEquals("Stock count", work.getName());
        assertEquals("journal", work.getFlowType());
        assertEquals("new", work.getStatus());
        Calendar due = Calendar.getInstance();
        due.setTime(work.getDueOn());
        assertEquals(2031, due.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, due.get(Calendar.MONTH));
        assertEquals(14, due.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));
        Assignment[] assignments = AssignmentCursorUtil.getInstance().getItems(cr,
                BaseCursorUtil.getWhereEqualToString("assignments_workid", workId));
        // Exactly one assignment must exist for the new work, and its person must be USER.
        assertEquals(1, assignments.length);
        assertEquals(USER, assignments[0].getPersonId());
        // One file-object row is expected under the id workId + ".flow", matching the file that
        // savedFlow reads.
        assertEquals(1, FileObjectCursorUtil.getInstance().getItems(cr,
                BaseCursorUtil.getWhereEqualToString("fileid", workId + ".flow")).length);
    }

    @Test
    public void moreStepsThanTheWindowShowInTheSavedOrder() throws Exception {
        StepListActivity list = openNewWork();
        // With the terminal "confirmstep" there are seven rows, more than the scroll window holds.
        for (int i = 0; i < 6; i++) {
            addTool(list, QAStep.class);
        }
        ScrollView scroll = (ScrollView) list.findViewById(R.id.work_edit_grid_scroll);
        scroll.fullScroll(View.FOCUS_DOWN);
        idle();
        GridLayout grid = (GridLayout) list.findViewById(R.id.work_edit_steps_grid);
        List<String> shown = new ArrayList<>();
        // Collects the step id of every child in the grid, read from each child's ViewHolder tag.
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.add(((StepArrayAdapter.ViewHolder) grid.getChildAt(i).getTag()).listener.step.getId());
        }
        String workId = list.work.getWorkId();
        back(list);
        // For this equality to hold, the grid must contain a row for every saved step, including
        // "confirmstep", in the saved order.
        assertEquals(savedStepIds(workId), shown);
    }

    /** Taps a step as its row does; the phone opens StepDetailActivity, where the editor is shown. */
    private ActivityController<StepDetailActivity> openEditor(StepListActivity list, String stepId)
            throws InterruptedException {
        // Calls the fragment's item-click handler directly with a null view. Clearing the earlier
        // started activities first makes the next started activity the one this click launched.
        StepListFragment fragment = (StepListFragment) list.getSupportFragmentManager().findFragmentById(R.id.step_list);
        shadowOf(app).clearNextStartedActivities();
        fragment.onItemClick(null, stepId);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(StepDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The test expects the single-pane path here: the click starts StepDetailActivity, which
        // is then built from that same intent and waited on until its graph loads.
        ActivityController<StepDetailActivity> detail = Robolectric.buildActivity(StepDetailActivity.class, intent).setup();
        waitFor(() -> detail.get().getGraph() != null);
        return detail;
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(ActivityController<StepDetailActivity> detail, int id, String text) {
        ((TextView) detail.get().findViewById(id)).setText(text);
    }

    /** "Back" on the editor screen; the system then pauses and destroys it. */
    private static void leave(ActivityController<StepDetailActivity> detail) {
        // Back must finish the editor. The controller does not move a finishing activity through
        // its lifecycle on its own, so pause, stop and destroy are driven here.
        detail.get().onBackPressed();
        assertTrue(detail.get().isFinishing());
        detail.pause().stop().destroy();
        idle();
    }

    @Test
    public void eachEditorsTextIsInTheSavedStep() throws Exception {
        StepListActivity list = openNewWork();
        String info = addTool(list, InformationStep.class);
        String question = addTool(list, QAStep.class);
        String choice = addTool(list, ChoiceStep.class);
        String photo = addTool(list, PhotoStep.class);
        String workId = list.work.getWorkId();

        ActivityController<StepDetailActivity> detail = openEditor(list, info);
        type(detail, R.id.edit_introHeader, "Welcome");
        type(detail, R.id.edit_introDescriptionText, "Read this first");
        leave(detail);
        detail = openEditor(list, question);
        type(detail, R.id.edit_qa_question, "How many?");
        leave(detail);
        detail = openEditor(list, choice);
        type(detail, R.id.multi_choice_title, "Which shelf?");
        GridLayout options = (GridLayout) detail.get().findViewById(R.id.multi_choice_list);
        ((EditText) options.getChildAt(options.getChildCount() - 1).findViewById(R.id.option_row_text)).setText("Top");
        leave(detail);
        detail = openEditor(list, photo);
        // The photo editor's action field is saved as the step's note, and its subject field as
        // the subject.
        type(detail, R.id.edit_photo_upload_action, "Shoot the shelf");
        type(detail, R.id.edit_photo_upload_subject, "Shelf");
        leave(detail);
        detail = openEditor(list, "confirmstep");
        // The confirm step's end-note field maps to getNote, and its next field maps to
        // getNextText.
        type(detail, R.id.edit_endnotetext, "All done");
        type(detail, R.id.edit_next, "Finish");
        leave(detail);
        back(list);

        List<Step> steps = savedFlow(workId);
        InformationStep savedInfo = (InformationStep) steps.get(0);
        assertEquals("Welcome", savedInfo.getHeader());
        assertEquals("Read this first", savedInfo.getText());
        assertEquals("How many?", ((QAStep) steps.get(1)).getQuestion());
        ChoiceStep savedChoice = (ChoiceStep) steps.get(2);
        assertEquals("Which shelf?", savedChoice.getQuestion());
        assertEquals(1, savedChoice.getChoices().size());
        assertEquals("Top", savedChoice.getChoices().get(0).getValue());
        assertEquals("Shoot the shelf", ((PhotoStep) steps.get(3)).getNote());
        assertEquals("Shelf", ((PhotoStep) steps.get(3)).getSubject());
        ConfirmStep savedConfirm = (ConfirmStep) steps.get(4);
        assertEquals("All done", savedConfirm.getNote());
        assertEquals("Finish", savedConfirm.getNextText());
    }

    @Test
    public void formEditorAddsAndRemovesComponents() throws Exception {
        StepListActivity list = openNewWork();
        String form = addTool(list, FormStep.class);
        String workId = list.work.getWorkId();
        ActivityController<StepDetailActivity> detail = openEditor(list, form);
        // The three buttons add a label, a text input and a checkbox component, in click order.
        detail.get().findViewById(R.id.form_entry_button_text).performClick();
        detail.get().findViewById(R.id.form_entry_button_textinput).performClick();
        detail.get().findViewById(R.id.form_entry_button_checkbox).performClick();
        idle();
        GridLayout grid = (GridLayout) detail.get().findViewById(R.id.form_entry_ListGrid);
        assertEquals(3, grid.getChildCount());
        ((EditText) grid.getChildAt(0).findViewById(R.id.form_component_label_edit)).setText("Shelf label");
        // Deleting the third row removes the checkbox. The saved components are then the label,
        // carrying the typed text, followed by the text input.
        grid.getChildAt(2).findViewById(R.id.dragable_section_delete_button).performClick();
        idle();
        assertEquals(2, grid.getChildCount());
        leave(detail);
        back(list);

        ArrayList<FormComponent> components = ((FormStep) savedFlow(workId).get(0)).getComponents();
        assertEquals(2, components.size());
        assertEquals("Shelf label", ((LabelFormComponent) components.get(0)).getLabel());
        assertTrue(components.get(1) instanceof TextInputFormComponent);
    }

    @Test
    public void backChecksTheEnteredData() throws Exception {
        // The work id is known as soon as the list opens, although no work row exists until a
        // valid back.
        StepListActivity list = openNewWork();
        String workId = list.work.getWorkId();
        ((EditText) list.findViewById(R.id.editWorkDueDate)).setText("not a date");
        // The button is pressed directly instead of through back, because the invalid date must
        // block the save. The list stays open, shows an error on the field and writes no work row.
        list.findViewById(R.id.step_list_back).performClick();
        assertFalse(list.isFinishing());
        assertNotNull(((TextView) list.findViewById(R.id.editWorkDueDate)).getError());
        assertEquals(0, WorkCursorUtil.getInstance().getItems(cr,
                BaseCursorUtil.getWhereEqualToString("work_serverId", workId)).length);

        // without a name the work is saved as untitled
        ((EditText) list.findViewById(R.id.editWorkDueDate)).setText("");
        back(list);
        assertTrue(list.isFinishing());
        Work work = WorkCursorUtil.getInstance().getItems(cr,
                BaseCursorUtil.getWhereEqualToString("work_serverId", workId))[0];
        assertEquals(app.getString(R.string.work_name_untitled), work.getName());
        assertEquals("plain", work.getFlowType());
        assertNull(work.getDueOn());
    }

    @Test
    public void runFromTheEditorOpensTheFlowAndAKioskResultStartsTheNextEntry() throws Exception {
        StepListActivity list = openNewWork();
        ((ViewGroup) list.findViewById(R.id.work_report_type_options)).getChildAt(2).performClick(); // kiosk
        addTool(list, QAStep.class);
        list.findViewById(R.id.step_list_launch).performClick();
        // The launch is not immediate, so the test polls until a started-for-result activity
        // appears.
        waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult run = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(WorkFlowActivity.class.getName(), run.intent.getComponent().getClassName());
        assertEquals("kiosk", run.intent.getStringExtra("FLOW_TYPE"));
        // The assignment id in the launch intent must resolve to a row whose person is USER.
        String assignmentId = run.intent.getStringExtra("KEY_ASSIGNMENT_ID");
        assertEquals(USER, AssignmentCursorUtil.getInstance().getItems(cr,
                BaseCursorUtil.getWhereEqualToString("assignments_serverid", assignmentId))[0].getPersonId());

        // the flow finishes and answers with its extras; the kiosk starts the next entry at once
        Intent done = new Intent().putExtras(run.intent).putExtra("completed", true);
        // The completed result goes back to the list with the launch extras. The list must then
        // start another WorkFlowActivity for the same assignment with a different INSTANCE_ID.
        shadowOf(list).receiveResult(run.intent, 11, done);
        ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(WorkFlowActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(assignmentId, next.intent.getStringExtra("KEY_ASSIGNMENT_ID"));
        assertFalse(run.intent.getStringExtra("INSTANCE_ID").equals(next.intent.getStringExtra("INSTANCE_ID")));

        // the owner's Edit on that entry opens the editor; the never-synced work stays new
        Project project = new Project();
        project.setProjectId(PROJECT);
        project.setName("Shop");
        project.setOwnerId(USER);
        project.setStatus("new");
        ProjectCursorUtil.getInstance().insertItem(cr, project);
        // Runs the save services queued by the launch and by the result before the entry activity
        // is built from the second intent.
        saveFiles();
        WorkFlowActivity entry = Robolectric.buildActivity(WorkFlowActivity.class, next.intent).setup().get();
        entry.findViewById(R.id.flow_edit_button).performClick();
        // The editor is built from the intent that the entry's Edit button started, and it waits
        // for its graph before the rename.
        StepListActivity editor = Robolectric.buildActivity(StepListActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        waitFor(() -> editor.getGraph() != null);
        ((EditText) editor.findViewById(R.id.editWorkName)).setText("Stock count");
        back(editor);
        // The work is looked up by the original list's work id, and its status must still be "new"
        // after the rename is saved.
        assertEquals("new", WorkCursorUtil.getInstance().getItems(cr,
                BaseCursorUtil.getWhereEqualToString("work_serverId", list.work.getWorkId()))[0].getStatus());

        // the entry after the renamed one carries the new name into its editor
        shadowOf(list).receiveResult(next.intent, 11, new Intent().putExtras(next.intent).putExtra("completed", true));
        Intent third = shadowOf(list).getNextStartedActivityForResult().intent;
        WorkFlowActivity thirdEntry = Robolectric.buildActivity(WorkFlowActivity.class, third).setup().get();
        thirdEntry.findViewById(R.id.flow_edit_button).performClick();
        StepListActivity thirdEditor = Robolectric.buildActivity(StepListActivity.class,
                shadowOf(thirdEntry).getNextStartedActivity()).setup().get();
        assertEquals("Stock count", ((EditText) thirdEditor.findViewById(R.id.editWorkName)).getText().toString());
    }
}
