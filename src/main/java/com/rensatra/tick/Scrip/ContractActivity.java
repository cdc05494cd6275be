/*
 * Shows the app-wide contract list in a fast-scrolling list with a search box, and adds a tapped
 * contract as a futures scrip. onStart finds the list and search views in the host activity. It
 * starts LoadContractsTask, which builds a ContractAdapter from AppState.contractList behind a
 * modal spinner, and wires item clicks and text changes. Search text goes to the adapter's filter.
 * A tap calls addContract, which checks the 50-entry limit and duplicates before adding to
 * AppState.uniqueScrips, and reports the outcome in a custom toast.
 */
package com.rensatra.tick.Scrip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.ContractAdapter;
import com.rensatra.tick.model.Scrip;

public class ContractActivity extends ListFragment {
    private NxGEditText searchInput;
    private ListView contractList;
    private ContractAdapter contractAdapter;
    private Bundle savedState;
    /**
     * Created by LoadContractsTask when the load starts; kept in a field so onPostExecute can
     * dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so addContract can pass it to getLayoutInflater() when inflating toast layouts.
        savedState = savedInstanceState;
        return inflater.inflate(R.layout.activity_contract, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {

            // ListFragment expects its ListView under android.R.id.list. It is looked up through
            // the activity, which works because onStart runs after onCreateView has attached the
            // layout.
            contractList = (ListView) getActivity().findViewById(android.R.id.list);
            // Enables fast scrolling
            contractList.setFastScrollEnabled(true);
            // Enables fast scrolling, and always shows the thumb image.
            contractList.setFastScrollAlwaysVisible(true);
            searchInput = (NxGEditText) getActivity().findViewById(R.id.search);
            searchInput.setDefaultBorder();

            // Started before the click and text listeners are attached. The null check in
            // afterTextChanged covers searches typed before the adapter exists.
            new LoadContractsTask().execute();

            // Passes the tapped row view, from which addContract reads the txtContract text.
            contractList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    addContract(view);
                }
            });

            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    Utilities.logDebug(searchInput.getText().toString().toUpperCase());
                    // Filters on the raw text; the upper-cased copy is only logged. Until the load
                    // task has built the adapter there is nothing to search.
                    if (contractAdapter != null)
                        contractAdapter.getFilter().filter(s);
                }
            });
        } catch (Exception ex) {
            // Any failure here, such as a missing view or a wrong cast, is only printed, and the
            // fragment stays without listeners.
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so AppState.appContext points at the activity now in front.
        AppState.appContext = getActivity();
    }

    private class LoadContractsTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            // Not cancelable, so the user cannot dismiss the spinner while the adapter is being
            // built.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait!");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            Thread.currentThread().setName("Loading all Contract");
            // With an empty contract list no adapter is built, contractAdapter stays as it was
            // (null on the first load), and the list gets that value.
            if (!AppState.contractList.isEmpty()) {
                contractAdapter = new ContractAdapter(getActivity(), AppState.contractList, "Contract");
            }
            //update UI on main UI Thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contractList.setAdapter(contractAdapter);
                }
            });
            return null;
        }

        /**
         * Calls the base onPostExecute, then closes the spinner if it is still up.
         */
        protected void onLoadFinished(Void object) {
            super.onPostExecute(object);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Void object) {
            // Routes the result to onLoadFinished, which does the actual cleanup.
            onLoadFinished(object);
        }
    }

    public void addContract(View v) {
        // The 50 limit counts AppState.watchList, while a new scrip is added only to
        // uniqueScrips.
        if (AppState.watchList.size() < 50) {
            TextView profileScrip = (TextView) v.findViewById(R.id.txtContract);
            String scripName = profileScrip.getText().toString().trim();
            // Every scrip added from this screen uses market "FUT".
            Scrip profile = new Scrip(scripName, "FUT");
            Utilities.logDebug("Market = " + "FUT");

            View layout;
            Toast toast;
            // A scrip counts as present if its "NAME:FUT" key is in watchList, or if uniqueScrips
            // already contains an equal Scrip. For example, tapping ABC checks "ABC:FUT".
            if (AppState.watchList.contains(scripName + ":" + "FUT")
                    || AppState.uniqueScrips.contains(profile)) {
                layout = getLayoutInflater(savedState).inflate(R.layout.toast_warning,
                        (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
                TextView text = (TextView) layout.findViewById(R.id.toastText);
                text.setText(scripName + " already exists in Profile!");
                toast = new Toast(getActivity());
            } else {
                // Only uniqueScrips grows here, so repeated adds do not move watchList toward the
                // limit.
                AppState.uniqueScrips.add(profile);
                layout = getLayoutInflater(savedState).inflate(R.layout.toast_warning,
                        (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
                TextView text = (TextView) layout.findViewById(R.id.toastText);
                text.setText(scripName + " added to your Profile!");
                toast = new Toast(getActivity());
            }
            // Both branches share these toast settings: vertically centred, short duration, using
            // the inflated warning layout.
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } else {
            // Reached once watchList holds 50 or more entries. The tap then only shows this
            // message and adds nothing.
            View layout = getLayoutInflater(savedState).inflate(R.layout.toast_warning,
                    (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
            TextView text = (TextView) layout.findViewById(R.id.toastText);
            text.setText("You can't add more than 50 scrips!");
            Toast toast = new Toast(getActivity());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }
    }
}
