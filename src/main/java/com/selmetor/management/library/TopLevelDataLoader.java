/*
 * Builds one TopLevelData snapshot on a background thread. It holds the signed-in user's profile,
 * the projects and templates not in delete status, the featured templates, the last sync time and
 * the unread message count. Each part comes from calling another loader's loadInBackground
 * directly inside this one, so the queries run one after another on the same thread. Templates are
 * reordered so the featured ones come first.
 */
package com.selmetor.management.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.msg.MessageContentProvider;
import com.selmetor.management.library.msg.MessageCountLoader;
import com.selmetor.management.library.profile.ProfileLoader;
import com.selmetor.management.library.project.ProjectArrayDataLoader;
import com.selmetor.management.library.template.FeaturedTemplateLoader;
import com.selmetor.management.library.template.TemplateArrayLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TopLevelDataLoader extends AsyncTaskLoader<TopLevelData> {
    public TopLevelDataLoader(Context context) {
        super(context);
    }

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Every start forces a fresh load, even if a result was already delivered.
		forceLoad();
	}

    @Override
    public TopLevelData loadInBackground() {
        //first get the data
        TopLevelData topLevelData = new TopLevelData();

        //get the profile
        Context context = getContext();
        ProfileLoader profileLoader = new ProfileLoader(context);
        //Get the current sign in
        String currentUserId = ApplicationSettings.getCurrentUserId(context);
        // The profile is matched by its server id against the signed-in user id.
        String where = BaseCursorUtil.getWhereEqualToString("profile_serverId", currentUserId);
        profileLoader.setWhere(where);
        Profile profile = profileLoader.loadInBackground();
        topLevelData.setProfile(profile);

        ProjectArrayDataLoader projLoader = new ProjectArrayDataLoader(context);
        projLoader.setWhere(BaseCursorUtil.getWhereNotEqualToString("projects_status", "delete"));
        Project[] projects = projLoader.loadInBackground();
        
        topLevelData.setProjects(projects);
        
        FeaturedTemplateLoader featuredLoader = new FeaturedTemplateLoader(getContext());
        Template[] featured = featuredLoader.loadInBackground();
        
        TemplateArrayLoader templateLoader = new TemplateArrayLoader(context);
        where = BaseCursorUtil.getWhereNotEqualToString("template_syncstatus", "delete");
        templateLoader.setWhere(where);
        Template[] templates = templateLoader.loadInBackground();//all of them.
        
        // This runs after both queries because the ordering needs the featured ids.
        templates = templateSetOrdered(templates, featured);
        
        topLevelData.setTemplates(templates);

        topLevelData.setFeatured(featured);

        //get the last sync date
        SharedPreferences settings = context.getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE);
        long date = settings.getLong("lastSync", 0);
        // A stored 0, which is also the default when no sync time has been saved, leaves lastSync
        // null.
        if(date != 0) {
            topLevelData.setLastSync(new Date(date));
        }

        String messageCount = getMessageCount(context, currentUserId);
        topLevelData.setMessageCount(messageCount);

        return topLevelData;
    }

	private Template[] templateSetOrdered(Template[] templates, Template[] featured) {
		// If either array is empty, templates is returned unchanged, so with no templates the
		// result is empty even when featured ones exist.
		if(templates.length == 0 || featured.length == 0) return templates;
		ArrayList<Template> diffTmpl = new ArrayList<Template>();
		
		HashMap<String, Template> featuredIds = new HashMap<String, Template>(featured.length);
		for (Template temp : featured) {
			featuredIds.put(temp.getTemplateId(), temp);
			//featured templates come first
			diffTmpl.add(temp);
		}

		// Example: featured [A, B] and templates [B, C] give [A, B, C], where B is the featured
		// instance.
		for (Template t : templates) {
			String id = t.getTemplateId();
			boolean contains = featuredIds.containsKey(id);
			if(!contains){
				//only templates not already featured are added
				diffTmpl.add(t);
			}
		}
		
		return diffTmpl.toArray(new Template[diffTmpl.size()]);
	}

	public String getMessageCount(Context context, String currentUserId) {
		MessageCountLoader messageCountLoader = new MessageCountLoader(context);
		messageCountLoader.setKeyId("count");
		messageCountLoader.setProjection("COUNT(*) AS count");
		messageCountLoader.setUri(MessageContentProvider.CONTENT_URI);
		// Counts unread messages sent by anyone other than the current user; the loader returns
		// the count as a string.
		String selection = MessageFormat.format("{0}!=''{1}'' AND {2}=''{3}''",
				"message_sender",
				currentUserId,
				"message_state",
				"unread"
		);
		messageCountLoader.setSelection(selection);

		String messageCount = messageCountLoader.loadInBackground();
		return messageCount;
	}
}
