/*
 * Routes a tap on the positive button to DialogParams.positiveClickListener with BUTTON_POSITIVE,
 * then dismisses the dialog.
 */
package com.pelvalia.ui;

import android.content.DialogInterface;
import android.view.View;

/**
 * Hands a tap on the positive button to the positive listener of the dialog params, then
 * dismisses the dialog.
 */
class PositiveClickListener implements View.OnClickListener {

    final SmartDialog dialog;
    final DialogParams params;

    PositiveClickListener(SmartDialog dialog, DialogParams params) {
        this.dialog = dialog;
        this.params = params;
    }

    @Override
    public void onClick(View view) {
        if (params.positiveClickListener != null) {
            params.positiveClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
        // With no listener set, a tap still dismisses the dialog.
        dialog.dismiss();
    }
}
