/*
 * Shows a paged list of open positions for the account chosen in a spinner, loading 15 rows per
 * request from the logs servlet whenever the list is scrolled to its footer. onScroll triggers
 * fetchPage, which allows one request at a time and runs it on the thread pool;
 * OpenPositionCallback turns the reply into OpenPositionRecord rows, appends them to records,
 * reads the total count and refreshes the adapter and footer via showRecords. Selecting an account
 * calls onClickRefresh, which clears the rows and increments refreshes so late replies for an
 * earlier selection are dropped. Failures and re-login outcomes go through showError, which shows
 * a message, logs out on "logout" or fetches again on "success". onActivityCreated must run before
 * the rest, as it creates the views, adapters, toast and dialog they rely on.
 */
package com.rensatra.tick.Exposure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.ReLoginListener;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.OpenPositionAdapter;
import com.rensatra.tick.holder.RecordCountHolder;
import com.rensatra.tick.model.Account;
import com.rensatra.tick.model.OpenPositionRecord;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class OpenPositionFragment extends Fragment implements AbsListView.OnScrollListener,
        LogoutListener, ReLoginListener {

    private DatabaseHelper databaseHelper;
    private Spinner accountSpinner;
    private ArrayAdapter<String> accountAdapter;
    private OpenPositionAdapter openPositionAdapter;
    private ListView listView;
    private TextView toastText;
    private Toast toast;
    private AlertDialog errorDialog;
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Bottom position that last triggered a fetch; repeated scroll callbacks at that position
     * cause no second fetchPage call, and a refresh sets it back to 0.
     */
    private int lastLoadedIndex;
    /**
     * Set when a request is sent and cleared by its reply or by a refresh; while true, fetchPage
     * returns without sending.
     */
    private boolean requestInFlight;
    // Counts the refreshes, so that a reply to a request sent before the last one is dropped.
    private int refreshes;
    /**
     * Row total that limits paging and appears in the footer: 10000 at start, 1000 after a
     * refresh, then the value after '^' in a reply.
     */
    private double totalRecords = 10000;
    /**
     * All rows loaded so far; showRecords passes this very list to the adapter, and the callback
     * appends each new page to it.
     */
    private ArrayList<OpenPositionRecord> records = new ArrayList<OpenPositionRecord>();
    /**
     * Keeps the footer's count TextView; the holder is also set as the footer's tag.
     */
    private RecordCountHolder recordCounter = new RecordCountHolder();

    public OpenPositionFragment() {
        requestInFlight = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_open_position,
                container, false);
    }

    /**
     * Called from showError when the result is "logout": shows the toast, opens LoginActivity and
     * finishes the hosting activity.
     */
    @Override
    public void onLogout() {
        Utilities.logDebug("Open Position Fragment Logout");
        toastText.setText("Your Session has been expired.");
        toast.show();
        // toastText and toast must already exist; only onActivityCreated(Bundle) creates them.
        startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().finish();
    }

    /**
     * Sends the request for the next 15-row page. Pages already held are counted with rounding up,
     * so 45 rows give 3 pages and page 4 is asked for; with totalRecords 1000 there are ceil(1000
     * / 15) = 67 pages, so once page 68 would be next nothing is sent. Called from onScroll and
     * from showError on "success"; exceptions are logged and the progress dialog removed.
     */
    public void fetchPage() {
        try {
            Utilities.logDebug("OpenPosition getData()");
            int totalPages = (int) Math.ceil(totalRecords / new Double(15));
            int recordPages = (int) Math.ceil(records.size() / new Double(15));
            int pageNo = recordPages + 1;
            if (totalPages < pageNo) return;
            // One request at a time; scroll callbacks that arrive while waiting are ignored, and
            // lastLoadedIndex keeps them from retrying at the same position.
            if (requestInFlight) return;

            // Drops any dialog still up before a fresh one is shown.
            hideProgress(); //if showing
            createProgress();
            progressDialog.show();
            // All query values are URL-encoded as UTF-8; the account comes from the spinner's
            // current selection.
            String userId = URLEncoder.encode(AppState.userId, "UTF-8");
            String account = URLEncoder.encode(accountSpinner.getSelectedItem().toString(), "UTF-8");
            String session = URLEncoder.encode(AppState.sessionId, "UTF-8");
            String fromActivity = URLEncoder.encode("OpenPositionFragment", "UTF-8");
            ServerRequestTask reqTask = new ServerRequestTask(context, new OpenPositionCallback());
                 /* Send Request to Servlet for Data */
            String requestUrl = AppConfig.serverUrl + "LogsServletAndroid?FromActivity=" + fromActivity + "&SESSION_ID=" + session +
                    "&userid=" + userId + "&acc=" + account +
                    "&logname=OpenPosition&pageNo=" + pageNo + "&recordSize=15";
            // Set just before execution; OpenPositionCallback or onClickRefresh clears it.
            requestInFlight = true;
            reqTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
        } catch (Exception ex) {
            hideProgress();
            Utilities.logException(ex);
        }
    }

    /**
     * Hides any progress dialog and hands the outcome to showError, where "success" also triggers
     * fetchPage.
     */
    @Override
    public void onReLoginResult(String result) {
        Utilities.logDebug("Re-Login Result: " + result);
        dismissProgressIfShowing();
        showError(result);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view's context, on which the spinner adapter, list adapter and dialogs are built.
        context = getView().getContext();

        //Components on screen
        accountSpinner = (Spinner) getView().findViewById(R.id.spinnerAccount);
        listView = (ListView) getView().findViewById(R.id.listView);

        databaseHelper = new DatabaseHelper(getActivity());

        // Account numbers from AppState.accountList, in list order; onResume selects among these
        // same strings.
        List<String> items = new ArrayList<String>();
        for (Account account : AppState.accountList) {
            items.add(account.getAccountNumber());
        }
        accountAdapter = new ArrayAdapter<String>(context, R.layout.my_spinner_default, items);
        accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        accountSpinner.setAdapter(accountAdapter);

        //Footer
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // As a list footer it counts toward totalItemCount, so onScroll sees the bottom only once
        // this footer is visible.
        View footer = inflater.inflate(R.layout.record_count, (ViewGroup) null, false);
        recordCounter.recordCountText = (TextView) footer.findViewById(R.id.txtRecordCount);
        recordCounter.recordCountText.setText("");
        footer.setTag(recordCounter);

        //Populate List
        listView.addFooterView(footer);
        // Set as adapter after the footer was added, which older Android versions need for footers
        // to appear.
        openPositionAdapter = new OpenPositionAdapter(context);
        listView.setAdapter(openPositionAdapter);
        // Scroll events from now on can start fetches.
        listView.setOnScrollListener(this);

        //Toast Configuration
        View toastLayout = getActivity().getLayoutInflater().inflate(R.layout.toast_warning,
                (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
        toastText = (TextView) toastLayout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");
        // Toast with a custom warning layout; onLogout replaces its text before showing it.
        toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastLayout);

        //Error Dialog Configuration
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Single dialog that showError reuses with a new message on each call.
        errorDialog = builder.create();
    }

    /**
     * Resets rows, paging state and the stale-reply counter for the selected account without
     * fetching. The fetch follows from onScroll: with only the footer left, first visible 0 plus 1
     * visible equals total 1, which differs from the reset lastLoadedIndex of 0, so page 1 is
     * requested.
     */
    public void onClickRefresh(View view) {
        Utilities.logDebug("Open Position onClickRefresh");
        refreshes++;
        // Cleared so a request pending for the previous account cannot block the new first page;
        // its reply fails the refreshes check and is discarded.
        requestInFlight = false;
        records.clear();
        totalRecords = 1000;
        lastLoadedIndex = 0;
        showRecords(records);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Position just past the last visible row, footer included.
        int lastItem = firstVisibleItem + visibleItemCount;
        Utilities.logDebug("Open Position lastItem = " + lastItem + " , total = " + totalItemCount);
        if (lastItem == totalItemCount) {
            // Fetches at most once per bottom position, since scroll callbacks repeat while the
            // list rests there.
            if (lastLoadedIndex != lastItem) {
                lastLoadedIndex = lastItem;
                fetchPage();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //ignore scrollState
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.appContext = context;
        // Selects the account stored for the current user when the spinner holds it, otherwise the
        // first entry.
        String accountId = databaseHelper.getAccount(AppState.userId).getAccountNumber();
            /* Get the Position of accId selected in the Spinner */
        int spinnerPosition = accountAdapter.getPosition(accountId);
        if (spinnerPosition == (-1)) {
            accountSpinner.setSelection(0);
        } else {
            accountSpinner.setSelection(spinnerPosition);
        }
        // Installed after the selection is set; each selection it receives clears the list via
        // onClickRefresh.
        setSpinnerListener();
    }

    /**
     * Posted to the UI thread since the reply callback calls it. With 45 rows and a total of 1000
     * the footer reads 45 of 1000 Records., both formatted by AppState.quantityFormat; with no
     * rows it reads 0 Record.
     */
    private void showRecords(final ArrayList<OpenPositionRecord> items) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openPositionAdapter.setPositions(items);
                if (records.size() > 0) {
                    recordCounter.recordCountText.setText(AppState.quantityFormat.format(items.size()) + " of " +
                            AppState.quantityFormat.format(totalRecords) + " Records.");
                } else {
                    recordCounter.recordCountText.setText("0 Record.");
                }
            }
        });
    }

    private void setSpinnerListener() {
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                onClickRefresh(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });
    }

    /**
     * Dismisses the progress dialog only if it is showing, and always clears the field.
     */
    private void dismissProgressIfShowing() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = null;
        }
    }

    /**
     * Handles one page reply. refresh takes the value of refreshes when fetchPage creates the
     * callback; if a refresh happened since, the reply is ignored and neither records nor
     * requestInFlight change.
     */
    private class OpenPositionCallback implements ResultCallback {
        private final int refresh = refreshes;

        @Override
        public String onResult(String result) {
            if (refresh != refreshes)
                return null;
            requestInFlight = false;
            // Case-insensitive match on the five failure tokens: the progress dialog is hidden and
            // showError explains; any other reply is parsed as data.
            if (result.equalsIgnoreCase("NoInterNet") ||
                    result.equalsIgnoreCase("ClientProtocolException") ||
                    result.equalsIgnoreCase("IOException") ||
                    result.equalsIgnoreCase("Exception") ||
                    result.equalsIgnoreCase("ENDUP")) {
                Utilities.logDebug("Collateral Fragment Result Process Some Error");
                hideProgress();
                showError(result);
            } else {
                // The total count is the text after the first '^' with quotes and spaces removed,
                // so x^"120" sets totalRecords to 120; a missing or unparsable count is logged and
                // the previous total kept.
                if (result.indexOf("^") >= 0) {
                    try {
                        String[] recordSizeData = result.split("\\^");
                        String recordSize = recordSizeData[1].replaceAll("\"", "").trim();
                        totalRecords = Double.parseDouble(recordSize);
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                    }
                }

                if (result.indexOf("|") >= 0) {
                    // Entries are split on '|' keeping trailing empties (-1); entries lacking ';'
                    // are not rows and are skipped.
                    String[] entries = result.split("\\|", -1);
                    for (int i = 0; i < entries.length; i++) {
                        String entry = entries[i];
                        if (entry.indexOf(";") >= 0) {
                            try {
                                // Each row needs 13 fields: scrip, then 12 numbers mapped in the
                                // order below with quantity or amount formatting. A short row or a
                                // non-numeric field throws before records.add, so only that row is
                                // logged and dropped.
                                String[] oneRow = entry.split(";", -1);
                                OpenPositionRecord item = new OpenPositionRecord();
                                item.scrip = oneRow[0];
                                item.netQty = AppState.quantityFormat.format(Double.parseDouble(oneRow[1]));
                                item.buyTotal = AppState.quantityFormat.format(Double.parseDouble(oneRow[2]));
                                item.buyAverage = AppState.amountFormat.format(Double.parseDouble(oneRow[3]));
                                item.buyPending = AppState.quantityFormat.format(Double.parseDouble(oneRow[4]));
                                item.sellTotal = AppState.quantityFormat.format(Double.parseDouble(oneRow[5]));
                                item.sellAverage = AppState.amountFormat.format(Double.parseDouble(oneRow[6]));
                                item.sellPending = AppState.quantityFormat.format(Double.parseDouble(oneRow[7]));
                                item.transactionAmount = AppState.amountFormat.format(Double.parseDouble(oneRow[8]));
                                item.mtmPrice = AppState.amountFormat.format(Double.parseDouble(oneRow[9]));
                                item.mtmAmount = AppState.amountFormat.format(Double.parseDouble(oneRow[10]));
                                item.settledProfitLoss = AppState.amountFormat.format(Double.parseDouble(oneRow[11]));
                                item.unsettledProfitLoss = AppState.amountFormat.format(Double.parseDouble(oneRow[12]));
                                records.add(item);
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                            } //end of field processing
                        }
                    } //end of entries
                } //end of result check

                //Update the data for the UI
                showRecords(records);
                // Progress is dismissed once the rows are queued for display.
                hideProgress();
            }
            return null;
        }
    }

    /**
     * Creates a new non-cancelable spinner-style dialog in progressDialog; callers show it
     * themselves.
     */
    private void createProgress() {
        //Progress dialog config
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Dismisses without an isShowing check and clears the field, so calling it again is harmless.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Chooses a dialog message from the result and shows it. The exact exception tokens are tested
     * first; the case-sensitive contains test then catches any other text holding Exception.
     * "logout" goes to onLogout and shows no dialog; "success" requests the next page before
     * showing; unknown text is displayed unchanged.
     */
    private void showError(String result) {
        // Dismissed before its message changes so an earlier message is not left on screen.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        if (result.equalsIgnoreCase("NoInterNet")) {
            errorDialog.setMessage("You are not connected to Internet. Please try again later !");
        } else if (result.equalsIgnoreCase("ClientProtocolException")) {
            errorDialog.setMessage("Some error occurred. Please try again later !");
        } else if (result.equalsIgnoreCase("IOException")) {
            errorDialog.setMessage("Server is not responding. Please try again later !");
        } else if (result.contains("Exception")) {
            errorDialog.setMessage("Some exception occurred. Please try again later !");
        } else if (result.equalsIgnoreCase("ENDUP")) {
            errorDialog.setMessage("You are disconnected from server. Please re-login the App !");
        } else if (result.equalsIgnoreCase("logout")) {
            onLogout();
            return;
        } else if (result.equalsIgnoreCase("success")) {
            errorDialog.setMessage("Your session has been established successfully !");
            fetchPage();
        } else if (result.equalsIgnoreCase("result is empty")) {
            errorDialog.setMessage("No result from server, Please try again later !");
        } else if (result.equalsIgnoreCase("already logged in")) {
            errorDialog.setMessage("Your connection is already established !");
        } else {
            errorDialog.setMessage(result);
        }
        errorDialog.show();
    }
}
