/*
 * Declares the flow table that holds saved flow-tree rows and the URIs this BaseContentProvider
 * subclass serves for it. Each row stores one response of one tree node, with its edge, parent
 * node, case and quex IDs. The overrides give the base class its URI matcher, create statement,
 * table name and default ordering.
 */
package com.selmetor.engine.framework.android.provider;

import android.content.UriMatcher;
import android.net.Uri;

import com.selmetor.management.library.content.BaseContentProvider;

public class FlowTreeProvider extends BaseContentProvider {

    /**
     * FlowPersistenceImpl passes this same authority to applyBatch, so it must match the authority
     * the provider is registered under.
     */
    public static final String AUTHORITY = "com.selmetor.engine.framework.android.provider";

    public static final String KEY_ID = "_id";
    public static final String CASE_ID = "case_id";
    public static final String QUEX_ID = "quex_id";
    public static final String EDGE_ID = "edge_id";
    public static final String TREEFLOW_ID = "treeflow_id";
    public static final String RESPONSE_ID = "response_id";
    public static final String RESPONSE_VAL = "response_val";
    /**
     * Holds an empty string for a root node, which the loader reads as the root marker.
     */
    public static final String PTREEFLOW_ID = "ptreeflow_id";

    
    private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/vnd.paad.flow";
    private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/vnd.paad.flow";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY +
                                                    "/flow");

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "flow", 1);
        uriMatcher.addURI(AUTHORITY, "flow/#", 2);
    }

    /**
     * The tree, edge, case and quex IDs are required. The parent and response columns may be null,
     * so a node without responses can be stored as one row.
     */
    public static final String FLOWDATA_TABLE = "flow";
    // CREATE TABLE SYNTAX.
    private static final String DB_CREATE = "create table " + FLOWDATA_TABLE +
                                            " ("+KEY_ID+" integer primary key autoincrement, "+ TREEFLOW_ID + " TEXT NOT NULL, "
                                            + EDGE_ID      + " TEXT NOT NULL, "
                                            + PTREEFLOW_ID + " TEXT, "
                                            + CASE_ID      + " TEXT NOT NULL, "   
                                            + QUEX_ID      + " TEXT NOT NULL, "
                                            + RESPONSE_ID  + " TEXT, "
                                            + RESPONSE_VAL + " TEXT); ";


    @Override
    public String getType(Uri uri) {
        // Return a string that identifies the MIME type
        // for a Content Provider URI
        switch (uriMatcher.match(uri)) {
            case 1: return TYPE_CURSOR_DIR;
            case 2: return TYPE_CURSOR_ITEM;
            // Any URI other than the two registered patterns is rejected here.
            default: throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public UriMatcher getUriMatcher() {
        return uriMatcher;
    }

    @Override
    public String getTableCreateStatement() {
        return DB_CREATE;
    }

    @Override
    public String getTableName() {
        return FLOWDATA_TABLE;
    }

    @Override
    public String getDefaultOrderKey() {
        // Ordering by the autoincrement _id follows insertion order wherever the base class sorts
        // by this key.
        return KEY_ID;
    }
}
