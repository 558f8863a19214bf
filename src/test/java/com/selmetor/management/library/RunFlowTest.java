/*
 * Robolectric tests build flow files from XML fragments, store them with a work row and start
 * WorkFlowActivity through FlowInvocationManager, as a work list click would. They then step
 * through the run with next and previous, checking which fragment holds the browse container.
 * controller and activity belong to the current run. leave destroys that run and runs the
 * FlowPersistIntentService intents it queued, since started services are not run on their own
 * here, and storedContext reads the saved answers back as a map. closeRun drops the process-wide
 * flow cache after each test so no run carries into the next one.
 */
package com.selmetor.management.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selmetor.engine.framework.android.provider.FlowContextCursorUtil;
import com.selmetor.engine.framework.android.provider.FlowPersistIntentService;
import com.selmetor.engine.framework.android.provider.FlowPersistenceImpl;
import com.selmetor.engine.framework.android.service.AndroidFlowConfigFactory;
import com.selmetor.engine.framework.android.ui.ChoiceFragment;
import com.selmetor.engine.framework.android.ui.ConfirmFragment;
import com.selmetor.engine.framework.android.ui.InformationFragment;
import com.selmetor.engine.framework.android.ui.FeedFragment;
import com.selmetor.engine.framework.android.ui.FormFragment;
import com.selmetor.engine.framework.android.ui.MultiChoiceFragment;
import com.selmetor.engine.framework.android.ui.NoteEntry;
import com.selmetor.engine.framework.android.ui.NoteEntryFragment;
import com.selmetor.engine.framework.android.ui.PhotoFragment;
import com.selmetor.engine.framework.android.ui.QuestionAnswerFragment;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.framework.engine.dto.FlowContextRow;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.flow.FlowActivity;
import com.selmetor.management.library.flow.FlowDetailActivity;
import com.selmetor.management.library.profile.ProfileContentProvider;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.flow.FlowInvocationManager;
import com.selmetor.management.library.work.InvokingAuthority;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs flows in WorkFlowActivity as FlowInvocationManager starts it for an assignment, and shows a
 * stored run in FlowActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RunFlowTest {

    /**
     * Every flow file opens with an XML declaration, the flow element with id w1, and begin and
     * end nodes for connectors to name; storeFlow appends the body and closes the element.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
            + "<fb:flow id=\"w1\" xmlns:fb=\"model.api.framework.engine.selmetor.com\">\n"
            + "<fb:begin id=\"begin\"/><fb:end id=\"end\"/>\n";
    /**
     * Package prefix for the step and component classes named in class attributes.
     */
    static final String M = "com.selmetor.engine.framework.android.model.";

    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver cr = app.getContentResolver();
    /**
     * Set by start and replaced by each new run, so closeRun and leave act on the latest run only.
     */
    ActivityController<WorkFlowActivity> controller;
    WorkFlowActivity activity;

    /** The flow cache lives as long as the process: a test closes its run so the next starts afresh. */
    @After
    public void closeRun() {
        // Skips a run that leave already destroyed, so no run is destroyed twice.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        FlowPersistenceImpl.getInstance().onTrimMemory();
    }

    /**
     * For example, step("QAStep", "s2", "<question>Your name?</question>") gives a step element
     * with class M + "QAStep" and id s2 wrapping the question.
     */
    static String step(String klass, String id, String body) {
        return "<step class=\"" + M + klass + "\" id=\"" + id + "\">" + body + "</step>\n";
    }

    /**
     * A null qualifier leaves the connector unconditional. Otherwise the expression decides
     * whether the run takes it, as with e5's ${s3.selection == '2'}.
     */
    static String edge(String id, String from, String to, String qualifier) {
        return "<fb:connector id=\"" + id + "\"><startnodeid>" + from + "</startnodeid><endnodeid>" + to
                + "</endnodeid>" + (qualifier == null ? "" : "<qualifier>" + qualifier + "</qualifier>")
                + "</fb:connector>\n";
    }

    /** Stores the flow file and the work, then starts the run the way a work list item click does. */
    Work storeFlow(String body, String flowType) throws Exception {
        // on the phone every provider of the app is up; the assignment queries join the profile table
        cr.query(ProfileContentProvider.CONTENT_URI, null, null, null, null).close();
        // The file goes to the path read for project p1 and work w1, so every test overwrites the
        // same file, and HEAD's flow id must match.
        File file = AndroidFlowConfigFactory.getFlowFile("p1", "w1");
        Files.write(file.toPath(), (HEAD + body + "</fb:flow>").getBytes(StandardCharsets.UTF_8));
        Work work = new Work();
        work.setWorkId("w1");
        work.setProjectId("p1");
        work.setName("Visit");
        work.setFlowType(flowType);
        // The work row carries the flow type used here (plain, journal or kiosk), which decides
        // how the run ends.
        WorkCursorUtil.getInstance().insertItem(cr, work);
        return work;
    }

    static Intent invoke(Work work, InvokingAuthority.InvocationMode mode) {
        // A host activity receives the start call, so its shadow can return the intent.
        Activity host = Robolectric.setupActivity(Activity.class);
        FlowInvocationManager manager = new FlowInvocationManager(host, 5);
        manager.setItemClicked(true);
        manager.setWork(work);
        // Assignment a1 ties the run to the stored work; the finished run reports it as its
        // instance id.
        Assignment assignment = new Assignment();
        assignment.setAssignmentId("a1");
        assignment.setWorkId(work.getWorkId());
        manager.invokeFlow(assignment, mode);
        // Returns null when no activity was started, as in review mode with several stored runs.
        return shadowOf(host).getNextStartedActivity();
    }

    void start(Work work) {
        // Edit mode must open WorkFlowActivity; preview mode, used later, opens FlowActivity.
        Intent intent = invoke(work, InvokingAuthority.InvocationMode.EDIT_MODE);
        assertEquals(WorkFlowActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(WorkFlowActivity.class, intent).setup();
        activity = controller.get();
        // Lets the first step's fragment attach before the test inspects it.
        idle();
    }

    /** Leaves the run as the user does; the host runs the save service the run asked for. */
    void leave() {
        // The run queues its save service while it goes down, so runSaveService must come after
        // the full teardown.
        controller.pause().stop().destroy();
        runSaveService();
    }

    /** Waits for work a loader does on its own thread. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 50 ms real sleep, each followed by 2 s of looper time, give a loader
        // thread about 20 seconds. The final assertTrue fails the test if the condition never
        // held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void idle() {
        // Advances virtual time by 2 seconds, running every main-thread task due in that span,
        // including fragment transactions and delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    Fragment current() {
        // The steps are platform fragments, so the activity's platform fragment manager is
        // queried, not a support one.
        return activity.getFragmentManager().findFragmentById(R.id.fragment_browse_cont);
    }

    void assertShows(Class<?> screen) {
        // Putting null in place of a missing fragment lets the failure message name what was
        // actually shown.
        assertEquals(screen, current() == null ? null : current().getClass());
    }

    <T extends View> T find(int id) {
        // Searches only the current step's view. The next and previous buttons lie outside it and
        // are found through activity.findViewById.
        return current().getView().findViewById(id);
    }

    void next() {
        // Idles after the click so the following fragment is attached before any assertion.
        activity.findViewById(R.id.next).performClick();
        idle();
    }

    void previous() {
        activity.findViewById(R.id.previous).performClick();
        idle();
    }

    /** The host's part: runs the save service the run asked for. */
    void runSaveService() {
        Intent started;
        // getNextStartedService removes each intent from the queue, so the loop ends once the
        // queue is empty. Intents for other services are dropped without running.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (FlowPersistIntentService.class.getName().equals(started.getComponent() == null ? null
                    : started.getComponent().getClassName())) {
                // Creates the service and handles the intent on this thread, so the rows are
                // written before the method returns.
                Robolectric.buildIntentService(FlowPersistIntentService.class, started).create().handleIntent();
            }
        }
    }

    Map<String, String> storedContext() {
        Map<String, String> values = new HashMap<>();
        // A null selection reads every context row. Ids join flow, step and field with dots, as in
        // w1.s2.answer; run-level keys such as finished have no prefix. A later row with an equal
        // id overwrites an earlier one.
        for (FlowContextRow row : FlowContextCursorUtil.getInstance().getItems(cr, null)) {
            values.put(row.getContextId(), row.getValue());
        }
        return values;
    }

    /**
     * s3 has two outgoing connectors. With choice 1 no qualifier holds, so e4 leads to s4 and then
     * s5. With choice 2, ${s3.selection == '2'} is true and e5 goes straight to s5, skipping s4.
     */
    static final String QUESTIONS = step("InformationStep", "s1", "<header>Welcome</header><text>Some questions</text>")
            + step("QAStep", "s2", "<question>Your name?</question>")
            + step("ChoiceStep", "s3", "<question>Skip the list?</question><choice id=\"1\">No</choice><choice id=\"2\">Yes</choice>")
            + step("MultiChoiceStep", "s4", "<question>Pick</question><choice id=\"a\">Red</choice><choice id=\"b\">Blue</choice>")
            + step("ConfirmStep", "s5", "<note>Saved.</note><confirmation>Thanks!</confirmation><nexttext>Finish</nexttext>")
            + edge("e1", "begin", "s1", null) + edge("e2", "s1", "s2", null) + edge("e3", "s2", "s3", null)
            + edge("e4", "s3", "s4", null) + edge("e5", "s3", "s5", "${s3.selection == '2'}")
            + edge("e6", "s4", "s5", null) + edge("e7", "s5", "end", null);

    @Test
    public void stepsRunInTurnKeepTheirAnswersAndAreStored() throws Exception {
        start(storeFlow(QUESTIONS, "plain"));

        assertShows(InformationFragment.class);
        assertEquals("Welcome", ((TextView) find(R.id.introHeader)).getText().toString());
        next();
        assertShows(QuestionAnswerFragment.class);
        assertEquals("Your name?", ((TextView) find(R.id.qa_question)).getText().toString());
        ((EditText) find(R.id.qa_answer)).setText("Ann");
        next();
        assertShows(ChoiceFragment.class);
        RadioGroup options = find(R.id.choicegroup);
        assertEquals(2, options.getChildCount());
        // Checks the first option, whose choice id is 1.
        options.check(options.getChildAt(0).getId());
        next();
        // option 1 takes the default connector to the multiple choice
        assertShows(MultiChoiceFragment.class);
        // Two steps back from s4 reach the name question in s2.
        previous();
        previous();
        // going back shows the answer given before
        assertEquals("Ann", ((EditText) find(R.id.qa_answer)).getText().toString());
        next();
        options = find(R.id.choicegroup);
        assertEquals(R.id.choicegroup, options.getId());
        // Returning to s3 restores the first option as checked.
        assertEquals(options.getChildAt(0).getId(), options.getCheckedRadioButtonId());
        options.check(options.getChildAt(1).getId());
        next();
        // option 2 meets the qualifier of the connector to the confirmation
        assertShows(ConfirmFragment.class);
        assertEquals("Thanks!", ((TextView) find(R.id.end_confirmation)).getText().toString());
        // The confirmation step hides the questionnaire navigation; next is still clicked directly
        // to finish.
        assertEquals(View.GONE, activity.findViewById(R.id.questionnaire_nav).getVisibility());
        next();

        assertTrue(activity.isFinishing());
        // The caller receives this result code with completed set to true and the assignment id a1
        // as the instance id.
        assertEquals(11, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("completed", false));
        assertEquals("a1", result.getStringExtra(WorkFlowActivity.KEY_INSTANCE_ID));
        leave();

        // The stored selection is the last choice given, 2, not the earlier 1.
        Map<String, String> stored = storedContext();
        assertEquals("Ann", stored.get("w1.s2.answer"));
        assertEquals("2", stored.get("w1.s3.selection"));
        assertEquals("true", stored.get("finished"));
    }

    @Test
    public void aResumedRunStartsWhereItStopped() throws Exception {
        Work work = storeFlow(QUESTIONS, "plain");
        start(work);
        next();
        ((EditText) find(R.id.qa_answer)).setText("Bob");
        // The run is left at s3, after s2 was answered.
        next();
        leave();
        // the cache is dropped, so the run comes back from the flow tables
        FlowPersistenceImpl.getInstance().onTrimMemory();

        // The same work starts again: the run resumes at s3, and going back shows the saved
        // answer.
        start(work);
        assertShows(ChoiceFragment.class);
        previous();
        assertEquals("Bob", ((EditText) find(R.id.qa_answer)).getText().toString());
    }

    @Test
    public void photoFormFeedAndNotesSteps() throws Exception {
        File picture = new File(app.getCacheDir(), "IMG_1.JPG");
        Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
        // GalleryProvider reports this file as the picked picture; path must be set before the
        // provider answers a query.
        GalleryProvider.path = picture.getAbsolutePath();
        // Registered under the authority that the result Uri below uses.
        Robolectric.buildContentProvider(GalleryProvider.class).create("test.gallery");
        Work other = new Work();
        other.setWorkId("w2");
        other.setProjectId("p1");
        other.setFlowType("plain");
        // A second work w2 with assignment a2 for the current user gives the feed item's
        // invokeWorkFlow action a run to open, and the test later expects a2 in the started
        // intent.
        WorkCursorUtil.getInstance().insertItem(cr, other);
        Assignment mine = new Assignment();
        mine.setAssignmentId("a2");
        mine.setWorkId("w2");
        mine.setPersonId(ApplicationSettings.getCurrentUserId(app));
        mine.setSyncStatus("new");
        AssignmentCursorUtil.getInstance().insertItem(cr, mine);

        // The label's ${s1.caption_header} reads the caption stored by the photo step, so it
        // renders as "About Garden".
        String form = "<components>"
                + "<component class=\"" + M + "LabelFormComponent\" id=\"c1\" type=\"LabelFormComponent\"><label>About ${s1.caption_header}</label></component>"
                + "<component class=\"" + M + "TextInputFormComponent\" id=\"c2\" type=\"TextInputFormComponent\"><hint>Where</hint></component>"
                + "<component class=\"" + M + "CheckboxFormComponent\" id=\"c3\" type=\"CheckboxFormComponent\"><label>Done</label></component>"
                + "</components>";
        // The feed item action is a JSON object naming invokeWorkFlow with w2 as its parameter;
        // the sub components are what each feed item shows.
        String feed = "<feedItemAction>{\"action\":\"invokeWorkFlow\",\"param\":\"w2\",\"displayText\":\"Other\"}</feedItemAction>"
                + "<subComponents><subComponent class=\"" + M + "LabelFormComponent\" id=\"f1\" type=\"LabelFormComponent\"><label>News</label></subComponent></subComponents>";
        start(storeFlow(step("PhotoStep", "s1", "<subject>A photo</subject>")
                + step("FormStep", "s2", form) + step("FeedStep", "s3", feed) + step("NoteEntryStep", "s4", "")
                + edge("e1", "begin", "s1", null) + edge("e2", "s1", "s2", null) + edge("e3", "s2", "s3", null)
                + edge("e4", "s3", "s4", null) + edge("e5", "s4", "end", null), "plain"));

        // photo: a caption and a picture from the gallery
        assertShows(PhotoFragment.class);
        ((EditText) find(R.id.photo_upload_caption_header)).setText("Garden");
        // Read access to external storage is granted before the gallery button is clicked.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        find(R.id.photo_upload_center_gallery_sel).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The activity is paused and stopped while the picker is in front; the result arrives
        // then, and the run starts and resumes with it.
        controller.pause().stop();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.gallery/images/1")));
        controller.start().resume();
        idle();
        // The picked picture's view is shown, and the caption survived the trip through the
        // picker.
        assertEquals(View.VISIBLE, find(R.id.photo_upload_content).getVisibility());
        assertEquals("Garden", ((EditText) find(R.id.photo_upload_caption_header)).getText().toString());
        next();

        // form: the label resolves its expression, the input and the checkbox write their values
        assertShows(FormFragment.class);
        GridLayout grid = find(R.id.form_grid);
        // Grid children follow component order: 0 is the label, 1 the text input and 2 the
        // checkbox.
        assertEquals("About Garden", ((TextView) grid.getChildAt(0).findViewById(R.id.form_component_label)).getText().toString());
        ((EditText) grid.getChildAt(1).findViewById(R.id.form_component_textinput)).setText("Back yard");
        grid.getChildAt(2).findViewById(R.id.form_component_chkbox).performClick();
        next();

        // feed: the sub components repeat, and an item starts the flow of its action
        assertShows(FeedFragment.class);
        GridLayout feedGrid = find(R.id.feed_grid);
        // A lower bound, not an exact count; the first child is clicked as a feed item.
        assertTrue(feedGrid.getChildCount() >= 3);
        feedGrid.getChildAt(0).performClick();
        // A one-element array lets the lambda keep the intent it found.
        Intent[] invoked = new Intent[1];
        waitFor(() -> {
            // Each poll removes one started intent. Intents without a component are discarded, and
            // polling stops at the first explicit one.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                invoked[0] = started;
            }
            return invoked[0] != null;
        });
        assertEquals(WorkFlowActivity.class.getName(), invoked[0].getComponent().getClassName());
        assertEquals("w2", invoked[0].getStringExtra(WorkFlowActivity.KEY_WORKID));
        assertEquals("a2", invoked[0].getStringExtra("KEY_ASSIGNMENT_ID"));
        next();

        // notes: a title and a to-do row next to the first text row
        assertShows(NoteEntryFragment.class);
        ((EditText) find(R.id.note_entry_title)).setText("Shopping");
        // Adds a checked row after the text row the list starts with, giving the 2 rows asserted.
        find(R.id.note_entry_add_checked).performClick();
        idle();
        ListView rows = find(R.id.note_entry_list);
        assertEquals(2, rows.getAdapter().getCount());
        next();
        assertTrue(activity.isFinishing());
        leave();

        Map<String, String> stored = storedContext();
        // The photo is copied under flowpics/ in the app directory; substring(0, 9) takes exactly
        // that prefix.
        assertEquals("flowpics/", stored.get("w1.s1.photoPath").substring(0, 9));
        assertTrue(new File(SelmetorApplication.getDir(), stored.get("w1.s1.photoPath")).exists());
        assertEquals("Garden", stored.get("w1.s1.caption_header"));
        assertEquals("Back yard", stored.get("w1.s2.c2"));
        // A checked checkbox is stored as the word checked.
        assertEquals("checked", stored.get("w1.s2.c3"));
        assertEquals("Shopping", stored.get("w1.s4.title"));
        // notes_str holds the serialized rows. Parsed in order, they give the initial text row
        // first and then the added to-do.
        NoteEntry[] notes = NoteEntryFragment.parseNoteEntries(stored.get("w1.s4.notes_str"));
        assertEquals(NoteEntry.KEY_TXT, notes[0].getType());
        assertEquals(NoteEntry.KEY_CHECKED_TXT, notes[1].getType());
    }

    @Test
    public void aJournalLoopsBackToItsFirstStep() throws Exception {
        // With flow type journal, reaching the end connector sends the run back to the first step
        // instead of finishing it.
        start(storeFlow(step("QAStep", "s1", "<question>Today?</question>")
                + step("QAStep", "s2", "<question>Mood?</question>")
                + edge("e1", "begin", "s1", null) + edge("e2", "s1", "s2", null) + edge("e3", "s2", "end", null), "journal"));
        ((EditText) find(R.id.qa_answer)).setText("Rain");
        next();
        assertEquals("Mood?", ((TextView) find(R.id.qa_question)).getText().toString());
        next();
        assertFalse(activity.isFinishing());
        assertEquals("Today?", ((TextView) find(R.id.qa_question)).getText().toString());
        // a new entry starts empty
        assertEquals("", ((EditText) find(R.id.qa_answer)).getText().toString());
    }

    @Test
    public void flowActivityShowsTheCardsOfAStoredRun() throws Exception {
        Work work = storeFlow(QUESTIONS, "plain");
        Assignment assignment = new Assignment();
        assignment.setAssignmentId("a1");
        assignment.setWorkId("w1");
        // The stored assignment matches the a1 that invoke passes, so the overview can find this
        // run and its person.
        assignment.setPersonId("someone");
        AssignmentCursorUtil.getInstance().insertItem(cr, assignment);
        start(work);
        next();
        ((EditText) find(R.id.qa_answer)).setText("Cid");
        next();
        leave();

        // Preview mode opens FlowActivity instead of a new run.
        Intent intent = invoke(work, InvokingAuthority.InvocationMode.PREVIEW_MODE);
        assertEquals(FlowActivity.class.getName(), intent.getComponent().getClassName());
        FlowActivity flow = Robolectric.buildActivity(FlowActivity.class, intent).setup().get();
        GridLayout cards = flow.findViewById(R.id.flowViewGrid);
        // the first cell is the person; the cards of the visited steps follow
        waitFor(() -> cards.getChildCount() > 1);
        assertEquals("Visit", ((TextView) flow.findViewById(R.id.flowViewName)).getText().toString());
        boolean answerShown = false;
        // Starts at 1 to skip the person cell; the check passes if any card's answer field holds
        // Cid.
        for (int i = 1; i < cards.getChildCount(); i++) {
            TextView answer = cards.getChildAt(i).findViewById(R.id.qa_answer);
            answerShown |= answer != null && "Cid".equals(answer.getText().toString());
        }
        assertTrue(answerShown);
    }

    @Test
    public void deletingTheWorkOnItsOverviewShowsTheUndoStripUntilUndone() throws Exception {
        Work work = storeFlow(QUESTIONS, "plain");
        Project project = new Project();
        project.setProjectId("p1");
        project.setName("Garden");
        // Project p1 is stored with the current user as owner before the overview opens.
        project.setOwnerId(ApplicationSettings.getCurrentUserId(app));
        ProjectCursorUtil.getInstance().insertItem(cr, project);
        FlowActivity flow = Robolectric.buildActivity(FlowActivity.class,
                invoke(work, InvokingAuthority.InvocationMode.PREVIEW_MODE)).setup().get();
        View strip = flow.findViewById(R.id.work_row_deletion_undo_ref);
        // The name appears once the work has loaded, before the delete button is used.
        waitFor(() -> "Visit".equals(((TextView) flow.findViewById(R.id.flowViewName)).getText().toString()));

        // the row is written on a pool thread, as on the phone
        flow.findViewById(R.id.flow_delete_button).performClick();
        // The strip shows only after the pool thread has written the row.
        waitFor(() -> strip.getVisibility() == View.VISIBLE);
        // a tap on the middle of Undo, through the window, as a finger gives it
        View undo = flow.findViewById(R.id.item_row_undo_icon);
        int[] at = new int[2];
        undo.getLocationInWindow(at);
        // Centre of the Undo icon in window coordinates: an icon at (100, 200) sized 40 by 40
        // gives (120, 220).
        float x = at[0] + undo.getWidth() / 2f, y = at[1] + undo.getHeight() / 2f;
        View window = flow.getWindow().getDecorView();
        // A down and up pair at one point is sent through the decor view, so hit testing picks the
        // view under that point.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> strip.getVisibility() == View.GONE);
        // Undo starts no activity.
        assertEquals(null, shadowOf(flow).getNextStartedActivity());
    }

    @Test
    public void reviewOfSeveralKioskRunsOpensThePickedOneWithItsAnswers() throws Exception {
        // Flow type kiosk with a single question step.
        Work work = storeFlow(step("QAStep", "s1", "<question>Who?</question>")
                + edge("e1", "begin", "s1", null) + edge("e2", "s1", "end", null), "kiosk");
        for (String who : new String[] {"Ann", "Bob"}) {
            // Each pass starts, answers, finishes through next and leaves, storing a separate run.
            start(work);
            ((EditText) find(R.id.qa_answer)).setText(who);
            next();
            leave();
        }

        // two runs of the assignment: a picker opens instead of a screen
        assertEquals(null, invoke(work, InvokingAuthority.InvocationMode.REVIEW_MODE));
        // invoke returned null because it showed a picker dialog; idling lets the dialog appear
        // before getLatestDialog reads it.
        idle();
        android.app.AlertDialog picker = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListAdapter runs = picker.getListView().getAdapter();
        assertEquals(2, runs.getCount());
        // each run is listed by its row id, in no set order; Bob's run, stored second, has the higher one
        int bobs = Long.parseLong(runs.getItem(0).toString()) > Long.parseLong(runs.getItem(1).toString()) ? 0 : 1;
        // Items are row ids as text. If the items read 7 and 8, index 1 holds the larger id and is
        // clicked as Bob's run.
        shadowOf(picker).clickOnItem(bobs);

        // The detail screen is started through the application, so the intent is taken from the
        // application's shadow, not the host's.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FlowDetailActivity.class.getName(), intent.getComponent().getClassName());
        FlowDetailActivity review = Robolectric.buildActivity(FlowDetailActivity.class, intent).setup().get();
        GridLayout cards = review.findViewById(R.id.flowViewGrid);
        waitFor(() -> answers(cards).size() > 0);
        // Exactly one answer, Bob's, shows that the picked run loaded and not Ann's.
        assertEquals(java.util.Collections.singletonList("Bob"), answers(cards));
    }

    /**
     * Collects the qa_answer text of each card that has that field, in grid order; other cards are
     * skipped.
     */
    static java.util.List<String> answers(GridLayout cards) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView answer = cards.getChildAt(i).findViewById(R.id.qa_answer);
            if (answer != null) out.add(answer.getText().toString());
        }
        return out;
    }

    /** Stands in for the media store: one picture, read from a file. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider and it answers a
         * query.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores uri, projection, selection and sort, and returns one row: the file path in
            // _data and IMG_1.JPG as the display name.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_data", "_display_name" });
            cursor.addRow(new Object[] { path, "IMG_1.JPG" });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a JPEG image.
            return "image/jpeg";
        }

        /**
         * Writes change nothing: insert returns null, and delete and update return 0.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
