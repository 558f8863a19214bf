/*
 * Shows a note step as a preview card: its date split into day, month and year, its title, its
 * last-update text and up to ten of its entries as rows in a GridLayout. initViewHolder inflates
 * the card and stores the Activity, setupViewHolder caches the views and creates the grid's own
 * FlowUsePreviewAdapter, and assignValues reads the node data, fills the text views and rebuilds
 * the rows. Entries are parsed from a string in the node data, each wrapped in a PreviewNode over
 * a minimal IfcNode, loaded into the adapter, and inflated by updateLayout after the grid's three
 * fixed children. Bitmap clearing and restoring are passed to each row's own holder.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoteEntryPreviewHolder extends PreviewHolder {
	private TextView dayTextView;
	private TextView monthTextView;
	private TextView yearTextView;
	private TextView noteNameView;
	private GridLayout gridView;
	private FlowUsePreviewAdapter adapter;

	@Override
	public void setupViewHolder(View convertView, PreviewNode item) {
		dayTextView = (TextView) convertView.findViewById(R.id.startDateDay);
		monthTextView = (TextView) convertView.findViewById(R.id.startDateMonth);
		yearTextView = (TextView) convertView.findViewById(R.id.startDateYear);
		gridView = (GridLayout) convertView.findViewById(R.id.note_entry_review_grid);
		noteNameView = (TextView) convertView.findViewById(R.id.note_entry_name);
		lastUpdateView = (TextView) convertView.findViewById(R.id.note_entry_updated);
		// This adapter serves the grid alone; assignValues reaches it as this.adapter, apart from
		// the adapter parameter it receives.
		adapter = new FlowUsePreviewAdapter(convertView.getContext(), R.id.note_entry_review_grid);
	}

	@Override
	public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode item, Context flowContext, View convertView) {
		NoteEntryStep element = (NoteEntryStep) item.getElement();
		final String contextId = flowContext.getResolvedKey(item.getElement().getId());
		Map<String, String> data = item.getNode().getNodeData().getData();
		String notesKey = NoteEntryFragmentBuilder.getNotesKey(contextId, "note_date");
		String noteDateStr = data.get(notesKey);
		// With no note_date the current date is formatted but the day, month and year texts are
		// blanked, so Long.decode is only called on a stored value.
		boolean showBlankDate = (noteDateStr == null);
		// The stored value is epoch milliseconds read by Long.decode, which also accepts hex such
		// as 0x10 for 16; a non-numeric value throws NumberFormatException.
		Date noteDate = (showBlankDate) ? new Date() : new Date(Long.decode(noteDateStr));
		CharSequence yearStr = DateFormat.format("yyyy", noteDate);
		CharSequence monthStr = DateFormat.format("MMM", noteDate);
		CharSequence dayStr = DateFormat.format("dd", noteDate);
		dayTextView.setText(showBlankDate ? "  " : dayStr);
		monthTextView.setText(showBlankDate ? "" : monthStr);
		yearTextView.setText(showBlankDate ? "" : yearStr);
		notesKey = NoteEntryFragmentBuilder.getNotesKey(contextId, "title");
		String name = data.get(notesKey);
		setTextView(noteNameView, name);
		// The last-update text goes into the inherited lastUpdateView that setupViewHolder looked
		// up.
		ViewHolder.setDateText(flowContext,element, lastUpdateView, data);

		// The entries key is built from the contextual id, whereas the date and title keys above
		// use the resolved key.
		String contextualId = flowContext.getContextualId(element);
		String key = NoteEntryFragmentBuilder.getNotesKey(contextualId, "notes_str");
		String ignoredFilepath = data.get(key);
		// NoteEntryFragment.parseNoteEntries turns the string stored under notes_str into entries,
		// and notes.length sizes the list exactly.
		NoteEntry[] notes = NoteEntryFragment.parseNoteEntries(ignoredFilepath);
		List<PreviewNode> nodes = new ArrayList<PreviewNode>(notes.length);
		for (NoteEntry entry : notes) {
			contextualId = flowContext.getContextualId(entry);
			// Each entry gets a node carrying only its id and type, and a PreviewNode keyed by
			// that entry's own contextual id.
			IfcNode node = getNode(entry.getId(), entry.getType());
			PreviewNode n = new PreviewNode(node, entry, contextualId);
			nodes.add(n);
		}
		this.adapter.setFlowContext(flowContext);
		// Clearing before addAll makes the adapter hold only this item's entries when the holder
		// is reused.
		this.adapter.clear();
		this.adapter.addAll(nodes);
		// Children 0 to 2 are fixed; anything beyond them came from an earlier bind, e.g. 8
		// children means 5 old rows and removeViews(3, 5).
		int nViews = gridView.getChildCount();
		if (nViews > 3) {
			// To prevent growth in the number of views, remove any added
			gridView.removeViews(3, nViews - 3);
		}
		updateLayout();
	}


	@Override
	public View initViewHolder(PreviewNode item, LayoutInflater inflater, ViewGroup parent) {
		activity = (Activity) inflater.getContext();
		return inflater.inflate(R.layout.note_entry_preview2, parent, false);
	}

	@Override
	public void updateImage() {
	}

	/**
	 * Only appends: it inserts min(10, adapter count) rows at index 3 onward in entry order, each
	 * freshly inflated since convertView is null, so earlier rows must be removed first, as
	 * assignValues does. With 12 entries, rows 0 to 9 land at grid indices 3 to 12.
	 */
	public void updateLayout() {
		final int firstImage = 3;
		final int maxItems = 10; // Restrict items
		if (adapter != null) {
			final int nChildren = Math.min(maxItems, adapter.getCount());
			for (int curIdx = 0; curIdx < nChildren; curIdx++) {
				// Start with three fixed views (so offset is 3)
				final int configuredIdx = curIdx + firstImage;
				View child = adapter.getView(curIdx, null, gridView);
				// Each row takes one grid row, spans four columns and fills the width.
				GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
				params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 4);
				params.width = GridLayout.LayoutParams.MATCH_PARENT;
				gridView.addView(child, configuredIdx, params);
			}
		}
	}

	@Override
	public Class<?> getStepClass() {
		return NoteEntryStep.class;
	}

	/**
	 * Each row view carries its holder as the view tag; rows whose tag is an IfcImageViewHolder
	 * release their bitmaps through it, and others are skipped.
	 */
	@Override
	public void clearLargeBitmaps(View view) {
		int nViews = gridView.getChildCount();
		for (int i = 3; i < nViews; i++) {
			// The ones from indices 0, 1 and 2 were pre-existing and should be skipped
			View refresherView = gridView.getChildAt(i);
			Object tag = refresherView.getTag();
			if (tag instanceof IfcImageViewHolder) {
				IfcImageViewHolder refresherHolder = (IfcImageViewHolder) tag;
				refresherHolder.clearLargeBitmaps(refresherView);
			}
		}
	}

	/**
	 * Mirrors clearLargeBitmaps, asking each row's holder to reload what it dropped.
	 */
	@Override
	public void restoreLargeBitmaps(View view) {
		int nViews = gridView.getChildCount();
		for (int i = 3; i < nViews; i++) {
			// The ones from indices 0, 1 and 2 were pre-existing and should be skipped
			View refresherView = gridView.getChildAt(i);
			Object tag = refresherView.getTag();
			if (tag instanceof IfcImageViewHolder) {
				IfcImageViewHolder refresherHolder = (IfcImageViewHolder) tag;
				refresherHolder.restoreLargeBitmaps(refresherView);
			}
		}
	}

	/**
	 * As we are not getting a list of nodes from a graph, instead composing on-the-fly and so no concept of a node as such,
	 * we have our own fake node implementation to pass on our structure here.
	 */
	private IfcNode getNode(final String nodeId, final String nodeType) {
		// Only the id and type are kept; setParent and setNodeData do nothing, and parent, data,
		// children and child lookups all return null.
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

}
