/*
 * Routes a tap on the negative button to DialogParams.negativeClickListener with BUTTON_NEGATIVE,
 * then cancels the dialog.
 */
package com.pelvalia.ui;

import android.content.DialogInterface;
import android.view.View;

/**
 * Hands a tap on the negative button to the negative listener of the dialog params, then
 * cancels the dialog.
 */
class NegativeClickListener implements View.OnClickListener {

    final SmartDialog dialog;
    final DialogParams params;

    NegativeClickListener(SmartDialog dialog, DialogParams params) {
        this.dialog = dialog;
        this.params = params;
    }

    @Override
    public void onClick(View view) {
        if (params.negativeClickListener != null) {
            params.negativeClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
        // Cancel rather than dismiss, so an onCancelListener set on the dialog also runs.
        dialog.cancel();
    }
}
