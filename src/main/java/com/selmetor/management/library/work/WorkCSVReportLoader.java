package com.selmetor.management.library.work;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selmetor.engine.framework.android.provider.FlowTreeProvider;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.project.CSVProjectReportLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;

/**
 * Dumps the answers collected by a work's flow into the report file CSVProjectReportLoader hands
 * out: one line per stored response (run, response key, value), runs in the order they were saved.
 */
public class WorkCSVReportLoader extends CSVProjectReportLoader {

	private static final String TAG = "WorkCSVReportLoader";
	private static final String HEADER = "run,response,value\n";
	private static final String[] COLUMNS = { FlowTreeProvider.CASE_ID,
			FlowTreeProvider.RESPONSE_ID, FlowTreeProvider.RESPONSE_VAL };
	private static final String WHERE = FlowTreeProvider.QUEX_ID + "=? AND "
			+ FlowTreeProvider.RESPONSE_ID + " IS NOT NULL";

	private final String workId;

	public WorkCSVReportLoader(Context context, Work work) {
		super(context);
		this.workId = work.getWorkId();
		// The file is named after the work, e.g. work id "w42" gives "w42.csv".
		setOutputFilename(MessageFormat.format("{0}.csv", workId));
	}

	@Override
	public File loadInBackground() {
		// FileOutputStream without append empties the file, so each run rewrites the whole report.
		File file = super.loadInBackground();
		Cursor cursor = getContext().getContentResolver().query(FlowTreeProvider.CONTENT_URI,
				COLUMNS, WHERE, new String[] { workId }, FlowTreeProvider.KEY_ID);
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				writer.write(HEADER);
				// A null cursor still leaves a file holding only the header line.
				while (cursor != null && cursor.moveToNext()) {
					writer.write(field(cursor.getString(0)) + "," + field(cursor.getString(1)) + ","
							+ field(cursor.getString(2)) + "\n");
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// The file is still returned after a failed write, possibly holding only part of the
			// rows.
			Log.e(TAG, "Could not write the report file", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return file;
	}

	/** A value holding a comma, quote or line break is quoted, its quotes doubled. */
	private static String field(String value) {
		// A null column becomes an empty field, so every line keeps three fields.
		if (value == null) {
			return "";
		}
		if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
			// For example a"b,c is written as "a""b,c".
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}
}
