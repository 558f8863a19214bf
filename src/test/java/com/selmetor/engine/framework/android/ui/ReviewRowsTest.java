/*
 * Robolectric checks of view reuse in FlowUsePreviewAdapter and FlowUseMiniPreviewAdapter. Each
 * case draws a row, changes the component's value in the shared data map, draws again into the
 * returned row, and asserts that the same view comes back; for the text input and the label it
 * also reads what the label view shows.
 */
package com.selmetor.engine.framework.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.CheckboxFormComponent;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.android.model.LabelFormComponent;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.model.TextInputFormComponent;
import com.selmetor.engine.framework.api.Context;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A review list draws a row again into the view it made before (the scrolling view maps keep one
 * view per item): the row is reused and shows the current value.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewRowsTest {

    final Activity activity = Robolectric.setupActivity(Activity.class);
    final FrameLayout parent = new FrameLayout(activity);
    /**
     * One map shared by all components; a component's value sits under the step id, a dot and the
     * component id, e.g. s2.c3.
     */
    final Map<String, String> data = new HashMap<>();

    PreviewNode node(FormComponent component, String id) {
        component.setId(id);
        component.setData(data);
        return new PreviewNode(null, component, "s2");
    }

    /**
     * The value is put only between the two draws, so whatever the row shows afterwards came from
     * the second, reusing draw.
     */
    View drawTwice(FlowUseReviewBaseAdapter adapter, PreviewNode node, String key, String value) {
        View row = adapter.getView(null, parent, node);
        data.put(key, value);
        assertSame(row, adapter.getView(row, parent, node));
        return row;
    }

    @Test
    public void formRowsAreReusedWithTheirNewValues() {
        FlowUsePreviewAdapter review = new FlowUsePreviewAdapter(activity, 0);
        review.setFlowContext(new Context());
        CheckboxFormComponent box = new CheckboxFormComponent();
        box.setParent(new FormStep());
        box.setLabel("Done");
        drawTwice(review, node(box, "c3"), "s2.c3", "checked");

        View input = drawTwice(review, node(new TextInputFormComponent(), "c2"), "s2.c2", "Back yard");
        // Back yard was absent at the first draw, so seeing it in the label proves the reused row
        // was rebound.
        assertEquals("Back yard", ((TextView) input.findViewById(R.id.form_component_label)).getText().toString());

        FlowUseMiniPreviewAdapter preview = new FlowUseMiniPreviewAdapter(activity, 0);
        preview.setFlowContext(new Context());
        LabelFormComponent label = new LabelFormComponent();
        label.setParent(new FormStep());
        label.setLabel("Hello");
        // With an empty value the label row still shows the component's label text.
        View row = drawTwice(preview, node(label, "c1"), "s2.c1", "");
        assertEquals("Hello", ((TextView) row.findViewById(R.id.form_component_label)).getText().toString());
        // Unlike the first checkbox, this one has no parent step or label, and its row must still
        // be reused.
        drawTwice(preview, node(new CheckboxFormComponent(), "c4"), "s2.c4", "checked");
    }
}
