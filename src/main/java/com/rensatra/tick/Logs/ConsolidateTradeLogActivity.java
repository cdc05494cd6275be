/*
 * Shows a paged, filterable list of consolidated trade records for the selected account. onResume
 * selects the stored account and calls reloadRecords, which clears the loaded data, resets the
 * total to 999999 and calls fetchPage. fetchPage requests the next 15-record page, and
 * ResponseHandler parses the reply, appends it to tradeRecords and scripNames, and redraws the
 * list. Scrolling to the bottom asks for further pages once the server has sent its total. The
 * type spinner and the scrip text narrow the loaded records in applyFilters without a new request,
 * while changing the account starts a full reload.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.ConsolidateTradeLogAdapter;
import com.rensatra.tick.holder.RecordCountHolder;
import com.rensatra.tick.model.Account;
import com.rensatra.tick.model.LogItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ConsolidateTradeLogActivity extends Activity implements AbsListView.OnScrollListener {

    private Spinner accountSpinner;
    private AutoCompleteTextView scripInput;
    private Spinner typeSpinner;
    private ListView listView;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private ArrayAdapter<String> accountAdapter;
    private DatabaseHelper databaseHelper;
    private TextView toastText;
    private Toast toast;
    /**
     * Item count at which onScroll last asked for a page, so repeated scroll events at the same
     * bottom position send only one request.
     */
    private int lastRequestedCount = 0;
    private ConsolidateTradeLogAdapter tradeAdapter;
    /**
     * Holds the footer text view that displayRecords and updateRecords write the record count
     * into.
     */
    private RecordCountHolder recordCountHolder = new RecordCountHolder();
    /**
     * Every record loaded since the last reload, in arrival order; the filters copy from it and do
     * not change it.
     */
    private ArrayList<LogItem> tradeRecords = new ArrayList<LogItem>();
    /**
     * Record count reported by the server; until a reply carries it, 999999 makes fetchPage see
     * 66667 pages, so page 1 is always allowed, and makes onScroll hold off paging.
     */
    private double totalRecords = 999999;
    // Counts the reloads, so that a reply to a request sent before the last one is dropped.
    private int reloads;
    /**
     * Distinct scrip names of the loaded records, kept sorted by the TreeSet, used as the source
     * for the scrip suggestions.
     */
    private TreeSet<String> scripNames = new TreeSet<String>();

    /**
     * Rebuilds the suggestion adapter from a fresh list of the current scrip names, so scrips from
     * the newest page become suggestions.
     */
    private void populateScripSuggestions() {
        ArrayAdapter autoComplete = new ArrayAdapter(ConsolidateTradeLogActivity.this, R.layout.my_auto_search_list_item, new ArrayList(scripNames));
        scripInput.setAdapter(autoComplete);
    }

    /**
     * Filters by type first, then by scrip, and shows the result through displayRecords; with
     * nothing loaded it returns without touching the list. The list is emptied through
     * updateRecords before the filtered records go into a new adapter.
     */
    private void applyFilters() {
        if (tradeRecords.size() > 0) {
            updateRecords(new ArrayList<LogItem>());
            ArrayList<LogItem> records = new ArrayList<LogItem>();

            String scrip = scripInput.getText().toString();
            String type = typeSpinner.getSelectedItem().toString();

            ArrayList<LogItem> filterByType = new ArrayList<LogItem>();

            // "All" keeps every loaded record.
            if (type.equalsIgnoreCase("all")) {
                filterByType.addAll(tradeRecords);
            } else {
                LogItem item;
                for (int i = 0; i < tradeRecords.size(); i++) {
                    item = tradeRecords.get(i);

                    // Matches when the selected type contains the record's side, ignoring case, so
                    // "Buy" keeps a record whose side is "BUY" or "B".
                    if (type.toUpperCase().indexOf(item.side.toUpperCase()) >= 0) {
                        filterByType.add(item);
                    }
                }
            }

            // Blank or whitespace-only text skips the scrip filter.
            if (scrip.trim().length() <= 0) {
                records.addAll(filterByType);
            } else {
                LogItem item;
                for (int i = 0; i < filterByType.size(); i++) {
                    item = filterByType.get(i);

                    // Substring match ignoring case: typing "ab" keeps a scrip named "XABC".
                    if (item.scrip.toUpperCase().indexOf(scrip.toUpperCase()) >= 0) {
                        records.add(item);
                    }
                }
            }

            displayRecords(records);
        }
    }

    /**
     * Sends the request for the next page when one remains, with a progress dialog shown until
     * ResponseHandler handles the reply; the handler is created here and so is tied to the current
     * reload.
     */
    private void fetchPage() {
        try {
            // Pages of 15 records; request the next page only while more are available.
            int currentPages = (int) Math.ceil(totalRecords / new Double(15.0));
            // Example: with 30 loaded and a total of 32, currentPages = ceil(32/15) = 3 and
            // requestPage = ceil(30/15) + 1 = 3, so page 3 is fetched; with 32 loaded, requestPage
            // is 4 and nothing is sent.
            int requestPage = (int) Math.ceil(tradeRecords.size() / new Double(15.0)) + 1;

            if (currentPages >= requestPage) {
                // Closes any dialog still open before making a new one, because showProgress
                // replaces the field without dismissing it.
                dismissProgress();
                showProgress();

                progressDialog.show();

                // Each value is URL-encoded so characters such as "&" or spaces stay inside their
                // own query parameter.
                String userid = URLEncoder.encode(AppState.userId, "UTF-8");
                String acc = URLEncoder.encode(accountSpinner.getSelectedItem().toString(), "UTF-8");
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String fromActivity = URLEncoder.encode("ConsolidateTradeLog", "UTF-8");

                ServerRequestTask oRequestTask = new ServerRequestTask(ConsolidateTradeLogActivity.this.getApplicationContext(), new ResponseHandler());
                String url = AppConfig.serverUrl + "LogsServletAndroid?FromActivity=" + fromActivity + "&SESSION_ID=" + sessionId + "&userid=" + userid + "&acc=" + acc + "&logname=consolidateTrade&pageNo=" + requestPage + "&recordSize=15";
                // The thread pool executor lets this request run alongside other AsyncTasks
                // instead of queueing behind them on the default serial executor.
                oRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        } catch (Exception e) {
            // Any failure here, such as no selected account, closes the dialog so the screen is
            // not left blocked.
            dismissProgress();
            Utilities.logException(e);
        }
    }

    private void setupListeners() {
        accountSpinner.post(new Runnable() {
            public void run() {
                accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // A new account means the loaded records no longer apply, so everything is
                    // reloaded from the server.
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
                    // A type change only refilters the records already loaded.
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        applyFilters();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });

        scripInput.addTextChangedListener(new TextWatcher() {
            // Runs on every change of the text, typed on any keyboard.
            public void afterTextChanged(Editable text) {
                applyFilters();
            }

            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });

        scripInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a suggestion refilters with the chosen scrip.
                applyFilters();
            }
        });
    }

    /**
     * Creates a non-cancelable spinner dialog and stores it without showing it; fetchPage calls
     * show.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Dismisses and clears the field, so a second call does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Turns the error strings passed by ResponseHandler into user messages, tested in order: three
     * exact codes, then any text containing "Exception", then "ENDUP"; other text is shown as it
     * is. A plain "Exception" reply is caught by the contains test, while "IOException" has
     * already matched its own case.
     */
    private void showAlert(String message) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        if (message.equalsIgnoreCase("NoInterNet")) {
            alertDialog.setMessage("You are not connected to Internet. Please try again later !");
        } else if (message.equalsIgnoreCase("ClientProtocolException")) {
            alertDialog.setMessage("Some error occurred. Please try again later !");
        } else if (message.equalsIgnoreCase("IOException")) {
            alertDialog.setMessage("Server is not responding. Please try again later !");
        } else if (message.contains("Exception")) {
            alertDialog.setMessage("Some exception occurred. Please try again later !");
        } else if (message.equalsIgnoreCase("ENDUP")) {
            alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
        } else {
            alertDialog.setMessage(message);
        }

        alertDialog.show();
    }

    /**
     * Puts the given records into a new adapter and writes the footer: the shown count against the
     * server total, formatted by AppState.quantityFormat, for example "12 of 40 Records.", or "0
     * Record." when nothing is loaded at all.
     */
    private void displayRecords(ArrayList<LogItem> records) {
        tradeAdapter = new ConsolidateTradeLogAdapter(getApplication());
        listView.setAdapter(tradeAdapter);
        tradeAdapter.setItems(records);

        if (tradeRecords.size() > 0) {
            recordCountHolder.recordCountText.setText(AppState.quantityFormat.format(records.size()) + " of " + AppState.quantityFormat.format(totalRecords) + " Records.");
        } else {
            recordCountHolder.recordCountText.setText("0 Record.");
        }
    }

    /**
     * Same footer logic as displayRecords, but puts the records into the current adapter instead
     * of creating one.
     */
    private void updateRecords(ArrayList<LogItem> records) {
        tradeAdapter.setItems(records);

        if (tradeRecords.size() > 0) {
            recordCountHolder.recordCountText.setText(AppState.quantityFormat.format(records.size()) + " of " + AppState.quantityFormat.format(totalRecords) + " Records.");
        } else {
            recordCountHolder.recordCountText.setText("0 Record.");
        }
    }

    /**
     * Starts over: incrementing reloads makes handlers of earlier requests drop their replies, the
     * data and total are reset, the list is emptied, and with no records loaded fetchPage asks for
     * page 1.
     */
    private void reloadRecords() {
        reloads++;
        tradeRecords.clear();
        scripNames.clear();
        totalRecords = 999999;

        updateRecords(tradeRecords);
        fetchPage();
    }

    /**
     * Does nothing, so the back key does not close this screen; onClickBack finishes it.
     */
    @Override
    public void onBackPressed() {
    }

    // Refresh
    public void onClickRefresh(View Mv) {
        reloadRecords();
    }

    // Back
    public void onClickBack(View Mv) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consolidate_trade_log);

        accountSpinner = (Spinner) findViewById(R.id.spinnerAccount);
        scripInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);
        typeSpinner = (Spinner) findViewById(R.id.spinnerType);
        listView = (ListView) findViewById(R.id.listView);

        // Suggestions appear after the first typed character.
        scripInput.setThreshold(1);
        scripInput.setFocusable(true);

        databaseHelper = new DatabaseHelper(getApplicationContext());

        // The account spinner lists the account numbers from AppState.accountList, which onResume
        // searches for the stored account.
        List<String> accounts = new ArrayList<String>();
        for (Account account : AppState.accountList) {
            accounts.add(account.getAccountNumber());
        }

        List<String> types = new ArrayList<String>();
        types.add("All");
        types.add("Buy");
        types.add("Sell");

        accountAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner_default, accounts);
        accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        accountSpinner.setAdapter(accountAdapter);

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner_default, types);
        typeAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        typeSpinner.setAdapter(typeAdapter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer below the list shows the record count; its text view is kept in
        // recordCountHolder for later updates.
        View footerView = inflater.inflate(R.layout.record_count, null, false);
        recordCountHolder.recordCountText = (TextView) footerView.findViewById(R.id.txtRecordCount);
        recordCountHolder.recordCountText.setText("");
        footerView.setTag(recordCountHolder);
        listView.addFooterView(footerView);

        setupListeners();

        // An empty adapter is set now so updateRecords, called by the first reloadRecords, already
        // has one to fill.
        tradeAdapter = new ConsolidateTradeLogAdapter(this);
        listView.setAdapter(tradeAdapter);
        showProgress();
        // This activity handles scroll events to load further pages.
        listView.setOnScrollListener(this);

        LayoutInflater toastInflater = getLayoutInflater();
        View layout = toastInflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));

        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");

        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Built once and reused by showAlert, which sets a new message before each show.
        alertDialog = builder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.consolidate_trade_log, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press goes to the empty onBackPressed before the default key handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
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

    // Resume
    protected void onResume() {
        super.onResume();
        // Publishes this activity as AppState.appContext each time it comes to the foreground.
        AppState.appContext = this;

        // Selects the account stored for AppState.userId, falls back to the first entry when it
        // is not in the list, then reloads.
        String accountNumber = databaseHelper.getAccount(AppState.userId).getAccountNumber();

        int position = accountAdapter.getPosition(accountNumber);
        if (position == -1) {
            accountSpinner.setSelection(0);
        } else {
            accountSpinner.setSelection(position);
        }

        // Every resume reloads from page 1, so returning to this screen shows fresh data.
        reloadRecords();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // pos is one past the last visible row and equals totalItemCount when the last row, footer
        // included, is on screen. Example: first visible 10, 6 visible, 16 items gives pos 16, so
        // a page is requested once for that count.
        int pos = firstVisibleItem + visibleItemCount;

        if ((pos == totalItemCount) && (lastRequestedCount != pos)) {
            lastRequestedCount = pos;

            // 999999 means the total record count has not been received yet.
            if (totalRecords != 999999) {
                fetchPage();
            }
        }
    }

    /**
     * Handles one page reply; reload is fixed when fetchPage creates the handler and compared with
     * the current reloads before anything is changed.
     */
    private class ResponseHandler implements ResultCallback {
        private final int reload = reloads;

        @Override
        public String onResult(String websiteData) {
            if (reload != reloads)
                return null;
            // A reply that is none of the five error strings is treated as data.
            if (!websiteData.equalsIgnoreCase("NoInterNet") && !websiteData.equalsIgnoreCase("ClientProtocolException")
                    && !websiteData.equalsIgnoreCase("IOException") && !websiteData.equalsIgnoreCase("Exception")
                    && !websiteData.equalsIgnoreCase("ENDUP")) {
                // The part after the first "^" holds the total, quotes allowed: a reply ending in
                // ^"42" sets the total to 42.0. A bad number is logged and the previous total
                // kept.
                if (websiteData.indexOf("^") >= 0) {
                    try {
                        String temp = websiteData.split("\\^")[1];
                        temp = temp.replaceAll("\"", "");
                        temp = temp.trim();

                        totalRecords = Double.parseDouble(temp);
                    } catch (Exception e) {
                        Utilities.logException(e);
                    }
                }

                if (websiteData.indexOf("|") >= 0) {

                    LogItem item;
                    // Records are separated by "|"; limit -1 keeps trailing empty parts, which the
                    // ";" test below then skips.
                    String[] records = websiteData.split("\\|", -1);

                    for (int i = 0; i < records.length; i++) {
                        String key = records[i];

                        if (key.indexOf(";") >= 0) {
                            try {
                                // Fields in order: market, scrip, side, average, volume, value;
                                // the last three are parsed and formatted. A part with too few
                                // fields or a bad number throws before anything is added, so it is
                                // logged and skipped while the records before it stay.
                                String[] result = key.split(";", -1);

                                item = new LogItem();
                                item.market = result[0];
                                item.scrip = result[1];
                                item.side = result[2];
                                item.average = AppState.amountFormat.format(Double.parseDouble(result[3]));
                                item.totalVolume = AppState.quantityFormat.format(Double.parseDouble(result[4]));
                                item.totalValue = AppState.amountFormat.format(Double.parseDouble(result[5]));

                                scripNames.add(item.scrip);
                                tradeRecords.add(item);
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                        }
                    }
                }

                // Refreshes the suggestions with any scrips this page added.
                populateScripSuggestions();
                // Shows every loaded record, or those that a set type or scrip filter keeps.
                if (!typeSpinner.getSelectedItem().toString().equalsIgnoreCase("all") || scripInput.getText().toString().trim().length() > 0)
                    applyFilters();
                else
                    updateRecords(tradeRecords);
                dismissProgress();
            } else {
                Utilities.logDebug("Consolidate Trade Log Result Some Error");
                dismissProgress();
                // On an error reply the loaded records are left as they were and only the alert is
                // shown.
                showAlert(websiteData);
            }
            return null;
        }
    }
}
