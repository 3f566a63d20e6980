/*
 * Plain option holder for a SmartDialog, filled in field by field and handed over whole by create.
 * Zero and null mean "not set" for every field. ItemClickListener, PositiveClickListener and
 * NegativeClickListener read the listener fields at tap time, not when they are built. Only
 * cancelable starts as true.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

/**
 * The options of a {@link SmartDialog}: fill in the fields, then {@link #create(Context)} it.
 */
public class DialogParams {

    public int theme;
    public boolean cancelable = true;
    public boolean progress;
    public int rotation;

    public int titleResId;
    public CharSequence titleText;
    public CharSequence message;
    public String imageUrl;

    /** Shown as a list in place of the message; a tap calls itemClickListener with the position. */
    public ListAdapter adapter;
    /**
     * Receives the dialog and the tapped position. The dialog is then dismissed even when this
     * listener is null.
     */
    public DialogInterface.OnClickListener itemClickListener;

    /** Replaces the positive and negative buttons. */
    public View buttonView;

    public int positiveButtonResId;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveClickListener;

    public int negativeButtonResId;
    public DialogInterface.OnClickListener negativeClickListener;

    public DialogInterface.OnCancelListener onCancelListener;
    public DialogInterface.OnDismissListener onDismissListener;

    /**
     * Passes this object itself to the dialog, not a copy.
     */
    public SmartDialog create(Context context) {
        return new SmartDialog(context, this);
    }
}
