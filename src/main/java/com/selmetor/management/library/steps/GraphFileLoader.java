/*
 * Loads the graph for the adapter's current file name on a background thread. It returns the
 * cached object when there is one; otherwise it loads the graph from the adapter's base path with
 * its template, sets the flow id, and caches it with the project and work ids.
 */
package com.selmetor.management.library.steps;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.selmetor.engine.framework.android.provider.GraphFlowLoader;
import com.selmetor.engine.framework.api.graph.Graph;

public class GraphFileLoader extends AsyncTaskLoader<GraphFileObject> {
	
	private final GraphFileCacheAdapter adapter;

	public GraphFileLoader(Context context,
			GraphFileCacheAdapter adapter) {
		super(context);
		this.adapter = adapter;
	}

	@Override
	public GraphFileObject loadInBackground() {
		GraphFileObject graphFileObject = GraphFileCacheAdapter.fileMap
				.get(adapter.filename);
		if (null == graphFileObject) {
			GraphFlowLoader loader = new GraphFlowLoader(getContext());
				loader.setTemplateName(adapter.getTemplate());
			Graph graph = loader.load(adapter.basePath, adapter.filename);
			// The flow id is "flow" plus the work id with its dashes removed; work id "a-b-c"
			// gives "flowabc".
			String workId = adapter.workId.replace(GraphFileCacheAdapter.DASH, GraphFileCacheAdapter.EMPTY);
			workId = GraphFileCacheAdapter.FLOW + workId;
			graph.getFlow().setId(workId);
			// Looked up again after adding because addItemToCache builds the cache object itself;
			// project and work ids are then copied from the adapter fields.
			adapter.addItemToCache(adapter.filename, graph);
			graphFileObject = GraphFileCacheAdapter.fileMap
					.get(adapter.filename);
			graphFileObject.setProjectId(adapter.projectId);
			graphFileObject.setWorkId(adapter.workId);
		}
		return graphFileObject;
	}

}
