/*
 * Shows the consolidated outstanding log for one chosen account, loaded from the server 15 records
 * at a time, and filters the loaded records on the device by side and by scrip text. onResume
 * selects an account and calls refresh, which clears the loaded state and requests page 1 through
 * loadNextPage. Each reply reaches a ServerResponseHandler, which reads the total count and the
 * records, appends them to the shared records and scrips, and redraws the list. Scrolling to the
 * end requests the next page once a reply has set the total. The refreshes counter makes replies
 * to superseded requests be ignored.
 */
package com.rensatra.tick.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.ConsolidateOutstandingLogAdapter;
import com.rensatra.tick.model.Account;
import com.rensatra.tick.model.LogItem;
import com.rensatra.tick.holder.RecordCountHolder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ConsolidateOutstandingLogActivity extends Activity implements OnScrollListener {

	private Spinner accountSpinner, typeSpinner;
	private ListView listView;
	private AutoCompleteTextView scripInput;
	private DatabaseHelper databaseHelper;
	private RecordCountHolder recordCountHolder = new RecordCountHolder();
	private ConsolidateOutstandingLogAdapter adapter;
	private ProgressDialog progressDialog;
	/**
	 * Total record count reported by the server. It starts at 999999 until a reply sets it, so the
	 * first loadNextPage always finds at least one page to fetch. onScroll loads no further pages
	 * while it still holds that starting value.
	 */
	private double totalRecords = 999999;
	// Counts the refreshes, so that a reply to a request sent before the last one is dropped.
	private int refreshes;
	private Toast toast;
	private TextView toastText;
	private ArrayAdapter<String> accountAdapter;
	private AlertDialog alertDialog;
	/**
	 * Last end position at which onScroll triggered a load, so repeated scroll callbacks at the
	 * same end send one request only.
	 */
	private int lastScrollIndex;
	/**
	 * Every record loaded for the current account across all pages, unfiltered; the filters always
	 * start from this list.
	 */
	private ArrayList<LogItem> records = new ArrayList<LogItem>();
	/**
	 * Scrip names from every loaded record, sorted and without duplicates, used for the
	 * autocomplete suggestions.
	 */
	private TreeSet<String> scrips = new TreeSet<String>();

	private void initProgressDialog() {
		progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setMessage("Please wait...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	/**
	 * The single dialog built in onCreate is reused for every error. The exact codes are checked
	 * before the general contains("Exception") test, so "IOException" gets its own message instead
	 * of the generic one.
	 */
	private void showError(String result) {
		if (alertDialog != null)
			alertDialog.dismiss();
		if (result.equalsIgnoreCase("NoInterNet"))
			alertDialog.setMessage("You are not connected to Internet. Please try again later !");
		else if (result.equalsIgnoreCase("ClientProtocolException"))
			alertDialog.setMessage("Some error occurred. Please try again later !");
		else if (result.equalsIgnoreCase("IOException"))
			alertDialog.setMessage("Server is not responding. Please try again later !");
		else if (result.contains("Exception"))
			alertDialog.setMessage("Some exception occurred. Please try again later !");
		else if (result.equalsIgnoreCase("ENDUP"))
			alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
		else
			alertDialog.setMessage(result);
		alertDialog.show();
	}

	/**
	 * The zero text is chosen by the full loaded list, but the count shows the list passed in. For
	 * example, 15 loaded of 40 reads "15 of 40 Records." If filterRecords passes an empty list
	 * while records are loaded, it reads "0 of 40 Records.".
	 */
	private void displayRecords(ArrayList<LogItem> records) {
		adapter.setItems(records);
		if (this.records.size() > 0)
			recordCountHolder.recordCountText.setText(AppState.quantityFormat.format(records.size()) + " of "
					+ AppState.quantityFormat.format(totalRecords) + " Records.");
		else
			recordCountHolder.recordCountText.setText("0 Record.");
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Unlike displayRecords, this builds and attaches a fresh adapter before setting its items;
	 * filterRecords uses it.
	 */
	private void showRecords(ArrayList<LogItem> records) {
		adapter = new ConsolidateOutstandingLogAdapter(getApplication());
		listView.setAdapter(adapter);
		adapter.setItems(records);
		if (this.records.size() > 0)
			recordCountHolder.recordCountText.setText(AppState.quantityFormat.format(records.size()) + " of "
					+ AppState.quantityFormat.format(totalRecords) + " Records.");
		else
			recordCountHolder.recordCountText.setText("0 Record.");
	}

	/**
	 * The counter is raised first so that any handler still waiting on an older request drops its
	 * reply. Resetting the total makes loadNextPage compute page 1 from the now empty list.
	 */
	private void refresh() {
		refreshes++;
		records.clear();
		scrips.clear();
		totalRecords = 999999;
		displayRecords(records);
		loadNextPage();
	}

	private void setListeners() {
		// Both spinner listeners are attached in posted Runnables, so they are set only once the
		// queued view work runs, not while onCreate is still running. A new account reloads from
		// the server, while a new type only refilters what is already loaded.
		accountSpinner.post(new Runnable() {
			@Override
			public void run() {
				accountSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
						onClickRefresh(null);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			}
		});
		typeSpinner.post(new Runnable() {
			@Override
			public void run() {
				typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
						filterRecords();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			}
		});
		// Text edits and suggestion picks filter the loaded records locally and send no request.
		scripInput.addTextChangedListener(new TextWatcher() {
			// Runs on every change of the text, typed on any keyboard.
			public void afterTextChanged(Editable text) {
				filterRecords();
			}

			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}
		});
		scripInput.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				filterRecords();
			}
		});
	}

	/**
	 * Pages are derived from the counts. With a total of 40 and 30 loaded, pages is 3 and nextPage
	 * is 3, so page 3 is requested. With 40 loaded, nextPage becomes 4 and nothing is sent. Any
	 * exception while building the request closes the progress dialog and is logged.
	 */
	private void loadNextPage() {
		try {
			int pages = (int) Math.ceil(totalRecords / new Double(15));
			int nextPage = (int) Math.ceil(records.size() / new Double(15)) + 1;
			if (pages >= nextPage) {
				dismissProgressDialog();
				initProgressDialog();
				progressDialog.show();
				String userId = URLEncoder.encode(AppState.userId, "UTF-8");
				String accountId = URLEncoder.encode(accountSpinner.getSelectedItem().toString(), "UTF-8");
				String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String fromActivity = URLEncoder.encode("ConsolidateOutstandingLog", "UTF-8");
				// The handler records the current refresh count when it is created, so the reply
				// is tied to this refresh.
				ServerRequestTask task = new ServerRequestTask(getApplicationContext(), new ServerResponseHandler());
				String url = AppConfig.serverUrl + "LogsServletAndroid?FromActivity=" + fromActivity + "&SESSION_ID="
						+ sessionId + "&userid=" + userId + "&acc=" + accountId
						+ "&logname=consolidateOutstanding&pageNo=" + nextPage + "&recordSize=" + 15;
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
		} catch (Exception e) {
			dismissProgressDialog();
			Utilities.logException(e);
		}
	}

	private void updateScripSuggestions() {
		ArrayList<String> suggestions = new ArrayList<String>(scrips);
		ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<String>(this, R.layout.my_auto_search_list_item,
				suggestions);
		scripInput.setAdapter(autoCompleteAdapter);
	}

	/**
	 * Does nothing until some records are loaded. It applies the type filter, then the scrip
	 * filter, both case-insensitive. A record passes the type filter when its side text occurs
	 * within the chosen type name, so sides "BUY" and "B" both pass for "Buy". It passes the scrip
	 * filter when the typed text occurs within its scrip.
	 */
	private void filterRecords() {
		if (records.size() > 0) {
			displayRecords(new ArrayList<LogItem>());
			ArrayList<LogItem> filtered = new ArrayList<LogItem>();
			String scrip = scripInput.getText().toString();
			String type = typeSpinner.getSelectedItem().toString();
			ArrayList<LogItem> temp = new ArrayList<LogItem>();
			LogItem item = null;
			if (type.equalsIgnoreCase("all"))
				temp.addAll(records);
			else {
				for (int i = 0; i < records.size(); i++) {
					item = records.get(i);
					if (type.toUpperCase().indexOf(item.side.toUpperCase()) >= 0)
						temp.add(item);
				}
			}
			if (scrip.trim().length() <= 0)
				filtered.addAll(temp);
			else {
				for (int i = 0; i < temp.size(); i++) {
					item = temp.get(i);
					if (item.scrip.toUpperCase().indexOf(scrip.toUpperCase()) >= 0)
						filtered.add(item);
				}
			}
			showRecords(filtered);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is routed to the empty onBackPressed, so it does not close this screen.
		// Leaving goes through onClickBack.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
			onBackPressed();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
	}

	public void onClickBack(View v) {
		finish();
	}

	/**
	 * Used both as a click handler and by the account spinner listener, which passes null.
	 */
	public void onClickRefresh(View v) {
		refresh();
	}

	/**
	 * The account spinner lists the account numbers from AppState.accountList. The type names All,
	 * Buy and Sell are the values that filterRecords compares against. The error dialog is built
	 * once here and reused by showError.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consolidate_outstanding_log);
		// Gather the UI interactive elements
		accountSpinner = (Spinner) findViewById(R.id.spinnerAccount);
		scripInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);
		typeSpinner = (Spinner) findViewById(R.id.spinnerType);
		listView = (ListView) findViewById(R.id.listView);
		scripInput.setThreshold(1);
		scripInput.setFocusable(true);
		databaseHelper = new DatabaseHelper(getApplicationContext());
		List<String> accounts = new ArrayList<String>();
		Account account;
		for (int i = 0; i < AppState.accountList.size(); i++) {
			account = AppState.accountList.get(i);
			accounts.add(account.getAccountNumber());
		}
		List<String> types = new ArrayList<String>();
		types.add("All");
		types.add("Buy");
		types.add("Sell");
		accountAdapter = new ArrayAdapter<String>(ConsolidateOutstandingLogActivity.this, R.layout.my_spinner_default,
				accounts);
		accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		accountSpinner.setAdapter(accountAdapter);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(ConsolidateOutstandingLogActivity.this,
				R.layout.my_spinner_default, types);
		typeAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		typeSpinner.setAdapter(typeAdapter);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View recordCount = layoutInflater.inflate(R.layout.record_count, null, false);
		recordCountHolder.recordCountText = (TextView) recordCount.findViewById(R.id.txtRecordCount);
		recordCountHolder.recordCountText.setText("");
		recordCount.setTag(recordCountHolder);
		// The count footer is one of the list's rows, so it counts in the totalItemCount that
		// onScroll receives.
		listView.addFooterView(recordCount);
		setListeners();
		adapter = new ConsolidateOutstandingLogAdapter(this);
		listView.setAdapter(adapter);
		initProgressDialog();
		listView.setOnScrollListener(this);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));
		toastText = (TextView) view.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alertDialog = builder.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.consolidate_outstanding_log, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.appContext = this;
		Account account = databaseHelper.getAccount(AppState.userId);
		String selectedAccount = account.getAccountNumber();
		int position = accountAdapter.getPosition(selectedAccount);
		// This selects the account saved in AppState.userId, or the first account if the
		// adapter does not hold that name. Each resume then reloads from page 1.
		if (position == -1)
			accountSpinner.setSelection(0);
		else
			accountSpinner.setSelection(position);
		refresh();
	}

	/**
	 * The end is reached when the first visible index plus the visible count equals the total. For
	 * example, 10 visible rows from index 5 with 15 rows in all gives 15 == 15. A load follows
	 * only if this end differs from the last one handled and a reply has already set the total.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int currentIndex = firstVisibleItem + visibleItemCount;
		if (currentIndex == totalItemCount) {
			if (lastScrollIndex != currentIndex) {
				lastScrollIndex = currentIndex;
				if (totalRecords != 999999)
					loadNextPage();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Parses one page reply and merges it into the activity's shared lists, all on the activity's
	 * fields.
	 */
	private class ServerResponseHandler implements ResultCallback {
		private final int refresh = refreshes;

		@Override
		public String onResult(String parValue) {
			// A reply to a request sent before the latest refresh is dropped, so records from an
			// earlier account are never appended.
			if (refresh != refreshes)
				return null;
			// These exact codes close the progress dialog and show the error instead of parsing.
			// Unlike showError, a plain "Exception" must match exactly here.
			if (parValue.equalsIgnoreCase("NoInterNet") || parValue.equalsIgnoreCase("ClientProtocolException")
					|| parValue.equalsIgnoreCase("IOException") || parValue.equalsIgnoreCase("Exception")
					|| parValue.equalsIgnoreCase("ENDUP")) {
				Utilities.logDebug("Consolidate Outstanding Log Result Some Error");
				dismissProgressDialog();
				showError(parValue);
				return null;
			}
			// The total is the text after the first "^" with quotes and spaces removed, so ^"40"
			// sets it to 40. If parsing fails, the previous total stays.
			if (parValue.indexOf("^") >= 0) {
				try {
					String[] temp = parValue.split("\\^");
					String total = temp[1].replaceAll("\"", "");
					total = total.trim();
					totalRecords = Double.parseDouble(total);
				} catch (Exception e) {
					Utilities.logException(e);
				}
			}
			if (parValue.indexOf("|") >= 0) {
				// Each "|" segment that contains ";" is one record:
				// market;scrip;side;average;volume;value, with the numbers reformatted for
				// display. A segment with too few fields or a non-numeric value throws, is logged
				// and skipped, and the rest are still read.
				String records[] = parValue.split("\\|", -1);
				LogItem item;
				for (int i = 0; i < records.length; i++) {
					String value = records[i];
					if (value.indexOf(";") >= 0) {
						try {
							String[] fields = value.split(";", -1);
							item = new LogItem();
							item.market = fields[0];
							item.scrip = fields[1];
							item.side = fields[2];
							item.average = AppState.amountFormat.format(Double.parseDouble(fields[3]));
							item.totalVolume = AppState.quantityFormat.format(Double.parseDouble(fields[4]));
							item.totalValue = AppState.amountFormat.format(Double.parseDouble(fields[5]));
							scrips.add(item.scrip);
							ConsolidateOutstandingLogActivity.this.records.add(item);
						} catch (Exception e) {
							Utilities.logException(e);
						}
					}
				}
			}
			// Suggestions are rebuilt from every scrip seen since the last refresh, not just from
			// this page.
			updateScripSuggestions();
			// Shows every loaded record, or those that a set type or scrip filter keeps.
			if (!typeSpinner.getSelectedItem().toString().equalsIgnoreCase("all") || scripInput.getText().toString().trim().length() > 0)
				filterRecords();
			else
				displayRecords(ConsolidateOutstandingLogActivity.this.records);
			// The progress dialog stays up until the merged records have been displayed.
			dismissProgressDialog();
			return null;
		}
	}
}
