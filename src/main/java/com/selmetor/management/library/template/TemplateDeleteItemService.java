/*
 * Removes templates flagged for deletion, together with the file records they own, in a background
 * IntentService. Each intent runs two passes over the template table. Rows whose sync status is
 * "delete" are removed outright, and rows marked "marked_for_deletion" or "just_delete" then go
 * through the same steps without forcing. For each template the owned files are handled first,
 * then the cover file, then the template row, because the file lookups need the template's server
 * id and cover path.
 */
package com.selmetor.management.library.template;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectContentProvider;
import com.selmetor.management.library.file.FileObjectCursorUtil;

import java.io.File;

public class TemplateDeleteItemService extends IntentService {

	private static final String DELETE_TEMPLATE_SERVICE = "DeleteTemplateService";

	public TemplateDeleteItemService() {
		super(DELETE_TEMPLATE_SERVICE);
	}
	
	public TemplateDeleteItemService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		 TemplateCursorUtil templateCursorUtil = TemplateCursorUtil.getInstance();
		
		 ContentResolver cr = getContentResolver();
		 
		 String where = BaseCursorUtil.getWhereEqualToString("template_syncstatus", "delete");
		 // First pass: rows already set to "delete" are removed whatever their status.
		 Template [] templates = templateCursorUtil.getItems(cr, where);
		
		 setDeleteStatus(templateCursorUtil,templates,cr,true);
		 
		 where = BaseCursorUtil.getWhereValueInStrings12("template_syncstatus", "marked_for_deletion", "just_delete");
		 // Second pass: a "just_delete" row is removed now. A "marked_for_deletion" row is only
		 // rewritten with status "delete", so the next run removes it in the first pass, although
		 // its files are deleted at once.
		 templates = templateCursorUtil.getItems(cr, where);
		 setDeleteStatus(templateCursorUtil,templates,cr,false);
		
	}
	
	public static void setDeleteStatus(TemplateCursorUtil templateCursorUtil, Template[] templates,ContentResolver resolver,
			boolean forceDelete) {
		for (Template template : templates) {
			
			deleteTemplateOwnedFiles(resolver, template,forceDelete);
			deleteTemplateCoverFile(resolver, template,forceDelete);
			deleteTemplate(templateCursorUtil, resolver,template,forceDelete);
			
		}		
	}
	
	public static void deleteTemplateOwnedFiles(ContentResolver resolver,
			Template template, boolean forceDelete) {
		// Owned files are those whose owner type is the Template class name and whose owner id is
		// the template's server id, as TemplateMarshall stores them.
		String where = BaseCursorUtil.getWhereEqualToAndString("ownertype", 
				Template.class.getCanonicalName(), 
				"ownerid", 
				template.getTemplateId() );
		FileObjectCursorUtil fileCursorUtil = FileObjectCursorUtil.getInstance();
		FileObject [] coverFiles = fileCursorUtil.getItems(resolver, where);
		deleteFiles(resolver, where, coverFiles);
		
	}

	/**
	 * Deletes each file on disk, resolving its relative path against the application directory and
	 * skipping empty paths. It then deletes every FileObject row matching the same where clause in
	 * one call. A failed disk delete is not checked.
	 */
	public static void deleteFiles(ContentResolver resolver, String where, FileObject[] coverFiles) {
		File dir = SelmetorApplication.getDir();
		for (FileObject coverFile : coverFiles) {
			String fileId = coverFile.getRelativeFilePath();
			if (!TextUtils.isEmpty(fileId)) {
				File file = new File(dir, fileId);
				file.delete();
			}			
		}
		resolver.delete(FileObjectContentProvider.CONTENT_URI, where, null);
	}

	public static void deleteTemplateCoverFile(ContentResolver resolver,
			Template template, boolean forceUpdate) {
		FileObjectCursorUtil fileCursorUtil = FileObjectCursorUtil.getInstance();
		String coverImageFilePath = template.getCoverImageFilePath();
		if (!TextUtils.isEmpty(coverImageFilePath)) {
			// Only the last path segment is used, because the cover's FileObject stores the bare
			// file name as its file id.
			File file = new File(coverImageFilePath);
			String name = file.getName();		
			String where = BaseCursorUtil.getWhereEqualToString("fileid", name);
			FileObject [] coverFiles = fileCursorUtil.getItems(resolver, where);
			if (coverFiles.length == 0) {
				Log.w(DELETE_TEMPLATE_SERVICE,"Not found: "+coverImageFilePath);
			}
			else {
				deleteFiles(resolver, where, coverFiles);
			}
		}
	}

	public static String deleteTemplate(TemplateCursorUtil templateCursorUtil,
			ContentResolver resolver, Template template, boolean forceDelete) {
		
		String templateId = template.getTemplateId();
		String where = BaseCursorUtil.getWhereEqualToString("template_serverId", templateId);
				
		// A template is removed outright when forced, when marked "just_delete", or when still
		// "new". Otherwise its row is kept with status "delete". For example, a
		// "marked_for_deletion" template with forceDelete false is updated to "delete".
		boolean justDelete = false;
		String status = template.getSyncStatus();
		if (forceDelete ||
			  "just_delete".equals(status) ||
			  "new".equals(status)) {
			justDelete = true;
		} 
		
		template.setSyncStatus("delete");
		TemplateCursorUtil util = TemplateCursorUtil.getInstance();
		if (justDelete) {
			resolver.delete(TemplateContentProvider.CONTENT_URI, where, null);
		}
		else {			
			util.updateItem(resolver, template, where);
		}
		return templateId;
	}
}
