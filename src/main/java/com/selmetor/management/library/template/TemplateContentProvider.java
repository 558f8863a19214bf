package com.selmetor.management.library.template;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.selmetor.management.library.content.BaseContentProvider;

/**
 * Content provider for the local template table.
 */
public class TemplateContentProvider extends BaseContentProvider {

    private static final String STR_URI_TEMPLATE = "content://com.selmetor.management.providers.template/template";
    public static final Uri CONTENT_URI = Uri.parse(STR_URI_TEMPLATE);
    public static final String AUTHORITY = "com.selmetor.management.providers.template";
    public static final String KEY_ID = BaseColumns._ID;
    /**
     * Server id of the template; sync code matches rows on this column.
     */
    public static final String KEY_SERVERID = "template_serverId"; // e.g. a UUID representing the id used in the DB
    public static final String DATABASE_TABLE = "template";
    public static final String KEY_NAME = "template_name";
    public static final String KEY_DESCRIPTION = "template_description";
    public static final String KEY_CREATEDBY = "template_createdBy";

    // if we want to be able to filter this list, pre-categorize the templates
    public static final String KEY_CATEGORY = "template_category";

    // this will just contain a photo of the template so users can visually appreciate what
    // they are lounching.
    public static final String KEY_COVERFILE = "template_coverFileId";

    // this will contain the json file that is used for generate the template project
    public static final String KEY_CREATE_FILE = "templat_createfileId";

    // the cost of the template
    public static final String KEY_COST = "template_cost";

    // this will be a comma delimited list of various templates to aid in discoverability/searchability
    public static final String KEY_TAGS = "template_tags";

    /**
     * Values used in the shown code: "new", "update", "delete", "just_delete" and
     * "marked_for_deletion".
     */
    public static final String KEY_SYNC_STATE = "template_syncstatus";

    /**
     * Dates are stored as long values, read as epoch milliseconds by the code that writes them.
     */
    public static final String KEY_DATECREATED = "template_createdon";
    public static final String KEY_LASTUPDATE = "template_lastUpdate";

    private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/vnd.paad.template";
    private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/vnd.paad.template";

    static final String TABLE_CREATE =
            "create table " + DATABASE_TABLE + " ("
                    + KEY_ID + " integer primary key autoincrement, "
                    + KEY_NAME + " text not null, "
                    + KEY_DESCRIPTION + " text, "
                    + KEY_CREATEDBY + " text, "
                    + KEY_CATEGORY + " text, "
                    + KEY_COVERFILE + " text, "
                    + KEY_CREATE_FILE + " text, "
                    + KEY_COST + " double, "
                    + KEY_TAGS + " text, "
                    + KEY_SYNC_STATE + " text, "
                    + KEY_SERVERID + " text, "
                    + KEY_DATECREATED + " long, "
                    + KEY_LASTUPDATE + " long); ";

    // The URI Matcher used by Template: 1 for the whole table, 2 for a single row
    static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Code 1 is the whole table, code 2 one row by numeric id; getType relies on these
        // numbers.
        uriMatcher.addURI(AUTHORITY, DATABASE_TABLE, 1);
        uriMatcher.addURI(AUTHORITY, DATABASE_TABLE + "/#", 2);
    }

    @Override
    public UriMatcher getUriMatcher() {
        return uriMatcher;
    }

    @Override
    public String getTableCreateStatement() {
        return TABLE_CREATE;
    }

    @Override
    public String getTableName() {
        return DATABASE_TABLE;
    }

    @Override
    public String getDefaultOrderKey() {
        // Default order is by creation date, while the loader sorts by last update.
        return KEY_DATECREATED;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 2:
                return TYPE_CURSOR_ITEM;
            case 1:
                return TYPE_CURSOR_DIR;
        }
        // Any URI other than the two registered patterns is rejected.
        throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
    }
}
