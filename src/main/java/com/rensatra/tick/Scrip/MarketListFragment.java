/*
 * Shows the scrips of one market, passed as the "market" argument, with fast scroll and a search
 * box, and adds a tapped scrip to the profile. onCreateView reads the argument and makes the tab
 * widget visible; onStart finds the list and search box inside this fragment's own view, starts
 * LoadMarketTask and attaches the listeners. The task builds a ScripAdapter over
 * AppState.scripsByExchange for that market and posts it to the list on the UI thread.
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

public class MarketListFragment extends Fragment {
    /**
     * Market key from the arguments; it selects the scrips the task loads and the market filter
     * the search applies.
     */
    private String market;
    private ScripAdapter adapter;
    private NxGEditText searchBox;
    private ListView listView;
    private View rootView;
    private ProgressDialog progressDialog;
    private Bundle savedState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentGroup, Bundle savedInstanceState) {
        savedState = savedInstanceState;
        rootView = inflater.inflate(R.layout.market_list, parentGroup, false);
        Bundle args = getArguments();
        // getArguments must not be null here, so the fragment has to be created with an arguments
        // Bundle; a missing "market" key leaves the field null.
        market = args.getString("market");
        // Relies on ScripTabsFragmentActivity.tabHost being set already; SectorListFragment hides
        // the tab widget and this shows it again.
        ScripTabsFragmentActivity.tabHost.getTabWidget().setVisibility(View.VISIBLE);
        return rootView;
    }

    /**
     * Reads symbol and market from the tapped row, checks the limit and duplicates, and shows one
     * of three toast messages. Unlike the other two outcomes, the limit message uses
     * Toast.LENGTH_LONG.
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
            // This local market is the row's market text and hides the market field for the rest
            // of the method.
            String market = ((TextView) marketView).getText().toString().trim();
            Scrip newScrip = new Scrip(symbol, market);
            Utilities.logDebug((Object) ("Market = " + market));
            // A scrip is treated as present if its "symbol:market" string is in watchList
            // or an equal Scrip is in uniqueScrips. For example, symbol ABC on market XYZ is
            // looked up as "ABC:XYZ".
            if (!AppState.watchList.contains(symbol + ":" + market) && !AppState.uniqueScrips.contains(newScrip)) {
                // Only uniqueScrips grows here; watchList is left unchanged.
                AppState.uniqueScrips.add(newScrip);
                inflater = getLayoutInflater(savedState);
                layout = inflater.inflate(R.layout.toast_warning,
                        (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

                TextView text = (TextView) layout.findViewById(R.id.toastText);
                text.setText(symbol + " added to your Profile!");

                toast = new Toast(getActivity());
            } else {
                inflater = getLayoutInflater(savedState);

                layout = inflater.inflate(R.layout.toast_warning,
                        (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

                TextView text = (TextView) layout.findViewById(R.id.toastText);
                text.setText(symbol + " already exists in Profile!");

                toast = new Toast(getActivity());
            }
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } else {
            LayoutInflater inflater1 = getLayoutInflater(savedState);

            layout = inflater1.inflate(R.layout.toast_warning,
                    (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

            TextView text = (TextView) layout.findViewById(R.id.toastText);
            text.setText("You can't add more than 50 scrips!");

            toast = new Toast(getActivity());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both views are looked up in rootView, so their ids must be in the market_list layout
        // inflated by onCreateView.
        listView = (ListView) rootView.findViewById(R.id.generalList);
        listView.setFastScrollEnabled(true);
        searchBox = (NxGEditText) rootView.findViewById(R.id.generalSearch);
        searchBox.setDefaultBorder();

        // A new task and a new spinner are started on every onStart, so coming back to this
        // fragment loads the list again.
        new LoadMarketTask().execute();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addScripToProfile(view);
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The market filter is set again before every filter call, so the search stays
                // inside this fragment's market. Until the load task has built the adapter there
                // is nothing to search.
                if (adapter == null)
                    return;
                adapter.setMarketFilter(market);
                adapter.getFilter().filter(s);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points AppState.appContext at the host activity on each resume, as the other scrip
        // fragments also do.
        AppState.appContext = getActivity();
    }

    /**
     * Shows a spinner that cannot be cancelled, builds the adapter in the background, posts
     * setAdapter to the UI thread and removes the spinner in onPostExecute.
     */
    private class LoadMarketTask extends AsyncTask<String, Void, Void> {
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
            Thread.currentThread().setName("Loading market Data");
            // The emptiness check is on scripList while the rows come from
            // scripsByExchange.get(market); a market key that is absent from the map hands the
            // adapter null.
            if (!AppState.scripList.isEmpty()) {
                Utilities.logDebug((Object) market);
                adapter = new ScripAdapter(getActivity(), AppState.scripsByExchange.get(market), "Market");
            }


            // ListView changes must happen on the UI thread; if scripList was empty, adapter keeps
            // its earlier value, null on the first load.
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
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
