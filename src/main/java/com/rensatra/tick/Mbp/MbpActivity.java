/*
 * Shows a market-by-price order book for one scrip and keeps it fresh by polling a feed server.
 * Picking an autocomplete entry of the form SYMBOL:MARKET fetches the scrip's lower-lock and
 * upper-cap values. When the choice differs from the previous one, it also subscribes to that
 * scrip's feed and shows a spinner. A successful subscribe schedules MbpRunnable on the
 * main-thread handler, and each poll reply goes to MbpCallResultProcess and then processFeed,
 * which schedules the next poll while the screen is resumed. The latest MBP feed is kept in the
 * shared AppState.mbpFeed, and populateFeedViews parses it into buy and sell rows, totals and
 * volume-weighted average prices.
 */
package com.rensatra.tick.Mbp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.model.Scrip;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.ReLoginListener;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import org.json.JSONObject;

public class MbpActivity extends Activity implements LogoutListener, ReLoginListener {

    /**
     * Holds the chosen symbol; after a pick its text is only the symbol part, and every request
     * builds its symbol from this text plus marketView's text.
     */
    private android.widget.AutoCompleteTextView scripInput;
    private TextView marketView, buyTotalVolumeView, sellTotalVolumeView, buyAveragePriceView, sellAveragePriceView, companyNameView, lastUpdateTimeView, lowerLockView, upperCapView;
    /**
     * Last subscribed choice as "SYMBOL:MARKET", the same shape as the suggestion text, so
     * onItemClick can compare them; it is empty until the first subscribe, so the first pick
     * always subscribes.
     */
    private String lastSymbol = "";

    /**
     * Built once in onCreate and reused by showStatus for every message, with a single Ok button
     * that dismisses it.
     */
    private AlertDialog alertDialog;
    /**
     * True between onResume and onPause; every reschedule of feedRunnable checks it, so callbacks
     * of requests that finish after the screen is paused start no new poll.
     */
    private boolean resumed = false;

    /**
     * Sorted and free of duplicates, so a key present in both AppState.scripKeys and
     * AppState.contractKeys appears once in the dropdown.
     */
    private TreeSet<String> suggestions = new TreeSet<String>();

    /**
     * Null when no spinner is showing; showProgress sets it and dismissProgress clears it.
     */
    private ProgressDialog progressDialog;

    /**
     * Created with the activity, so it posts to the main thread; feedRunnable and the view updates
     * that follow from it run there.
     */
    private Handler handler = new Handler();
    /**
     * The single poll task; callers remove it before posting it again, which keeps at most one
     * poll pending on the handler.
     */
    MbpRunnable feedRunnable = new MbpRunnable();

    /**
     * Holds the symbol and market of the latest pick; its key is used to look up the company name
     * in AppState.scripMap.
     */
    private Scrip currentScrip = new Scrip();

    /**
     * Handles one poll reply, which may carry several feeds separated by "%". For example, for
     * "MBP-FEED*...%MBO-FEED*...%OTHER" the first segment is stored in AppState.mbpFeed and drawn,
     * the second is stored in AppState.mboFeed, and the third redraws from the stored MBP feed
     * when that feed matches the current scrip. A reply with no "%" changes nothing on screen.
     */
    private void processFeed(String result) {

        if (result.length() > 0) {
            if (result.contains("%")) {
                String[] feeds = result.split("\\%");

                String symbol;
                for (String feedString : feeds) {
                    symbol = "MBP-FEED*" + scripInput.getText().toString() + ";" + marketView.getText().toString();
                    if (feedString.contains("MBP-FEED") || feedString.contains("MBO-FEED") || feedString.contains("MKT-FEED")) {
                        if (feedString.contains("MBP-FEED")) {
                            AppState.mbpFeed = feedString;
                            populateFeedViews();
                        }
                        if (feedString.contains("MBO-FEED")) {
                            AppState.mboFeed = feedString;
                        }
                    } else {
                        // Segments of other types trigger a redraw only when the stored MBP feed
                        // begins with "MBP-FEED*" followed by the current symbol, ";" and market,
                        // so a feed kept from an earlier scrip is not redrawn.
                        if (AppState.mbpFeed.indexOf(symbol) == 0) {

                            populateFeedViews();
                        } // end if
                    } // end else

                } // end for
            } // end if
        }// end if

        // Runs even when the reply was empty, so polling continues after mbpInterval whatever the
        // server sent.
        if (resumed) {
            handler.removeCallbacks(feedRunnable);
            handler.postDelayed(feedRunnable, AppConfig.mbpInterval);
        }

    }// end processFeed

    /**
     * Maps a result code to a user message in the shared dialog. The checks run in order, so
     * "ClientProtocolException" and "IOException" get their own texts before the broader
     * contains("Exception") test, which catches any other text holding that word, such as
     * "SocketTimeoutException". Matching is case-insensitive except for that contains test, and
     * text that matches nothing is shown as it is.
     */
    private void showStatus(String message) {
        // Dismisses whatever message is showing first, so a new status replaces the old one.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (message.equalsIgnoreCase("NoInterNet")) {
            alertDialog.setMessage("You are not connected to Internet. Please try again later !");
            alertDialog.show();
        } else if (message.equalsIgnoreCase("ClientProtocolException")) {
            alertDialog.setMessage("Some error occurred. Please try again later !");
            alertDialog.show();
        } else if (message.equalsIgnoreCase("IOException")) {
            alertDialog.setMessage("Server is not responding. Please try again later !");
            alertDialog.show();
        } else if (message.contains("Exception")) {
            alertDialog.setMessage("Some exception occurred. Please try again later !");
            alertDialog.show();
        } else if (message.equalsIgnoreCase("ENDUP")) {
            alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
            alertDialog.show();
        } else if (message.equalsIgnoreCase("success")) {
            alertDialog.setMessage("Your session has been established successfully !");
            alertDialog.show();
        } else if (message.equalsIgnoreCase("result is empty")) {
            alertDialog.setMessage("No result from server, Please try again later !");
            alertDialog.show();
        } else if (message.equalsIgnoreCase("already logged in")) {
            alertDialog.setMessage("Your connection is already established !");
            alertDialog.show();
        } else {
            alertDialog.setMessage(message);
            alertDialog.show();
        }
    }// end showStatus

    /**
     * Blanks the order, volume and price cells of rows 0 to 9 on the buy side. Each cell is found
     * by building an id name such as txtBF3 or txtBP7 and resolving it through the resources at
     * run time, so the layout must declare these ids.
     */
    private void resetFeedViews() {

        for (int i = 0; i < 10; i++) {

            String buyFieldName = "txtBF" + i;
            String buyVolumeName = "txtBV" + i;
            String buyPriceName = "txtBP" + i;

            int buyFieldID = this.getResources().getIdentifier(buyFieldName, "id", this.getPackageName());
            int buyVolumeID = this.getResources().getIdentifier(buyVolumeName, "id", this.getPackageName());
            int buypriceID = this.getResources().getIdentifier(buyPriceName, "id", this.getPackageName());

            TextView buyOrderField = (TextView) findViewById(buyFieldID);
            TextView buyVolumeField = (TextView) findViewById(buyVolumeID);
            TextView buyPriceField = (TextView) findViewById(buypriceID);

            buyPriceField.setText("");
            buyVolumeField.setText("");
            buyOrderField.setText("");
        }// end for

        // Same pass for the sell side; the txtS prefix selects the sell cells, which makes sixty
        // cells cleared in all.
        for (int i = 0; i < 10; i++) {

            String buyFieldName = "txtSF" + i;
            String buyVolumeName = "txtSV" + i;
            String buyPriceName = "txtSP" + i;

            int buyFieldID = this.getResources().getIdentifier(buyFieldName, "id", this.getPackageName());
            int buyVolumeID = this.getResources().getIdentifier(buyVolumeName, "id", this.getPackageName());
            int buypriceID = this.getResources().getIdentifier(buyPriceName, "id", this.getPackageName());

            TextView buyOrderField = (TextView) findViewById(buyFieldID);
            TextView buyVolumeField = (TextView) findViewById(buyVolumeID);
            TextView buyPriceField = (TextView) findViewById(buypriceID);

            buyPriceField.setText("");
            buyVolumeField.setText("");
            buyOrderField.setText("");

        }// end for

    }// end resetFeedViews

    /**
     * Redraws the book from AppState.mbpFeed. The feed is expected as "MBP-FEED*" followed by
     * fields joined by ";" (exchange, symbol, a third field, buy list, sell list), and anything
     * after the first "|" is dropped. Each side is averaged by volume: buy entries "3,100,10.00"
     * and "5,300,11.00" give a total of 400 and a value of 100*10 + 300*11 = 4300, so the average
     * shown is 10.75.
     */
    private void populateFeedViews() {

        // Clears every row first, so rows beyond the new entry count do not keep values from the
        // previous draw.
        resetFeedViews();

        // Fallback of fifty nulls; if parsing below fails before a side is assigned, that side's
        // loop skips every slot, and its total and average show 0 and "0.00".
        String[] buyString = new String[50];
        String[] sellString = new String[50];

        // MBP-FEED*
        String[] feedSegments = AppState.mbpFeed.split("\\*");

        // Read outside the try, so a feed without "*" throws to the caller; from a poll the
        // exception reaches MbpCallResultProcess, which logs it and schedules the next poll.
        String innerString = feedSegments[1];
        // Keeps only the part before the first "|", which holds the book for one scrip.
        innerString = innerString.split("\\|")[0];

        String[] responseArray = innerString.split("\\;");

        try {
            String exchange = responseArray[0];
            String symbol = responseArray[1];
            String test = responseArray[2];

            // entries are "$"-separated, each one "orders,volume,price"
            buyString = responseArray[3].split("\\$");
            sellString = responseArray[4].split("\\$");

        } catch (Exception e) {
            Utilities.logException(e);
        }
        // Populate Buy

        double totalBuyValue = 0;
        double totalBuyQuantity = 0;

        for (int i = 0; i < buyString.length; i++) {

            String buyFieldName = "txtBF" + i;
            String buyVolumeName = "txtBV" + i;
            String buyPriceName = "txtBP" + i;

            int buyFieldID = this.getResources().getIdentifier(buyFieldName, "id", this.getPackageName());
            int buyVolumeID = this.getResources().getIdentifier(buyVolumeName, "id", this.getPackageName());
            int buypriceID = this.getResources().getIdentifier(buyPriceName, "id", this.getPackageName());

            TextView buyOrderField = (TextView) findViewById(buyFieldID);
            TextView buyVolumeField = (TextView) findViewById(buyVolumeID);
            TextView buyPriceField = (TextView) findViewById(buypriceID);

            // Null fallback slots and entries without a comma, such as the empty string from an
            // empty list, are skipped. The index also picks the row, so entry i fills cells
            // txtBF{i}, txtBV{i} and txtBP{i}.
            if (buyString[i] != null && buyString[i].contains(",")) {
                String[] buyArray = buyString[i].split("\\,");
                buyOrderField.setText(buyArray[0]);
                // Volume is shown through the shared quantity format, while price is shown as
                // sent; both are parsed again to add to the totals.
                buyVolumeField.setText(AppState.quantityFormat.format(Double.parseDouble(buyArray[1])));
                buyPriceField.setText(buyArray[2]);

                totalBuyQuantity += Double.parseDouble(buyArray[1]);
                totalBuyValue += Double.parseDouble(buyArray[2]) * Double.parseDouble(buyArray[1]);

            }

        }// end for

        buyTotalVolumeView.setText(AppState.quantityFormat.format(totalBuyQuantity));

        // The zero check avoids dividing by zero when no buy entry was parsed, giving "0.00".
        buyAveragePriceView.setText(String.valueOf(String.format("%.2f", totalBuyQuantity == 0 ? 0 : totalBuyValue / totalBuyQuantity)));

        // Populate Sell
        double totalSellValue = 0;
        double totalSellQuantity = 0;

        for (int i = 0; i < sellString.length; i++) {
            String sellFieldName = "txtSF" + i;
            String sellVolumeName = "txtSV" + i;
            String sellPriceName = "txtSP" + i;

            int sellFieldID = this.getResources().getIdentifier(sellFieldName, "id", this.getPackageName());
            int sellVolumeID = this.getResources().getIdentifier(sellVolumeName, "id", this.getPackageName());
            int sellpriceID = this.getResources().getIdentifier(sellPriceName, "id", this.getPackageName());

            TextView sellOrderField = (TextView) findViewById(sellFieldID);
            TextView sellVolumeField = (TextView) findViewById(sellVolumeID);
            TextView sellPriceField = (TextView) findViewById(sellpriceID);

            // Same rules as the buy side: an entry needs a comma, and entry i fills sell row i.
            if (sellString[i] != null && sellString[i].contains(",")) {
                String[] sellArray = sellString[i].split("\\,");

                sellOrderField.setText(sellArray[0]);
                sellVolumeField.setText(AppState.quantityFormat.format(Double.parseDouble(sellArray[1])));
                sellPriceField.setText(sellArray[2]);
                totalSellQuantity += Double.parseDouble(sellArray[1]);
                totalSellValue += Double.parseDouble(sellArray[2]) * Double.parseDouble(sellArray[1]);
            }
        }
        sellTotalVolumeView.setText(AppState.quantityFormat.format(totalSellQuantity));
        sellAveragePriceView.setText(String.valueOf(String.format("%.2f", totalSellQuantity == 0 ? 0 : totalSellValue / totalSellQuantity)));

        // set Date and time
        String date = DateFormat.getDateTimeInstance().format(new Date());
        // The stamp is the device's local time at this redraw, not a time carried in the feed.
        lastUpdateTimeView.setText(date);

    }// end populateFeedViews

    /**
     * Does nothing when no spinner exists; otherwise it closes the spinner if it is showing and
     * drops the reference, so the next showProgress starts from a fresh dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }// end dismissProgress

    /**
     * Creates a new non-cancelable spinner on each call and keeps only the latest in
     * progressDialog. It is closed by dismissProgress when a poll returns, a subscribe fails, a
     * re-login result arrives or the screen stops.
     */
    private void showProgress() {

        progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait ...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }// end method showProgress

    /**
     * Builds the autocomplete list only while the set is empty. Later resumes keep the first
     * adapter, so keys added to AppState afterwards are not offered. If both AppState key lists
     * were empty, it tries again on the next resume.
     */
    private void loadSuggestions() {
        // Add both sets of strings in the TreeSet for autocomplete
        if (suggestions.isEmpty()) {
            suggestions.addAll(AppState.scripKeys);
            suggestions.addAll(AppState.contractKeys);
            ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<String>(MbpActivity.this,
                    R.layout.my_auto_search_list_item, new ArrayList<String>(suggestions));
            scripInput.setAdapter(autoCompleteAdapter);
        }
    }

    /**
     * Does nothing when no view has focus, since the window token is taken from the focused view.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } // end if
    }// end method hideKeyboard

    /**
     * Called from the result callbacks when the server replies "logout"; it opens the login screen
     * and finishes this one.
     */
    @Override
    public void onLogout() {
        Utilities.logDebug("MBP Activity Logout");
        Intent intent = new Intent(MbpActivity.this, LoginActivity.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Overridden without calling super, so pressing back does not close this screen.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mbp);

        // permitAll lifts the StrictMode thread checks on API levels above 9, so disk or network
        // work on the main thread is not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // INITIALIZE VIEWS
        scripInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);
        marketView = (TextView) findViewById(R.id.txtMarket);
        buyTotalVolumeView = (TextView) findViewById(R.id.txtBuyTotalVolume);
        buyAveragePriceView = (TextView) findViewById(R.id.txtBuyAveragePrice);
        sellTotalVolumeView = (TextView) findViewById(R.id.txtSellTotalVolume);
        sellAveragePriceView = (TextView) findViewById(R.id.txtSellAveragePrice);
        companyNameView = (TextView) findViewById(R.id.txtCompanyName);
        lastUpdateTimeView = (TextView) findViewById(R.id.txtLastUpdateTime);
        lowerLockView = (TextView) findViewById(R.id.txtLowerLock);
        upperCapView = (TextView) findViewById(R.id.txtUpperCap);

        // Set up the scrip search field
        scripInput.setThreshold(1);
        scripInput.setFocusable(true);
        scripInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        scripInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Read before setText below rewrites the field, so it holds the full
                // "SYMBOL:MARKET" text of the picked entry, the same shape stored in lastSymbol.
                String tempLastSymbol = scripInput.getText().toString();

                // The limit -1 keeps a trailing empty market part; the text must contain ":"
                // because index 1 is read.
                String[] searchText = scripInput.getText().toString().split("\\:", -1);
                scripInput.setText(searchText[0]);
                marketView.setText(searchText[1]);

                currentScrip.setSymbol(searchText[0]);
                currentScrip.setMarketName(searchText[1]);

                String companyName = searchText[0];
                // Falls back to the bare symbol when the key is not in AppState.scripMap.
                if (AppState.scripMap.containsKey(currentScrip.getKey())) {
                    companyName = AppState.scripMap.get(currentScrip.getKey()).getSymbolName();
                }

                companyNameView.setText(companyName);

                //method get single feed
                fetchSingleFeed();

                // Only a new choice re-subscribes; the lock and cap values above are fetched on
                // every pick, even when the same entry is picked again.
                if (!tempLastSymbol.equalsIgnoreCase(lastSymbol)) {
                    buyTotalVolumeView.setText("");
                    buyAveragePriceView.setText("");
                    sellTotalVolumeView.setText("");
                    sellAveragePriceView.setText("");
                    lowerLockView.setText("");
                    upperCapView.setText("");

                    // Rebuilt from the split parts so it matches the picked text, which means
                    // choosing the same entry again skips this block.
                    lastSymbol = scripInput.getText().toString() + ":" + marketView.getText().toString();
                                        
                    // The spinner stays until the first poll returns or the subscribe fails.
                    showProgress();
                    
                    resetFeedViews();

                    subscribeFeed();

                }// end if (!tempLastSymbol.equalsIgnoreCase(lastSymbol))

                hideKeyboard();

            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alertDialogBuilder.setMessage("");
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        alertDialog = alertDialogBuilder.create();
    }// end method onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mbp, menu);
        return true;
    }

    /******************** onKeyDown ****************************************/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Routes the first back press to the overridden onBackPressed, which does nothing, then
        // still returns super's result.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops polling: the pending poll is removed and resumed is cleared, so replies still in
     * flight schedule no new poll.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        handler.removeCallbacks(feedRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AppState.appContext is set on every resume, so it always names the screen in front.
        AppState.appContext = MbpActivity.this;
        // Set before the poll restart below so that reply callbacks are allowed to reschedule
        // again.
        resumed = true;
        loadSuggestions();
        if (scripInput.getText().toString().length() > 0) {

            handler.removeCallbacks(feedRunnable);
            // When returning to the screen with a scrip already entered, polling restarts after
            // mbpStartDelay rather than mbpInterval.
            handler.postDelayed(feedRunnable, AppConfig.mbpStartDelay);
        }
    }

    /**
     * Closes any spinner still open when the screen leaves view; onResume does not reopen it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        dismissProgress();
    }

    /**
     * Gives the view focus before asking the input method to show, since the keyboard attaches to
     * the focused view.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }// end method showSoftKeyboard

    /**
     * Closes the spinner and reports the re-login outcome through showStatus, so codes such as
     * "success" or "already logged in" become their matching messages.
     */
    @Override
    public void onReLoginResult(String result) {

        Utilities.logDebug("Re-Login Result: " + result);
        dismissProgress();
        showStatus(result);
    }

    /**
     * Registers the current scrip's MBP feed with the server; its reply goes to
     * SubscribeResultProcess, which starts polling. Each request runs on the shared thread pool,
     * so it can overlap other requests instead of waiting in the serial AsyncTask queue.
     */
    public void subscribeFeed() {

        ServerRequestTask requestTask = new ServerRequestTask(this.getApplicationContext(), new SubscribeResultProcess());

        try {

            Date currentDate = Calendar.getInstance().getTime();

            String scripSymbol = scripInput.getText().toString() + ":" + marketView.getText().toString() + ";";
            String symbolString = "MBP-FEED|" + scripSymbol;

            String encodeString = URLEncoder.encode(symbolString, "UTF-8");

            // Carries the current time; it is URL-encoded because Date.toString contains spaces
            // and colons.
            String encodedDate = URLEncoder.encode(currentDate.toString(), "UTF-8");
            String encodedSessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
            String fromActivity = URLEncoder.encode("MbpActivitySubscribe", "UTF-8");

            // AppConfig.serverUrl is the prefix the path is appended to. The Action value is the
            // URL-encoded "MBP-FEED|SYMBOL:MARKET;".
            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{AppConfig.serverUrl
                    + "feed?FromActivity=" + fromActivity + "&SESSION_ID=" + encodedSessionID + "&userid=" + AppState.userId + "&usercode=" + AppState.userCode + "&Type=Subscribe&Action=" + encodeString + "&abc=" + encodedDate});
        } catch (Exception e) {
            Utilities.logException(e);
        }// end catch
    }// end method subscribeFeed

    //fetch Single Feed
    public void fetchSingleFeed() {

        // Asks for one snapshot of the current scrip with the symbol list "SYMBOL:MARKET|"
        // URL-encoded; SingleFeedResultProcess fills the lock and cap views from its capObject.
        ServerRequestTask requestTask = new ServerRequestTask(this.getApplicationContext(), new SingleFeedResultProcess());

        try {

            Date currentDate = Calendar.getInstance().getTime();

            String symbolString = scripInput.getText().toString() + ":" + marketView.getText().toString() + "|";
            String encodeString = URLEncoder.encode(symbolString, "UTF-8");

            String encodedDate = URLEncoder.encode(currentDate.toString(), "UTF-8");
            String encodedSessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
            String fromActivity = URLEncoder.encode("MbpActivitySubscribe", "UTF-8");

            String data = AppConfig.serverUrl
                    + "singlefeed?FromActivity=" + fromActivity + "&SESSION_ID=" + encodedSessionID
                    + "&symbollist=" + encodeString + "&abc=" + encodedDate;

            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{data});
        } catch (Exception e) {
            Utilities.logException(e);
        }// end catch
    }// end method fetchSingleFeed

    /**
     * Sends one poll request with Type=Recieve and an empty Action. It never reposts itself, since
     * MbpCallResultProcess and processFeed schedule the next run.
     */
    private class MbpRunnable implements Runnable {

        // polls the server for new MBP feed data
        @Override
        public void run() {

            // Runs on the handler's thread, the main thread, so this renames that thread and not
            // the worker that performs the request.
            Thread.currentThread().setName("Mbp Runnable");

            Utilities.logDebug("Mbp MbpRunnable");
            try {
                String encodedSessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
                Date currentDate = Calendar.getInstance().getTime();
                String encodedDate = URLEncoder.encode(currentDate.toString(), "UTF-8");

                // A new task on each run, since an AsyncTask instance can be executed only once.
                ServerRequestTask requestTask = new ServerRequestTask(getApplicationContext(), new MbpCallResultProcess());

                String data = AppConfig.serverUrl
                        + "feed?FromActivity=" + "MbpActivity" + "&SESSION_ID="
                        + encodedSessionID + "&userid=" + AppState.userId + "&usercode=" + AppState.userCode
                        + "&Type=" + "Recieve" + "&Action=" + "" + "&abc=" + encodedDate;

                requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{data});

            } catch (Exception e) {
                Utilities.logException(e);
            }
        }

    }

    /**
     * Receives the subscribe reply; only the error codes and "logout" are told apart, and any
     * other text counts as success.
     */
    private class SubscribeResultProcess implements ResultCallback {

        @Override
        public String onResult(String result) {
            // Subscribe errors are logged and close the spinner, and no polling starts for this
            // scrip. On any other non-logout reply, the first poll waits mbpStartDelay.
            if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
                    || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception")
                    || result.equalsIgnoreCase("ENDUP")) {
                Utilities.logDebug("SubscribeResultProcess in Mbp Activity Some Exception");
                dismissProgress();
            } else if (result.equalsIgnoreCase("logout")) {
                Utilities.logDebug("SubscribeResultProcess in Top Mover Watch Activity logout");
                onLogout();
            } else {
                if (resumed) {
                    handler.removeCallbacks(feedRunnable);
                    handler.postDelayed(feedRunnable, AppConfig.mbpStartDelay);
                }
            }
            return null;
        }
    }

    /**
     * Fills the lower-lock and upper-cap views from a JSON reply holding "feedString" and
     * "capObject", where capObject is itself a JSON string. Both keys must be present because
     * getString throws otherwise, and parse errors are logged and leave the views as they were.
     */
    private class SingleFeedResultProcess implements ResultCallback {

        @Override
        public String onResult(String result) {
            if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
                    || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception")
                    || result.equalsIgnoreCase("ENDUP")) {
                Utilities.logDebug("SingleFeedResultProcess in Mbp Activity Some Exception");
            } else if (result.equalsIgnoreCase("logout")) {
                Utilities.logDebug("SingleFeedResultProcess in Top Mover Watch Activity logout");
                onLogout();
            } else {// result is an json object
                try {

                    JSONObject jsonObject = new JSONObject(result);
                    String feedStr = jsonObject.getString("feedString");
                    String capStr = jsonObject.getString("capObject");

                    JSONObject capObject = new JSONObject(capStr);

                    // An empty cap object shows 0 for both values.
                    if (capObject.length() == 0 || capObject.toString().equalsIgnoreCase("{}")) {

                        lowerLockView.setText("0");
                        upperCapView.setText("0");
                    } else if (AppConfig.allowPmex && AppState.contractNames.contains(scripInput.getText().toString())) {
                        lowerLockView.setText("");
                        upperCapView.setText("");
                    } else {
                        // Other scrips need both the lowerLocked and upperCapped keys; if either
                        // is missing, the exception is thrown before any view is set.
                        String lowerval = capObject.getString("lowerLocked");
                        String upper = capObject.getString("upperCapped");


                        lowerLockView.setText(lowerval);
                        upperCapView.setText(upper);
                    }
                } catch (Exception e) {
                    Utilities.logException(e);
                }

            }
            return null;
        }

    }

    private class MbpCallResultProcess implements ResultCallback {

        @Override
        public String onResult(String result) {
            // Any exception while handling a result is logged, and the next poll is scheduled from
            // the catch.
            try {// dismiss the progress once the feed call has returned
                dismissProgress();
                // Poll errors retry after mbpInterval while resumed. A logout reply leaves the
                // screen and stops rescheduling.
                if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
                        || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception")
                        || result.equalsIgnoreCase("ENDUP")) {
                    Utilities.logDebug("MbpCallResultProcess in Mbp Activity Some Error");
                    if (resumed) {
                        handler.removeCallbacks(feedRunnable);
                        handler.postDelayed(feedRunnable, AppConfig.mbpInterval);
                    }
                } else if (result.equalsIgnoreCase("logout")) {
                    Utilities.logDebug("MbpCallResultProcess in Mbp Activity logout");
                    onLogout();
                } else {
                    // processFeed schedules the next poll itself, so this branch does not.
                    processFeed(result);
                }
            } catch (Exception e) {
                Utilities.logException(e);
                if (resumed) {
                    handler.removeCallbacks(feedRunnable);
                    handler.postDelayed(feedRunnable, AppConfig.mbpInterval);
                }
            }
            return null;
        }
    }
}
