/*
 * Routes a tap on a dialog list item to DialogParams.itemClickListener, with the position as the
 * "which" value, and then dismisses the dialog.
 */
package com.pelvalia.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * Hands a tap on a list item to the item listener of the dialog params, then dismisses the dialog.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {

    final SmartDialog dialog;
    final DialogParams params;

    ItemClickListener(SmartDialog dialog, DialogParams params) {
        this.dialog = dialog;
        this.params = params;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener set, a tap still dismisses the dialog.
        if (params.itemClickListener != null) {
            params.itemClickListener.onClick(dialog, position);
        }
        dialog.dismiss();
    }
}
