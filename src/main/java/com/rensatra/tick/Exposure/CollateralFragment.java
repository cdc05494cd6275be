/*
 * Shows a paged list of collateral rows for the account chosen in a spinner, loading 15 rows at a
 * time from the logs servlet as the user scrolls to the bottom. onScroll calls fetchPage, which
 * sends one request at a time on the thread pool; CollateralCallback parses the reply into
 * records, updates totalRecords and hands the list to the adapter through showRecords. Picking an
 * account calls onClickRefresh, which empties records and increments refreshes so replies to older
 * requests are ignored. Error tokens and re-login results go through showError, which picks a
 * dialog message, opens login on "logout" and fetches again on "success". onActivityCreated must
 * run first, since it builds every view, adapter, toast and dialog the other methods use.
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
import com.rensatra.tick.adapter.CollateralAdapter;
import com.rensatra.tick.holder.RecordCountHolder;
import com.rensatra.tick.model.Account;
import com.rensatra.tick.model.CollateralItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CollateralFragment extends Fragment implements AbsListView.OnScrollListener,
        LogoutListener, ReLoginListener {

    private DatabaseHelper databaseHelper;
    private Spinner accountSpinner;
    private ArrayAdapter<String> accountAdapter;
    private CollateralAdapter collateralAdapter;
    private ListView listView;
    private TextView toastText;
    private Toast toast;
    private AlertDialog errorDialog;
    private ProgressDialog progressDialog;
    private Context context;

    /**
     * Bottom position (first visible plus visible count) that last triggered a fetch, so repeated
     * scroll callbacks at one position cause at most one fetchPage call; a refresh resets it to 0.
     */
    private int lastLoadedIndex;
    /**
     * True from sending a request until its reply is handled or a refresh happens; fetchPage sends
     * nothing while it is set.
     */
    private boolean requestInFlight;
    // Counts the refreshes, so that a reply to a request sent before the last one is dropped.
    private int refreshes;
    /**
     * Total row count used by fetchPage to find the last page and shown in the footer; it starts
     * at 10000, a refresh sets it to 1000, and a reply carrying a count after '^' replaces it.
     */
    private double totalRecords = 10000;
    /**
     * Rows loaded so far across all pages; this same list object is handed to the adapter, so the
     * callback appends to it and then calls showRecords.
     */
    private ArrayList<CollateralItem> records = new ArrayList<CollateralItem>();
    /**
     * Holds the footer's count TextView; the holder is also stored as the footer's tag.
     */
    private RecordCountHolder recordCounter = new RecordCountHolder();

    public CollateralFragment() {
        requestInFlight = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_collateral,
                container, false);
    }

    /**
     * Reached from showError on a "logout" result: shows the expiry toast, opens LoginActivity and
     * finishes the hosting activity.
     */
    @Override
    public void onLogout() {
        // Needs toastText and toast, which are only created in onActivityCreated(Bundle).
        toastText.setText("Your Session has been expired.");
        toast.show();
        startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().finish();
    }

    /**
     * Closes any progress dialog, then lets showError choose the message; a "success" result there
     * also requests the next page.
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

        // Context of the inflated view; the spinner adapter, list adapter and both dialogs are
        // built on it.
        context = getView().getContext();

        //Components on screen
        accountSpinner = (Spinner) getView().findViewById(R.id.spinnerAccount);
        listView = (ListView) getView().findViewById(R.id.listView);

        databaseHelper = new DatabaseHelper(getActivity());

        // Spinner entries are the account numbers of AppState.accountList in list order; onResume
        // looks up the saved account among these strings.
        List<String> items = new ArrayList<String>();
        for (Account account : AppState.accountList) {
            items.add(account.getAccountNumber());
        }
        accountAdapter = new ArrayAdapter<String>(context,
                R.layout.my_spinner_default, items);
        accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        accountSpinner.setAdapter(accountAdapter);

        //Footer
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer counts toward totalItemCount in onScroll, so the list's bottom is reached
        // only once the footer itself is on screen.
        View footer = inflater.inflate(R.layout.record_count, (ViewGroup) null, false);
        recordCounter.recordCountText = (TextView) footer.findViewById(R.id.txtRecordCount);
        recordCounter.recordCountText.setText("");
        footer.setTag(recordCounter);

        //Populate List
        listView.addFooterView(footer);
        // Created after the footer was added; on older Android versions a footer has to be added
        // before the adapter is set.
        collateralAdapter = new CollateralAdapter(context);
        listView.setAdapter(collateralAdapter);
        // From here on, each scroll callback may start a page fetch.
        listView.setOnScrollListener(this);

        //Toast Configuration
        View toastLayout = getActivity().getLayoutInflater().inflate(R.layout.toast_warning,
                (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
        toastText = (TextView) toastLayout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");
        // Custom-layout warning toast; onLogout rewrites its text before showing it.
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
        // One dialog reused by showError, which changes its message on each call.
        errorDialog = builder.create();
    }

    /**
     * Starts the list over for the selected account by clearing rows and paging state. It sends no
     * request itself; fetchPage runs once onScroll next sees the bottom, which now passes because
     * lastLoadedIndex is 0. Example: with only the footer left, first visible 0 plus 1 visible
     * equals total 1, and 1 differs from 0, so page 1 is requested.
     */
    public void onClickRefresh(View view) {
        refreshes++;
        // Cleared so the new account's first page is not blocked by a pending request for the old
        // one, whose reply the refreshes check then drops.
        requestInFlight = false;
        records.clear();
        totalRecords = 1000;
        lastLoadedIndex = 0;
        showRecords(records);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Position just past the last visible item, including the footer.
        int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            // Scroll callbacks repeat at the same bottom position; this check sends at most one
            // fetch per position, and fetchPage itself still declines when a request is pending or
            // all pages are loaded.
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
        // Preselects the account stored for the current user when it is among the spinner entries,
        // otherwise the first entry.
        String accountId = databaseHelper.getAccount(AppState.userId).getAccountNumber();
            /* Get the Position of accId selected in the Spinner */
        int spinnerPosition = accountAdapter.getPosition(accountId);
        if (spinnerPosition == (-1)) {
            accountSpinner.setSelection(0);
        } else {
            accountSpinner.setSelection(spinnerPosition);
        }
        // The listener is installed after the selection is set; every selection it receives
        // restarts the list through onClickRefresh.
        setSpinnerListener();
    }

    /**
     * Posts to the UI thread because the reply callback calls it. For 30 rows and a total of 1000
     * the footer reads 30 of 1000 Records., both numbers formatted with AppState.quantityFormat;
     * an empty list shows 0 Record.
     */
    private void showRecords(final ArrayList<CollateralItem> items) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                collateralAdapter.setItems(items);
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
                //do nothing, while no item is selected
            }
        });

    }

    /**
     * Closes the progress dialog if it is up and clears the field, so a later hide finds nothing
     * to dismiss.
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
     * Parses one page reply. The refresh field copies refreshes when the callback is created in
     * fetchPage, so a reply to a request made before a later refresh returns at once without
     * touching records or requestInFlight.
     */
    private class CollateralCallback implements ResultCallback {
        private final int refresh = refreshes;

        @Override
        public String onResult(String result) {
            if (refresh != refreshes)
                return null;
            requestInFlight = false;
            // These five failure tokens are matched ignoring case, hide the progress dialog and go
            // to showError; any other text is treated as data.
            if (result.equalsIgnoreCase("NoInterNet") ||
                    result.equalsIgnoreCase("ClientProtocolException") ||
                    result.equalsIgnoreCase("IOException") ||
                    result.equalsIgnoreCase("Exception") ||
                    result.equalsIgnoreCase("ENDUP")) {
                Utilities.logDebug("Collateral Fragment Result Process Some Error");
                hideProgress();
                showError(result);
            } else {
                // The total follows the first '^', with quotes and spaces stripped: a reply such
                // as x^"45" sets totalRecords to 45. A missing or non-numeric part is logged and
                // the old total stays.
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
                    // Rows are separated by '|'; -1 keeps trailing empty pieces, and pieces
                    // without ';' are skipped.
                    String[] entries = result.split("\\|", -1);
                    for (int i = 0; i < entries.length; i++) {
                        String entry = entries[i];
                        if (entry.indexOf(";") >= 0) {
                            try {
                                // A row needs at least 12 fields, the scrip name then 11 numbers;
                                // a short row or a field that is not a double throws before
                                // records.add, so only that row is logged and skipped.
                                String[] oneRow = entry.split(";", -1);
                                CollateralItem item = new CollateralItem();
                                item.scrip = oneRow[0];
                                item.netQty = AppState.quantityFormat.format(Double.parseDouble(oneRow[1]));
                                item.buyTotal = AppState.quantityFormat.format(Double.parseDouble(oneRow[2]));
                                item.buyAverage = AppState.quantityFormat.format(Double.parseDouble(oneRow[3]));
                                item.sellAverage = AppState.amountFormat.format(Double.parseDouble(oneRow[4]));
                                item.sellTotal = AppState.amountFormat.format(Double.parseDouble(oneRow[5]));
                                item.mtmPrice = AppState.amountFormat.format(Double.parseDouble(oneRow[6]));
                                item.mtmAmount = AppState.amountFormat.format(Double.parseDouble(oneRow[7]));
                                item.transactionAmount = AppState.amountFormat.format(Double.parseDouble(oneRow[8]));
                                item.mtmValue = AppState.amountFormat.format(Double.parseDouble(oneRow[9]));
                                item.settledProfitLoss = AppState.amountFormat.format(Double.parseDouble(oneRow[10]));
                                item.unsettledProfitLoss = AppState.amountFormat.format(Double.parseDouble(oneRow[11]));
                                records.add(item);
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                            } //end of field processing
                        }
                    } //end of entries
                } //end of result check

                //Update the data for the UI
                showRecords(records);
                // Dismissed after the rows have been queued for display.
                hideProgress();
            } //end of else valid server response
            return null;
        }
    }

    /**
     * Builds a new non-cancelable spinner dialog into progressDialog; the caller shows it.
     */
    private void createProgress() {
        //Progress dialog config
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Dismisses without checking isShowing, then clears the field so a repeated call does nothing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Requests the next 15-row page. The page number is one more than the pages already held, with
     * partial pages rounded up: 30 rows give page 3, and with totalRecords 1000 there are
     * ceil(1000 / 15) = 67 pages, so nothing is sent once page 68 would be next. Any exception
     * while building or sending is logged and the progress dialog removed.
     */
    private synchronized void fetchPage() {
        try {
            int totalPages = (int) Math.ceil(totalRecords / new Double(15));
            int recordPages = (int) Math.ceil(records.size() / new Double(15));
            int pageNo = recordPages + 1;
            if (totalPages < pageNo) return;
            if (requestInFlight) return;
            // Removes any dialog still up before a new one is shown.
            hideProgress(); //if showing
            createProgress();
            progressDialog.show();
            // Each query value is URL-encoded as UTF-8; the account is whatever the spinner
            // currently shows.
            String userId = URLEncoder.encode(AppState.userId, "UTF-8");
            String account = URLEncoder.encode(accountSpinner.getSelectedItem().toString(), "UTF-8");
            String session = URLEncoder.encode(AppState.sessionId, "UTF-8");
            String fromActivity = URLEncoder.encode("CollateralFragment", "UTF-8");
            ServerRequestTask reqTask = new ServerRequestTask(context, new CollateralCallback());
                 /* Send Request to Servlet for Data */
            String requestUrl = AppConfig.serverUrl + "LogsServletAndroid?FromActivity=" + fromActivity + "&SESSION_ID=" + session +
                    "&userid=" + userId + "&acc=" + account +
                    "&logname=Collateral&pageNo=" + pageNo + "&recordSize=15";
            // Set before execution so scroll callbacks arriving meanwhile send nothing; the
            // callback clears it.
            requestInFlight = true;
            reqTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
        } catch (Exception ex) {
            //Dismiss the Progress Dialog
            hideProgress();
            Utilities.logException(ex);
        }
    }

    /**
     * Maps a result token to a dialog message and shows it. Order matters: after the two specific
     * exception tokens, the case-sensitive contains test catches any text holding Exception.
     * "logout" calls onLogout without a dialog, "success" calls fetchPage and then shows the
     * dialog, and unmatched text is shown as it is.
     */
    private void showError(String result) {
        // Dismissed first so the reused dialog does not stay up with an old message.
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
