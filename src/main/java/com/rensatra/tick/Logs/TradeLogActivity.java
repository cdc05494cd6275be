/*
 * Pages trade records into a list and filters the loaded rows on the device. reloadRecords clears
 * everything and asks for page one. Each scroll to the list's end asks for the next page, once a
 * reply has given the total. ResponseHandler appends the parsed rows and rebuilds the scrip
 * suggestions, then filterRecords and showRecords redraw the list and its count footer. The
 * reloads counter lets replies from an earlier reload be dropped.
 */
package com.rensatra.tick.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.TradeLogAdapter;
import com.rensatra.tick.holder.RecordCountHolder;
import com.rensatra.tick.model.Account;
import com.rensatra.tick.model.Order;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * The trades of the chosen account, 15 a page from LogsServletAndroid (logname trade), the next
 * page loading as the list is scrolled to its end. The type and scrip filters narrow the loaded
 * rows.
 */
public class TradeLogActivity extends Activity implements OnScrollListener {

	private Spinner accountSpinner;
	private AutoCompleteTextView scripInput;
	private Spinner typeSpinner;
	private ListView recordList;
	private ArrayAdapter<String> accountAdapter;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	private ArrayList<Order> records = new ArrayList<Order>();
	private TradeLogAdapter recordAdapter;
	private TreeSet<String> scripNames = new TreeSet<String>();
	/**
	 * 999999 means the total is not known yet. While it holds, onScroll asks for no page, yet
	 * loadNextPage still lets page one through, because ceil(999999 / 15) is 66667 pages.
	 */
	private double totalRecords = 999999;
	// Counts the reloads, so that a reply to a request sent before the last one is dropped.
	private int reloads;
	/**
	 * The item count at which the list's end was last reached, so reaching the same end again does
	 * not ask for the same page twice.
	 */
	private int lastScrollTotal;
	private RecordCountHolder recordCountHolder = new RecordCountHolder();

	/**
	 * Empty, so the back key does nothing here; leaving goes through onClickBack.
	 */
	@Override
	public void onBackPressed() {
	}

	public void onClickBack(View view) {
		finish();
	}

	public void onClickRefresh(View view) {
		reloadRecords();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trade_log);
		accountSpinner = (Spinner) findViewById(R.id.spinnerAccount);
		scripInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);
		typeSpinner = (Spinner) findViewById(R.id.spinnerType);
		recordList = (ListView) findViewById(R.id.listView);
		scripInput.setThreshold(1);

		ArrayList<String> accounts = new ArrayList<String>();
		for (Account account : AppState.accountList) {
			accounts.add(account.getAccountNumber());
		}
		accountAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner_default, accounts);
		accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		accountSpinner.setAdapter(accountAdapter);
		ArrayList<String> types = new ArrayList<String>();
		types.add("All");
		types.add("Buy");
		types.add("Sell");
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner_default, types);
		typeAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		typeSpinner.setAdapter(typeAdapter);

		View recordCountView = getLayoutInflater().inflate(R.layout.record_count, null, false);
		recordCountHolder.recordCountText = (TextView) recordCountView.findViewById(R.id.txtRecordCount);
		recordList.addFooterView(recordCountView);
		recordAdapter = new TradeLogAdapter(this);
		recordList.setAdapter(recordAdapter);
		recordList.setOnScrollListener(this);
		setupListeners();

		alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setMessage("")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.appContext = this;
		// Selects the account stored for the current user. If it is not in the list, getPosition
		// gives -1 and the first account is used. If this changes the selection, the account
		// listener starts a second reload, and the reply to the first one is then dropped.
		int position = accountAdapter.getPosition(new DatabaseHelper(getApplicationContext()).getAccount(AppState.userId).getAccountNumber());
		accountSpinner.setSelection(position == -1 ? 0 : position);
		reloadRecords();
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the footer. With 15 rows plus the footer there are 16 items, so
		// showing items 10 to 15 makes lastInScreen 16, which equals the total and asks for page
		// 2.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if (lastInScreen == totalItemCount && lastScrollTotal != lastInScreen) {
			lastScrollTotal = lastInScreen;
			if (totalRecords != 999999)
				loadNextPage();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Rows are scrip;market;order number;time;side;volume;buy total;buy average;sell total;sell
	 * average, separated by "|"; "^" is followed by the total.
	 */
	private class ResponseHandler implements ResultCallback {
		/**
		 * Captures the value of reloads when the request is sent. A reloadRecords call made after
		 * that makes the two differ.
		 */
		private final int reload = reloads;

		@Override
		public String onResult(String result) {
			if (reload != reloads)
				return null;
			dismissProgressDialog();
			// The four transport words from ServerRequestTask, plus the server's "ENDUP", become
			// an error dialog instead of rows.
			if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				showError(result);
				return null;
			}
			if (result.contains("^")) {
				try {
					// Takes the text after the first "^", up to any later "^", and drops quotes
					// and spaces, so "^\"42\"" gives 42.0. If parsing fails, the old total stays.
					totalRecords = Double.parseDouble(result.split("\\^")[1].replaceAll("\"", "").trim());
				} catch (Exception e) {
					Utilities.logException(e);
				}
			}
			// The -1 limit keeps empty pieces. Pieces without ";" are skipped.
			for (String row : result.split("\\|", -1)) {
				if (row.contains(";")) {
					try {
						// A row with fewer than ten fields, or with a non-number in fields 5 to 9,
						// throws. That row alone is logged and skipped.
						String[] fields = row.split(";", -1);
						Order record = new Order();
						record.scrip = fields[0];
						record.market = fields[1];
						record.orderNumber = fields[2];
						record.time = fields[3];
						record.side = fields[4];
						record.volume = AppState.quantityFormat.format(Double.parseDouble(fields[5]));
						record.buyTotal = AppState.quantityFormat.format(Double.parseDouble(fields[6]));
						record.buyAverage = AppState.amountFormat.format(Double.parseDouble(fields[7]));
						record.sellTotal = AppState.quantityFormat.format(Double.parseDouble(fields[8]));
						record.sellAverage = AppState.amountFormat.format(Double.parseDouble(fields[9]));
						// A TreeSet, so the suggestions are sorted with no duplicates. They cover
						// every row loaded since the last reload, whatever the filter shows.
						scripNames.add(record.scrip);
						records.add(record);
					} catch (Exception e) {
						Utilities.logException(e);
					}
				}
			}
			scripInput.setAdapter(new ArrayAdapter<String>(TradeLogActivity.this, R.layout.my_auto_search_list_item, new ArrayList<String>(scripNames)));
			// The new rows go through the current type and scrip filter before they are shown.
			filterRecords();
			return null;
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showError(String result) {
		if (result.equalsIgnoreCase("NoInterNet"))
			alertDialog.setMessage("You are not connected to Internet. Please try again later !");
		else if (result.equalsIgnoreCase("IOException"))
			alertDialog.setMessage("Server is not responding. Please try again later !");
		else if (result.equalsIgnoreCase("ENDUP"))
			alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
		else
			alertDialog.setMessage("Some error occurred. Please try again later !");
		alertDialog.show();
	}

	private void setupListeners() {
		// Both spinner listeners are attached in posted Runnables, so they run after the views'
		// work already queued on the UI thread.
		accountSpinner.post(new Runnable() {
			public void run() {
				accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						onClickRefresh(null);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		});
		typeSpinner.post(new Runnable() {
			public void run() {
				typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						filterRecords();
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		});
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
		scripInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				filterRecords();
			}
		});
	}

	private void loadNextPage() {
		// Example: totalRecords 42 gives 3 pages. With 30 rows loaded, currentPage is 2 and page 3
		// is asked for. With all 42 loaded, currentPage is 3 and 3 < 4 stops the request.
		int totalPage = (int) Math.ceil(totalRecords / 15.0);
		int currentPage = (int) Math.ceil(records.size() / 15.0);
		if (totalPage < currentPage + 1 || accountSpinner.getSelectedItem() == null)
			return;
		try {
			// Any earlier dialog is closed first, so only one progressDialog is ever held.
			dismissProgressDialog();
			progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			String endPoint = AppConfig.serverUrl + "LogsServletAndroid?FromActivity=" + URLEncoder.encode("TradeLog", "UTF-8")
					+ "&SESSION_ID=" + URLEncoder.encode(AppState.sessionId, "UTF-8")
					+ "&userid=" + URLEncoder.encode(AppState.userId, "UTF-8")
					+ "&acc=" + URLEncoder.encode(accountSpinner.getSelectedItem().toString(), "UTF-8")
					+ "&logname=trade&pageNo=" + (currentPage + 1) + "&recordSize=" + 15;
			// On the thread pool, so requests are not queued behind other AsyncTasks.
			new ServerRequestTask(getApplicationContext(), new ResponseHandler()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endPoint);
		} catch (Exception e) {
			// If building the URL throws, the dialog is closed and nothing is sent.
			dismissProgressDialog();
			Utilities.logException(e);
		}
	}

	private void reloadRecords() {
		// The counter is raised before anything else, so every reply still in flight is ignored
		// from here on.
		reloads++;
		records.clear();
		scripNames.clear();
		totalRecords = 999999;
		lastScrollTotal = 0;
		// records is empty here, so the footer reads "0 Record." until page one arrives.
		showRecords(records);
		loadNextPage();
	}

	private void filterRecords() {
		String type = typeSpinner.getSelectedItem().toString();
		String scrip = scripInput.getText().toString().trim().toUpperCase();
		ArrayList<Order> filtered = new ArrayList<Order>();
		for (Order record : records) {
			// The side is looked for inside the type name, so a side of "B" or "BUY" matches the
			// type Buy, and an empty side matches every type. An empty scrip text matches every
			// row.
			if ((type.equalsIgnoreCase("All") || type.toUpperCase().indexOf(record.side.toUpperCase()) >= 0)
					&& record.scrip.toUpperCase().indexOf(scrip) >= 0)
				filtered.add(record);
		}
		showRecords(filtered);
	}

	private void showRecords(ArrayList<Order> shown) {
		recordAdapter.setTrades(shown);
		// The branch tests all loaded rows, not the shown ones, so a filter that hides all 42 rows
		// shows "0 of 42 Records.".
		if (records.size() > 0)
			recordCountHolder.recordCountText.setText(AppState.quantityFormat.format(shown.size()) + " of "
					+ AppState.quantityFormat.format(totalRecords) + " Records.");
		else
			recordCountHolder.recordCountText.setText("0 Record.");
	}
}
