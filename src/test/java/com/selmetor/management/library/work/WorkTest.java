/*
 * Tests the work page of work w1 through the screens a user passes. storeWorkWithThreeRuns writes
 * the project, work, flow file, two assignments and three runs' answers before each test, and
 * openWorkPage walks from the home screen through the project and the flow overview to
 * WorkActivity. Robolectric does not start activities itself, so each step builds the next
 * activity from the intent the previous one recorded. The billing helpers share the key pair
 * field, so bindStore must run before storeAnswersWithPurchase signs anything. closeSharedDatabase
 * clears RawQueryProvider's static database before and after every test.
 */
package com.selmetor.management.library.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.vending.billing.UnpaidStore;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.provider.FlowPersistIntentService;
import com.selmetor.engine.framework.android.provider.FlowInstanceCursorUtil;
import com.selmetor.engine.framework.api.model.Text;
import com.selmetor.engine.framework.android.provider.FlowTreeRowCursorUtil;
import com.selmetor.framework.cloud.Purchase;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.framework.engine.dto.FlowTreeRow;
import com.selmetor.management.billing.PaymentManager;
import com.selmetor.management.billing.PurchaseContentProvider;
import com.selmetor.management.billing.PurchaseCursorUtil;
import com.selmetor.management.library.AssignmentListActivity;
import com.selmetor.management.library.HomeMultipane;
import com.selmetor.management.library.HomeTest;
import com.selmetor.management.library.R;
import com.selmetor.management.library.WorkFlowActivity;
import com.selmetor.management.library.flow.FlowActivity;
import com.selmetor.management.library.project.ProjectActivity;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.content.RawQueryProvider;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.trends.TrendInterval;
import com.selmetor.report.framework.android.build.InfoGraphChoiceDataBuilder;
import com.selmetor.report.framework.android.build.ReportSetting;
import com.selmetor.report.framework.android.build.SettingsCursorUtil;
import com.selmetor.report.framework.android.data.InfoGraphData;
import com.selmetor.report.framework.android.views.GraphView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The work page as the user opens it from the launcher (the work's overview, its menu) on work w1 of project
 * p1, whose flow (a choice step, a confirm step and a note step, which has no chart) ran three
 * times, answering Red, Red, Blue.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkTest {
    /**
     * The ids f1, s1 and s2 form the response keys the runs store, "f1.s1.selection" and
     * "f1.s2.last_vst"; connectors e1 to e4 chain begin, s1, s2, s3 and end, so a run passes three
     * steps.
     */
    private static final String FLOW = "<fb:flow id=\"f1\" xmlns:fb=\"model.api.framework.engine.selmetor.com\">"
            + "<fb:begin id=\"begin\"/><fb:end id=\"end\"/>"
            + "<step class=\"com.selmetor.engine.framework.android.model.ChoiceStep\" id=\"s1\">"
            + "<question>Colour?</question><choice id=\"c1\">Red</choice><choice id=\"c2\">Blue</choice></step>"
            + "<step class=\"com.selmetor.engine.framework.android.model.ConfirmStep\" id=\"s2\">"
            + "<note>Saved</note><confirmation>Thanks</confirmation></step>"
            + "<step class=\"com.selmetor.engine.framework.android.model.NoteEntryStep\" id=\"s3\"/>"
            + "<fb:connector id=\"e1\"><startnodeid>begin</startnodeid><endnodeid>s1</endnodeid></fb:connector>"
            + "<fb:connector id=\"e2\"><startnodeid>s1</startnodeid><endnodeid>s2</endnodeid></fb:connector>"
            + "<fb:connector id=\"e3\"><startnodeid>s2</startnodeid><endnodeid>s3</endnodeid></fb:connector>"
            + "<fb:connector id=\"e4\"><startnodeid>s3</startnodeid><endnodeid>end</endnodeid></fb:connector>"
            + "</fb:flow>";

    /**
     * JUnit builds a new instance for each test, so these fields are fresh per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * The work row's _id, parsed from the URI insertItem returns; the editor test re-reads the
     * work by it.
     */
    private long workRow;
    /**
     * Set by bindStore and read by storeAnswersWithPurchase.
     */
    private KeyPair keys;

    @Before
    public void storeWorkWithThreeRuns() throws Exception {
        // Called here as well as after each test, so the static database is null even when an
        // earlier test class left it set.
        closeSharedDatabase();
        // a phone creates every provider at process start; the assignment queries join the profile table
        ProviderStart.createAll(app);
        Project project = new Project();
        project.setProjectId("p1");
        project.setName("Garden");
        project.setOwnerId("you");
        project.setStatus("synced");
        ProjectCursorUtil.getInstance().insertItem(cr, project);
        Work work = new Work();
        work.setWorkId("w1");
        work.setProjectId("p1");
        work.setName("Survey");
        work.setFlowType("plain");
        work.setStatus("synced");
        work.setCreatedById("you");
        work.setLastUpdate(new Date());
        // parseId reads the trailing numeric id of the inserted row's URI.
        workRow = ContentUris.parseId(WorkCursorUtil.getInstance().insertItem(cr, work));
        // The page reads the flow from projs/p1/flows/w1.flow under the app directory;
        // try-with-resources closes the stream even if the write fails.
        File flowFile = new File(SelmetorApplication.getDir(), "projs/p1/flows/w1.flow");
        flowFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(flowFile)) {
            out.write(FLOW.getBytes(StandardCharsets.UTF_8));
        }
        // Two assignments, for "you" and for a second person, give the report's assignment count
        // of 2 and the two tiles on the assignments page.
        assign("a1", "you");
        assign("a2", "bob");
        // Choice ids per run, indexed by run - 1: r1 and r2 pick c1 (Red), r3 picks c2 (Blue).
        String[] colours = { "c1", "c1", "c2" };
        for (int run = 1; run <= 3; run++) {
            FlowInstanceData instance = new FlowInstanceData();
            // Runs r1 to r3 all belong to assignment a1 and work w1.
            instance.setInstanceId("r" + run);
            instance.setAssignmentId("a1");
            instance.setQuexId("w1");
            instance.setTreeFlowId("t" + run);
            instance.setSyncStatus("new");
            FlowInstanceCursorUtil.getInstance().insertItem(cr, instance);
            answer("r" + run, "f1.s1.selection", colours[run - 1]);
            // The value is 1500000000000 plus run times 7200000: 1500007200000, 1500014400000 and
            // 1500021600000 for runs 1 to 3, three distinct values for the trend's three points.
            answer("r" + run, "f1.s2.last_vst", String.valueOf(1500000000000L + run * 7200000L));
            // Each run is marked finished, which gives the report's completion count of 3.
            answer("r" + run, "finished", "true");
        }
    }

    private void assign(String id, String person) {
        Assignment a = new Assignment();
        a.setAssignmentId(id);
        a.setWorkId("w1");
        a.setPersonId(person);
        a.setAssignedById("you");
        a.setStatus("new");
        a.setSyncStatus("synced");
        a.setNotified("yes");
        a.setAssignedOn(new Date());
        a.setLastUpdated(new Date());
        AssignmentCursorUtil.getInstance().insertItem(cr, a);
    }

    private void answer(String run, String key, String value) {
        // Each answer is its own root tree row (empty parent) on flow w1 and edge e1, with the key
        // as response id and the value as response value.
        FlowTreeRow row = new FlowTreeRow();
        row.setInstanceId(run);
        row.setFlowId("w1");
        row.setTreeFlowId("t" + run);
        row.setParentTreeFlowId("");
        row.setEdgeId("e1");
        row.setResponseId(key);
        row.setResponseVal(value);
        FlowTreeRowCursorUtil.getInstance().insertItem(cr, row);
    }

    /** A new process: the shared raw-query database is opened afresh (and not left to the next test). */
    @After
    public void closeSharedDatabase() throws Exception {
        // The field is static, so reflection sets it with a null target.
        Field db = RawQueryProvider.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, null);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds, each moving the main looper 20 ms forward, testing the condition and
        // then sleeping 20 ms of real time so background threads can progress; about 20 s of
        // sleeping passes before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** The user picks an item of the screen's options menu. */
    private static void pickMenuItem(Activity activity, int id) {
        // The PopupMenu only supplies an empty Menu; the activity fills it through
        // onCreatePanelMenu, so findItem sees the screen's real options, and the assertion
        // requires the selection to be handled.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id)));
    }

    /** From the launcher: the project's card, the work's card (its overview), the overview's menu item. */
    private WorkActivity openWorkPage() throws Exception {
        final HomeMultipane home = HomeTest.startHome().get();
        waitUntil(() -> home.findViewById(R.id.projectListGrid) != null
                && HomeTest.texts(home.findViewById(R.id.projectListGrid)).contains("Garden"));
        ((GridLayout) home.findViewById(R.id.projectListGrid)).getChildAt(0).performClick();
        // Each next screen is built from the intent the previous one recorded and set up through
        // create, start and resume.
        final ProjectActivity project = Robolectric.buildActivity(ProjectActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        waitUntil(() -> project.findViewById(R.id.work_row_options) != null);
        project.findViewById(R.id.work_row_options).performClick();
        final FlowActivity overview = Robolectric.buildActivity(FlowActivity.class,
                shadowOf(project).getNextStartedActivity()).setup().get();
        // The overview is ready once its name field shows the work's name.
        waitUntil(() -> "Survey".equals(((TextView) overview.findViewById(R.id.flowViewName)).getText().toString()));
        pickMenuItem(overview, R.id.action_settings);
        final WorkActivity activity = Robolectric.buildActivity(WorkActivity.class,
                shadowOf(overview).getNextStartedActivity()).setup().get();
        // the report counts the two assignments and the three finished runs
        waitUntil(() -> "3".equals(text(activity, R.id.shortGraphCompLargeText)));
        assertEquals("2", text(activity, R.id.shortGraphAssignLargeText));
        assertEquals("Survey", text(activity, R.id.workViewTitle));
        return activity;
    }

    private static String text(WorkActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static GridLayout charts(WorkActivity activity) {
        return (GridLayout) activity.findViewById(R.id.work_report_grid);
    }

    /**
     * The host's part: the store's billing service is reached through the stand-in. The test signs
     * the purchases it makes the stand-in answer with under a key pair of its own.
     */
    private UnpaidStore bindStore() throws Exception {
        // The store object is registered as the service bound for the billing bind intent, and a
        // matching resolve entry is added so a package manager query for that intent finds it.
        UnpaidStore store = new UnpaidStore(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, store);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = component.getPackageName();
        info.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // A fresh 2048-bit RSA key pair on every call.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        return store;
    }

    /** The test's own call: the store answers with the reports bought by "you" for project p1. */
    private void storeAnswersWithPurchase(UnpaidStore store) throws Exception {
        // Purchase data as JSON: order "o1", the app's package, the project-report SKU, purchase
        // state 0 and a developer payload encoded from "you" and "p1".
        String data = "{\"orderId\":\"o1\",\"packageName\":\"" + app.getPackageName()
                + "\",\"productId\":\"" + PaymentManager.SKU_PROJ_RPT + "\",\"purchaseTime\":1500000000000,"
                + "\"purchaseState\":0,\"developerPayload\":\"" + PaymentManager.getEncodedPayload("you", "p1")
                + "\",\"purchaseToken\":\"tok1\"}";
        // The UTF-8 bytes of that JSON are signed with SHA1withRSA, and the signature goes to the
        // store Base64-encoded together with the data.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        store.answerWithPurchase(data, Base64.getEncoder().encodeToString(signer.sign()));
    }

    /** The upgrade button opens the store's purchase screen, which ends as the store answers. */
    private static void clickBuy(WorkActivity activity, UnpaidStore store) {
        // The click makes the activity start an IntentSender, which Robolectric records; its
        // result is then delivered under the same request code with the result code and data the
        // store holds.
        activity.findViewById(R.id.work_report_upgrade_button).performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull("the store's purchase screen is opened", request);
        shadowOf(activity).callOnActivityResult(request.requestCode, store.getBuyResultCode(), store.getBuyResultData());
    }

    /** The reports bought by "you" for project p1, as the sync writes a purchase row it receives. */
    private void syncDeliversPurchase() {
        // The row carries the same order id, SKU, payload and token as the purchase the store is
        // made to answer with, and is inserted straight through the purchase provider using the
        // cursor util's ContentValues.
        Purchase purchase = new Purchase();
        purchase.setServerId("pur1");
        purchase.setOrderId("o1");
        purchase.setPackageName(app.getPackageName());
        purchase.setSku(PaymentManager.SKU_PROJ_RPT);
        purchase.setPurchaseTime(new Date(1500000000000L));
        purchase.setDeveloperPayload(PaymentManager.getEncodedPayload("you", "p1"));
        purchase.setToken("tok1");
        purchase.setDistributor("Google");
        purchase.setSelmetorUserID("you");
        purchase.setSyncStatus("synced");
        cr.insert(PurchaseContentProvider.CONTENT_URI, PurchaseCursorUtil.getInstance().getContentValues(purchase));
    }

    private WorkActivity openPurchasedReport() throws Exception {
        // bindStore comes first, so the billing service is registered before the work page starts.
        bindStore();
        final WorkActivity activity = openWorkPage();
        syncDeliversPurchase();
        // Two charts: one for the choice step and one for the confirm step.
        waitUntil(() -> charts(activity).getChildCount() == 2);
        return activity;
    }

    @Test
    public void reportShowsOneChartPerChartedStepOnlyBehindAPurchase() throws Exception {
        UnpaidStore store = bindStore();
        final WorkActivity activity = openWorkPage();
        // nothing bought: the offer and no charts; the unpaid store's purchase screen ends cancelled
        assertEquals(View.VISIBLE, activity.findViewById(R.id.work_report_upgrade_option).getVisibility());
        clickBuy(activity, store);
        // Half a second on the main looper lets the result handling finish before the charts are
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, charts(activity).getChildCount());

        // a purchase signed with the test's key does not verify against the app's key: nothing is stored
        storeAnswersWithPurchase(store);
        clickBuy(activity, store);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, PurchaseCursorUtil.getInstance().getItems(cr, "").length);
        assertEquals(0, charts(activity).getChildCount());

        // the purchase record arrives by the sync: the charts load
        syncDeliversPurchase();
        waitUntil(() -> charts(activity).getChildCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.work_report_upgrade_option).getVisibility());
        // the choice step's chart counts the answers: Red twice, Blue once
        View choiceChart = charts(activity).getChildAt(0);
        assertEquals("Colour?", ((TextView) choiceChart.findViewById(R.id.infoChart_binary_title)).getText().toString());
        List<String> keys = new ArrayList<>();
        collectKeys((ViewGroup) choiceChart, keys);
        assertEquals("[2 Red, 1 Blue]", keys.toString());
        // the confirm step's trend has its three visits
        GraphView trend = (GraphView) charts(activity).getChildAt(1).findViewById(R.id.infochart_xytrend);
        // The first key series holds one point per visit of s2, three for the three runs.
        assertEquals(3, trend.getGraphData().getKeyMap().get(0).getPoints().length);
    }

    private static void collectKeys(ViewGroup group, List<String> keys) {
        // Walks the views depth first; a magnitude view is paired with the first key text found
        // under the group that holds it, so each key row needs its own group for the pairs to
        // match. Magnitude views are not descended into.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getId() == R.id.infograph_key_magnitude) {
                TextView legend = (TextView) group.findViewById(R.id.infograph_key_text);
                keys.add(((TextView) child).getText() + " " + legend.getText());
            } else if (child instanceof ViewGroup) {
                collectKeys((ViewGroup) child, keys);
            }
        }
    }

    @Test
    public void aChoiceWithMoreOptionsThanThePaletteReusesItsColours() {
        // Ten choices, c1 to c10, labelled "Option 1" to "Option 10", on step s1.
        ChoiceStep step = new ChoiceStep();
        step.setId("s1");
        for (int i = 1; i <= 10; i++) {
            Text choice = new Text();
            choice.setId("c" + i);
            choice.setValue("Option " + i);
            step.addChoice(choice);
        }
        // The builder gets context, work and flow ids, step, report setting and query provider,
        // then loads the stored answers and sets the chart type, in that order, before getResult.
        InfoGraphChoiceDataBuilder builder = new InfoGraphChoiceDataBuilder();
        builder.setContext(app);
        builder.setParams("w1", "f1");
        builder.setItem(step);
        builder.setReportSetting();
        builder.setQueryProvider(new RawQueryProvider(app));
        builder.loadDataFromStore();
        builder.setTypeInformation();

        InfoGraphData chart = builder.getResult();
        // Ten options give chart type "LargeSizedSet" with ten keys.
        assertEquals("LargeSizedSet", chart.getType());
        assertEquals(10, chart.getKeyMap().size());
        // Key 0 is c1, chosen in runs r1 and r2, so its count is 2.
        assertEquals(2, chart.getKeyMap().get(0).numericValue);
        // The first key's colour comes back on the tenth.
        assertEquals(chart.getKeyMap().get(0).colorResourceId, chart.getKeyMap().get(9).colorResourceId);
    }

    @Test
    public void aChosenTrendIntervalIsStoredAndTheChartReloads() throws Exception {
        WorkActivity activity = openPurchasedReport();
        // openPurchasedReport leaves two charts; child 1 is the confirm step's trend.
        final GraphView trend = (GraphView) charts(activity).getChildAt(1).findViewById(R.id.infochart_xytrend);
        // laid out in its scroll view at its layout width, so the line has room to draw
        waitUntil(() -> trend.getWidth() > 0);
        final InfoGraphData before = trend.getGraphData();
        // The trend starts at the HOUR interval.
        assertEquals(TrendInterval.HOUR.name, before.getSettings().get("interval").getValue());

        charts(activity).getChildAt(1).findViewById(R.id.infochart_int_daily).performClick();

        // A new graph data object, compared by reference, shows that the chart reloaded after the
        // click.
        waitUntil(() -> trend.getGraphData() != before);
        // The choice is stored as a single settings row keyed "f1.s2.interval" holding DAY's name,
        // and the reloaded data carries the same value.
        ReportSetting[] stored = SettingsCursorUtil.getInstance().getItems(cr,
                SettingsCursorUtil.getWhereEqualToString("reportsetting_cont_id", "f1.s2.interval"));
        assertEquals(1, stored.length);
        assertEquals(TrendInterval.DAY.name, stored[0].getValue());
        assertEquals(TrendInterval.DAY.name, trend.getGraphData().getSettings().get("interval").getValue());
    }

    @Test
    public void assignmentsPageRemovesAndRestoresAnAssignment() throws Exception {
        final WorkActivity activity = openWorkPage();
        final GridLayout tiles = (GridLayout) activity.findViewById(R.id.work_edit_assignments_grid);
        // One tile per assignment, a1 and a2.
        waitUntil(() -> tiles.getChildCount() == 2);
        View bob = null;
        // The second person's tile is found by each tile's header text.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if ("bob".equals(((TextView) tile.findViewById(R.id.assignment_row_header)).getText().toString())) {
                bob = tile;
            }
        }
        final View undoBar = bob.findViewById(R.id.assignment_row_deletion_undo);
        assertEquals(View.GONE, undoBar.getVisibility());

        // The delete icon marks the assignment at once, as the check before any looper time shows;
        // the undo bar appears only after the looper runs.
        bob.findViewById(R.id.assignment_delete_icon).performClick();
        assertEquals("marked_for_deletion", syncStatusOf("a2"));
        waitUntil(() -> undoBar.getVisibility() == View.VISIBLE);

        // Undo sets the sync status to "update", not back to the stored "synced", and hides the
        // bar again.
        bob.findViewById(R.id.assignment_row_undo_icon).performClick();
        assertEquals("update", syncStatusOf("a2"));
        waitUntil(() -> undoBar.getVisibility() == View.GONE);
    }

    @Test
    public void detailsPageStartRunsTheUsersAssignment() throws Exception {
        WorkActivity activity = openWorkPage();
        final WorkDetailsFragment details = (WorkDetailsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.work_page_details);
        // The details fragment loads the user's assignment asynchronously; the launch button is
        // pressed only after it is set.
        waitUntil(() -> details.assignment != null);
        activity.findViewById(R.id.workViewLaunch).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The run starts on a1, the assignment of "you", not on a2.
        assertEquals("a1", started.getStringExtra("INSTANCE_ID"));
        WorkFlowActivity run = Robolectric.buildActivity(WorkFlowActivity.class, started).setup().get();
        RadioGroup choices = (RadioGroup) run.findViewById(R.id.choicegroup);
        // Choosing the first option (Red) and pressing next leaves the choice step, so its radio
        // group is gone once the looper idles.
        choices.check(choices.getChildAt(0).getId());
        run.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, run.findViewById(R.id.choicegroup));
        // The owner's edit button opens the step editor on this work.
        run.findViewById(R.id.flow_edit_button).performClick();
        // The step editor is started for work w1.
        assertEquals("w1", shadowOf(run).getNextStartedActivity().getStringExtra("work_serverId"));
    }

    @Test
    public void assignmentListOpensFromTheWorkPageMenu() throws Exception {
        WorkActivity activity = openWorkPage();
        pickMenuItem(activity, R.id.work_assignments);
        AssignmentListActivity list = Robolectric.buildActivity(AssignmentListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        final ListView rows = ((ListFragment) list.getFragmentManager().findFragmentById(R.id.assignment_list)).getListView();
        // The list shows both assignments once its adapter has loaded.
        waitUntil(() -> rows.getAdapter().getCount() == 2);
    }

    @Test
    public void aKioskRunFinishedWhileTheWorkPageIsOpenUpdatesItsCounts() throws Exception {
        final WorkActivity activity = openWorkPage();
        // the report's flow type row makes the work a kiosk, whose runs each start a new instance
        GridView types = (GridView) activity.findViewById(R.id.work_report_type_options);
        types.performItemClick(types.getChildAt(2), 2, 2);

        activity.findViewById(R.id.work_report_use).performClick();
        // The use button starts the run for a result; the wait ends once that start is recorded.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<WorkFlowActivity> run = Robolectric.buildActivity(WorkFlowActivity.class, started.intent).setup();
        RadioGroup choices = (RadioGroup) run.get().findViewById(R.id.choicegroup);
        // Index 1 is Blue; the three next presses pass s1, s2 and s3 to the end, after which the
        // run is finishing.
        choices.check(choices.getChildAt(1).getId());
        for (int step = 0; step < 3; step++) {
            run.get().findViewById(R.id.next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(run.get().isFinishing());
        run.pause().stop().destroy();
        // the host runs the save service the run asked for and hands the run's result back; the
        // work is then touched on a pool thread
        Intent save = shadowOf(app).getNextStartedService();
        // Other services may be queued first; they are skipped until the save service's intent is
        // found, which is then handled synchronously.
        while (!save.getComponent().getClassName().equals(FlowPersistIntentService.class.getName())) {
            save = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildIntentService(FlowPersistIntentService.class, save).create().handleIntent();
        // The run's result intent is handed back under request code 11, as if the run had returned
        // to the work page.
        shadowOf(activity).receiveResult(started.intent, 11, shadowOf(run.get()).getResultIntent());

        // The kiosk run adds a fourth finished run, so the completion count moves from 3 to 4.
        waitUntil(() -> "4".equals(text(activity, R.id.shortGraphCompLargeText)));
    }

    private String syncStatusOf(String assignmentId) {
        // The sync status of the first assignment row whose assignments_serverid equals the given
        // id.
        return AssignmentCursorUtil.getInstance().getItems(cr,
                AssignmentCursorUtil.getWhereEqualToString("assignments_serverid", assignmentId))[0].getSyncStatus();
    }

    @Test
    public void emailIntentCarriesACsvFileOfTheAnswers() throws Exception {
        final WorkActivity activity = openWorkPage();
        activity.findViewById(R.id.work_report_email_button).performClick();
        // The chooser is not started at once, so the test waits until its start is recorded.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent, whose stream extra is a file Uri read directly
        // from its path.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri stream = email.getParcelableExtra(Intent.EXTRA_STREAM);
        String csv = new String(Files.readAllBytes(new File(stream.getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(stream.getPath().endsWith("w1.csv"));
        assertTrue(csv, csv.startsWith("run,response,value\n"));
        assertTrue(csv, csv.contains("r1,f1.s1.selection,c1\n"));
        assertTrue(csv, csv.contains("r3,f1.s1.selection,c2\n"));
        // Ten lines: the header plus nine rows, three answers (selection, last visit, finished)
        // for each of the three runs; split drops trailing empty strings, so a final newline adds
        // no line.
        assertEquals(csv, 10, csv.split("\n").length);
    }

    @Test
    public void oldWorkEditorSavesNameAndDueDate() throws Exception {
        WorkActivity activity = openWorkPage();
        activity.findViewById(R.id.work_report_edit).performClick();
        Intent editorIntent = shadowOf(activity).getNextStartedActivity();
        // The edit button starts the old editor, which is then built from that intent.
        assertEquals(WorkEditorActivity.class.getName(), editorIntent.getComponent().getClassName());

        ActivityController<WorkEditorActivity> controller = Robolectric.buildActivity(WorkEditorActivity.class, editorIntent).setup();
        WorkEditorActivity editor = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The editor opens with the stored name.
        assertEquals("Survey", ((TextView) editor.findViewById(R.id.editWorkName)).getText().toString());
        Calendar due = Calendar.getInstance();
        // Calendar.set leaves seconds and milliseconds as they were, so after saving only year to
        // minute are checked; date and time are typed in the formats
        // android.text.format.DateFormat gives for the editor.
        due.set(2030, Calendar.MARCH, 14, 9, 30);
        ((TextView) editor.findViewById(R.id.editWorkName)).setText("Harvest");
        ((TextView) editor.findViewById(R.id.editWorkDueDate))
                .setText(android.text.format.DateFormat.getDateFormat(editor).format(due.getTime()));
        ((TextView) editor.findViewById(R.id.editWorkDueTime))
                .setText(android.text.format.DateFormat.getTimeFormat(editor).format(due.getTime()));
        // The phone turns before Done; the edits are kept and saved.
        editor = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Done is picked from the recreated activity's menu.
        shadowOf(editor).clickMenuItem(R.id.work_edit_done);

        assertTrue(editor.isFinishing());
        // The work is re-read by the _id saved at setup; saving sets its status to "update".
        Work saved = WorkCursorUtil.getInstance().getItems(cr, "_id=" + workRow)[0];
        assertEquals("Harvest", saved.getName());
        assertEquals("update", saved.getStatus());
        Calendar savedDue = Calendar.getInstance();
        savedDue.setTime(saved.getDueOn());
        assertEquals(2030, savedDue.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, savedDue.get(Calendar.MONTH));
        assertEquals(14, savedDue.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, savedDue.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, savedDue.get(Calendar.MINUTE));
    }
}
