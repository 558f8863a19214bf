/*
 * Shows flow type options as rows, each with an icon, a name and an info button. The row whose key
 * matches the selected flow type gets bold text and a visible check icon. Tapping the info button
 * opens a dialog with that option's description, rendered from HTML.
 */
package com.selmetor.management.library.toolset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.management.library.R;

public class FlowTypeAdapter extends ArrayAdapter<FlowTypeOptions.FlowType> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Compared with each item's workFlowType to decide which row is marked.
     */
    private String selectedFlowType = "";

    public FlowTypeAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated and their children looked up only once; a recycled row reuses the
        // holder stored as its tag.
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.flow_type_option_item, parent, false);
            holder = new ViewHolder();
            holder.textName = (TextView)convertView.findViewById(R.id.flow_type_text_name);
            holder.icon = (ImageView)convertView.findViewById(R.id.flow_type_icon);
            holder.selectedIcon = (ImageView)convertView.findViewById(R.id.flow_type_selected_icon);

            holder.l = new InformationClickListener();
            holder.info = (ImageButton)convertView.findViewById(R.id.flow_type_info);
            holder.info.setOnClickListener(holder.l);

            convertView.setTag(holder);
        }
        else holder = (ViewHolder)convertView.getTag();

        FlowTypeOptions.FlowType item = this.getItem(position);

        // The item's icon and name are resource ids, resolved here.
        holder.icon.setImageDrawable(context.getResources().getDrawable(item.imageIcon));
        holder.textName.setText(item.name);
        // The listener stays with the recycled view, so its position is reset on every bind to
        // keep the dialog showing this row's option.
        holder.l.flowType = position;

        boolean selected = item.workFlowType.equals(this.selectedFlowType);
        holder.textName.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        holder.selectedIcon.setVisibility(selected ? View.VISIBLE : View.GONE);

        return (convertView);
    }

    static class ViewHolder {
        TextView textName;
        ImageView icon;
        ImageView selectedIcon;
        public ImageButton info;
        InformationClickListener l;
    }

    class InformationClickListener implements View.OnClickListener {
        int flowType = 0;
        @Override
        public void onClick(View v) {
            // Reads the item at the position saved by the last getView for this row.
            FlowTypeOptions.FlowType item = getItem(this.flowType);

            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(item.name)
                    .setIcon(R.drawable.ic_launcher)
                    .setMessage(Html.fromHtml(context.getString(item.description)))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
            alertDialog.show();
        }
    }

    /**
     * The new value affects rows as getView next binds them.
     */
    public void setSelectedFlowType(String selectedFlowType) {
        this.selectedFlowType = selectedFlowType;
    }

}
