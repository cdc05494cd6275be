/*
 * Lists every scrip in AppState.scripList with fast scroll and a search box, and adds a tapped
 * scrip to the profile. onStart looks up the list and search box in the host activity, starts
 * LoadAllScripTask, then attaches the tap and search listeners. The task builds the ScripAdapter
 * off the UI thread, posts setAdapter back to it, and hides its spinner when done. Taps go to
 * addScripToProfile, which checks the limit and looks for duplicates before showing a custom
 * toast.
 */
package com.rensatra.tick.Scrip;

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
import com.rensatra.tick.adapter.ScripAdapter;
import com.rensatra.tick.model.Scrip;

public class AllScripFragment extends ListFragment {

	private ListView listView;
	private ProgressDialog progressDialog;
	private ScripAdapter adapter;
	private NxGEditText searchBox;
	/**
	 * Kept from onCreateView only so addScripToProfile can pass it to getLayoutInflater; it is
	 * null when the fragment starts without saved state.
	 */
	private Bundle savedState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parentGroup,
			Bundle savedInstanceState) {
		savedState = savedInstanceState;
		return inflater.inflate(R.layout.activity_scrip, parentGroup, false);
	}

	/**
	 * Takes a list row view and reads its symbol and market TextViews, so it only works on rows
	 * that contain both ids. Each of the three outcomes inflates the same toast_warning layout
	 * with its own message, and the shared code after the if shows it.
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
			// A scrip counts as present if its "symbol:market" string is in watchList or
			// an equal Scrip is in uniqueScrips. For example, ABC on XYZ is checked as "ABC:XYZ".
			if (!AppState.watchList.contains(symbol + ":" + market)
					&& !AppState.uniqueScrips.contains(newScrip)) {
				// Only uniqueScrips grows here; watchList is left as it is.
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
		} else {
			inflater = getLayoutInflater(
					savedState);

			layout = inflater
					.inflate(
							R.layout.toast_warning,
							(ViewGroup) getActivity().findViewById(
									R.id.toast_layout_root));

			TextView text = (TextView) layout.findViewById(R.id.toastText);
			text.setText("You can't add more than 50 scrips!");

			toast = new Toast(getActivity());
		}
		// Applies to all three outcomes, so every message here is a short toast centred
		// vertically.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);

		toast.setView(layout);

		toast.show();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The list and search box are found through getActivity(), not through the view inflated above.
		// Their ids must be present there.
		listView = (ListView) getActivity().findViewById(android.R.id.list);
		listView.setFastScrollEnabled(true);
		listView.setFastScrollAlwaysVisible(true);

		searchBox = (NxGEditText) getActivity().findViewById(R.id.search);
		searchBox.setDefaultBorder();

		// The task runs before the listeners are attached, and taps or typing can arrive while it
		// is still loading.
		new LoadAllScripTask().execute();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the row view, so addScripToProfile reads symbol and market from that row.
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
				// No market or sector filter is set first, so the search covers the whole scrip
				// list. Until the load task has built the adapter there is nothing to search.
				if (adapter != null)
					adapter.getFilter().filter(s);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume points AppState.appContext at this host activity; the other scrip fragments
		// do the same, so it holds the activity of whichever resumed last.
		AppState.appContext = getActivity();
	}

	/**
	 * onPreExecute shows a spinner that cannot be cancelled, doInBackground builds the adapter and
	 * hands setAdapter to the UI thread, and onPostExecute removes the spinner. A new task, with a
	 * new dialog, is started on every onStart.
	 */
	private class LoadAllScripTask extends AsyncTask<String, Void, Void> {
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
			Thread.currentThread().setName("Loading all scrip");

			// When scripList is empty no adapter is built, so adapter keeps its earlier value,
			// null on the first load, and that is what the list receives.
			if (!AppState.scripList.isEmpty()) {
				adapter = new ScripAdapter(getActivity(), AppState.scripList, "Scrip");
			}

			// The ListView may only be changed on the UI thread, so the adapter is set through
			// runOnUiThread rather than directly here.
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
