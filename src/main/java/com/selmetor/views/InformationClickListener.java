package com.selmetor.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;

/**
 * This class is a click listener for "information" icons in list items.  When a user clicks
 * the view associated with this listener, it pops up an alert dialog for more information.
 */
public class InformationClickListener implements View.OnClickListener {

    /* Context in which to display the dialog pop up */
    private Context context;

    /* Title to display in the dialog */
    private int stringTitle;

    /**
     * Icon resource id to show in the dialog.
     */
    private int drawableIcon;

    /* Description text to display in the dialog */
    private int stringDescription;

    /**
     * Constructor
     * @param context Current context
     * @param stringTitle Title string resource id to display in the dialog
     * @param drawableIcon resource id of the icon to show in the dialog
     * @param stringDescription Description string resource id to display in the dialog
     */
    public InformationClickListener(Context context, int stringTitle, int drawableIcon, int stringDescription) {
        this.context = context;
        this.stringTitle = stringTitle;
        this.drawableIcon = drawableIcon;
        this.stringDescription = stringDescription;
    }

    /**
     * Proper view click handler - shows a dialog.
     * @param view Clicked view; unused
     */
    @Override
    public void onClick(View view) {
        DialogInterface.OnClickListener okayListener = getOkayListener();

        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(stringTitle)
            .setIcon(drawableIcon)
            .setMessage(Html.fromHtml(context.getString(stringDescription)))
            .setPositiveButton(android.R.string.ok, okayListener)
            .create();

        dialog.show();
    }

    /**
     * The button does nothing itself; the dialog closes on its own when the positive button is
     * pressed.
     */
    private DialogInterface.OnClickListener getOkayListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing but dismiss the dialog
            }
        };
    }
}
