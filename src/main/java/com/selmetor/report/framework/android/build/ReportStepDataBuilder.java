/*
 * Abstract base for builders that chart how often each response value was given for one step of a
 * flow. It holds the context, step, query provider, work id and flow id set through the builder
 * interface. Subclasses call retrieveCursor, which selects rows from the flow table whose quex_id
 * equals the work id and whose response_id starts with a key built from a format string. setParams
 * and setItem must be called before retrieveCursor, because the key needs the flow id and the step
 * id.
 */
package com.selmetor.report.framework.android.build;

import android.content.Context;
import android.database.Cursor;

import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.management.library.IfcQueryProvider;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.report.framework.IfcReportDataBuilder;
import com.selmetor.report.framework.android.data.InfoGraphData;

import java.text.MessageFormat;

public abstract class ReportStepDataBuilder implements IfcReportDataBuilder<Step, InfoGraphData> {

    private InfoGraphData empty = new InfoGraphData();

    protected Context context;
    protected Step step;
    protected IfcQueryProvider queryProvider;
    protected String workId;
    protected String flowId;

    protected InfoGraphData data = empty;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setParams(String... ids) {
       // At least two ids are required: the first is the work id and the second is the flow id.
       this.workId = ids[0];
       this.flowId = ids[1];
    }

    @Override
    public void setItem(Step item) { this.step = item;}

    @Override
    public void setQueryProvider(IfcQueryProvider queryProvider) {
        this.queryProvider = queryProvider;
    }

    protected String getWhere(String variableContextId, String variableKey){
        // The format gets the flow id as {0}, the step id as {1} and the variable key as {2}.
        String key = MessageFormat.format(variableContextId, flowId, step.getId(), variableKey);
        String o =  BaseCursorUtil.getWhereEqualToAndStartsWith("quex_id", workId, "response_id", key);
        return o;
    }

    @Override
    public InfoGraphData getResult() {return this.data;}

    protected Cursor retrieveCursor(String variableContextIdFormat, String variableKey) {
        String where = getWhere(variableContextIdFormat, variableKey);
        // Asks for each response_val with its count(_id), grouped and ordered by response_val, so
        // each distinct answer yields one count row.
        Cursor cursor = this.queryProvider.runRawQuery(new String[]{"response_val", "count(_id)"}, "flow",
                where, null, "response_val", null, "response_val");
        return cursor;
    }
}
