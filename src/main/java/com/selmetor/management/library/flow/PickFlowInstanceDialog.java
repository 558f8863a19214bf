/*
 * Shows a list of instance ids in a dialog and passes the index of the tapped row to a callback.
 * setIds and setCallbacks return the fragment so they can be chained, and both must be set before
 * the dialog is created because onCreateDialog reads them.
 */
package com.selmetor.management.library.flow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class PickFlowInstanceDialog extends DialogFragment {


    private PickFlowCallbacks callbacks;

    private String[] ids;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Found Many Versions. Select a version from below.")
                .setItems(ids, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item

                        if (callbacks != null) {
                            // Only the position is reported, so the caller maps it back to its own
                            // id array; with no callback set, a tap just closes the list.
                            callbacks.flowInstanceSelected(which);
                        }
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }


    public PickFlowInstanceDialog setIds(String[] ids) {
        this.ids = ids;
        return this;
    }

    public PickFlowInstanceDialog setCallbacks(PickFlowCallbacks callbacks) {
        this.callbacks = callbacks;
        return this;
    }

    public interface PickFlowCallbacks {

        void flowInstanceSelected(int position);

    }
}
