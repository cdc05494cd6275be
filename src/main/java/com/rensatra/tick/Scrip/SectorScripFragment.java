/*
 * Shows the scrips of one sector with a search box and adds a tapped scrip to the profile.
 * onCreateView reads the "sector" argument that SectorListFragment puts in the Bundle and shows
 * the tab widget again; onStart finds the list and search box in this fragment's view, starts
 * LoadSectorTask and attaches the listeners. The task wraps scripsBySector's list for the sector
 * in a ScripAdapter and posts it to the list on the UI thread. Taps go through the same limit and
 * duplicate checks as in the other scrip lists.
 */
package com.rensatra.tick.Scrip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.rensatra.tick.adapter.ScripAdapter;
import com.rensatra.tick.model.Scrip;

import java.util.ArrayList;

/**
 * Lists the scrips of one sector, taken from AppState.scripsBySector under the "sector" argument,
 * with a search box. Tapping a row adds that scrip to the profile.
 */
public class SectorScripFragment extends Fragment {

    ArrayList<Scrip> scrips = new ArrayList<Scrip>();
    /**
     * Sector key from the arguments; it picks the rows the task loads and is passed to
     * setSymbolFilter before each search.
     */
    String sector;
    View rootView;
    ListView listView;
    ScripAdapter adapter;
    NxGEditText searchBox;
    /**
     * Kept so addScripToProfile can call getLayoutInflater with it; null when there was no saved
     * state.
     */
    Bundle savedState;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentGroup,
                             Bundle savedInstanceState) {
        savedState = savedInstanceState;
        rootView = inflater.inflate(R.layout.sector_list, parentGroup, false);

        Bundle args = getArguments();
        // The fragment must be created with an arguments Bundle; SectorListFragment always sets
        // one with the "sector" key.
        sector = args.getString("sector");

        // Shows the tab widget that SectorListFragment hid; needs
        // ScripTabsFragmentActivity.tabHost to be set.
        ScripTabsFragmentActivity.tabHost.getTabWidget().setVisibility(View.VISIBLE);
        return rootView;
    }

    /**
     * Reads symbol and market from the tapped row, then reports success, a duplicate or the
     * 50-entry limit in a custom toast. Gravity and duration are set inside each branch, while
     * setView and show after the if serve all three; the limit message stays up longer.
     */
    public void addScripToProfile(View v) {
        LayoutInflater inflater;
        View layout;
        Toast toast;
        // The limit of 50 is checked against watchList only. Scrips added to uniqueScrips
        // below do not count toward it.
        if (AppState.watchList.size() < 50) {
            View symbolView = v.findViewById(R.id.symbol);
            View marketView = v.findViewById(R.id.market);
            String symbol = ((TextView) symbolView).getText().toString().trim();
            String market = ((TextView) marketView).getText().toString().trim();
            Scrip newScrip = new Scrip(symbol, market);
            Utilities.logDebug((Object) ("Market = " + market));
            // A scrip is treated as present if its "symbol:market" string is in watchList
            // or an equal Scrip is in uniqueScrips. For example, ABC on XYZ is checked as
            // "ABC:XYZ".
            if (!AppState.watchList.contains(symbol + ":" + market)
                    && !AppState.uniqueScrips.contains(newScrip)) {
                // Only uniqueScrips grows here; watchList does not change.
                AppState.uniqueScrips.add(newScrip);
                inflater = getLayoutInflater(
                        savedState);

                layout = inflater
                        .inflate(
                                R.layout.toast_warning,
                                (ViewGroup) getActivity().findViewById(
                                        R.id.toast_layout_root));

                TextView text = (TextView) layout.findViewById(R.id.toastText);
                text.setText(symbol + " added to your Profile!");

                toast = new Toast(getActivity());
            } else {
                inflater = getLayoutInflater(
                        savedState);

                layout = inflater
                        .inflate(
                                R.layout.toast_warning,
                                (ViewGroup) getActivity().findViewById(
                                        R.id.toast_layout_root));

                TextView text = (TextView) layout.findViewById(R.id.toastText);
                text.setText(symbol + " already exists in Profile!");

                toast = new Toast(getActivity());
            }
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
        } else {
            // Only this branch builds its inflater from the tapped row's context. The other
            // branches use getLayoutInflater(savedState).
            inflater = LayoutInflater.from(v.getContext());

            layout = inflater
                    .inflate(
                            R.layout.toast_warning,
                            (ViewGroup) getActivity().findViewById(
                                    R.id.toast_layout_root));

            TextView text = (TextView) layout.findViewById(R.id.toastText);
            text.setText("You can't add more than 50 scrips!");

            // The toast is still created from the activity even though its layout came from the
            // row's inflater.
            toast = new Toast(getActivity());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
        }

        toast.setView(layout);

        toast.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Looked up in rootView, so both ids must be in the sector_list layout.
        listView = (ListView) rootView.findViewById(R.id.sectorList);
        listView.setFastScrollEnabled(true);

        searchBox = (NxGEditText) rootView.findViewById(R.id.sectorSearch);
        searchBox.setDefaultBorder();

        // Every onStart runs a new task with its own spinner, so returning to this screen reloads
        // the list.
        new LoadSectorTask().execute();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row view is passed so addScripToProfile can read its symbol and market
                // fields.
                addScripToProfile(view);
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The sector filter is set again before every filter call, so the search stays
                // inside this sector. Until the load task has built the adapter there is nothing
                // to search.
                if (adapter == null)
                    return;
                adapter.setSymbolFilter(sector);
                adapter.getFilter().filter(s);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume points AppState.appContext at the host activity, as the other scrip
        // fragments also do.
        AppState.appContext = getActivity();
    }

    /**
     * onPreExecute shows a spinner that cannot be cancelled, doInBackground builds the adapter,
     * and onPostExecute removes the spinner once the background work returns.
     */
    private class LoadSectorTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait!");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            Thread.currentThread().setName("Loading Sector");

            // The check is on AppState.scripList, but the rows come from scripsBySector. If the
            // sector key is absent, get returns null and the adapter receives that null.
            if (!AppState.scripList.isEmpty()) {
                adapter = new ScripAdapter(getActivity(), AppState.scripsBySector.get(sector), "Sector");
            }

            // The ListView must be changed on the UI thread. When scripList was empty, adapter
            // keeps its earlier value, null on the first load, and the list gets that.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    listView.setAdapter(adapter);

                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismisses only a dialog that is still showing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
