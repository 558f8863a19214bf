package com.selmetor.framework.cloud.backup;

import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.file.FileObject;
import java.util.HashMap;

/**
 * One entry of a project backup's JSON: the backed-up item, the copies of its files (null when it
 * has none), and a map from each original file path to its copy.
 */
public class BackupComponent {
	private SelmetorSerializable item;
	private FileObject[] fileObjects;
	/**
	 * Starts empty rather than null, so entries can be added without a check. setMap replaces the
	 * whole map and also accepts null.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();

	public SelmetorSerializable getItem() {
		return item;
	}

	public void setItem(SelmetorSerializable item) {
		this.item = item;
	}

	public FileObject[] getFileObjects() {
		return fileObjects;
	}

	public void setFileObjects(FileObject[] fileObjects) {
		this.fileObjects = fileObjects;
	}

	public HashMap<String, String> getMap() {
		return map;
	}

	public void setMap(HashMap<String, String> map) {
		this.map = map;
	}
}
