/*
 * Edits the components of one form step in a scrollable grid. It reads the FormStep with the
 * current itemId from the graph, hands its component list to a FormEditComponentAdapter and
 * renders it through a scrollable view map. Buttons add label, text-input or checkbox components,
 * each given the next 'c' number as its id. The add, delete and move callbacks change the step's
 * list directly and then ask for a delayed redraw. Camera and gallery photos are copied into the
 * app's flowpics folder in onActivityResult, recorded in the shared galleryReq, and turned into an
 * image component on the next onResume, with the matching FileObject sync record updated.
 */
package com.selmetor.engine.framework.android.editors;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.selmetor.android.photo.CameraRequestListener;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.CheckboxFormComponent;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.android.model.ImageFormComponent;
import com.selmetor.engine.framework.android.model.LabelFormComponent;
import com.selmetor.engine.framework.android.model.TextInputFormComponent;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.content.ComponentSectionObserver;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.util.DelayedFunctionCaller;
import com.selmetor.views.VerticalObservableScrollView;
import com.selmetor.views.VerticalScrollableViewMap;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Implements ComponentSectionObserver so component rows can report added, modified, deleted and
 * moved items back to this fragment.
 */
public class FormStepEdit extends StepEditFragment implements
		ComponentSectionObserver<FormComponent> {

	private VerticalObservableScrollView scrollView;

	private GridLayout grid;

	private View cameraButton;

	private View galleryButton;

	private View addButton;

	/**
	 * Starts true, so the first tap on the add button hides the drawer buttons; expandDrawer flips
	 * it on each tap.
	 */
	private boolean expanded = true;

	private View addLabelButton;

	private View addTextInputButton;

	private View addCheckboxButton;

	/**
	 * Component ids are built as PREFIX followed by a number, e.g. 'c' and 3 give 'c3';
	 * getNewComponentID parses ids back in this form.
	 */
	private static final String FORMAT_COMPONTID = "{0}{1}";

	private static final String PREFIX = "c";

	/**
	 * Binds the grid to the component adapter; rows get no click listener, and onPreUpdateGrid
	 * returns false while the adapter holds no components.
	 */
	public class FormStepEditVerticalScrollableMap extends
			VerticalScrollableViewMap<String> {

		public FormStepEditVerticalScrollableMap(
				VerticalObservableScrollView scrollView, GridLayout grid) {
			super(scrollView, grid);
		}

		@Override
		public View.OnClickListener getOnClickListener(View view, String id) {
			return null;
		}

		@Override
		public boolean onPreUpdateGrid() {
			// doGridChecks returns the adapter's item count, so an empty step yields false.
			if (doGridChecks() == 0)
				return false;
			return true;
		}

	}

	/**
	 * E.g. 'abc' becomes 'flowpics/abc.jpg', a path relative to the app directory.
	 */
	private static String getFormattedFileName(String filename) {
		return MessageFormat.format("flowpics/{0}.jpg", filename);
	}

	/**
	 * Delegates to PhotoUtil with the current tempPhotoPath and the 'flowpics/{0}' template; when
	 * this returns true, setupCameraListener assigns a new random name.
	 */
	private boolean needsNewPhotoFileName() {
		return PhotoUtil.needsNewPhotoFileName(tempPhotoPath,
				"flowpics/{0}");
	}

	/**
	 * Tracks a pending photo: state is 'requested' while the gallery picker is open and 'updated'
	 * once a copied file's relative path is stored; onResume resets both to empty after adding the
	 * image component.
	 */
	public static class PickGalleryItem {
		private String galleryPath = "";
		private String state = "";

		public String getGalleryPath() {
			return galleryPath;
		}

		public void setGalleryPath(String galleryPath) {
			this.galleryPath = galleryPath;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

	}

	/**
	 * Static, so every instance of this fragment shares one pending request across the picker or
	 * camera round trip.
	 */
	private static PickGalleryItem galleryReq = new PickGalleryItem();

	private CameraRequestListener cameraRequestListener;

	/**
	 * Relative path such as 'flowpics/<uuid>.jpg'; only its file name is used for the camera's
	 * temporary file in external storage.
	 */
	private String tempPhotoPath = "";

	private FormEditComponentAdapter componentAdapter;
	FormStepEditVerticalScrollableMap viewMap;

	/**
	 * True only when no pick is marked 'requested', a path is stored, PhotoUtil's check against
	 * the pattern flowpics/<letters, digits, hyphens>.<jpg, png, gif, bmp or jpeg in any case>
	 * returns false, and the file exists under the app directory. An empty or null path gives
	 * false without touching the disk.
	 */
	public boolean shouldWeAddEntry() {
		boolean result = false;
		if (galleryReq.getState() != "requested") {
			String photoName = galleryReq.getGalleryPath();
			if (photoName != null && photoName.length() != 0) {
				boolean needsNewFile = PhotoUtil.needsNewPhotoFileName(
						photoName,
						"flowpics\\/[a-zA-Z0-9\\-]+(\\.(?i)(jpg|png|gif|bmp|jpeg))$");

				if (!needsNewFile) {
					File file = new File(SelmetorApplication.getDir(), photoName);
					result = file.exists();
				}

			}
		}

		return result;
	}

	public void setupGalleryListener() {
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before the picker opens so shouldWeAddEntry returns false until
				// onActivityResult marks the request 'updated'.
				galleryReq.setState("requested");
				Intent galleryIntent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				galleryIntent.setType("image/*");
				startActivityForResult(galleryIntent, PhotoUtil.RESULT_LOAD_IMAGE);

			}
		};
		galleryButton.setOnClickListener(onClickListener);
	}

	/**
	 * Runs on every onResume; the temporary name is only replaced when PhotoUtil asks for it, so
	 * the name the camera writes to stays the one onActivityResult later reads.
	 */
	public void setupCameraListener() {

		if (needsNewPhotoFileName()) {
			tempPhotoPath = MessageFormat.format("flowpics/{0}.jpg", UUID
					.randomUUID().toString());
		}

		String fileName = new File(tempPhotoPath).getName();
		// The camera writes to the root of external storage under this file name; onActivityResult
		// copies it from there into the app directory.
		File f = new File(Environment.getExternalStorageDirectory(), fileName);

		// Kept in a field so onRequestPermissionsResult can forward permission results to it.
		cameraRequestListener = PhotoUtil.setUpCameraRequestListener(f, this);

		cameraButton.setOnClickListener(cameraRequestListener);

	}

	protected void updateFormItems() {
		viewMap.updateLayout();
	}

	/**
	 * Model changes call requestOperation on this caller instead of redrawing at once; runOp then
	 * refreshes the grid layout through the view map.
	 */
	private DelayedFunctionCaller drawRequestCaller = new DelayedFunctionCaller(
			100) {

		@Override
		public void runOp() {
			updateFormItems();
		}

	};

	/**
	 * Only the adapter's component count; onPreUpdateGrid treats zero as a reason to return false.
	 */
	public int doGridChecks() {
		int itemCount = componentAdapter.getCount();
		return itemCount;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_edit_form, container, false);
		setIntercept(v);
		// Views are found here because the setup calls below attach listeners to them; the camera
		// and gallery listeners are attached later, in onResume.
		addButton = v.findViewById(R.id.form_entry_button_add);
		galleryButton = v.findViewById(R.id.form_entry_button_pic);
		cameraButton = v.findViewById(R.id.form_entry_button_camera);
		addLabelButton = v.findViewById(R.id.form_entry_button_text);
		addTextInputButton = v.findViewById(R.id.form_entry_button_textinput);
		addCheckboxButton = v.findViewById(R.id.form_entry_button_checkbox);
		setupAddButton();
		setupAddLabelButton();
		setupAddTextInputButton();
		setupAddCheckboxButton();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Built here because it needs the activity; updateContent and addedItem later hand it the
		// step's component list.
		componentAdapter = new FormEditComponentAdapter(getActivity(), 0, this);
		View v = getView();
		grid = (GridLayout) v.findViewById(R.id.form_entry_ListGrid);
		scrollView = (VerticalObservableScrollView) v
				.findViewById(R.id.photo_deco_scroll);

		viewMap = new FormStepEditVerticalScrollableMap(scrollView, grid);

		viewMap.setAdapter(componentAdapter);

		int dataEndIndex = 30;
		viewMap.setDataEndIndex((short) dataEndIndex);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A photo copied in onActivityResult becomes an image component here. The id is set before
		// addedItem so the component joins the step with its final id; the path is set afterwards
		// but before addMediaFileIfNeeded, which reads it. Clearing galleryReq stops the same
		// photo being added again on the next resume.
		if (shouldWeAddEntry()) {

			ImageFormComponent im = new ImageFormComponent();
			String componentID = getNewComponentID();
			im.setId(componentID);
			addedItem(im);
			im.setPath(galleryReq.getGalleryPath());
			addMediaFileIfNeeded(im);
			galleryReq.setState("");
			galleryReq.setGalleryPath("");
		}

		// Rebuilt on each resume so the camera button always uses a current temporary file name.
		setupCameraListener();
		setupGalleryListener();

	}

	public void setupAddLabelButton() {
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNewLabelSection();

			}
		};
		addLabelButton.setOnClickListener(onClickListener);
	}

	public void setupAddTextInputButton() {
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNewTextInputSection();

			}
		};
		addTextInputButton.setOnClickListener(onClickListener);
	}

	public void setupAddCheckboxButton() {
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNewCheckboxSection();

			}
		};
		addCheckboxButton.setOnClickListener(onClickListener);
	}

	protected void addNewLabelSection() {
		String componentID = getNewComponentID();
		// A new label starts with empty text.
		LabelFormComponent lfc = new LabelFormComponent(componentID, "");
		addedItem(lfc);
	}

	protected void addNewTextInputSection() {
		String componentID = getNewComponentID();
		TextInputFormComponent tifc = new TextInputFormComponent();
		tifc.setId(componentID);
		addedItem(tifc);
	}

	protected void addNewCheckboxSection() {
		String componentID = getNewComponentID();
		CheckboxFormComponent cfc = new CheckboxFormComponent();
		cfc.setId(componentID);
		addedItem(cfc);
	}

	@Override
	protected void saveContent() {

		Graph graph = getGraph();
		FormStep step = (FormStep) graph.getStep(itemId);
		if (step != null) {
			ArrayList<FormComponent> components = step.getComponents();
			for (FormComponent formComponent : components) {

				String componentId = formComponent.getId();
				View view = viewMap.get(componentId);
				FormEditComponentViewHolder fecvh = (FormEditComponentViewHolder) view
						.getTag();
				fecvh.updateComponent(formComponent);
			}
		}

	}

	@Override
	protected void removeModelBinding() {

	}

	@Override
	protected void updateContent() {
		Graph graph = getGraph();
		if (graph != null) {
			Step stepToCheck = graph.getStep(itemId);
			if (stepToCheck != null) {

				if (stepToCheck instanceof FormStep) {
					FormStep step = (FormStep) stepToCheck;
					ArrayList<FormComponent> entries = step.getComponents();
					step.setComponents(entries);
					componentAdapter.setData(entries);
					componentAdapter.setProjectId(projectId);
					componentAdapter.setWorkId(workId);
					drawRequestCaller.requestOperation();

				}
			}
		}
	}

	@Override
	protected void addModelBinding() {

	}

	public void setupAddButton() {
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				expandDrawer(addButton);

			}
		};
		addButton.setOnClickListener(onClickListener);
	}

	/**
	 * Finds the buttons through the parent of v, so v must share a parent with them. Each call
	 * flips expanded: buttons visible with the navigate icon when expanded, buttons gone with the
	 * new-content icon otherwise.
	 */
	public void expandDrawer(View v) {
		View vp = (View) v.getParent();

		View vCam = vp.findViewById(R.id.form_entry_button_camera);
		View vPic = vp.findViewById(R.id.form_entry_button_pic);
		View vTxt = vp.findViewById(R.id.form_entry_button_text);
		View vTxtIn = vp.findViewById(R.id.form_entry_button_textinput);
		View vChkbox = vp.findViewById(R.id.form_entry_button_checkbox);

		ImageView vAdd = (ImageView) vp.findViewById(R.id.form_entry_button_add);
		expanded = !expanded;
		int state = View.GONE;
		if (expanded) {
			state = View.VISIBLE;
		}
		vTxt.setVisibility(state);
		vCam.setVisibility(state);
		vPic.setVisibility(state);
		vTxtIn.setVisibility(state);
		vChkbox.setVisibility(state);
		vAdd.setImageResource(expanded ? R.drawable.ic_action_image_navigate_next
				: R.drawable.content_new);
	}

	@Override
	public void modifiedItem(FormComponent item) {

	}

	@Override
	public void deletedEntry(FormComponent item) {

		FormStep step = (FormStep) getGraph().getStep(itemId);
		ArrayList<FormComponent> items = step.getComponents();

		items.remove(item);
		item.setParent(null);
		viewMap.removeItem(item.getId());
		drawRequestCaller.requestOperation();
		markMediaFileDeletedIfNeeded(item);
	}

	@Override
	public void movedItem(int originalPosition, int movedTo) {
		FormStep step = (FormStep) getGraph().getStep(itemId);
		ArrayList<FormComponent> items = step.getComponents();

		FormComponent toMove = items.get(originalPosition);
		items.remove(originalPosition);
		if (movedTo == items.size()) {
			items.add(toMove);

		} else {
			items.add(movedTo, toMove);
		}

		viewMap.removeItem(toMove.getId());
		drawRequestCaller.requestOperation();

	}

	@Override
	public void addedItem(FormComponent item) {

		Graph graph = getGraph();
		FormStep step = (FormStep) graph.getStep(itemId);
		String id = step.getId();

		item.setParentId(id);
		step.addComponent(item);

		ArrayList<FormComponent> entries = step.getComponents();
		componentAdapter.setData(entries);

		drawRequestCaller.requestOperation();

	}

	/**
	 * Returns one more than the highest number among ids starting with PREFIX; other ids are
	 * ignored. Example: ids c1, c4 and x7 give 4 + 1, so 'c5'; an empty step gives 'c1'. The text
	 * left after removing the prefix must parse as an integer, or Integer.valueOf throws.
	 */
	protected String getNewComponentID() {

		Graph g = getGraph();
		Step step = g.getStep(itemId);

		FormStep formStep = (FormStep) step;
		ArrayList<FormComponent> components = formStep.getComponents();
		int greatestComponentId = 0;

		for (FormComponent formComponent : components) {
			String componentId = formComponent.getId();
			if (componentId.startsWith(PREFIX)) {
				componentId = componentId.replace(PREFIX, "");
				int value = Integer.valueOf(componentId);
				if (value > greatestComponentId) {
					greatestComponentId = value;
				}
			}

		}
		greatestComponentId++;
		String key = MessageFormat.format(FORMAT_COMPONTID, PREFIX,
				greatestComponentId);

		return key;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (PhotoUtil.TAKE_PICTURE == requestCode) {
			String fileName = new File(tempPhotoPath).getName();
			String destName = UUID.randomUUID().toString();
			String destFilePath = getFormattedFileName(destName);
			File fileSrc = new File(Environment.getExternalStorageDirectory(),
					fileName);

			boolean doesExist = resultCode == Activity.RESULT_OK
					&& fileSrc.exists();
			if (doesExist) {
				File destFile = new File(SelmetorApplication.getDir(),
						destFilePath);

				PhotoUtil.copyFileTo(fileSrc, destFile);

				galleryReq.setGalleryPath(MessageFormat.format(
						"flowpics/{0}",
						destFile.getName()));
				galleryReq.setState("updated");
			}

		} else if (PhotoUtil.RESULT_LOAD_IMAGE == requestCode) {
			// Gallery result: a fresh flowpics/<uuid>.jpg path is generated and PhotoUtil copies
			// the picked image there; an empty returned path means nothing was stored, and
			// galleryReq is left unchanged.
			Activity activity = getActivity();
			tempPhotoPath = getFormattedFileName(UUID.randomUUID().toString());

			String destPath = PhotoUtil.copyImageDataToDestination(
					tempPhotoPath, data, activity);
			if (destPath.length() > 0) {
				File destFile = new File(destPath);
				galleryReq.setGalleryPath(MessageFormat.format(
						"flowpics/{0}",
						destFile.getName()));
				galleryReq.setState("updated");

			}

		}

	}

	/**
	 * Only image components whose file exists locally are recorded. The file name is the file id:
	 * an existing FileObject with that id is set back to sync status 'new' with a new timestamp,
	 * otherwise a new record owned by the current workId as a Work is inserted; both writes run in
	 * the background.
	 */
	private void addMediaFileIfNeeded(FormComponent formComponent) {
		if (formComponent instanceof ImageFormComponent) {
			ImageFormComponent im = (ImageFormComponent) formComponent;
			String relativeFilePath = im.getPath();

			boolean doesImageExist = PhotoUtil
					.doesImageExistInStorage(relativeFilePath);
			if (doesImageExist) {
				ContentResolver cr = getActivity().getContentResolver();
				FileObjectCursorUtil fileObjectCursorUtil = FileObjectCursorUtil
						.getInstance();
				File file = new File(SelmetorApplication.getDir(),
						relativeFilePath);
				String imgFileId = file.getName();

				if (imgFileId != null && imgFileId.length() != 0) {
					String whereClause = BaseCursorUtil
							.getWhereEqualToString("fileid", imgFileId);
					FileObject[] fileObjects = fileObjectCursorUtil.getItems(cr,
							whereClause);
					if (fileObjects.length > 0) {
						fileObjects[0].setSyncStatus("new");
						fileObjects[0].setLastUpdated(new Date());

						fileObjectCursorUtil.updateItemInBackground(cr,
								fileObjects[0], whereClause);
					} else {

						FileObject fObj = new FileObject();
						fObj.setFileId(imgFileId);
						fObj.setOwnerId(workId);
						fObj.setOwnerType(Work.class.getCanonicalName());
						fObj.setSyncStatus("new");
						fObj.setLastUpdated(new Date());
						fObj.setRelativeFilePath(relativeFilePath);

						fileObjectCursorUtil.insertItemInBackground(cr, fObj);
					}

				}

			}

		}
	}

	/**
	 * Mirrors addMediaFileIfNeeded for removal: an existing record is set to 'delete' with a new
	 * timestamp, no record is created when none exists, and the local file is deleted whenever it
	 * exists, with or without a record.
	 */
	private void markMediaFileDeletedIfNeeded(FormComponent formComponent) {
		if (formComponent instanceof ImageFormComponent) {
			ImageFormComponent im = (ImageFormComponent) formComponent;
			String relativeFilePath = im.getPath();

			boolean doesImageExist = PhotoUtil
					.doesImageExistInStorage(relativeFilePath);

			if (doesImageExist) {
				ContentResolver cr = getActivity().getContentResolver();
				FileObjectCursorUtil fileObjectCursorUtil = FileObjectCursorUtil
						.getInstance();
				File file = new File(SelmetorApplication.getDir(),
						relativeFilePath);
				String imgFileId = file.getName();

				if (imgFileId != null && imgFileId.length() != 0) {
					String whereClause = BaseCursorUtil
							.getWhereEqualToString("fileid", imgFileId);
					FileObject[] fileObjects = fileObjectCursorUtil.getItems(cr,
							whereClause);
					if (fileObjects.length > 0) {
						fileObjects[0]
								.setSyncStatus("delete");
						fileObjects[0].setLastUpdated(new Date());

						fileObjectCursorUtil.updateItemInBackground(cr,
								fileObjects[0], whereClause);
					}
				}
				file.delete();
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// cameraRequestListener is only set once onResume has run setupCameraListener; results
		// that arrive before that are not forwarded.
		if (cameraRequestListener != null)
			cameraRequestListener.handleOnRequestPermissionResult(requestCode,
					permissions, grantResults);
	}

}
