/*
 * Loads a ProjectDetailsData on a background thread. Every start forces a fresh load, which first
 * runs ProjectDetailsDataBuilder through a fixed sequence of build steps. When a project was
 * found, the load then adds trend data from ProjectTrendDataBuilder as the visits graph. The
 * project id and the notes and flows caps must be set before the loader starts, because they are
 * read when the load runs.
 */
package com.selmetor.management.library.project;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.content.IfcDataBuilder;
import com.selmetor.management.library.content.RawQueryProvider;
import com.selmetor.report.framework.IfcDirectorDataReporting;
import com.selmetor.report.framework.IfcReportDataBuilder;
import com.selmetor.report.framework.android.build.ProjectTrendDataBuilder;
import com.selmetor.report.framework.android.data.InfoGraphData;

public class ProjectDetailsDataLoader
        extends AsyncTaskLoader<ProjectDetailsData> {

    private long projectId;
    private short notesLimit = 10;
    private short flowsLimit = 10;

    public ProjectDetailsDataLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Forces a load on every start instead of reusing an earlier result, so each start reads
        // the database again.
        super.forceLoad();
    }

    @Override
    public ProjectDetailsData loadInBackground() {
        Context context = getContext();
        ProjectDetailsData data = retrieveProjectData(context);
        // The trend step gets its own provider, separate from the one the builder creates for its
        // counts.
        RawQueryProvider provider = new RawQueryProvider(context);
        retrieveTrendData(data, provider);
        return data;
    }

    public ProjectDetailsData retrieveProjectData(Context context){
        IfcDataBuilder<Object, ProjectDetailsData> builder =
                new ProjectDetailsDataBuilder(context);
        // Autoboxing turns these into a Long and two Shorts, which are the types that the
        // builder's setInput casts to.
        builder.setInput(projectId, notesLimit, flowsLimit);
        DirectorProjectData director = new DirectorProjectData(builder);
        director.construct();
        ProjectDetailsData data = builder.getDataItem();
        return data;
    }

    protected void retrieveTrendData(ProjectDetailsData data,
                                     RawQueryProvider provider) {
        IfcReportDataBuilder<Project, InfoGraphData> builder =
                new ProjectTrendDataBuilder();
        builder.setQueryProvider(provider);
        Project project = data.getProject();
        // Without a project there is nothing to report on, so visits stays unset.
        if (project != null){
            DirectorReporting director =
                    new DirectorReporting(getContext(), builder, provider);
            // The director's project must be set before constructReportData, which reads the
            // project id.
            director.project = data.getProject();
            director.constructReportData();
            InfoGraphData result = builder.getResult();
            data.setVisits(result);
        }
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public short getNotesLimit() {
        return notesLimit;
    }

    public void setNotesLimit(short notesLimit) {
        this.notesLimit = notesLimit;
    }

    public short getFlowsLimit() {
        return flowsLimit;
    }

    public void setFlowsLimit(short flowsLimit) {
        this.flowsLimit = flowsLimit;
    }

    public class DirectorProjectData {

        final IfcDataBuilder<Object, ProjectDetailsData> builder;

        public DirectorProjectData(IfcDataBuilder<Object, ProjectDetailsData> builder) {
            this.builder = builder;
        }

        /**
         * Runs the build steps in the order the builder needs: init creates the result,
         * buildObjects finds the project, and the children and stats steps depend on that project.
         */
        public void construct() {
            if (builder != null){
                builder.init();
                builder.buildObjects();
                builder.buildChildren();
                builder.buildStats();
            }
        }
    }

    public class DirectorReporting
            implements IfcDirectorDataReporting {

        final IfcReportDataBuilder<Project, InfoGraphData> builder;
        private Context context;
        private Project project;
        private RawQueryProvider queryProvider;

        public DirectorReporting(Context context,
                                 IfcReportDataBuilder<Project, InfoGraphData> builder)
        {
            // When no provider is given, a new one is created for the context.
            this(context, builder, new RawQueryProvider(context));
        }

        public DirectorReporting(Context context,
                                 IfcReportDataBuilder<Project, InfoGraphData> builder,
                                 RawQueryProvider rawQueryProvider)
        {
            this.context = context;
            this.queryProvider = rawQueryProvider;
            this.builder = builder;
        }

        @Override
        public boolean constructReportData() {
            // The report builder receives its context, params, item, settings and query provider
            // first, then loads from the store, and only after that sets the display text and type
            // information.
            if (builder != null){
                builder.setContext(context);
                builder.setParams(project.getProjectId());
                builder.setItem(project);
                builder.setReportSetting();
                builder.setQueryProvider(queryProvider);
                builder.loadDataFromStore();
                builder.setDisplayText();
                builder.setTypeInformation();
            }
            return false;
        }
    }

}
