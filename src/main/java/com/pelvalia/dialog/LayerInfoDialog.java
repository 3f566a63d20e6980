/*
 * Builds a dialog from the title, description and image of a POI, or of the layer when there is no
 * POI. When there are actions, it adds a vertical column of buttons for them. Each button carries
 * its action as the view tag. A tap closes the dialog and passes that action, with the layer and
 * the POI, to the executor.
 */
package com.pelvalia.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelvalia.data.Action;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiDetails;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.CameraSettings;
import com.pelvalia.ui.DialogParams;

/**
 * Shows the title, description and image of a POI (the one the details carry, else the one
 * given) or, without a POI, of the layer, with its actions as buttons; a tap executes one.
 */
public class LayerInfoDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "info";

    private final Layer20 layer;
    private final POI poi;
    private final CameraSettings executor;

    public LayerInfoDialog(Layer20 layer, POI poi, PoiDetails poiDetails, CameraSettings executor) {
        this.layer = layer;
        // Details take precedence: when given, their POI replaces the poi argument.
        this.poi = poiDetails != null ? poiDetails.getPoi() : poi;
        this.executor = executor;
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogParams p = new DialogParams();
        Action[] actions;
        // A POI wins over the layer, so the layer is read only when poi is null. For example, a
        // POI without actions shows no buttons, even if the layer has some.
        if (poi != null) {
            p.titleText = poi.title;
            p.message = poi.description;
            p.imageUrl = poi.imageUrl;
            actions = poi.actions;
        } else {
            p.titleText = layer.getTitle();
            p.message = layer.getDescription();
            p.imageUrl = layer.getImageUrl();
            // Copied into an array so that both sources are handled as one Action[].
            actions = layer.getActions().toArray(new Action[0]);
        }

        // A POI's actions may be null. Null or empty leaves buttonView unset, so the dialog has no
        // action buttons.
        if (actions != null && actions.length > 0) {
            LinearLayout buttons = new LinearLayout(getActivity());
            buttons.setOrientation(LinearLayout.VERTICAL);
            for (Action action : actions) {
                Button button = new Button(getActivity());
                // An action without a label shows its url.
                button.setText(action.label != null ? action.label : action.getUrl());
                // The tag carries the action to onClick, so one listener serves every button.
                button.setTag(action);
                button.setOnClickListener(this);
                buttons.addView(button);
            }
            p.buttonView = buttons;
        }
        return p.create(getActivity());
    }

    @Override
    public void onClick(View view) {
        // The dialog closes first; then the tagged action runs with this dialog's layer and POI.
        dismiss();
        executor.executeAction(layer, poi, (Action) view.getTag());
    }
}
