/*
 * Shows a list dialog of the given actions and hands the tapped one, together with the layer and
 * the POI, to the executor's executeAction. The labels are built when the dialog is created, from
 * the actions array as it is at that moment. The title depends only on whether a POI was given.
 */
package com.pelvalia.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.ArrayAdapter;

import com.pelvalia.data.Action;
import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.CameraSettings;
import com.pelvalia.player.R;
import com.pelvalia.ui.DialogParams;

/**
 * Lists the actions of a layer (or of a POI, when one is given); a tap executes one.
 */
public class ActionsDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = "actions";

    private final Layer20 layer;
    private final POI poi;
    private final Action[] actions;
    private final CameraSettings executor;

    /**
     * actions must not be null, because onCreateDialog reads its length; poi may be null and then
     * selects the layer title.
     */
    public ActionsDialog(Layer20 layer, POI poi, Action[] actions, CameraSettings executor) {
        this.layer = layer;
        this.poi = poi;
        this.actions = actions;
        this.executor = executor;
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = new String[actions.length];
        for (int i = 0; i < actions.length; i++) {
            // An action without a label shows its url.
            labels[i] = actions[i].label != null ? actions[i].label : actions[i].getUrl();
        }

        DialogParams p = new DialogParams();
        // A POI switches the title to the spot actions string; a null poi means layer actions.
        p.titleResId = poi != null ? R.string.spot_actions : R.string.layer_actions;
        p.adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels);
        p.itemClickListener = this;
        return p.create(getActivity());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes the labels, built from actions in the same order, so the tapped row maps
        // to the same action.
        executor.executeAction(layer, poi, actions[which]);
    }
}
