/*
 * Shows and edits one note step: a title, a date, and an ordered list of NoteEntry items that may
 * be text, checkable text or photos. Setters fill the fields before the view exists, and
 * onActivityCreated binds them to the views. The fragment is the observer through which the list
 * adapter reports edits, additions, deletions and moves. getData writes the title, the entries as
 * JSON and the date in milliseconds into the step's data map under the step id. A new photo entry
 * is stored at once through the activity's service.
 */
package com.selmetor.engine.framework.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetor.android.photo.GalleryRequestListenerOriginal;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.Questionnaire;
import com.selmetor.engine.framework.android.R;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.ComponentSectionObserver;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A note page: a title, the date of the note and a list of entries (text, checkable text and
 * photos). The entries are stored as a JSON array under "<stepId>.notes_str".
 */
public class NoteEntryFragment extends StepFragment implements ComponentSectionObserver<NoteEntry> {

	private static final String VIEW_NAME = "Note Entry View";
	/**
	 * The path is relative to the application directory; {0} is filled with a random UUID.
	 */
	private static final String FORMAT_PHOTO_PATH = "flowpics/{0}.jpg";
	/**
	 * Used for gallery copies, whose file name already carries its extension.
	 */
	private static final String FORMAT_PHOTO_PATH_NO_EXT = "flowpics/{0}";
	/**
	 * Keeps the pending camera path across recreation while another app is in front.
	 */
	private static final String KEY_CAMERA_FILE = "note_camera_file";

	private String title;
	private Date noteDate = new Date();
	private ArrayList<NoteEntry> notes = new ArrayList<NoteEntry>();
	/**
	 * Relative path of the photo being taken. It is set just before the camera request and read
	 * back when the result arrives.
	 */
	private String cameraFile;

	private EditText titleView;
	private NoteEntryAdapter adapter;

	/**
	 * Reads the stored entries; null or unreadable text gives an empty array.
	 */
	public static NoteEntry[] parseNoteEntries(String notesStr) {
		if (TextUtils.isEmpty(notesStr)) {
			return new NoteEntry[0];
		}
		try {
			// A new ObjectMapper is made each call; the text must be a JSON array of NoteEntry
			// objects.
			return new ObjectMapper().readValue(notesStr, NoteEntry[].class);
		} catch (IOException e) {
			e.printStackTrace();
			return new NoteEntry[0];
		}
	}

	public static String getStringForEntry(ArrayList<NoteEntry> entries) {
		try {
			// If writing fails, an empty JSON array is returned, which parseNoteEntries reads back
			// as no entries.
			return new ObjectMapper().writeValueAsString(entries);
		} catch (IOException e) {
			e.printStackTrace();
			return "[]";
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera path saved in onSaveInstanceState, so a photo taken while the
		// fragment was recreated can still be matched.
		if (savedInstanceState != null) {
			cameraFile = savedInstanceState.getString(KEY_CAMERA_FILE);
		}
		SelmetorApplication application = (SelmetorApplication) getActivity().getApplication();
		// Reports this screen under VIEW_NAME through the application object.
		application.sendScreenView(VIEW_NAME);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.note_entry, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		titleView = (EditText) view.findViewById(R.id.note_entry_title);
		// Fields set before the view existed are pushed into the views here.
		titleView.setText(title);
		TextView dateView = (TextView) view.findViewById(R.id.note_entry_date);
		dateView.setText(DateFormat.getMediumDateFormat(getActivity()).format(noteDate));

		adapter = new NoteEntryAdapter(getActivity(), R.layout.note_entry_section, this);
		// The adapter gets the current list. Each observer callback below changes the list and
		// then tells the adapter to redraw.
		adapter.setData(notes);
		((ListView) view.findViewById(R.id.note_entry_list)).setAdapter(adapter);

		view.findViewById(R.id.note_entry_add_text).setOnClickListener(new AddEntryListener(NoteEntry.KEY_TXT));
		view.findViewById(R.id.note_entry_add_checked).setOnClickListener(new AddEntryListener(NoteEntry.KEY_CHECKED_TXT));
		view.findViewById(R.id.note_entry_add_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each shot gets a new random name, so photos do not overwrite each other. The
				// flowpics folder is created first so the file can be written.
				cameraFile = MessageFormat.format(FORMAT_PHOTO_PATH, UUID.randomUUID().toString());
				File file = new File(SelmetorApplication.getDir(), cameraFile);
				file.getParentFile().mkdirs();
				PhotoUtil.setUpCameraRequestListenerOrig(file, NoteEntryFragment.this).onClick(v);
			}
		});
		view.findViewById(R.id.note_entry_add_gallery).setOnClickListener(new GalleryRequestListenerOriginal(this));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed request adds nothing.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		String photoFile = null;
		if (PhotoUtil.TAKE_PICTURE == requestCode) {
			photoFile = cameraFile;
		} else if (PhotoUtil.RESULT_LOAD_IMAGE == requestCode) {
			// A gallery image is copied under a new UUID name, and the copy's own file name is put
			// back under flowpics: a copy named abc.jpg gives "flowpics/abc.jpg".
			String target = MessageFormat.format(FORMAT_PHOTO_PATH, UUID.randomUUID().toString());
			String copied = PhotoUtil.copyImageDataToDestination(target, data, getActivity());
			if (!TextUtils.isEmpty(copied)) {
				photoFile = MessageFormat.format(FORMAT_PHOTO_PATH_NO_EXT, new File(copied).getName());
			}
		}
		// photoFile stays null for other request codes or a failed copy, and an entry is added
		// only when the file is found in storage.
		if (PhotoUtil.doesImageExistInStorage(photoFile)) {
			NoteEntry entry = newEntry(NoteEntry.KEY_PHOTO);
			entry.setPhotoFile(photoFile);
			addedItem(entry);
			// The step is built again from its stored data when the activity resumes, so the new
			// entry is stored now.
			((Questionnaire) getActivity()).getService().persist();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CAMERA_FILE, cameraFile);
	}

	@Override
	public Map<String, String> getData() {
		// The base call runs first; this step's keys are then added to its dataMap.
		super.getData();
		// Before the view exists, the title given to setTitle is used as it stands.
		if (titleView != null) {
			title = titleView.getText().toString();
		}
		// With step id S the keys are "S.title", "S.notes_str" and "S.note_date". A null title is
		// stored as an empty string, and the date as milliseconds.
		dataMap.put(elementId + ".title", title == null ? "" : title);
		dataMap.put(elementId + ".notes_str", getStringForEntry(notes));
		dataMap.put(elementId + ".note_date", String.valueOf(noteDate.getTime()));
		return dataMap;
	}

	@Override
	public void setStepId(String contextualId) {
		elementId = contextualId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setNoteEntries(NoteEntry[] entries) {
		// The array is copied into a modifiable list, so entries can be added, removed and moved.
		notes = new ArrayList<NoteEntry>(Arrays.asList(entries));
	}

	public void setNoteDate(Date noteDate) {
		this.noteDate = noteDate;
	}

	private static NoteEntry newEntry(String type) {
		NoteEntry entry = new NoteEntry();
		entry.setType(type);
		// The id is the creation time in milliseconds.
		entry.setId(String.valueOf(new Date().getTime()));
		return entry;
	}

	@Override
	public void modifiedItem(NoteEntry item) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void addedItem(NoteEntry item) {
		notes.add(item);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void deletedEntry(NoteEntry item) {
		notes.remove(item);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void movedItem(int fromPosition, int toPosition) {
		List<NoteEntry> list = notes;
		// The item is removed first, then toPosition is clamped to the shortened list: moving
		// index 0 to 5 in a list of three inserts it at index 2, the end.
		NoteEntry item = list.remove(fromPosition);
		list.add(Math.min(toPosition, list.size()), item);
		adapter.notifyDataSetChanged();
	}

	private final class AddEntryListener implements View.OnClickListener {
		private final String type;

		AddEntryListener(String type) {
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			// Each click adds an empty entry of the listener's type at the end of the list.
			addedItem(newEntry(type));
		}
	}
}
