/*
 * Common marker type for the cloud and flow data objects, which can be serialized both by Java
 * serialization and by Jackson polymorphic JSON. When Jackson writes any listed subtype, it adds a
 * "type" property naming it. When reading into this interface, it uses that property to pick the
 * concrete class.
 */
package com.selmetor.framework.cloud;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.selmetor.framework.cloud.backup.Backup;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Template;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.framework.engine.dto.FlowContextRow;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.framework.engine.dto.FlowProxy;
import com.selmetor.framework.engine.dto.FlowTreeRow;

import java.io.Serializable;

/**
 * The logical type names are spelled as fully qualified class names, so renaming or moving a class
 * does not change its JSON name. An incoming "type" value must match one of these strings exactly.
 */
@JsonTypeInfo( use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
	// Each subtype read back through this interface needs an entry here so that its name resolves
	// to a class.
	@JsonSubTypes.Type(name = "com.selmetor.framework.cloud.project.Project", value=Project.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.cloud.msg.Message", value=Message.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.cloud.project.Assignment", value=Assignment.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.cloud.project.Participant", value=Participant.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.cloud.profile.Profile", value=Profile.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.cloud.project.Work", value=Work.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.engine.dto.FlowTreeRow", value=FlowTreeRow.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.engine.dto.FlowInstanceData", value=FlowInstanceData.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.engine.dto.FlowContextRow", value=FlowContextRow.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.cloud.Purchase", value=Purchase.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.cloud.Trend", value=Trend.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.cloud.project.Template", value=Template.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.cloud.file.FileObject", value=FileObject.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.engine.dto.FlowProxy", value=FlowProxy.class),
	@JsonSubTypes.Type(name = "com.selmetor.framework.cloud.backup.Backup", value=Backup.class)
	})
public interface SelmetorSerializable extends Serializable {
	// As an interface field, this is implicitly public static final and shared by all
	// implementors.
	String EMPTY = "";
}
