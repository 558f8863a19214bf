/*
 * Populates the app's content providers and data directory with one fully built project so
 * template tests have something to copy. store inserts every row through the matching cursor
 * util's insertItem on the application's content resolver, and pairs every file it writes with a
 * FileObject row through insertFile, so disk and tables agree. Ids are fixed strings, so callers
 * can look rows up by "p1", "w1", "w2", "aw1" or "aw2".
 */
package com.selmetor.management.library.template;

import android.content.ContentResolver;

import com.selmetor.engine.framework.android.provider.FlowContextCursorUtil;
import com.selmetor.engine.framework.android.provider.FlowInstanceCursorUtil;
import com.selmetor.engine.framework.android.provider.FlowTreeRowCursorUtil;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.framework.engine.dto.FlowContextRow;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.framework.engine.dto.FlowTreeRow;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.participant.ParticipantCursorUtil;
import com.selmetor.management.library.profile.ProfileContentProvider;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Stores, as the app's screens would have, project p1 ("Garden", owner "you") with a cover, the
 * owner's participant row and two works w1, w2; each work has its flow file, an assignment and a
 * flow instance holding an answer (context row "answer"=value, tree row response).
 */
public class ProjectFixture {
	/**
	 * String.replace puts the work id in place of {0}, so w1's flow id becomes "flow" followed by
	 * "w1". The flow holds only a begin, an end and connector c0, the edge the tree rows name.
	 */
	static final String FLOW = "<fb:flow xmlns:fb=\"model.api.framework.engine.selmetor.com\" id=\"flow{0}\">"
			+ "<fb:begin id=\"start\"/><fb:end id=\"end\"/><fb:connector id=\"c0\"><fb:startnodeid>start</fb:startnodeid>"
			+ "<fb:endnodeid>end</fb:endnodeid></fb:connector></fb:flow>";
	/**
	 * Relative to SelmetorApplication.getDir(); public so tests can check that a copied project's
	 * cover path differs from it.
	 */
	public static final String COVER = "projs/p1/pics/cover.png";

	public static void store() throws IOException {
		ContentResolver cr = SelmetorApplication.getContext().getContentResolver();
		// a phone creates every provider at process start; the participant queries join the profile table
		cr.query(ProfileContentProvider.CONTENT_URI, null, null, null, null).close();
		Date now = new Date();
		Project p = new Project();
		p.setProjectId("p1");
		p.setName("Garden");
		p.setDescription("Vegetables");
		p.setOwnerId("you");
		p.setStatus("new");
		p.setCoverImageFilePath(COVER);
		p.setCreatedOn(now);
		p.setLastUpdate(now);
		// The project row goes in before its cover is written and recorded; the cover's file row
		// names p1 as owner and Project's canonical name as owner type.
		ProjectCursorUtil.getInstance().insertItem(cr, p);
		write(COVER, "cover-bytes");
		insertFile("cover.png", COVER, "p1", Project.class.getCanonicalName());

		Participant owner = new Participant();
		owner.setParticipantId("pa1");
		owner.setProjectId("p1");
		owner.setPersonId("you");
		owner.setStatus("joined");
		owner.setRights("full");
		owner.setSyncStatus("new");
		owner.setDateJoined(now);
		ParticipantCursorUtil.getInstance().insertItem(cr, owner);

		for (String w : new String[]{"w1", "w2"}) {
			Work work = new Work();
			work.setWorkId(w);
			work.setProjectId("p1");
			work.setName("Work " + w);
			work.setFlowType("plain");
			work.setStatus("new");
			work.setCreatedById("you");
			work.setCreatedOn(now);
			work.setLastUpdate(now);
			WorkCursorUtil.getInstance().insertItem(cr, work);
			// For w1 this is "projs/p1/flows/w1.flow", inside the project's own directory.
			String flowPath = "projs/p1/flows/" + w + ".flow";
			write(flowPath, FLOW.replace("{0}", w));
			// The flow file's row is owned by the work, not by the project.
			insertFile(w + ".flow", flowPath, w, Work.class.getCanonicalName());

			Assignment a = new Assignment();
			a.setAssignmentId("a" + w);
			a.setWorkId(w);
			a.setPersonId("you");
			a.setAssignedById("you");
			a.setStatus("reviewed");
			a.setSyncStatus("new");
			a.setNotified("yes");
			a.setAssignedOn(now);
			a.setLastUpdated(now);
			AssignmentCursorUtil.getInstance().insertItem(cr, a);

			FlowInstanceData fi = new FlowInstanceData();
			// Instance id and assignment id are both "a" plus the work id ("aw1" for w1); the quex
			// id is the work id, and the tree flow id "tw1" matches the tree row below.
			fi.setInstanceId("a" + w);
			fi.setAssignmentId("a" + w);
			fi.setQuexId(w);
			fi.setTreeFlowId("t" + w);
			fi.setSyncStatus("new");
			FlowInstanceCursorUtil.getInstance().insertItem(cr, fi);
			FlowContextRow answer = new FlowContextRow();
			answer.setInstanceId("a" + w);
			// Context and tree rows reach their instance through instance id "aw1" and their flow
			// through the work id.
			answer.setFlowId(w);
			answer.setContextId("answer");
			answer.setValue("value " + w);
			FlowContextCursorUtil.getInstance().insertItem(cr, answer);
			FlowTreeRow tree = new FlowTreeRow();
			tree.setInstanceId("a" + w);
			tree.setFlowId(w);
			tree.setTreeFlowId("t" + w);
			tree.setEdgeId("c0");
			// An empty parent tree id marks this tree row as a root.
			tree.setParentTreeFlowId("");
			tree.setResponseId("s1");
			tree.setResponseVal("yes " + w);
			FlowTreeRowCursorUtil.getInstance().insertItem(cr, tree);
		}
	}

	/**
	 * The file id doubles as the display name; the row is saved with sync status "new" and the
	 * current time.
	 */
	static void insertFile(String fileId, String path, String owner, String ownerType) {
		FileObject fo = new FileObject();
		fo.setFileId(fileId);
		fo.setName(fileId);
		fo.setRelativeFilePath(path);
		fo.setOwnerId(owner);
		fo.setOwnerType(ownerType);
		fo.setSyncStatus("new");
		fo.setLastUpdated(new Date());
		FileObjectCursorUtil.getInstance().insertItem(SelmetorApplication.getContext().getContentResolver(), fo);
	}

	public static void write(String path, String content) throws IOException {
		// Resolves the relative path against the app's data directory and creates missing parent
		// directories; an existing file is replaced, and the content is written as UTF-8 bytes.
		File file = new File(SelmetorApplication.getDir(), path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
	}
}
