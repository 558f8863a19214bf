/*
 * Turns a project into a reusable template for intent services built on this class. It holds the
 * intent keys, action names and state codes those services exchange, and a static table that picks
 * a builder by the canonical class name of each record type. It also has helpers that create a
 * fresh Template and place its creation file. getTemplate and getCreateFilepath are linked through
 * the template id and create file id, so the file path is only known once a Template carries both.
 */
package com.selmetor.management.library.template;

import android.app.IntentService;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Template;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.management.library.SelmetorApplication;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

abstract public class AbsTemplateConstruction extends IntentService {
    public AbsTemplateConstruction(String name) {
        super(name);
    }

    /**
     * Keys for intent extras and the action strings. STATE_DONE and STATE_IN_PROGRESS are the only
     * template state values defined here.
     */
    public static final String KEY_RESULT_SUCCESS = "com.selmetor.management.library.resultCode";
    public static final String KEY_TEMPLATE_NAME = "com.selmetor.management.library.templatename";
    public static final String KEY_ACTION_TYPE = "com.selmetor.management.library.actionType";
    public static final String KEY_RESOURCE_IDS = "com.selmetor.management.library.resourceIds";
    public static final String KEY_TEMPLATE_STATE = "com.selmetor.management.library.template_state";

    public static final String ACTION_TEMPLATE_USED = "com.selmetor.management.library.templateused";
    public static final String ACTION_NEW_USER_ONBOARD = "com.selmetor.management.library.newuseronboard";

    public static final int STATE_DONE = 11;
    public static final int STATE_IN_PROGRESS = 12;

    protected Template template;
    protected String templateId;

    /**
     * This map is static and filled once when the class loads, so every instance of every subclass
     * shares the same builder objects. Because AssignmentTemplateBuilder keeps its last generated
     * id in a field, that field is shared across all those uses too.
     */
    static protected HashMap<String,IfcTemplateBuilder> builderMap = new HashMap<>();

    static {
        builderMap.put(Work.class.getCanonicalName(),new WorkTemplateBuilder());
        builderMap.put(Project.class.getCanonicalName(), new ProjectTemplateBuilder());
        builderMap.put(Participant.class.getCanonicalName(), new ParticipantBuilder());
        builderMap.put(Assignment.class.getCanonicalName(),new AssignmentTemplateBuilder());
        builderMap.put(FlowInstanceData.class.getCanonicalName(),new FlowInstanceTemplateBuilder());

    }

    /**
     * Builds a new, unsaved Template from the project's name, description and cover image. Its id
     * and its create file id are fresh random UUIDs, and the create file id gets a .json suffix.
     * Created and last update are set to the same instant, cost to 0.0, and category and tags to
     * empty strings. The local template and templateId shadow the protected fields, which stay
     * unchanged.
     */
    public Template getTemplate(Project project ,String userId) {
        Template template = new Template();
        String templateId = UUID.randomUUID().toString();
        template.setTemplateId(templateId);
        template.setName(project.getName());
        template.setDescription(project.getDescription());
        template.setCoverImageFilePath(project.getCoverImageFilePath());
        template.setCreatedBy(userId);
        template.setSyncStatus("new");
        String fileId =  UUID.randomUUID().toString() + ".json";
        template.setCreateFileId(fileId);
        Date now = new Date();
        template.setLastUpdate(now);
        template.setCreatedOn(now);
        template.setCost(0.0);
        template.setCategory("");
        template.setTags("");
        return template;
    }

    /**
     * Resolves the relative path against SelmetorApplication.getDir(). This only builds the File
     * object; nothing is created on disk here.
     */
    public File getTemplateCreateFile(Template template) {
        String dirPath = getCreateFilepath(template);
        File file = new File(SelmetorApplication.getDir(),dirPath);
        return file;
    }

    /**
     * Builds a path relative to the application directory. For example, template id abc and create
     * file id f.json give templates/abc/json/f.json. All arguments are strings, so MessageFormat
     * inserts them without number or date formatting.
     */
    public String getCreateFilepath(Template template) {
        String dirPath = MessageFormat.format("templates/{0}/{1}/{2}",template.getTemplateId(),"json",template.getCreateFileId());
        return dirPath;
    }
}
