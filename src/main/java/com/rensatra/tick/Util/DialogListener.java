/*
 * Two callbacks, each given the framework DialogFragment whose button was clicked, so one host can
 * tell its dialogs apart.
 */
package com.rensatra.tick.Util;

import android.app.DialogFragment;

/**
 * The host of a dialog gets its positive and negative button clicks here.
 */
public interface DialogListener
{
    void onDialogPositiveClick(DialogFragment dialog);

    void onDialogNegativeClick(DialogFragment dialog);
}
