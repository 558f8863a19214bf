/*
 * Loads one participant, looked up by server id, off the main thread, along with its assignment
 * count, its completed-entry count and its project, and packs them into a ParticipantData.
 * loadInBackground reads the id given to setParticipantId, so that call must come before the load
 * starts. Each count is a raw SQL string built by the query methods and run through getCount. The
 * project is loaded last, using the participant's project id. All three count queries leave out
 * work rows whose status is marked_for_deletion, just_delete or delete.
 */
package com.selmetor.management.library.participant;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.content.RawQueryProvider;
import com.selmetor.management.library.project.ProjectLoader;

import java.text.MessageFormat;

public class ParticipantDataLoader extends AsyncTaskLoader<ParticipantData> {
	/**
	 * Server id of the participant to load, matched against participant.participant_serverId.
	 */
	private String participantId = "";

	public ParticipantDataLoader(Context context) {
		super(context);
	}

	@Override
	public ParticipantData loadInBackground() {
		// If no participant matches, this object is returned with nothing set on it, so readers
		// must check getParticipant for null before using the other fields.
		ParticipantData participantData = new ParticipantData();
		
		BaseCursorUtil<Participant> baseCursorUtil = ParticipantCursorUtil.getInstance();
        String where = BaseCursorUtil.getWhereEqualToString("participant.participant_serverId", getParticipantId());
		
		Participant[] participants = baseCursorUtil.getItems(
				getContext().getContentResolver(), where);
		
		if (participants == null || participants.length == 0) {
			return participantData;
		}
		// Takes the first match only; an id with no matching row returns empty data, and extra
		// matches are ignored.
		Participant participant = participants[0];
		participantData.setParticipant(participant);
		
		RawQueryProvider rawQueryProvider = new RawQueryProvider(getContext());
        
		String personId = participant.getPersonId();
		String projectId = participant.getProjectId();
		// The argument order differs between the query builders: this one takes (personId,
		// projectId) and the two completion queries take (projectId, personId).
		String rawQuery = getQueryForAssignments(personId, projectId);
		int count = getCount(rawQueryProvider, rawQuery);
		participantData.setAssignmentCount(count);
		
		// Completed entries are the sum of journal and kiosk completions
		rawQuery = getQueryForCompletedJournalEntries(projectId, personId);
		count = getCount(rawQueryProvider, rawQuery);
		
		rawQuery = getQueryForCompletedKioskEntries(projectId, personId);
		count += getCount(rawQueryProvider, rawQuery);
		
		participantData.setCompletedCount(count);
		
		ProjectLoader projectLoader = new ProjectLoader(getContext());
		where = BaseCursorUtil.getWhereEqualToString("projects_serverId", participant.getProjectId());
		projectLoader.setWhere(where);
		// ProjectLoader.loadInBackground is called directly, so the project query runs right here
		// on this worker thread and is not started as a separate loader.
		Project project = projectLoader.loadInBackground();
		participantData.setProject(project);
		
		return participantData;
	}
	
	/**
	 * Runs the query and reads its count through RawQueryProvider. The cursor is closed here
	 * whenever one comes back, so callers never hold it.
	 */
	public int getCount(RawQueryProvider rawQueryProvider, String rawQuery) {
		Cursor c = rawQueryProvider.runRawQuery(rawQuery);
		int count = rawQueryProvider.getCount(c);
		if (c != null) {
			c.close();
		}
		
		return count;
	}
	
	protected String getQueryForCompletedJournalEntries(String projectId, String personId) {
        // Doubled quotes in the pattern are MessageFormat's escape for a literal single quote, so
        // each value ends up inside SQL quotes. Journal completions are flows whose edge id is
        // loopback and whose response id ends in last_vst.
        String query = MessageFormat.format("SELECT count(*) FROM {0} f LEFT OUTER JOIN {1} fi ON f.{2}=fi.{3} LEFT OUTER JOIN {4} w ON fi.{5}=w.{6} LEFT OUTER JOIN {7} a ON fi.{8}=a.{9} WHERE w.{10}=''{11}'' AND f.{12}=''{13}'' AND f.{14} LIKE ''%{15}'' AND a.{16} =''{17}''  AND w.{18} NOT IN (''{19}'', ''{20}'', ''{21}'') ",
                "flow",
                "flowinstance",
                "case_id", "case_id",
                "work",
                "quex_id", "work_serverId",
                "assignments",
                "assignment_id", "assignments_serverid",
                "work_projectId", escapeSqlLiteral(projectId),
                "edge_id", "loopback",
                "response_id", "last_vst",
                "personid", escapeSqlLiteral(personId) , 
                "work_status", "marked_for_deletion","just_delete","delete") ;
        return query;
    }

    /**
     * Kiosk completions are flows whose response_id is finished and whose response_val is true.
     * They use the same joins, project, person and deletion filters as the journal query.
     */
    protected String getQueryForCompletedKioskEntries(String projectId, String personId) {
        String query = MessageFormat.format("SELECT count(*) FROM {0} f LEFT OUTER JOIN {1} fi ON f.{2}=fi.{3} LEFT OUTER JOIN {4} w ON fi.{5}=w.{6} LEFT OUTER JOIN {7} a ON fi.{8}=a.{9} WHERE w.{10}=''{11}'' AND f.{12}=''{13}'' AND f.{14}=''{15}'' AND a.{16} =''{17}''  AND w.{18} NOT IN (''{19}'', ''{20}'', ''{21}'')",
                "flow",
                "flowinstance",
                "case_id", "case_id",
                "work",
                "quex_id", "work_serverId",
                "assignments",
                "assignment_id", "assignments_serverid",
                "work_projectId", escapeSqlLiteral(projectId),
                "response_id", "finished",
                "response_val","true",
            	"personid", escapeSqlLiteral(personId) ,
                "work_status", "marked_for_deletion","just_delete","delete");
        
        return query;
    }
    
    public String getQueryForAssignments( String personId, String projectId ) {
    	// Counts assignments joined to their work, participant and project rows. Index {8} and
    	// {10} each appear twice, so the project id must match both the project's server id and
    	// the participant's project id, and the person id must match the participant.
    	String query = MessageFormat.format("SELECT count(*) FROM {0} a LEFT OUTER JOIN {1} w ON w.{2} = a.{3} LEFT OUTER JOIN {4} pt ON pt.{5} = a.{6} LEFT OUTER JOIN {7} p ON p.{8} = w.{9} where p.{8}= ''{10}'' AND pt.{11}= ''{10}'' and pt.{12}=''{13}'' AND w.{14} NOT IN (''marked_for_deletion'', ''just_delete'', ''delete'')", 
    			"assignments",
    			"work", "work_serverId", "assignments_workid",
    			"participant", "participant_personId", "personid",
    			"projects", "projects_serverId", "work_projectId", escapeSqlLiteral(projectId),
    			"participant_projectId", "participant_personId", escapeSqlLiteral(personId),
    			"work_status");
    	
    	return query;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
    	// For example, it's becomes it''s, which SQL reads back as a single quote. A null value
    	// passes through unchanged.
    	return value == null ? null : value.replace("'", "''");
    }

	public String getParticipantId() {
		return participantId;
	}

	public void setParticipantId(String participantId) {
		this.participantId = participantId;
	}
	
}
