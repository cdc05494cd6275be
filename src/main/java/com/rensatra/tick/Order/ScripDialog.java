/*
 * Lets the user pick a scrip from the known scrip and contract names and a market from the loaded
 * exchanges. Both are prefilled from the arguments. The OK and Cancel buttons pass the dialog to
 * the listener, which reads the public scripInput and marketSpinner.
 */
package com.rensatra.tick.Order;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.rensatra.taurus.R;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DialogListener;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Dialog for changing the order's scrip and market: the scrip with suggestions, the market from
 * the markets of the loaded scrips.
 */
public class ScripDialog extends DialogFragment {

    public AutoCompleteTextView scripInput;
    public Spinner marketSpinner;
    DialogListener listener;

    /**
     * For the framework, which recreates the dialog with this constructor and its arguments; it
     * then talks to its activity.
     */
    public ScripDialog() {
    }

    /**
     * The scrip and market go into the arguments, which survive recreation. The listener does not
     * survive it.
     */
    public ScripDialog(DialogListener listener, String scrip, String market) {
        this.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putString("scrip", scrip);
        arguments.putString("market", market);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the activity must implement DialogListener, or this cast throws.
        if (listener == null)
            listener = (DialogListener) getActivity();
        String scrip = getArguments().getString("scrip");
        String market = getArguments().getString("market");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.order_scrip_dialog, null);
        alertDialog.setView(dialogView);

        scripInput = (AutoCompleteTextView) dialogView.findViewById(R.id.txtScripInput);
        marketSpinner = (Spinner) dialogView.findViewById(R.id.spinnerMarket);

        // Scrip and contract names are merged into one sorted list with no duplicates.
        TreeSet<String> suggestions = new TreeSet<String>(AppState.scripNames);
        suggestions.addAll(AppState.contractNames);
        scripInput.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.my_auto_search_list_item, new ArrayList<String>(suggestions)));
        scripInput.setText(scrip);

        // The markets are the sorted exchange keys. The given market is appended if it is missing,
        // so indexOf always finds it. For example, keys {"B", "A"} with market "C" give [A, B, C]
        // and selection 2.
        ArrayList<String> markets = new ArrayList<String>(new TreeSet<String>(AppState.scripsByExchange.keySet()));
        if (!markets.contains(market))
            markets.add(market);
        ArrayAdapter<String> marketAdapter = new ArrayAdapter<String>(getActivity(), R.layout.my_spinner_default, markets);
        marketAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        marketSpinner.setAdapter(marketAdapter);
        marketSpinner.setSelection(markets.indexOf(market));

        alertDialog.setMessage(R.string.order_scrip_setting_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogPositiveClick(ScripDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(ScripDialog.this);
                    }
                });
        return alertDialog.create();
    }
}
