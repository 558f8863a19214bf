/*
 * Contract for one kind of template builder. An item is turned into a TemplateComponent using an
 * old-to-new id map, and that component is later expanded into batched insert operations.
 * getChildren lets callers walk nested items, while getServerId and clear expose per-build state.
 */
package com.selmetor.management.library.template;

import android.content.ContentResolver;

import com.selmetor.framework.cloud.SelmetorSerializable;

import java.util.HashMap;
import java.util.List;

public interface IfcTemplateBuilder {
    String FMT_TEMPLATE_FILE_W_EXT = "templates/{0}/{1}/{2}";
    String FMT_TEMPLATE_FILE_WO_EXT = "templates/{0}/{1}/{2}{3}";
    String FMT_EXACT_QUOTE = "''{0}''";

    List<SelmetorSerializable> getChildren(SelmetorSerializable item, ContentResolver cr);

    TemplateComponent createTemplateComponent(SelmetorSerializable item, HashMap<String,String> patternMap, String currentUserId, ContentResolver cr);
    void setTemplateId(String templateId);
    String getServerId();
    void clear();
    void batchCreateOperations(HashMap<String,String> patternMap, TemplateComponent item, BatchOperationsMap tco);
}
