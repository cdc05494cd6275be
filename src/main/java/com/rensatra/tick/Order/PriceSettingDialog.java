/*
 * Asks for a price step that starts at 0.01. Both buttons pass the dialog itself to the listener,
 * which reads the value from the public priceInput.
 */
package com.rensatra.tick.Order;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.rensatra.taurus.R;
import com.rensatra.tick.Util.DialogListener;

/**
 * Dialog for the step of the order screen's price plus and minus buttons.
 */
public class PriceSettingDialog extends DialogFragment {

    public EditText priceInput;
    DialogListener listener;

    /**
     * For the framework, which recreates the dialog with this constructor; it then talks to its
     * activity.
     */
    public PriceSettingDialog() {
    }

    /**
     * This listener is lost when the framework recreates the dialog, and onCreateDialog then falls
     * back to the activity.
     */
    public PriceSettingDialog(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the activity must implement DialogListener, or this cast throws.
        if (listener == null)
            listener = (DialogListener) getActivity();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.order_price_settings, null);
        alertDialog.setView(dialogView);
        priceInput = (EditText) dialogView.findViewById(R.id.txtPriceInput);
        priceInput.setText("0.01");

        alertDialog.setMessage(R.string.order_price_setting_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogPositiveClick(PriceSettingDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(PriceSettingDialog.this);
                    }
                });
        return alertDialog.create();
    }
}
