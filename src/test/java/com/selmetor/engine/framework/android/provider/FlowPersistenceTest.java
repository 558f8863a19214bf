/*
 * Robolectric tests of saving and resuming a flow run. FlowPersistenceAdapter starts
 * FlowPersistIntentService, whose start Robolectric only records, so the tests run it by hand,
 * after which a backup request has been started. The first test saves a two-node chain and a
 * context, clears the cache, reads both back through a fresh adapter, then saves again and checks
 * that rows are replaced; the second shows an empty assignment id stops all writing.
 */
package com.selmetor.engine.framework.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.graph.EdgeData;
import com.selmetor.engine.framework.api.graph.FlowEdgeNode;
import com.selmetor.engine.framework.api.graph.FlowRootNode;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.management.library.work.WorkCursorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A run's answers go through FlowPersistenceAdapter as FlowExecutor.persist hands them over, are
 * written by FlowPersistIntentService and come back from the flow tables.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowPersistenceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Every adapter gets the same instance, flow and assignment ids, so the second adapter below
     * resumes the run the first one saved.
     */
    private FlowPersistenceAdapter adapter() {
        FlowPersistenceAdapter adapter = new FlowPersistenceAdapter();
        adapter.setInstanceId("case1");
        adapter.setFlowId("flow1");
        adapter.setAssignmentId("assign1");
        adapter.setContentResolver(cr);
        return adapter;
    }

    private static EdgeData edge(String id) {
        EdgeData data = new EdgeData();
        data.setId(id);
        return data;
    }

    /** The host's part: run the service the adapter started. */
    private void runStartedPersistService() {
        // Robolectric records started services instead of running them; getNextStartedService
        // removes the oldest from that list, so the backup start is read by the next call.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlowPersistIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work at once on the test thread, so the tables are
        // written when this returns.
        Robolectric.buildIntentService(FlowPersistIntentService.class, started).create().handleIntent();
    }

    @Test
    public void answersAreSavedAndRestoredIntoANewContext() {
        // This row is the only source of proj1: its work id equals the adapter's flow id, and the
        // backup assertion below depends on it.
        Work work = new Work();
        work.setWorkId("flow1");
        work.setProjectId("proj1");
        WorkCursorUtil.getInstance().insertItem(cr, work);

        // A chain of two tree nodes, t0 as root and t1 as the answered step on edge e1; saving the
        // last node stores the whole chain.
        FlowRootNode root = new FlowRootNode("t0", edge("begin"));
        EdgeData answer = edge("e1");
        answer.getData().put("answer", "Yes");
        FlowEdgeNode step = new FlowEdgeNode("t1", root, answer);
        Context context = new Context();
        context.addData("flow1.q1.answer", "Yes");

        FlowPersistenceAdapter adapter = adapter();
        adapter.saveAllNodes(step);
        adapter.saveContext(context);
        runStartedPersistService();
        // the project of the flow's work is handed on for a backup
        Intent backup = shadowOf(app).getNextStartedService();
        assertEquals("com.selmetor.backups.RequestBackup", backup.getAction());
        assertEquals("proj1", backup.getStringExtra("com.selmetor.management.library.backups.ProjectId"));
        adapter.cleanUp();

        // the cache is dropped as on low memory; everything now comes from the tables
        FlowPersistenceImpl.getInstance().onTrimMemory();
        FlowPersistenceAdapter resumed = adapter();
        IfcNode last = resumed.getLastNode();
        assertEquals("t1", last.getTreeNodeId());
        assertEquals("e1", last.getNodeData().getId());
        assertEquals("Yes", last.getNodeData().getData().get("answer"));
        assertEquals("t0", last.getParent().getTreeNodeId());
        assertNull(last.getParent().getParent());

        Context restored = new Context();
        resumed.restoreContext(restored);
        assertEquals("Yes", restored.getData("${flow1.q1.answer}"));
        assertEquals("100", restored.getMap().get("state"));

        // One instance row per run, pointing at the last saved tree node and marked new after its
        // first save.
        FlowInstanceData[] instances = FlowInstanceCursorUtil.getInstance().getItems(cr, null);
        assertEquals(1, instances.length);
        assertEquals("t1", instances[0].getTreeFlowId());
        assertEquals("assign1", instances[0].getAssignmentId());
        assertEquals("new", instances[0].getSyncStatus());

        // a second save replaces the rows of the instance and marks it for update
        last.getNodeData().getData().put("answer", "No");
        resumed.saveAllNodes(last);
        resumed.saveContext(restored);
        runStartedPersistService();
        assertEquals(2, FlowTreeRowCursorUtil.getInstance().getItems(cr, null).length);
        instances = FlowInstanceCursorUtil.getInstance().getItems(cr, null);
        assertEquals(1, instances.length);
        assertEquals("update", instances[0].getSyncStatus());
    }

    @Test
    public void nothingIsSavedWithoutAnAssignment() {
        FlowPersistenceAdapter adapter = adapter();
        // An empty assignment id alone turns saving off: no service is started and no context row
        // is written.
        adapter.setAssignmentId("");
        adapter.saveContext(new Context());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, FlowContextCursorUtil.getInstance().getItems(cr, null).length);
    }
}
