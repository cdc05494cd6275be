/*
 * Shows the outstanding orders of one account, fetched from the server 15 at a time, and filters
 * them on the device by side and by scrip text. onResume picks the default account and calls
 * reloadRecords. reloadRecords clears the loaded state and calls loadNextPage, which sends a paged
 * request with a ResponseHandler. The handler parses the reply into Order objects, appends them to
 * records and then either shows or filters them. Scrolling to the list's bottom asks for the next
 * page. records, scripNames, totalRecords and reloads are shared by all of these steps.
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
import com.rensatra.tick.adapter.OutstandingLogAdapter;
import com.rensatra.tick.holder.RecordCountHolder;
import com.rensatra.tick.model.Order;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class OutstandingLogActivity extends Activity implements OnScrollListener {

	/**
	 * The back key is consumed and does nothing, so this screen closes only through onClickBack.
	 */
	@Override
	public void onBackPressed() {
	}

	private Spinner accountSpinner;
	private AutoCompleteTextView scripInput;
	private Spinner typeSpinner;
	private ListView recordList;

	private ArrayAdapter<String> accountAdapter;
	private ProgressDialog progressDialog;
	private DatabaseHelper databaseHelper;
	private Toast warningToast;
	private TextView toastText;
	private AlertDialog alertDialog;
	
	/**
	 * Holds every order loaded for the current account, across all pages; the filters only read
	 * from it and build new lists.
	 */
	private ArrayList<Order> records = new ArrayList<Order>();
	private OutstandingLogAdapter recordAdapter;
	/**
	 * The TreeSet keeps scrip names unique and sorted for the suggestion list.
	 */
	private TreeSet<String> scripNames = new TreeSet<String>();
	// Counts the reloads, so that a reply to a request sent before the last one is dropped.
	private int reloads;
	/**
	 * 999999 marks the total as not yet known; onScroll will not page until a server reply
	 * replaces it.
	 */
	private double totalRecords = 999999;
	/**
	 * The item count at which the bottom was last reached, so repeated scroll events at the same
	 * bottom do not request the same page again.
	 */
	private int lastScrollTotal;
	private RecordCountHolder recordCountHolder = new RecordCountHolder();
	

	public void onClickBack(View view) {

		finish();
	}
	
	/**
	 * The account spinner's listener also calls this, with a null view.
	 */
	public void onClickRefresh(View view) {

		this.reloadRecords();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outstanding_log);

		this.accountSpinner = (Spinner) this.findViewById(R.id.spinnerAccount);
		this.scripInput = (AutoCompleteTextView) this
				.findViewById(R.id.autoCompleteScrip);
		this.typeSpinner = (Spinner) this.findViewById(R.id.spinnerType);
		this.recordList = (ListView) this.findViewById(R.id.listView);

		// A threshold of 1 makes suggestions appear after the first typed character.
		scripInput.setThreshold(1);
		scripInput.setFocusable(true);

		databaseHelper = new DatabaseHelper(getApplicationContext());

		// Account Records

		List<String> accountList = new ArrayList<String>();
		// The spinner lists account numbers in the order of AppState.accountList, and onResume
		// looks up positions in that order.
		for (com.rensatra.tick.model.Account account : AppState.accountList) {
			accountList.add(account.getAccountNumber());
		}

		List<String> typeList = new ArrayList<String>();
		typeList.add("All");
		typeList.add("Buy");
		typeList.add("Sell");

		// Bind to Adapter

		this.accountAdapter = new ArrayAdapter<String>(this,
				R.layout.my_spinner_default, accountList);
		accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		accountSpinner.setAdapter(accountAdapter);
		ArrayAdapter<String> typeListAdapter = new ArrayAdapter<String>(this,
				R.layout.my_spinner_default, typeList);
		typeListAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		typeSpinner.setAdapter(typeListAdapter);

		LayoutInflater footerInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View recordCountView = footerInflater.inflate(R.layout.record_count,
				null, false);
		this.recordCountHolder.recordCountText = (TextView) recordCountView
				.findViewById(R.id.txtRecordCount);
		this.recordCountHolder.recordCountText.setText("");
		recordCountView.setTag(this.recordCountHolder);
		// The footer is added before setAdapter is called, as older Android releases require for
		// footer views.
		this.recordList.addFooterView(recordCountView);
		// Assign Listeners

		this.setupListeners();

		this.recordAdapter = new OutstandingLogAdapter(this);
		this.recordList.setAdapter(this.recordAdapter);

		// This only builds the dialog; loadNextPage rebuilds and shows it before each request.
		this.showProgressDialog();
		this.recordList.setOnScrollListener(this);
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_warning,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		toastText = (TextView) layout.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");
		warningToast = new Toast(OutstandingLogActivity.this);
		warningToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		warningToast.setDuration(Toast.LENGTH_SHORT);
		warningToast.setView(layout);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				OutstandingLogActivity.this,
				android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		// The dialog is built once with an empty message; showError sets the text before each
		// show.
		alertDialogBuilder.setMessage("");
		alertDialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
		alertDialog = alertDialogBuilder.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.outstanding_log, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			onBackPressed();

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {

		super.onResume();
		AppState.appContext=this;
		// Set default selection
		String clientId = databaseHelper.getAccount(AppState.userId)
				.getAccountNumber();
		int spinnerPosition = accountAdapter.getPosition(clientId);
		if (spinnerPosition == -1)
			this.accountSpinner.setSelection(0);
		else
			this.accountSpinner.setSelection(spinnerPosition);

		this.reloadRecords();
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Example: first visible 10 and 6 visible gives 16; with 15 records plus the footer the
		// total is 16, so the bottom is reached. lastScrollTotal becomes 16, and a later page
		// raises the total again.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if ((lastInScreen == totalItemCount)
				&& (this.lastScrollTotal != lastInScreen)) {

			this.lastScrollTotal = lastInScreen;
			if (this.totalRecords != 999999)
				this.loadNextPage();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Captures the reload count when created, so a reply to a request made before a later reload
	 * is dropped. Example: the handler is made at 2, the account changes and reloads becomes 3,
	 * and the late reply returns at once.
	 */
	private class ResponseHandler implements ResultCallback {
		private final int reload = reloads;

		@Override
		public String onResult(String result) {
			if (reload != reloads)
				return null;

			// These exact strings are error signals; an error shows a dialog and adds no records.
			if (result.equalsIgnoreCase("NoInterNet")
					|| result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException")
					|| result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				Utilities.logDebug("Outstanding Log Result Some Error");
				dismissProgressDialog();
				showError(result);
			} else {
				// The text after the first "^" is the total record count, with quotes removed. If
				// parsing fails the old total is kept, which may still be 999999.
				if (result.contains("^")) {

					try {
						String[] resultTemp = result.split("\\^");

						totalRecords = Double
								.parseDouble(resultTemp[1].replaceAll("\"", "")
										.trim());
					} catch (Exception exp) {
						Utilities.logException(exp);
					}
				}

				if (result.contains("|")) {
					// Responses

					String[] responses = result.split("\\|", -1);
					for (int i = 0; i < responses.length; i++) {

						String response = responses[i];

						if (response.contains(";")) {
							try {

								String[] responseDetail = response
										.split(";", -1);
								// Each order needs eight ";" fields, with fields 5 and 6 numeric.
								// A short or non-numeric row throws before being added, so it is
								// logged and left out, and so is its scrip name.
								Order record = new Order();
								record.scrip = responseDetail[0];
								record.market = responseDetail[1];
								record.orderNumber = responseDetail[2];
								record.time = responseDetail[3];
								record.side = responseDetail[4];
								record.buyTotal = AppState.amountFormat
										.format(Double.parseDouble(responseDetail[5]));
								record.sellAverage = AppState.quantityFormat
										.format(Double.parseDouble(responseDetail[6]));
								record.remark = responseDetail[7];
								scripNames.add(record.scrip);
								records.add(record);
							} catch (Exception exp) {
								Utilities.logException(exp);
							}
						}
					}
				}

				// Suggestions are rebuilt from every name loaded so far, so each page widens them.
				setupScripSuggestions();

				// Shows every loaded record, or those that a set type or scrip filter keeps.
				if (!typeSpinner.getSelectedItem().toString().equalsIgnoreCase("all") || scripInput.getText().toString().trim().length() > 0)
					filterRecords();
				else
					showRecords(records);

				dismissProgressDialog();
			}
			return null;
		}
	}

	/**
	 * Each call makes a new dialog without showing it, replacing any earlier one held in the
	 * field.
	 */
	private void showProgressDialog() {

	   progressDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setMessage("Please wait...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

	}

	private void dismissProgressDialog() {

		// Does nothing when no dialog is held, and clears the field once dismissed.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	
	private void showError(String result) {
		if(alertDialog!=null)
		alertDialog.dismiss();
		// Exact matches are checked before the contains("Exception") test, so "IOException" gets
		// the server message rather than the general one.
		if (result.equalsIgnoreCase("NoInterNet"))
			alertDialog
			.setMessage("You are not connected to Internet. Please try again later !");
		else if (result.equalsIgnoreCase("ClientProtocolException"))
			alertDialog.setMessage("Some error occurred. Please try again later !");
		else if (result.equalsIgnoreCase("IOException"))
			alertDialog
					.setMessage("Server is not responding. Please try again later !");
		else if (result.contains("Exception"))
			alertDialog
					.setMessage("Some exception occurred. Please try again later !");
		else if (result.equalsIgnoreCase("ENDUP"))
			alertDialog
					.setMessage("You are disconnected from server. Please re-login the App !");
		else
			alertDialog.setMessage(result);
		alertDialog.show();
	}

	private void setupListeners() {

		// A change of account reloads from the server, while a change of type (below) only
		// re-filters orders already loaded.
		this.accountSpinner.post(new Runnable() {

			public void run() {

				accountSpinner
						.setOnItemSelectedListener(new OnItemSelectedListener() {

							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {

								onClickRefresh(null);
							}

							public void onNothingSelected(
									AdapterView<?> parentView) {

							}
						});
			}
		});

		this.typeSpinner.post(new Runnable() {

			public void run() {

				typeSpinner
						.setOnItemSelectedListener(new OnItemSelectedListener() {

							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {

								filterRecords();
							}

							public void onNothingSelected(
									AdapterView<?> parentView) {

							}
						});
			}
		});
		// Each text change re-filters, as does picking a suggestion below.
		this.scripInput.addTextChangedListener(new TextWatcher() {
			// Runs on every change of the text, typed on any keyboard.
			public void afterTextChanged(Editable text) {
				filterRecords();
			}

			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}
		});
		// Selection Listener

		this.scripInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> av, View arg1, int index,
					long arg3) {
				filterRecords();

			}
		});
	}

	private void loadNextPage() {

		try {

			// Example: a total of 40 gives ceil(40/15) = 3 pages, and 15 loaded records give page
			// 1, so page 2 is requested. At 40 loaded, the current page is 3 and nothing is sent.
			// With the 999999 marker and nothing loaded, page 1 is requested.
			int totalPage = (int) Math.ceil(this.totalRecords
					/ new Double(15.0));
			int currentPage = (int) Math.ceil(this.records.size()
					/ new Double(15.0));
			if (totalPage >= (currentPage + 1)) {

				this.dismissProgressDialog();
				this.showProgressDialog();
				this.progressDialog.show();

				// Prepare Request Parameters

				String userId = URLEncoder.encode(AppState.userId, "UTF-8");
				String accId = URLEncoder.encode(this.accountSpinner
						.getSelectedItem().toString(), "UTF-8");
				String sessionId = URLEncoder.encode(AppState.sessionId,
						"UTF-8");

				String fromActivity = URLEncoder.encode(
						"OutstandingLog", "UTF-8");
				// Send Request to Server

				ServerRequestTask serverTask = new ServerRequestTask(
						this.getApplicationContext(), new ResponseHandler());

				String endPoint = AppConfig.serverUrl+"LogsServletAndroid?FromActivity="
						+ fromActivity + "&SESSION_ID=" + sessionId + "&userid=" + userId
						+ "&acc=" + accId + "&logname="
						+ "outstanding" + "&pageNo=" + (currentPage + 1)
						+ "&recordSize=" + 15;

				// The thread-pool executor lets this task run beside other AsyncTasks instead of
				// waiting on the serial queue.
				serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { endPoint });
			}
		} catch (Exception e) {

			this.dismissProgressDialog();
			 Utilities.logException(e);
		}
	}
	
	
	private void setupScripSuggestions() {

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.my_auto_search_list_item,new ArrayList<String>(this.scripNames));
		this.scripInput.setAdapter(adapter);
	}

	private void reloadRecords() {

		// The counter is bumped first so that replies still in flight are dropped. Then the loaded
		// state and total are reset, the empty list is shown and page 1 is requested.
		reloads++;
		this.records.clear();
		this.scripNames.clear();
		
		totalRecords = 999999;
		showRecords(records);
		this.loadNextPage();
	}

	private void filterRecords() {
		
		
		// With nothing loaded there is nothing to filter, so the current list stays as it is.
		if (this.records.size() > 0) {
			this.showRecords(new ArrayList<Order>());
			ArrayList<Order> filteredRecords = new ArrayList<Order>();
			String scripName = this.scripInput.getText().toString();
			String type = this.typeSpinner.getSelectedItem().toString();

			// Type Filter

			ArrayList<Order> typeFilteredData = new ArrayList<Order>();
			if (type.equalsIgnoreCase("all"))
				typeFilteredData.addAll(this.records);
			else {
				for (int i = 0; i < this.records.size(); i++) {
					Order record = (Order) this.records.get(i);
					// Keeps an order when its upper-cased side is found inside the selected label.
					// For example, side "BUY" matches "Buy" but not "Sell".
					if (type.toUpperCase().indexOf(
							record.side.toUpperCase()) >= 0)
						typeFilteredData.add(record);
				}
			}

			// Scrip Filter

			if (scripName.trim().length() <= 0)
				filteredRecords.addAll(typeFilteredData);
			else {
				for (int i = 0; i < typeFilteredData.size(); i++) {
					Order record = (Order) typeFilteredData
							.get(i);
					// The scrip filter is a case-insensitive substring match on orders that passed
					// the type filter. For example, "ab" matches "XABC".
					if (record.scrip.toUpperCase().indexOf(scripName.toUpperCase()) >= 0)
						filteredRecords.add(record);
				}
			}

			this.displayRecords(filteredRecords);
		}
	}

	private void showRecords(ArrayList<Order> records) {

		this.recordAdapter.setTrades(records);
		// The branch depends on the loaded records field, but the count shown is the size of the
		// list passed in. So an empty list passed while orders are loaded reads "0 of 40
		// Records.".
		if (this.records.size() > 0) {
			
			this.recordCountHolder.recordCountText.setText(AppState.quantityFormat
					.format(records.size())
					+ " of "
					+ AppState.quantityFormat.format(this.totalRecords)
					+ " Records.");

		} else 
		{
			
			this.recordCountHolder.recordCountText.setText("0 Record.");
			
		}
		this.runOnUiThread(new Runnable() {

			public void run() {

			}
		});
	}

	private void displayRecords(final ArrayList<Order> records) {

		this.runOnUiThread(new Runnable() {
		
			
			public void run() {

				// A fresh adapter is set on every call, and the footer then reads filtered count
				// of total, for example "3 of 40 Records.".
				recordAdapter  = new OutstandingLogAdapter(OutstandingLogActivity.this);
				recordList.setAdapter(recordAdapter);

				recordAdapter.setTrades(records);
				
				if (OutstandingLogActivity.this.records.size() > 0){
					recordCountHolder.recordCountText.setText(AppState.quantityFormat
							.format(records.size())
							+ " of "
							+ AppState.quantityFormat.format(totalRecords)
							+ " Records.");
				}else
				{
					recordCountHolder.recordCountText.setText("0 Record.");
				}

			}
		});
	}
}
