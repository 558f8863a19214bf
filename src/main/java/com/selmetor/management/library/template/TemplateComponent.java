package com.selmetor.management.library.template;

import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.file.FileObject;
import java.util.HashMap;

/**
 * One entry of a template's JSON: the item (a Project, Work, Assignment, Participant or
 * FlowInstanceData), its class name as type (which chooses the builder on reading), the ids it
 * replaced, and the file copied along with it, if any.
 */
public class TemplateComponent {
	private String type;
	/**
	 * Starts empty, so a component with no replaced ids still returns a map; setIdMap can still
	 * put null here.
	 */
	private HashMap<String, String> idMap = new HashMap<String, String>();
	private FileObject fileObject;
	/**
	 * Its class name must also be put in type, or no builder is chosen for it when the template is
	 * read.
	 */
	private SelmetorSerializable item;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public HashMap<String, String> getIdMap() {
		return idMap;
	}

	public void setIdMap(HashMap<String, String> idMap) {
		this.idMap = idMap;
	}

	public FileObject getFileObject() {
		return fileObject;
	}

	public void setFileObject(FileObject fileObject) {
		this.fileObject = fileObject;
	}

	public SelmetorSerializable getItem() {
		return item;
	}

	public void setItem(SelmetorSerializable item) {
		this.item = item;
	}
}
