/*
 * Runs the flow engine on a small choice flow kept as an XML string. The string is written to a
 * temporary .flow file and parsed by build into a Graph. The graph's iterator then walks it
 * forward and backward, FlowPersistence saves it and reads it back, and in a second test the graph
 * is made to loop. Other tests build graphs from the asset templates and resolve expression
 * strings through a Context. Each test builds its own graph, so no iterator position carries over
 * between tests.
 */
package com.selmetor.engine.framework.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.android.model.NoteEntryStep;
import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.api.construct.GraphBuilder;
import com.selmetor.engine.framework.api.construct.GraphDirector;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.impl.FlowPersistence;
import com.selmetor.engine.framework.api.model.Flow;
import com.selmetor.engine.framework.api.model.Step;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine core on a .flow file: read, built into a graph, iterated, looped, written back; the
 * expression functions; the flow templates in the assets.
 */
public class FlowEngineTest {

    /** A choice at s1 leads to s3 when option 2 is picked, else through s2. */
    private static final String FLOW = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
            + "<fb:flow id=\"flow1\" xmlns:fb=\"model.api.framework.engine.selmetor.com\">\n"
            + "  <fb:begin id=\"begin\"/>\n"
            + "  <fb:end id=\"end\"/>\n"
            + "  <step class=\"com.selmetor.engine.framework.android.model.ChoiceStep\" id=\"s1\">\n"
            + "    <question>Skip the question?</question>\n"
            + "    <choice id=\"1\">No</choice>\n"
            + "    <choice id=\"2\">Yes</choice>\n"
            + "  </step>\n"
            + "  <step class=\"com.selmetor.engine.framework.android.model.QAStep\" id=\"s2\"/>\n"
            + "  <step class=\"com.selmetor.engine.framework.android.model.ConfirmStep\" id=\"s3\"/>\n"
            + "  <fb:connector id=\"e1\"><startnodeid>begin</startnodeid><endnodeid>s1</endnodeid></fb:connector>\n"
            + "  <fb:connector id=\"e2\"><startnodeid>s1</startnodeid><endnodeid>s2</endnodeid></fb:connector>\n"
            + "  <fb:connector id=\"e3\"><startnodeid>s1</startnodeid><endnodeid>s3</endnodeid>"
            + "<qualifier>${s1.selection == '2'}</qualifier></fb:connector>\n"
            + "  <fb:connector id=\"e4\"><startnodeid>s2</startnodeid><endnodeid>s3</endnodeid></fb:connector>\n"
            + "  <fb:connector id=\"e5\"><startnodeid>s3</startnodeid><endnodeid>end</endnodeid></fb:connector>\n"
            + "</fb:flow>\n";

    /**
     * TemporaryFolder gives each test a fresh, empty root, which is removed afterwards, so the
     * fixed path in flowFile never meets a file left by another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Builds the graph the way FlowExecutor does: GraphBuilder with the stream, GraphDirector. */
    private static Graph build(InputStream in) {
        // The builder gets its stream before GraphDirector runs construct, and the boolean result
        // is asserted so that a flow which fails to parse fails the test here rather than at a
        // later step.
        GraphBuilder builder = new GraphBuilder();
        builder.setSource(in);
        assertTrue(new GraphDirector<Graph>(builder).construct());
        return builder.getResult();
    }

    private File flowFile() throws Exception {
        // The file sits in projs/p1/flows under the temporary root; mkdirs creates those folders
        // because the root starts empty.
        File file = new File(tmp.getRoot(), "projs/p1/flows/flow1.flow");
        file.getParentFile().mkdirs();
        // Written as UTF-8 bytes to agree with the encoding named in the XML prolog.
        Files.write(file.toPath(), FLOW.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Map<String, String> answer(String key, String value) {
        return Collections.singletonMap(key, value);
    }

    @Test
    public void flowFileRunsThroughTheQualifiedBranchAndIsWrittenBack() throws Exception {
        File file = flowFile();
        Graph graph = build(new FileInputStream(file));
        IfcIterator it = graph.getIterator();
        // The contextual id puts the flow id in front of the step id, here flow1.s1, which is why
        // the answer keys below take that form.
        assertEquals("flow1.s1", graph.getContext().getContextualId(it.getCurrentStep()));
        assertTrue(it.getCurrentStep() instanceof ChoiceStep);

        // option 2 satisfies the qualifier of e3: s2 is skipped
        assertTrue(it.next(answer("flow1.s1.selection", "2")));
        assertEquals("s3", it.getCurrentStep().getId());
        assertTrue(it.next(null));
        assertEquals("end", it.getCurrentStep().getId());
        assertFalse("nothing after the end", it.next(null));
        // The walk so far went s1, s3, end, so the first previous returns to s3 and the second to
        // s1, where a new answer can be given.
        assertTrue(it.previous());
        assertTrue(it.previous());
        // option 1: no qualifier holds, the first connector is taken
        assertTrue(it.next(answer("flow1.s1.selection", "1")));
        assertEquals("s2", it.getCurrentStep().getId());
        assertTrue(it.next(null));
        assertEquals("s3", it.getCurrentStep().getId());

        // The flow is saved over the same file it was read from, then a fresh FlowPersistence
        // reads it to check that steps, choices and qualifiers survive the round trip.
        assertTrue(new FlowPersistence().saveFlowToFile(graph.getFlow(), file));
        Flow back = new FlowPersistence().readFromPath(file.getPath());
        assertEquals("flow1", back.getId());
        ChoiceStep choice = (ChoiceStep) back.getStep().get(0);
        // The display content is the question followed by each choice on its own line after " - ".
        assertEquals("Skip the question?\n - No\n - Yes", choice.getDisplayContent());
        assertEquals("2", choice.getChoices().get(1).getId());
        assertTrue(back.getStep().get(1) instanceof QAStep);
        // Connectors come back in document order: index 2 is e3, the only one with a qualifier.
        assertEquals("${s1.selection == '2'}", back.getConnector().get(2).getQualifier());
        assertEquals(5, back.getConnector().size());
    }

    @Test
    public void journalFlowLoopsPastItsLastStep() throws Exception {
        Graph graph = build(new FileInputStream(flowFile()));
        // loopGraph returns the id of the connector it adds, and that id is checked below as the
        // edge taken when next wraps around.
        assertEquals("loopback", graph.loopGraph());
        IfcIterator it = graph.getIterator();
        // Each round goes s1, s2 (option 1), s3, and then the loop connector leads from s3
        // straight back to s1, so the end node is never reached and the second round starts where
        // the first did.
        for (int round = 0; round < 2; round++) {
            assertEquals("s1", it.getCurrentStep().getId());
            assertTrue(it.next(answer("flow1.s1.selection", "1")));
            assertTrue(it.next(null));
            assertEquals("s3", it.getCurrentStep().getId());
            assertTrue("next on the last step starts over", it.next(null));
            assertEquals("loopback", it.getCurrentEdge().getId());
        }
    }

    @Test
    public void templatesTakeNewStepsBeforeTheConfirmStep() throws Exception {
        // The relative path resolves against the working directory, so this test expects to run
        // from the module root.
        Graph graph = build(new FileInputStream("src/main/assets/flowtemplate.xml"));
        assertTrue(graph.getStep("confirmstep") instanceof ConfirmStep);
        // as StepListFragment adds a tool's step
        for (int i = 0; i < 2; i++) {
            // The id is read before addStep so that it names the step about to be created;
            // moveStepBefore then puts that step ahead of confirmstep. The first pass yields s1
            // and the second s2, giving s1, s2, confirmstep, end.
            String id = graph.getNewStepID();
            graph.addStep(QAStep.class);
            graph.moveStepBefore(id, "confirmstep");
        }
        List<String> order = new ArrayList<>();
        IfcIterator it = graph.getIterator();
        // The do-while records the starting step before any next, and it stops when next returns
        // false at the end node.
        do {
            order.add(it.getCurrentStep().getId());
        } while (it.next(null));
        assertEquals("[s1, s2, confirmstep, end]", order.toString());

        Graph notebook = build(new FileInputStream("src/main/assets/notebooktemplate.xml"));
        Step note = notebook.getIterator().getCurrentStep();
        assertTrue(note instanceof NoteEntryStep);
        // Once looped, next on the template's only note step comes back to that same step object.
        notebook.loopGraph();
        assertTrue(notebook.getIterator().next(null));
        assertEquals(note, notebook.getIterator().getCurrentStep());
    }

    @Test
    public void expressionFunctionsResolve() {
        // The expected strings $1,234.50 and 25% depend on US number and currency formatting, so
        // the default locale is forced to US and then restored in finally for the other tests.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            Context c = new Context();
            // The flow context is added first so that s1.answer is stored under flow1 and
            // ${s1.answer} can resolve it.
            c.addFlowContext("flow1");
            c.resolveKeyAndAddData("s1.answer", "4");
            // Each row pairs an input with its expected output. ${...} arithmetic keeps integer
            // results (3), while the $NAME{...} functions give doubles (3.0). AVG{1,2,4} is 7/3,
            // shown as 2.333. The angles are in degrees, so SIN{90} is 1.0. The nested row is 4 +
            // POW{2,2} = 8.0.
            String[][] cases = {
                {"${1+2} ${s1.answer * 2}", "3 8"},
                {"$SUM{1,2} $AVG{1,2,4} $POW{2,3}", "3.0 2.333 8.0"},
                {"$MIN{3,1,2} $MAX{3,1,2}", "1.0 3.0"},
                {"Total: $SUM{${s1.answer},$POW{2,2}}", "Total: 8.0"},
                {"$FMT_CURR{1234.5} $PERCENT{0.25} $PERCENT{0.5,2}", "$1,234.50 25% 50.00%"},
                {"$SIN{90} $COS{0} $TAN{45}", "1.0 1.0 1.0"},
                {"$ASIN{1} $ACOS{1} $ATAN{1}", "90.0 0.0 45.0"},
                {"$PI{} $EXP{0} $LN{1}", "3.141592653589793 1.0 0.0"},
            };
            for (String[] t : cases) {
                // The input string doubles as the failure message.
                assertEquals(t[0], t[1], c.getData(t[0]));
            }
            assertEquals("unknown or plain text resolves to nothing", "", c.getData("${nothing}"));
            // With s1.answer stored as 4, 4 > 3 holds and 4 > 5 does not.
            assertTrue(c.evaluateBoolean("${s1.answer > 3}"));
            assertFalse(c.evaluateBoolean("${s1.answer > 5}"));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
