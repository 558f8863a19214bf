/*
 * Fills a list or grid of step rows from a Graph's flow and turns row gestures back into graph
 * edits. setGraph copies the flow's steps into the adapter, and getView inflates or reuses a row,
 * caches its child views in a ViewHolder, and hands the step to an IfcStepAssign. That
 * IfcStepAssign is chosen from a static table by the step's exact class, with a null-key fallback.
 * The delete button, the drag handle and the top and bottom drop targets call back into the graph
 * through DeleteActionListener and performMoveItem. Photo thumbnails load after layout through
 * posted Runnables, and the large-bitmap methods can drop and reload them.
 */
package com.selmetor.management.library.steps;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selmetor.android.photo.IfcPhotoDecorator;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.editors.QuestionnaireToolset;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.android.model.MultiChoiceStep;
import com.selmetor.engine.framework.android.model.NoteEntryStep;
import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.ListItemDragCallback;
import com.selmetor.management.library.content.ListItemDragListener;
import com.selmetor.management.library.content.ListItemDragStarter;
import com.selmetor.views.GridAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter used to populate the list of work items based on the list of steps in the graph.
 *
 */
public class StepArrayAdapter extends ArrayAdapter<Step>
        implements ListItemDragCallback, ListItemDragStarter.OnDragStarterCallback, GridAdapter<String> {

    private Graph graph;
    private LayoutInflater inflater;

    /**
     * Each row's drag starter and both of its drop listeners get this same type string, so all
     * three use one kind of dragged data.
     */
    private static final String DATA_TYPE = Step.class.getCanonicalName();
    /**
     * ObjectAnimator resolves this property name to the view's setBackgroundColor setter.
     */
    private static final String BACKGROUND_COLOR = "backgroundColor";

    /**
     * Each row holder has one instance. getView reassigns step on every bind, so a recycled row
     * deletes the step it currently shows, by id, from the graph.
     */
    public class DeleteActionListener implements View.OnClickListener {

        Step step;
        @Override
        public void onClick(View v) {
            graph.removeStep(step.getId());
        }
    }

    /**
     * Caches a row's child views and drag helpers so findViewById runs only when a row is first
     * inflated. It also carries the row's photo path and progress flag for the image-loading
     * methods.
     */
    static class ViewHolder implements IfcPhotoDecorator {
        TextView header;
        public ProgressBar progressView;
        public ImageView image;
        TextView title;
        TextView subtitle;
        TextView description;
        ImageView stepTypeIcon;
        ImageButton deleteButton;
        DeleteActionListener listener;

        public ListItemDragStarter dragStarter;
        public ListItemDragListener dropTopListener;
        public ListItemDragListener dropBottomListener;
        public View dragHandle;
        public View dropTopTargetView;
        public View dropBottomTargetView;

        public String photoFilePath;
        public boolean showProgress;

        @Override
        public void setShowingProgress(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        public boolean isShowingProgress() {
            return showProgress;
        }

        /**
         * The image refresh is posted so it runs after the view is laid out, while the text and
         * background recoloring happens at once from a separate existence check on the same path.
         */
        @Override
        public void updateImage() {
            image.post(new Runnable() {
                @Override
                public void run() {
                    // show/hide image
                    updateImage(photoFilePath, image);
                }
            });
            boolean hasImage = PhotoUtil.doesImageExistInStorage(photoFilePath);
            toggleViewColor(hasImage);
        }

        /**
         * @param photoFilePath may be null or a relative path.
         */
        protected void updateImage(String photoFilePath, final ImageView image) {
            progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            final boolean hasImage = PhotoUtil.doesImageExistInStorage(photoFilePath);
            // Without a stored file the view is cleared to transparent, but its visibility is left
            // as it was.
            if (hasImage) { // load thumbnail
                final File file = new File(com.selmetor.management.library.SelmetorApplication.getDir(), photoFilePath); // File must be absolute path.
                // delay this call until the image view is rendered which is needed by PhotoUtil.scaleBitmap
                image.setVisibility(View.VISIBLE);
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        PhotoUtil.scaleBitmap(file, image, false, true);
                    }
                });
            } else { // clear
                image.setImageResource(android.R.color.transparent);
            }
        }

        /**
         * Changes the text colors and backgrounds depending on whether a photo is shown.
         */
        public void toggleViewColor(boolean hasImage) {
            // whiteColor and grayColor are the static values read in the class initializer. White
            // is used when a photo is shown and gray otherwise.
            header.setTextColor(hasImage ? whiteColor : grayColor);
            title.setTextColor(hasImage ? whiteColor : grayColor);
            subtitle.setTextColor(hasImage ? whiteColor : grayColor);
            description.setTextColor(hasImage ? whiteColor : grayColor);
            progressView.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);

            // animate background change
            animateBackgroundChange(hasImage, title);
            animateBackgroundChange(hasImage, subtitle);
            animateBackgroundChange(hasImage, description);
        }

        /**
         * With hideBackground true the fade runs from transparent to the tinted color, otherwise
         * from the tint back to transparent, over 300 ms. Each call starts a new animator without
         * cancelling earlier ones.
         */
        protected void animateBackgroundChange(boolean hideBackground, TextView answerView) {
            ObjectAnimator backgroundColorAnimator
                    = ObjectAnimator.ofObject(answerView, BACKGROUND_COLOR,
                    new ArgbEvaluator(),
                    hideBackground ? Color.TRANSPARENT : 0x66222222,
                    hideBackground ? 0x66222222 : Color.TRANSPARENT);
            backgroundColorAnimator.setDuration(300);
            backgroundColorAnimator.start();
        }

    }

    private static String noContentAdded = "";

    /**
     * The no-content string is cached once in a static field, so later adapters skip the resource
     * lookup.
     */
    public StepArrayAdapter(Context context, int resource) {
        super(context, resource);
        inflater = LayoutInflater.from(context);
        if (TextUtils.isEmpty(noContentAdded)) {
            noContentAdded = context.getString(R.string.no_content_added);
        }
    }

    /**
     * Shared by every ViewHolder and set once in the static initializer below.
     */
    static int whiteColor;
    static int grayColor;

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Step item = getItem(position);

        ViewHolder holder;
        // On a row's first bind the layout is inflated, each child is looked up once, and the
        // delete, drag and two drop listeners are wired. Later binds fetch the holder from the
        // view's tag instead.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.step_row, parent, false);

            holder = new ViewHolder();
            holder.header = (TextView) convertView.findViewById(R.id.step_row_steptype);
            holder.progressView = (ProgressBar) convertView.findViewById(R.id.step_row_progressbar);
            holder.image = (ImageView) convertView.findViewById(R.id.step_row_image);
            holder.title = (TextView) convertView.findViewById(R.id.step_row_content_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.step_row_content_sub_title);
            holder.description = (TextView) convertView.findViewById(R.id.step_row_content_sub_description);
            holder.stepTypeIcon = (ImageView) convertView.findViewById(R.id.step_row_type_image);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.step_row_delete_button);
            holder.listener = new DeleteActionListener();
            holder.deleteButton.setOnClickListener(holder.listener);
            holder.showProgress = false;
            holder.dragStarter = new ListItemDragStarter(DATA_TYPE);
            holder.dragStarter.setContainer(convertView);
            holder.dragStarter.setCallback(this);
            holder.dragStarter.setOrigPosition(position);
            holder.dragHandle = convertView.findViewById(R.id.step_row_drag_background);
            holder.dragHandle.setOnTouchListener(holder.dragStarter);
            holder.dropTopListener = new ListItemDragListener(true, R.id.row_top_drop_line, DATA_TYPE, this);
            holder.dropTopTargetView = convertView.findViewById(R.id.row_top_drop_target);
            holder.dropTopTargetView.setOnDragListener(holder.dropTopListener);
            holder.dropBottomListener = new ListItemDragListener(false, R.id.row_bottom_drop_line, DATA_TYPE, this);
            holder.dropBottomTargetView = convertView.findViewById(R.id.row_bottom_drop_target);
            holder.dropBottomTargetView.setOnDragListener(holder.dropBottomListener);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Lookup uses the exact runtime class, so a subclass of a mapped step type is not matched
        // and falls through to the null-key entry. For example, a MultiChoiceStep maps to the same
        // ChoiceStepAssign as ChoiceStep.
        Class stepClass = item.getClass();
        IfcStepAssign stepAssign = assigners.get(stepClass);
        if (stepAssign == null) {
            stepAssign = assigners.get(null);
        }
        // The assigner gets a one-based number, so the row at position 0 is passed 1.
        stepAssign.setDataForStep(item, holder, position + 1);

        // These are set on every bind because a recycled holder may have shown a different step
        // and position, and the delete listener, drop listeners and drag starter need the current
        // ones.
        holder.listener.step = item;
        holder.stepTypeIcon.setImageResource(QuestionnaireToolset.getTool(item.getClass()).imageIcon);
        holder.dropBottomListener.setPosition(position);
        holder.dropTopListener.setPosition(position);
        holder.dragStarter.setOrigPosition(position);

        return convertView;
    }

    public Graph getGraph() {
        return graph;
    }

    /**
     * Replaces the adapter's contents with the flow's current steps, and a null graph leaves the
     * adapter empty. The adapter keeps its own copy of the items, while getGridItemId and
     * performMoveItem read the graph's flow directly.
     */
    public void setGraph(Graph graph) {
        this.graph = graph;
        clear();
        if (null != graph) {
            addAll(graph.getFlow().getStep());
        }
    }

    /**
     * Keyed by step class. HashMap accepts the null key that serves as the default entry.
     */
    static HashMap<Class<? extends Step>, IfcStepAssign> assigners;
    /**
     * Static setup reads colors through the application context, so
     * SelmetorApplication.getContext() must be usable before the first use of this class.
     */
    static
    {
        Context context = SelmetorApplication.getContext();
        Resources resources = context.getResources();
        whiteColor = resources.getColor(R.color.white);
        grayColor = resources.getColor(R.color.gray_text);

        assigners = new HashMap<Class<? extends Step>, IfcStepAssign>();
        assigners.put(InformationStep.class, new InformationStepAssign());
        assigners.put(QAStep.class, new QuestionStepAssign());
        assigners.put(ConfirmStep.class, new ConfirmStepAssign());
        assigners.put(PhotoStep.class, new PhotoStepAssign());
        assigners.put(ChoiceStep.class, new ChoiceStepAssign());
        assigners.put(MultiChoiceStep.class, new ChoiceStepAssign());
        assigners.put(NoteEntryStep.class, new NoteEntryStepAssign());
        assigners.put(FormStep.class, new FormEntryStepAssign());
        // hooked up in getView
        assigners.put(null, new StepNotFound()); // use null key to default (no step found)
    }

    /**
     * Unlike ViewHolder.updateImage, this only makes the image visible and posts the scaled load.
     * It does not check the file, touch the progress bar or recolor text, so the callers below
     * check that the file exists first.
     */
    public static void updateImage(final ViewHolder holder) {
        holder.image.setVisibility(View.VISIBLE);
        holder.image.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(SelmetorApplication.getDir(), holder.photoFilePath);
                PhotoUtil.scaleBitmap(file, holder.image, false, true);
            }
        });
    }

    /**
     * Moves a step by removing it and adding it again. A toPosition equal to the list size appends
     * it with addStep, and any other value inserts it before the step found at toPosition, by id.
     * Only the graph is edited here.
     */
    @Override
    public void performMoveItem(int fromPosition, int toPosition) {
        List<Step> list = graph.getFlow().getStep();
        Step step = list.get(fromPosition);
        graph.removeStep(step.getId());
        if (toPosition == list.size()) { // moved past the last item: append
            graph.addStep(step);
        } else {
            Step beforeStep = list.get(toPosition);
            graph.addStepBefore(step, beforeStep.getId());
        }
    }

    /**
     * Hides the dragged row while the drag is in progress. dragEnded shows it again and ignores a
     * null view.
     */
    @Override
    public void dragStarted(View view) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void dragEnded(View view) {
        if (null != view) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getRowSpanForView(View view) {
        // Every row spans four grid rows, whatever the view.
        return 4;
    }

    @Override
    public String getGridItemId(int position) {
        // Reads the id from the graph's flow rather than the adapter's copy, so the two lists must
        // match for a position to give the right id.
        return graph.getFlow().getStep().get(position).getId();
    }

    /**
     * Drops the thumbnail drawable to free memory. restoreLargeBitmaps or loadLargeBitmaps reload
     * it later from the holder's photoFilePath.
     */
    @Override
    public void clearLargeBitmaps(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (null != holder.image.getDrawable()) {
            holder.image.setImageDrawable(null);
        }
    }

    @Override
    public void restoreLargeBitmaps(View view) {
        // Reloads only when the image view is empty and the photo file exists, so a thumbnail
        // already shown is not decoded again. loadLargeBitmaps below applies the same checks.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (null == holder.image.getDrawable()) {
            String filePath = holder.photoFilePath;
            boolean hasImage = PhotoUtil.doesImageExistInStorage(filePath);
            if (hasImage) {
                updateImage(holder);
            }
        }
    }

    @Override
    public void loadLargeBitmaps(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder.image.getDrawable() == null) {
            String filePath = holder.photoFilePath;
            boolean hasImage = PhotoUtil.doesImageExistInStorage(filePath);
            if (hasImage) {
                updateImage(holder);
            }
        }
    }

}
