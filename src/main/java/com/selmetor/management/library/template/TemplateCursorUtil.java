/*
 * Maps Template objects to and from rows of the template content provider. getNext builds a
 * Template from the cursor's current row, and getContentValues turns a Template back into column
 * values for an insert or an update. Both methods use the same column names, so a column renamed
 * in one must also be renamed in the other. Callers get one shared instance through getInstance.
 */
package com.selmetor.management.library.template;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.content.BaseCursorUtil;

public class TemplateCursorUtil extends BaseCursorUtil<Template> {
	
	/**
	 * The shared instance, created on the first getInstance call and reused on every later call.
	 */
	private static TemplateCursorUtil util;
	
	private TemplateCursorUtil() {
		super();
	}
	
	public static TemplateCursorUtil getInstance() {
		if (util == null) {
			util = new TemplateCursorUtil();
		}
		return util;
	}
	
	/**
	 * Lets the generic base class build a typed Template array of the requested size.
	 */
	@Override
	public Template[] getArrayOfCount(int count) {
		return new Template[count];
	}

	@Override
	public Template getNext(Cursor cursor) {
		// Reads only the row the cursor points at now, so the caller must position the cursor
		// first. The local _id goes into id, while the server id goes into templateId.
		Template template = new Template();
		template.setId(getLong(cursor,"_id"));
		template.setTemplateId(getString(cursor, "template_serverId"));
		template.setDescription(getString(cursor,"template_description"));
		template.setCreatedBy(getString(cursor,"template_createdBy"));
		template.setCreatedOn(getDate(cursor,"template_createdon"));
		template.setLastUpdate(getDate(cursor,"template_lastUpdate"));
		template.setCost(getDouble(cursor,"template_cost"));
		template.setName(getString(cursor,"template_name"));
		template.setCoverImageFilePath(getString(cursor,"template_coverFileId"));
		template.setTags(getString(cursor, "template_tags"));
		template.setSyncStatus(getString(cursor, "template_syncstatus"));
		template.setCategory(getString(cursor, "template_category"));
		template.setCreateFileId(getString(cursor, "templat_createfileId"));
		return template;
	}

	@Override
	public Uri getDefaultContentUri() {
		return TemplateContentProvider.CONTENT_URI;
	}

	@Override
	public Template extractFromBundle(Bundle extras, Template item) {
		return null;
	}


	@Override
	public ContentValues getContentValues(Template item) {	
		// The local _id is not put here, so an update leaves the row's key alone. The two dates go
		// through setContentValueDate instead of a plain put.
		ContentValues values = new ContentValues();
		values.put("template_name", item.getName());
		values.put("template_serverId",item.getTemplateId());
		values.put("template_category",item.getCategory());
		values.put("template_coverFileId", item.getCoverImageFilePath());
		values.put("template_createdBy", item.getCreatedBy());
		values.put("template_description", item.getDescription());
		values.put("template_syncstatus", item.getSyncStatus());
		values.put("template_cost", item.getCost());
		values.put("template_tags", item.getTags());
		values.put("templat_createfileId", item.getCreateFileId());
		setContentValueDate(values,"template_createdon", item.getCreatedOn());
		setContentValueDate(values, "template_lastUpdate", item.getLastUpdate());
		return values;
	}

}
