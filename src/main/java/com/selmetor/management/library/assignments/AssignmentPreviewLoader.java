/*
 * Background loader that builds a read-only preview of an assignment's flow progress. It loads the
 * assignment by server id, then runs a raw SQL query for the flow instance ids linked to that
 * assignment's work and person. For each instance, in turn, it points the shared persistence
 * adapter at that instance, rebuilds the graph from the flow file, and walks back from the latest
 * node, turning each step into PreviewNode entries. Form steps and note steps also add their
 * components or note entries. The graph and iterator fields are overwritten by each instance.
 */
package com.selmetor.management.library.assignments;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.android.model.NoteEntryStep;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.provider.FlowPersistenceAdapter;
import com.selmetor.engine.framework.android.provider.FlowPersistenceImpl;
import com.selmetor.engine.framework.android.ui.NoteEntry;
import com.selmetor.engine.framework.api.IfcIterator;
import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.construct.GraphBuilder;
import com.selmetor.engine.framework.api.construct.GraphDirector;
import com.selmetor.engine.framework.api.graph.EdgeData;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Edge;
import com.selmetor.engine.framework.api.model.Element;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.content.RawQueryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class AssignmentPreviewLoader extends AsyncTaskLoader<AssignmentPreviewData> {

	private static final String TAG = AssignmentPreviewLoader.class.getCanonicalName();
	/**
	 * One adapter serves every instance: its flow and instance ids are reset right before each
	 * graph build, so builds must run one after another.
	 */
	private FlowPersistenceAdapter adapter;
	private String flowId = "";
	private String assignmentId = "";
	private String flowpath = "";

	protected Graph graph;
	protected IfcIterator iterator;

	/**
	 * Stays null until setFlowType is called; shouldWeLoop calls equals on it, so it must be set
	 * before any instance with a flow context is built.
	 */
	private String flowType;

	/**
	 * Used for the single-assignment lookup in load; its where clause is replaced on each call.
	 */
	AssignmentLoader assignmentLoader;

	/**
	 * Logged when the flow file cannot be found.
	 */
	private final static String ERROR_NOT_FOUND = "File was not found while loading assignemnt data.";

	/**
	 * Constructor, sets up the environment.
	 * @param context
	 */
	public AssignmentPreviewLoader(Context context) {
		super(context);
		ContentResolver resolver = context.getContentResolver();
		adapter = new FlowPersistenceAdapter();
		adapter.setContentResolver(resolver);

		assignmentLoader = new AssignmentLoader(context);
	}

	@Override
	public AssignmentPreviewData loadInBackground() {
		AssignmentPreviewData data = load();
		return data;
	}

	/**
	 * setInstanceId, setFlowId, setFlowpath and setFlowType must be called first; the id set
	 * through setAssignmentId is used as the assignment server id.
	 */
	public AssignmentPreviewData load () {

		// The id from setAssignmentId is matched against assignments_serverid.
		String where = BaseCursorUtil.getWhereEqualToString("assignments_serverid", assignmentId);
		assignmentLoader.setWhere(where);
		// The base loader is called directly rather than through the loader framework, so this
		// lookup runs on whichever thread runs load.
		Assignment assignment = assignmentLoader.loadInBackground();

		AssignmentPreviewData data = new AssignmentPreviewData();
		data.setAssignment(assignment);

		ArrayList<PreviewNode> list = getPreviewNodes(data);
		data.setNode(list);

		return data;
	}

	private ArrayList<PreviewNode> getPreviewNodes(AssignmentPreviewData data) {

		Assignment assignment = data.getAssignment();
		// Instances are found through the assignment's work id and person id, not through the
		// assignment id itself.
		String query = getQueryForInstancesAvailable(assignment.getWorkId(), assignment.getPersonId());
		RawQueryProvider queryProvider = new RawQueryProvider(getContext());

		Cursor cursor = queryProvider.runRawQuery(query);
		String[] instanceIds = getInstanceIds(cursor);

		ArrayList<PreviewNode> list = new ArrayList<PreviewNode>();
		FlowPersistenceImpl.getInstance();
		// Every instance adds to the same list in place, so nodes from all instances end up
		// together.
		for (String instanceId : instanceIds) {
			getNodesForInstanceId(data, instanceId, list);
		}
		// Closed only after every instance is processed; the ids were already copied out of the
		// cursor.
		cursor.close();
		return list;
	}

	private String[] getInstanceIds(Cursor cursor) {

		// Reads column 0 (case_id) of each row into an array sized by the cursor count. An empty
		// cursor gives a zero-length array, so no instance is processed.
		int count = cursor.getCount();
		String[] ids = new String[count];

		boolean hasRows = cursor.moveToFirst();
		if (hasRows) {
			int i = 0;
			do {
				ids[i] = cursor.getString(0);
				i++;

			} while (cursor.moveToNext());
		}

		return ids;
	}

	protected String getQueryForInstancesAvailable(String workId, String personId) {
		// Keeps instances whose work has the given server id, whose assignment has the given
		// person, and whose work status is none of the three deletion states. MessageFormat turns
		// each doubled quote into one literal quote, so with workId w1 and personId p1 the filter
		// reads w.work_serverId='w1' AND a.personid='p1' AND w.work_status NOT IN
		// ('marked_for_deletion', 'just_delete', 'delete'). Only the first selected column is read
		// later.
		String queryFormat = "SELECT fi.{0}, a.{1} FROM {2} fi LEFT OUTER JOIN {3} w ON fi.{4}=w.{5} " +
				"LEFT OUTER JOIN {6} a ON fi.{7}=a.{8} " +
				"WHERE w.{9}=''{10}'' AND a.{11}=''{12}'' AND w.{13} NOT IN (''{14}'', ''{15}'', ''{16}'') ";
		String query = MessageFormat.format(
				queryFormat,
				// select
				"case_id",
				"personid",
				// from
				"flowinstance",
				"work",
				// join1
				"quex_id",
				"work_serverId",
				// join2
				"assignments",
				"assignment_id",
				"assignments_serverid",
				// where
				"work_serverId",
				escapeSql(workId),
				"personid",
				escapeSql(personId),
				"work_status",
				"marked_for_deletion",
				"just_delete",
				"delete"
		);

		return query;
	}

	/**
	 * Doubles single quotes so the value can sit inside a quoted SQL literal.
	 */
	private static String escapeSql(String value) {
		// For example, O'Neil becomes O''Neil. A null value stays null, and MessageFormat then
		// writes it as the text null inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}

	private ArrayList<PreviewNode> getNodesForInstanceId(AssignmentPreviewData data, String instanceId, ArrayList<PreviewNode> list) {

		// The shared adapter is switched to this instance before it is handed to the builder.
		adapter.setFlowId(flowId);
		adapter.setInstanceId(instanceId);
		// Every instance opens the same flow file; only the persisted instance data differs.
		File file = new File(SelmetorApplication.getDir(), flowpath);
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, ERROR_NOT_FOUND, e);
			// Only the local reference is nulled. The caller ignores the return value, so its list
			// keeps its earlier entries and this instance adds nothing.
			list = null;
			return list;
		}

		GraphBuilder gb = new GraphBuilder();
		gb.setSource(inputStream);
		gb.setPersistAdapter(adapter);
		GraphDirector<Graph> director = new GraphDirector<Graph>(gb);
		// If construction fails, nothing is added for this instance.
		boolean isBuilt = director.construct();
		if (isBuilt) {
			graph = gb.getResult();
			com.selmetor.engine.framework.api.Context context = null;
			// When the flow context is empty, nothing is previewed and data's context is left
			// untouched.
			if (!graph.getContext().isFlowContextEmpty()) {
				// handle the flow loop here if it needs done..
				if (shouldWeLoop(flowType)) {
					graph.loopGraph();
				}

				iterator = graph.getIterator();
				IfcNode currentNode = iterator.getCurrentNode();

				// The walk starts at the latest node reachable from the current one and then moves
				// backwards with previous(), so steps are met newest first.
				IfcNode latestNode = iterator.getLatestNode(currentNode);
				iterator.setCurrentNode(latestNode);

				context = graph.getContext();
				// Each instance overwrites this, so data ends up holding the context of the last
				// instance that had one.
				data.setContext(context);

				Edge edge = iterator.getCurrentEdge();
				if (edge != null) {
					boolean goAgain;
					do {
						Step step = iterator.getCurrentStep();
						String contextualId = context.getContextualId(step);
						currentNode = iterator.getCurrentNode();
						PreviewNode previewNode = new PreviewNode(currentNode, step, contextualId);
						// Because the walk runs newest to oldest, non-notes flows insert at index
						// 0 and the list ends oldest first, while notes flows append and stay
						// newest first. Example: if step A was answered before step B, the walk
						// meets B and then A, giving [A, B] for other flows and [B, A] for notes.
						if (hasChildren(previewNode)) {
							ArrayList<PreviewNode> nodes = handleChildren(previewNode, context);
							// The parent goes first so the block keeps the order of the step
							// followed by its children in either mode.
							nodes.add(0, previewNode);
							if ("notes".equals(flowType)) {
								list.addAll(nodes);
							} else {
								list.addAll(0, nodes);
							}
						} else {
							if ("notes".equals(flowType)) {
								list.add(previewNode);
							} else {
								list.add(0, previewNode);
							}
						}
						// Continues only if previous() moved. Because of &&, safeToIterate is
						// checked after the move and only then.
						goAgain = iterator.previous() && safeToIterate(graph) ? true : false;
					} while (goAgain);
				}
			}
		}
		return list;
	}

	/**
	 * Checks, in order, for a current node, a current edge, that node's parent, the parent's node
	 * data, and a graph edge with the parent's id. Any missing link gives false and ends the walk.
	 * It reads the iterator field, not a parameter.
	 */
	private boolean safeToIterate(Graph graph) {
		boolean safe = false;
		IfcNode node = iterator.getCurrentNode();
		if (node != null) {
			Edge edge = iterator.getCurrentEdge();
			if (edge != null) {
				node = node.getParent();
				if (node != null) {
					EdgeData nodeData = node.getNodeData();
					if (nodeData != null) {
						String id = nodeData.getId();
						edge = graph.getEdge(id);
						if (edge != null) {
							safe = true;
						}
					}
				}

			}
		}
		return safe;
	}

	/**
	 * Builds a lightweight node for a form component or note entry. Only the tree node id and type
	 * are kept. Parent, children, child lookup and node data return null, and setParent and
	 * setNodeData are ignored.
	 */
	private IfcNode getNode(final String nodeId, final String nodeType) {

		IfcNode node = new IfcNode() {
			String treeNodeId = nodeId;
			String type = nodeType;
			@Override
			public void setTreeNodeId(String treeNodeId) {
				this.treeNodeId = treeNodeId;
			}

			@Override
			public void setParent(IfcNode parent) {}

			@Override
			public void setNodeType(String nodeType) {
				type = nodeType;
			}

			@Override
			public void setNodeData(EdgeData nodeData) {}

			@Override
			public String getTreeNodeId() {
				return treeNodeId;
			}

			@Override
			public Set<IfcNode> getChildren() {
				return null;
			}

			@Override
			public IfcNode getChild(String nodeId) {
				return null;
			}

			@Override
			public IfcNode getParent() {
				return null;
			}

			@Override
			public String getNodeType() {
				return type;
			}

			@Override
			public EdgeData getNodeData() {
				return null;
			}
		};
		return node;
	}

	/**
	 * Takes the saved key-value data from the step's node and dispatches on the element's runtime
	 * type.
	 */
	private ArrayList<PreviewNode> handleChildren(PreviewNode previewNode, com.selmetor.engine.framework.api.Context context) {
		Element step = previewNode.getElement();
		IfcNode node = previewNode.getNode();
		EdgeData nodeData = node.getNodeData();
		Map<String, String> map = nodeData.getData();
		ArrayList<PreviewNode> nodes;
		if (step instanceof FormStep) {
			nodes = getChildrenNodesForm(context, (FormStep)step, map);
		} else if (step instanceof NoteEntryStep) {
			nodes = getChildrenNodesNotes(context, (NoteEntryStep)step, map);
		} else {
			nodes = getChildrenNodes(context, step, map);
		}
		return nodes;
	}

	/**
	 * Fallback for other element types: always a new empty list.
	 */
	public ArrayList<PreviewNode> getChildrenNodes(com.selmetor.engine.framework.api.Context context, Element step, Map<String, String> map) {
		return new ArrayList<PreviewNode>(0);
	}

	/**
	 * Builds one PreviewNode per component, each tagged with the form step's contextual id rather
	 * than its own. Before it is listed, each component is given the step's saved data map and the
	 * step as its parent.
	 */
	public ArrayList<PreviewNode> getChildrenNodesForm(com.selmetor.engine.framework.api.Context context, FormStep step, Map<String, String> map) {

		ArrayList<PreviewNode> previewNodes = new ArrayList<PreviewNode>(0);
		ArrayList<FormComponent> components = step.getComponents();
		for (FormComponent component : components) {
			String contextualId = context.getContextualId(step);
			IfcNode entryNode = getNode(component.getId(), component.getType());
			PreviewNode previewNode = new PreviewNode(entryNode, component, contextualId);
			component.setData(map);
			component.setParent(step);
			previewNodes.add(previewNode);
		}
		return previewNodes;
	}

	/**
	 * Note entries are stored as a JSON array string under the step's contextual id plus
	 * .notes_str; a contextual id of s3 would read s3.notes_str. A missing key, or any parse,
	 * mapping or IO failure, gives an empty list. Unlike form components, each entry gets its own
	 * contextual id.
	 */
	public ArrayList<PreviewNode> getChildrenNodesNotes(com.selmetor.engine.framework.api.Context context, NoteEntryStep step, Map<String, String> map) {
		String cid = context.getContextualId(step);
		ArrayList<PreviewNode> previewNodes = new ArrayList<PreviewNode>(0);
		String notesString = map.get(cid + ".notes_str");
		if (notesString == null) {
			return previewNodes;
		}
		ObjectMapper objectMapper = new ObjectMapper();
		NoteEntry[] noteEntries;
		try {
			noteEntries = objectMapper.readValue(notesString, NoteEntry[].class);
		} catch (JsonParseException e) {
			e.printStackTrace();
			return previewNodes;
		} catch (JsonMappingException e) {
			e.printStackTrace();
			return previewNodes;
		} catch (IOException e) {
			e.printStackTrace();
			return previewNodes;
		}
		previewNodes = new ArrayList<PreviewNode>(noteEntries.length);
		for (NoteEntry noteEntry : noteEntries) {
			String contextualId = context.getContextualId(noteEntry);
			IfcNode entryNode = getNode(noteEntry.getId(), noteEntry.getType());
			PreviewNode previewNode = new PreviewNode(entryNode, noteEntry, contextualId);
			previewNodes.add(previewNode);
		}
		return previewNodes;
	}

	/**
	 * Compares exact classes, so subclasses of NoteEntryStep or FormStep are treated as having no
	 * children. The element must be a Step, or the cast throws.
	 */
	private boolean hasChildren(PreviewNode previewNode) {
		Step step = (Step) previewNode.getElement();
		Class<? extends Object> cls = step.getClass();
		boolean hasChildren;
		if (NoteEntryStep.class.equals(cls) || FormStep.class.equals(cls)) {
			hasChildren = true;
		} else { // send back false
			hasChildren = false;
		}
		return hasChildren;
	}

	/**
	 * @return the flowId
	 */
	public String getFlowId() {
		return flowId;
	}

	/**
	 * @param flowId the flowId to set
	 */
	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	/**
	 * @return the assignmentId
	 */
	public String getAssignmentId() {
		return assignmentId;
	}

	/**
	 * @param assignmentId the assignmentId to set
	 */
	public void setAssignmentId(String assignmentId) {
		// This value is matched against assignments_serverid in load.
		this.assignmentId = assignmentId;
	}

	/**
	 * @return the flowpath
	 */
	public String getFlowpath() {
		return flowpath;
	}

	/**
	 * @param flowpath the flowpath to set
	 */
	public void setFlowpath(String flowpath) {
		this.flowpath = flowpath;
	}

	/**
	 * Call this before calling load().
	 * @param type of flow.
	 */
	public void setFlowType(String type) {
		flowType = type;
	}

	/**
	 * Journal and notes flows are looped before the walk; any other type is not.
	 */
	private boolean shouldWeLoop(String flowType) {
		return flowType.equals("journal")  || flowType.equals("notes");
	}
}
