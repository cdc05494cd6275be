/*
 * Lets the user set a default order volume and the step used with it, in a dark-themed dialog, and
 * keeps both as longs in private shared preferences. onCreateDialog inflates the layout and fills
 * the two fields from storage, falling back to 100 and 1. It wires the plus and minus buttons to
 * handlers that rewrite the field text in place. OK first notifies the DialogListener and then
 * parses and commits both fields, while Cancel only notifies it. onAttach takes the listener from
 * the host activity, and onStart focuses the volume field and raises the soft keyboard.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rensatra.taurus.R;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.Util.Utilities;

public class VolumeSettingsDialog extends DialogFragment {

    /**
     * Opened in onCreateDialog and used again by the OK handler to get its editor.
     */
    SharedPreferences preferences;
    public EditText volumeInput;
    public EditText volumeIncrementInput;
    Button volumeMinusButton,volumePlusButton;
    Button volumeIncrementMinusButton,volumeIncrementPlusButton;
    /**
     * Step applied by all four plus and minus handlers. Nothing in this class changes it, so each
     * click moves a field by exactly 1, whatever the increment field shows.
     */
    private int volumeIncrement = 1;
    /**
     * Receives the OK and Cancel callbacks. It can come from the constructor, from onAttach, or
     * from the fallback in onCreateDialog.
     */
    DialogListener listener;

    /**
     * For the framework, which recreates the dialog with this constructor; it then talks to its
     * activity.
     */
    public VolumeSettingsDialog() {
    }

    /**
     * Stores the listener directly. onAttach still runs afterwards and replaces it with the host
     * activity.
     */
    public VolumeSettingsDialog(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null)
            listener = (DialogListener) getActivity();

        // Uses the device-default dark theme so the dialog matches the other dark dialogs this
        // package builds.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.order_volume_settings, null);
        builder.setView(dialogView);

        // The volume field lives under the layout id txtScripInput.
        volumeInput = (EditText) dialogView.findViewById(R.id.txtScripInput);
        volumeIncrementInput = (EditText) dialogView.findViewById(R.id.txtVolumeIncrementInput);

        // Plus and Minus Buttons
        volumeMinusButton = (Button) dialogView.findViewById(R.id.btnVolumeMinus);
        volumePlusButton = (Button) dialogView.findViewById(R.id.btnVolumePlus);

        volumeIncrementMinusButton = (Button) dialogView.findViewById(R.id.btnVolumeIncrementMinus);
        volumeIncrementPlusButton = (Button) dialogView.findViewById(R.id.btnVolumeIncrementPlus);

        //Set a default value in the views
        volumeInput.setText("100");
        volumeIncrementInput.setText("1");

        try {
            preferences = getActivity().getSharedPreferences("iTick_STORAGE_FILE_NAME", Context.MODE_PRIVATE);
            //set a default value, if it doesn't exist in shared preference
            long volumeValue = preferences.getLong("DEFAULT_VOLUME", 100);
            volumeInput.setText(volumeValue + "");

            long volumeIncrementValue = preferences.getLong("DEFAULT_VOLUME_INCREMENT", 1);
            volumeIncrementInput.setText(volumeIncrementValue + "");
        } catch (Exception ex) {
            Utilities.logException(ex);
        }

        builder.setMessage(R.string.order_volume_setting_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        listener.onDialogPositiveClick(VolumeSettingsDialog.this);
                        SharedPreferences.Editor preferenceEditor = preferences.edit();

                        // Commas are stripped so grouped text like "1,000" stores 1000. Empty or
                        // non-numeric text throws NumberFormatException here, which is caught,
                        // and since commit comes last, neither value is then saved.
                        try {
                            preferenceEditor.putLong("DEFAULT_VOLUME",
                                    Long.parseLong(volumeInput.getText().toString().replaceAll("\\,", "")));

                            preferenceEditor.putLong("DEFAULT_VOLUME_INCREMENT",
                                    Long.parseLong(volumeIncrementInput.getText().toString().replaceAll("\\,", "")));

                            // commit writes synchronously on the UI thread; its boolean result is
                            // not checked.
                            preferenceEditor.commit();
                        } catch (NumberFormatException e) {
                            Utilities.logException(e);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        listener.onDialogNegativeClick(VolumeSettingsDialog.this);
                    }
                });

        // Each button only forwards to a public handler, so the handlers can also be called
        // directly with any View.
        volumeMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVolumeMinusClick(v);
            }
        });

        volumePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVolumePlusClick(v);
            }
        });

        volumeIncrementMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVolumeIncrementMinusClick(v);
            }
        });

        volumeIncrementPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVolumeIncrementPlusClick(v);
            }
        });

        return  builder.create();
    }

    /**
     * Parses the field as an int, so text such as "1,000", empty text or a value beyond int range
     * throws, gets logged and leaves the field unchanged.
     */
    public void onVolumeMinusClick(View v) {
        try {
            int price = Integer.parseInt(volumeInput.getText().toString());
            // Lowers the value only while it is positive. For example 1 becomes 0, and 0 stays 0.
            if (price > 0) {
                volumeInput.setText((price - volumeIncrement) + "");
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * Has no upper bound; for example 100 becomes 101. Unparsable text is logged and left as it
     * is.
     */
    public void onVolumePlusClick(View v) {
        try {
            int price = Integer.parseInt(volumeInput.getText().toString());
            volumeInput.setText((price + volumeIncrement) + "");
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * Steps the increment field by the same fixed step. For example 3 becomes 2, and at 0 it
     * stops.
     */
    public void onVolumeIncrementMinusClick(View v) {
        try {
            int price = Integer.parseInt(volumeIncrementInput.getText().toString());
            if (price > 0) {
                volumeIncrementInput.setText((price - volumeIncrement) + "");
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * For example 1 becomes 2. Like the other handlers, it logs and ignores text that is not a
     * plain int.
     */
    public void onVolumeIncrementPlusClick(View v) {
        try {
            int price = Integer.parseInt(volumeIncrementInput.getText().toString());
            volumeIncrementInput.setText((price + volumeIncrement) + "");
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * Runs once the dialog exists, so volumeInput is already bound. SHOW_IMPLICIT asks for the
     * keyboard without forcing it.
     */
    @Override
    public void onStart() {
        super.onStart();
        //put the keyboard up for the desired text input
        volumeInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(volumeInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * In the fragment lifecycle this runs before onCreateDialog, so the host activity cast here is
     * the listener the buttons use. A host that does not implement DialogListener fails here
     * rather than on a button press.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (DialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
