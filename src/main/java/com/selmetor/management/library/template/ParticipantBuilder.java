/*
 * Turns a project participant into a template component and later back into a participant insert
 * for a newly created project. createTemplateComponent copies the participant under a fresh random
 * id, records the old-to-new id in the shared pattern map, and remaps the project id through that
 * map, so the parent project must already be in the map. batchCreateOperations reads the project
 * id from the stored component, looks up its replacement in the same map and queues a participant
 * row for the current user. The only state is the id from the last component, which clear() resets
 * to empty.
 */
package com.selmetor.management.library.template;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.participant.ParticipantContentProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ParticipantBuilder implements IfcTemplateBuilder {

    /**
     * Participants have no children, so a template walk stops here; the same list instance is
     * returned on every call.
     */
    private static final ArrayList<SelmetorSerializable> EMPTY_LIST = new ArrayList<SelmetorSerializable>(0);
    private String serverId = "";

    @Override
    public List<SelmetorSerializable> getChildren(SelmetorSerializable item, ContentResolver cr) {
        return EMPTY_LIST;
    }

    @Override
    public TemplateComponent createTemplateComponent(SelmetorSerializable item, HashMap<String, String> patternMap, String currentUserId, ContentResolver cr) {

        Participant p = (Participant) item;
        // Kept in the field so getServerId reports the id given to the most recent component; the
        // map then sends the original participant id to it.
        this.serverId = UUID.randomUUID().toString();
        patternMap.put(p.getParticipantId(), this.serverId);

        // Null when the project was not added to the map before this participant.
        String newParentId = patternMap.get(p.getProjectId());

        TemplateComponent tp = new TemplateComponent();
        tp.setType(Participant.class.getCanonicalName());

        Participant tmplP = Participant.copy(p);
        tmplP.setParticipantId(this.serverId);
        tmplP.setProjectId(newParentId);
        // The copy is reassigned to whoever is signed in now, not the person in the source row.
        tmplP.setPersonId(ApplicationSettings.getCurrentUserId(SelmetorApplication.getContext()));

        tp.setItem(tmplP);

        return tp;
    }

    @Override
    public String getServerId() {
        return this.serverId;
    }

    @Override
    public void clear() {
        this.serverId = "";
    }

    @Override
    public void setTemplateId(String id) {
        // nothing to set for this one
    }

    @Override
    public void batchCreateOperations(HashMap<String, String> patternMap,
                                      TemplateComponent item,
                                      BatchOperationsMap tco) {

        Participant p = (Participant) item.getItem();
        // This id is not stored in the pattern map or in serverId, so nothing later can look it
        // up.
        String id = UUID.randomUUID().toString();
        String oldId = p.getProjectId();
        // The component's project id is the value ProjectTemplateBuilder stored as
        // projects_serverId, which its batchCreateOperations maps to the new project id; that call
        // must run first on the same map or newId is null.
        String newId = patternMap.get(oldId);

        ContentValues values = new ContentValues();
        values.put("participant_serverId", id);
        values.put("participant_personId", ApplicationSettings.getCurrentUserId(SelmetorApplication.getContext()));
        values.put("participant_projectId", newId);
        // Join time is the moment of this call, in epoch milliseconds, stored as text.
        values.put("participant_joinedOn", String.valueOf(new Date().getTime()));
        values.put("participant_status", "joined");
        values.put("participant_syncStatus", "new");
        values.put("participant_rights", "full");

        tco.addInsertOperation(ParticipantContentProvider.CONTENT_URI, "com.selmetor.management.providers.participant", values);
    }
}
