/*
 * Converts between flow-table cursor rows and FlowTreeRow objects for BaseCursorUtil;
 * FlowPersistenceImpl uses it to read a case's saved tree. getNext reads every column, including
 * _id. getContentValues writes every column except _id, leaving that to the autoincrement key.
 */
package com.selmetor.engine.framework.android.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.selmetor.framework.engine.dto.FlowTreeRow;
import com.selmetor.management.library.content.BaseCursorUtil;

public class FlowTreeRowCursorUtil extends BaseCursorUtil<FlowTreeRow> {

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static FlowTreeRowCursorUtil util;
    
    private FlowTreeRowCursorUtil() {}
    
    public static FlowTreeRowCursorUtil getInstance()
    {
        if (util == null)
            util = new FlowTreeRowCursorUtil();
        
        return util;
    }
    
    /**
     * Lets the generic base class build a typed result array of the given length.
     */
    @Override
    public FlowTreeRow[] getArrayOfCount(int i) {

        return new FlowTreeRow[i];
    }

    @Override
    public FlowTreeRow getNext(Cursor cursor) {
        
        FlowTreeRow row = new FlowTreeRow();
        row.setId(getLong(cursor, FlowTreeProvider.KEY_ID));
        row.setEdgeId(getString(cursor, FlowTreeProvider.EDGE_ID));
        row.setFlowId(getString(cursor, FlowTreeProvider.QUEX_ID));
        row.setInstanceId(getString(cursor, FlowTreeProvider.CASE_ID));
        row.setParentTreeFlowId(getString(cursor, FlowTreeProvider.PTREEFLOW_ID));
        row.setResponseId(getString(cursor, FlowTreeProvider.RESPONSE_ID));
        row.setResponseVal(getString(cursor, FlowTreeProvider.RESPONSE_VAL));
        row.setTreeFlowId(getString(cursor, FlowTreeProvider.TREEFLOW_ID));

        return row;
    }

    @Override
    public FlowTreeRow extractFromBundle(Bundle extras, FlowTreeRow item) {

        // Building a row from a Bundle is not supported, so this returns null.
        return null;
    }

    @Override
    public ContentValues getContentValues(FlowTreeRow row) {
        
        // _id is left out, so inserts get a new key from the table.
        ContentValues values = new ContentValues();
        values.put(FlowTreeProvider.CASE_ID, row.getInstanceId());
        values.put(FlowTreeProvider.EDGE_ID, row.getEdgeId());
        values.put(FlowTreeProvider.PTREEFLOW_ID, row.getParentTreeFlowId());
        values.put(FlowTreeProvider.QUEX_ID, row.getFlowId());
        values.put(FlowTreeProvider.RESPONSE_ID, row.getResponseId());
        values.put(FlowTreeProvider.RESPONSE_VAL, row.getResponseVal());
        values.put(FlowTreeProvider.TREEFLOW_ID, row.getTreeFlowId());
        
        return values;
    }

    @Override
    public Uri getDefaultContentUri() {

        // Default URI for queries and writes made through this utility.
        return FlowTreeProvider.CONTENT_URI;
    }

}
