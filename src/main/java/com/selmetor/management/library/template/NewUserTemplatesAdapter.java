/*
 * Binds featured templates to cards for the new-user screen. Each card is drawn as selected or
 * unselected according to a list of template ids supplied from outside. A tap on the card's outer
 * view goes to the same positive listener as the button, so the whole card toggles selection.
 */
package com.selmetor.management.library.template;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.TimeInterval;
import com.selmetor.management.library.project.CardActionObserver;
import com.selmetor.management.library.project.CardListAdapter;

import java.util.ArrayList;

public class NewUserTemplatesAdapter extends TemplateCardListAdapter {

    /**
     * setSelectedIds stores the caller's list itself, so changes the caller makes later show up at
     * the next bind.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>(0);

    public NewUserTemplatesAdapter(Activity activity, CardActionObserver<Template> observer) {
        super(activity, observer);
    }

    @Override
    public void bindData(Template item, CardListAdapter.ViewHolder<Template> holder) {
        holder.cardActions.setVisibility(View.VISIBLE);
        holder.filename =  item.getCoverImageFilePath();
        holder.title.setText(item.getName());
        holder.subheader.setText(item.getDescription());
        holder.date.setText(TimeInterval.getTimeInterval(context, R.string.updatedOn, item.getLastUpdate()));
        holder.owner.setText(item.getCreatedBy());
        // Set datasource object
        // Set up UI based on state.

        holder.discardAction.setVisibility(View.GONE);
        // The listener is given the item on every bind so it reports the template currently shown
        // in this holder.
        holder.positiveListener.setItem(item);
        String templateId = item.getTemplateId();
        if(selectedIds.contains(templateId)){
            Button button = (Button) holder.positiveAction;
            button.setText("SELECTED");
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_confirm_icon,0,0,0);
            // The button's grandparent is treated as the card root: its selected state reflects
            // the selection, and its click goes to the same listener as the button.
            View parent = (View) button.getParent().getParent();
            parent.setSelected(true);
            parent.setOnClickListener(holder.positiveListener);
        }
        else{
            Button button = (Button) holder.positiveAction;
            button.setText("SELECT");
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_unselected,0,0,0);
            View parent = (View) button.getParent().getParent();
            parent.setSelected(false);
            parent.setOnClickListener(holder.positiveListener);
        }
        // Called after the selection state is set, for both selected and unselected cards.
        setupTemplateForUse(item, holder.positiveAction);
    }

    public void setSelectedIds(ArrayList<String> selectedids) {
        this.selectedIds = selectedids;
    }
}
