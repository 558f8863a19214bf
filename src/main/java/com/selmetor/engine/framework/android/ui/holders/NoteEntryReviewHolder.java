/*
 * Shows a note step in review form: its date, title and a last-exit interval text, followed by its
 * entries as rows in a GridLayout inside a scroll view. setupViewHolder caches the views and
 * builds a FlowUsePreviewAdapter plus a NoteReviewGridMapVertical that links the adapter, the grid
 * and the scroll view. It must run before assignValues, which relies on both. assignValues reads
 * the node data, parses the entries string into PreviewNodes over minimal IfcNodes, reloads the
 * adapter and asks the grid map to lay out the rows. Bitmap handling is left to the grid map.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.selmetor.android.photo.IfcPhotoDecorator;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.builder.NoteEntryFragmentBuilder;
import com.selmetor.engine.framework.android.model.NoteEntryStep;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUsePreviewAdapter;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.android.ui.NoteEntry;
import com.selmetor.engine.framework.android.ui.NoteEntryFragment;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.graph.EdgeData;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.TimeInterval;
import com.selmetor.views.VerticalObservableScrollView;
import com.selmetor.views.VerticalScrollableViewMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoteEntryReviewHolder implements IfcImageViewHolder {
	private TextView dayTextView;
	private TextView monthTextView;
	private TextView yearTextView;
	private TextView noteNameView;
	private TextView noteLastUpdate;
	private GridLayout gridView;
	private FlowUsePreviewAdapter adapter;
	/**
	 * Links adapter, gridView and scrollView; its rows start after the grid's three fixed
	 * children.
	 */
	private NoteReviewGridMapVertical gridMap;
	private VerticalObservableScrollView scrollView;

	@Override
	public View initViewHolder(PreviewNode item, LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.note_entry_review, parent, false);
	}

	@Override
	public void setupViewHolder(View convertView, PreviewNode item) {
		dayTextView = (TextView) convertView.findViewById(R.id.startDateDay);
		monthTextView = (TextView) convertView.findViewById(R.id.startDateMonth);
		yearTextView = (TextView) convertView.findViewById(R.id.startDateYear);
		noteNameView = (TextView) convertView.findViewById(R.id.note_entry_name);
		noteLastUpdate = (TextView) convertView.findViewById(R.id.note_entry_updated);
		gridView = (GridLayout) convertView.findViewById(R.id.note_entry_review_grid);
		scrollView = (VerticalObservableScrollView) convertView.findViewById(R.id.note_entry_scroll);
		adapter = new FlowUsePreviewAdapter(convertView.getContext(), R.id.note_entry_grid);
		gridMap = new NoteReviewGridMapVertical(scrollView, gridView);
		gridMap.setAdapter(adapter);
		// The cast is needed because an int literal does not narrow to a short argument on its
		// own.
		gridMap.setDataEndIndex((short) 10);
	}

	@Override
	public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode item, Context flowContext, View convertView) {
		NoteEntryStep element = (NoteEntryStep) item.getElement();
		final String contextId = flowContext.getResolvedKey(element.getId());
		Map<String, String> data = item.getNode().getNodeData().getData();
		String notesKey = NoteEntryFragmentBuilder.getNotesKey(contextId, "note_date");
		String noteDateStr = data.get(notesKey);
		// With no note_date the current date is formatted but the texts are blanked, so
		// Long.decode only sees a stored value; that value is epoch milliseconds, and a
		// non-numeric one throws NumberFormatException.
		boolean showBlankDate = (noteDateStr == null);
		Date noteDate = (showBlankDate) ? new Date() : new Date(Long.decode(noteDateStr));
		CharSequence yearStr = DateFormat.format("yyyy", noteDate);
		CharSequence monthStr = DateFormat.format("MMM", noteDate);
		CharSequence dayStr = DateFormat.format("dd", noteDate);
		dayTextView.setText(showBlankDate ? "  " : dayStr);
		monthTextView.setText(showBlankDate ? "" : monthStr);
		yearTextView.setText(showBlankDate ? "" : yearStr);
		notesKey = NoteEntryFragmentBuilder.getNotesKey(contextId, "title");
		String name = data.get(notesKey);
		// The title is set directly here, so a missing title leaves the view with no text.
		noteNameView.setText(name);

		notesKey = NoteEntryFragmentBuilder.getNotesKey(contextId, "last_ext");
		String longStr = data.get(notesKey);
		// last_ext is also epoch milliseconds; when absent, a null Date is passed on to
		// TimeInterval.getTimeInterval along with the lastvisitOn string.
		Date lastExit = (longStr == null) ? null : new Date(Long.decode(longStr));
		noteLastUpdate.setText(TimeInterval.getTimeInterval(SelmetorApplication.getContext(), R.string.lastvisitOn, lastExit));
		
		// The entries key uses the contextual id, unlike the resolved key used for date, title and
		// last_ext.
		String contextualId = flowContext.getContextualId(element);
		String key = NoteEntryFragmentBuilder.getNotesKey(contextualId, "notes_str");
		String ignoredFilepath = data.get(key);
		NoteEntry[] notes = NoteEntryFragment.parseNoteEntries(ignoredFilepath);
		List<PreviewNode> nodes = new ArrayList<PreviewNode>(notes.length);
		// Each parsed entry becomes a PreviewNode over a node holding only its id and type, keyed
		// by the entry's own contextual id.
		for (NoteEntry entry : notes) {
			contextualId = flowContext.getContextualId(entry);
			IfcNode node = getNode(entry.getId(), entry.getType());
			PreviewNode n = new PreviewNode(node, entry, contextualId);
			nodes.add(n);
		}
		this.adapter.setFlowContext(flowContext);
		// Clearing before addAll means a reused holder shows only this step's entries;
		// gridMap.updateLayout then builds the rows from the adapter instead of this method adding
		// views itself.
		this.adapter.clear();
		this.adapter.addAll(nodes);
		gridMap.updateLayout();
	}

	@Override
	public IfcPhotoDecorator getPhotoDecorator() {
		return null;
	}

	/**
	 * Reuse requires the element class to be exactly NoteEntryStep; any other class, subclasses
	 * included, forces a fresh row.
	 */
	@Override
	public boolean needsInitialization(View convertView, PreviewNode item) {
		// Null convertView always triggers initialization
		if (convertView == null) {
			return true;
		}

		// And reinitialize if we laid this out with the wrong class
		if (!item.getElement().getClass().equals(NoteEntryStep.class)) {
			return true;
		}

		return false;
	}

	/**
	 * Releasing row views is left to gridMap rather than done by walking the grid's children.
	 */
	@Override
	public void clearLargeBitmaps(View view) {
		gridMap.requestViewRelease();
	}

	@Override
	public void restoreLargeBitmaps(View view) {
		gridMap.requestViewRelease();
	}

	/**
	 * As we are not getting a list of nodes from a graph, instead composing on-the-fly and so no concept of a node as such,
	 * we have our own fake node implementation to pass on our structure here.
	 */
	private IfcNode getNode(final String nodeId, final String nodeType) {
		// Keeps only id and type; parent, data, children and child lookups return null, and the
		// parent and data setters do nothing.
		IfcNode node = new IfcNode() {
			String treeNodeId = nodeId;
			String type = nodeType;

			@Override
			public void setTreeNodeId(String id) {
				treeNodeId = id;
			}

			@Override
			public void setParent(IfcNode parent) {
			}

			@Override
			public void setNodeType(String type) {
				this.type = type;
			}

			@Override
			public String getNodeType() {
				return type;
			}

			@Override
			public void setNodeData(EdgeData data) {
			}

			@Override
			public String getTreeNodeId() {
				return treeNodeId;
			}

			@Override
			public IfcNode getParent() {
				return null;
			}

			@Override
			public EdgeData getNodeData() {
				return null;
			}

			@Override
			public Set<IfcNode> getChildren() {
				return null;
			}

			@Override
			public IfcNode getChild(String arg0) {
				return null;
			}
		};
		return node;
	}
	
	/**
	 * Supplies the layout params for the rows that VerticalScrollableViewMap adds to the grid; the
	 * constructor sets the base class's insertAtStart and dataStartIndex fields.
	 */
	private class NoteReviewGridMapVertical extends VerticalScrollableViewMap<String> {
		public NoteReviewGridMapVertical(VerticalObservableScrollView scrollView, GridLayout layout) {
			super(scrollView, layout);
			insertAtStart = false;
			// The first three grid children are fixed views
			dataStartIndex=3;
		}

		/**
		 * Every row gets the same params whatever its index or view: one grid row, four columns
		 * and full width, matching NoteEntryPreviewHolder.updateLayout.
		 */
		@Override
		@NonNull
		public android.widget.GridLayout.LayoutParams getLayoutParams(int configuredIdx, View newConvertView) {
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
			params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 4);
			params.width = GridLayout.LayoutParams.MATCH_PARENT;
			return params;
		}

		
	}

	

}
