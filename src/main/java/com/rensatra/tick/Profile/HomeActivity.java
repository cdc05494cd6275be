/*
 * Home screen of a market-watch client: it shows the index picked in a spinner, the all-share
 * volume, the market status and a list of watched scrips kept in AppState.watchList as
 * "scrip:market" strings and saved per user through DatabaseHelper. Two Handler loops poll the
 * server, IndicesTask for index data and MarketWatchTask for quotes. Their result processors parse
 * replies into AppState.indexMap or AppState.marketMap and, like error replies, post the same task
 * again unless the activity is paused. Adds, removals and loads of the watch list are followed by
 * subscribeFeed, which sends the whole list to the server. onResume starts the polls, the message
 * toast timer and a subscription, and onPause and onStop cancel pending polls; a "logout" reply to
 * any request runs onLogout, which opens the login screen and finishes this activity.
 */
package com.rensatra.tick.Profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Scrip.ScripTabsFragmentActivity;
import com.rensatra.tick.Settings.SettingsActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.PingPongRunnable;
import com.rensatra.tick.Util.PriceTrend;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.MarketWatchAdapter;
import com.rensatra.tick.model.Account;
import com.rensatra.tick.model.DisplayMessage;
import com.rensatra.tick.model.IndexItem;
import com.rensatra.tick.model.Quote;
import com.rensatra.tick.model.Scrip;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Implements LogoutListener so onLogout can be called by the result processors below and by the
 * PingPongRunnable, which receives this activity when onCreate posts it.
 */
public class HomeActivity extends Activity implements LogoutListener {

    /**
     * Built on the application context in onCreate and then used from background tasks to read the
     * saved account and watch list and to store the list after every change.
     */
    private DatabaseHelper databaseHelper;

    private TextView indexValueView;
    private TextView indexChangeView;
    private ImageView searchButton;
    private ImageView upDownIcon;
    private TextView marketVolumeView;
    private TextView userIdView;
    private Spinner indexSpinner;
    private AutoCompleteTextView searchInput;
    private ListView scripList;
    private ProgressDialog scripDialog;
    /**
     * Created first in onCreate, before any task can run; updateMarkets(AppState.watchList) is how
     * every path in this class refreshes the rows.
     */
    private MarketWatchAdapter scripAdapter;

    /**
     * Static and replaced by showLoadingDialog, which dismisses any earlier instance first so only
     * the newest dialog is kept here.
     */
    public static ProgressDialog loadingDialog;

    /**
     * Replaced on each updateIndexDisplay call by the AppState.indexMap entry for the spinner's
     * current label.
     */
    private IndexItem currentIndex = new IndexItem();

    /**
     * Base context taken in onCreate; onLogout starts LoginActivity through it, which is why that
     * intent carries FLAG_ACTIVITY_NEW_TASK.
     */
    public Context context;
    private Activity activity;

    /**
     * Holds the '$'-separated pieces of the latest indices reply; processIndices overwrites it on
     * each successful parse.
     */
    private String[] indicesParts;

    private AutoResizeTextView marketStatusView;

    /**
     * Static, so it survives a new instance of this activity within the same login; a new login
     * clears it in AppState.resetState. onStart then only rebinds the adapter instead of reloading
     * from the database.
     */
    public static boolean profileLoaded;
    // Set between onPause and onResume, when a late reply posts no further poll.
    private boolean paused;

    /**
     * One toast with a custom layout is reused for every message: callers set toastText, then call
     * show. Both touch views, so background code posts them through runOnUiThread.
     */
    private Toast toast;
    private TextView toastText;

    /**
     * A cancelled Timer cannot take new tasks, so onResume builds a fresh one after
     * closeMessageDisplayTimer has cancelled and nulled this one.
     */
    private Timer messageTimer = new Timer();

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to these
     * handlers run on that thread; each poll task only starts a ServerRequestTask there and
     * returns.
     */
    private Handler indicesHandler = new Handler();
    private Handler marketHandler = new Handler();
    private Handler mainHandler = new Handler();

    /**
     * Kept as single instances so removeCallbacks(task) matches the exact object that was posted;
     * a new instance per post would leave earlier posts pending.
     */
    IndicesTask indicesTask = new IndicesTask();
    MarketWatchTask marketTask = new MarketWatchTask();

    /**
     * Left empty, so a Back press does not finish this screen through the default handling.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utilities.logDebug("Home Activity onCreate()");

        setContentView(R.layout.activity_home);

        scripAdapter = new MarketWatchAdapter(this);

        // Replaces the thread policy with one that permits all operations, so StrictMode applies
        // no penalties to disk or network calls made on this thread.
        if(Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        activity = this;
        context = this.getBaseContext();

        LayoutInflater inflater = getLayoutInflater();
        // The toast_warning layout is inflated once here and becomes the toast's view; toastText
        // inside it is the only view later code changes.
        View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));

        // set a message
        toastText = (TextView) layout.findViewById(R.id.toastText);
        // Default text; most callers overwrite it before showing the toast.
        toastText.setText("Your Session has been expired!");

        // Toast...
        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        // Initialize Elements
        setupIndexSpinner();

        userIdView = (TextView) findViewById(R.id.name);
        indexValueView = (TextView) findViewById(R.id.indexValue);
        indexChangeView = (TextView) findViewById(R.id.indexChange);
        marketVolumeView = (TextView) findViewById(R.id.marketVolume);
        marketStatusView = (AutoResizeTextView) findViewById(R.id.marketStatus);
        searchButton = (ImageView) findViewById(R.id.srch);
        upDownIcon = (ImageView) findViewById(R.id.upDown);
        searchInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteSearch);
        scripList = (ListView) findViewById(android.R.id.list);
        searchInput.setThreshold(1);
        searchInput.setFocusable(true);
        searchInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);

        databaseHelper = new DatabaseHelper(this.getApplicationContext());
        userIdView.setText(AppState.userId);

        // Marks the connection as up for other screens that read AppState.
        AppState.isConnected = true;

        // The PingPongRunnable is posted only while AppState.sessionEnded is false, after
        // AppConfig.pingInterval.
        if(!AppState.sessionEnded) {
            mainHandler.postDelayed(new PingPongRunnable(HomeActivity.this, HomeActivity.this, mainHandler), AppConfig.pingInterval);
        }

        // Only builds the dialog; it is first shown from onOrderClick.
        showLoadingDialog();

        // Pattern "MM/dd/yyyy" gives a two-digit month, two-digit day and four-digit year,
        // separated by slashes, for today on the device clock.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        AppState.sessionDate = sdf.format(Calendar.getInstance().getTime());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Utilities.logDebug("Home Activity onCreateOptionsMenu()");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed and does nothing here; other items go to the framework
        // default.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rounds half up to the given number of decimals through a power-of-ten factor. Example:
     * roundTo(123.456789, 2) uses factor 100, scales to 12345.6789, Math.round gives 12346, and
     * 12346 / 100.0 returns 123.46. A negative precision throws IllegalArgumentException.
     */
    public double roundTo(double amount, int precision) {
        if (precision < 0) throw new IllegalArgumentException();

        // Math.pow returns a double; above precision 18 the cast to long saturates at
        // Long.MAX_VALUE, which is no longer a power of ten.
        long factor = (long) Math.pow(10,  precision);
        amount = amount * factor;
        long tmp = Math.round(amount);
        return (double) tmp / factor;
    }

    /**
     * The labels carry a space ("KSE 100") while AppState.indexMap keys do not ("KSE100");
     * updateIndexDisplay maps one to the other, so a new label needs a matching branch there.
     */
    public void setupIndexSpinner() {
        indexSpinner = (Spinner) findViewById(R.id.spinnerIndex);
        List<String> indicesList = new ArrayList<String>();
        indicesList.add("KSE 100");
        indicesList.add("KSE 30");
        indicesList.add("KMI 30");
        indicesList.add("ALL SHR");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, indicesList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        indexSpinner.setAdapter(dataAdapter);
        indexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Colors the closed spinner's visible text orange, then redraws the index block for
            // the new choice. If the map holds entries but lacks the chosen key, the
            // NullPointerException thrown in updateIndexDisplay is caught and logged here.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ((TextView) parent.getChildAt(0)).setTextColor(HomeActivity.this.getResources().getColor(R.color.orange));
                    updateIndexDisplay();
                } catch (Exception e) {
                    Utilities.logException(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Triggered from a row's cross button; the removal runs on the shared thread pool so several
     * removals can be queued without blocking the UI thread.
     */
    public void onCrossClick(View view) {
        Utilities.logDebug("This is Cross Click Event!!!");
        new RemoveScripTask(view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the order screen for the tapped row. The loading dialog is rebuilt and shown first so
     * this activity is covered while OrderActivity starts.
     */
    public void onOrderClick(View view) {
        try {
            Utilities.logDebug("This is Order Click Event!!!");
            showLoadingDialog();
            loadingDialog.show();
            Intent i = new Intent(this, OrderActivity.class);
            // Assumes list row positions follow the order of AppState.watchList, whose
            // entries have the form scrip:market.
            int position = scripList.getPositionForView(view);
            String watchEntry = AppState.watchList.get(position);
            // Split with limit -1 keeps empty trailing pieces; "ABC:FUT" gives scrip "ABC" and
            // market "FUT", while "ABC:" gives market "".
            String scrip = watchEntry.split("\\:", -1)[0];
            String market = watchEntry.split("\\:", -1)[1];
            i.putExtra("Scrip", scrip);
            i.putExtra("Market", market);
            startActivity(i);
        } catch(Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Adds the scrip typed into the search box; blank or all-space input does nothing. The
     * confirmation toast is shown at once, before AddScripTask has checked for a duplicate or the
     * limit.
     */
    public void onAddScripButtonClick(View view) {
        String scrip = searchInput.getText().toString().trim();
        if(scrip.length()>0){
            String market;

            // First check of the 50-entry limit; AddScripTask repeats it under a lock, because
            // tasks from onStart or earlier clicks may still be pending.
            if(AppState.watchList.size() < 50) {
                // Without a colon the market is inferred: names in AppState.contractNames become
                // "FUT", anything else takes the type from Utilities.getContractType.
                if(!scrip.contains(":")) {
                    if(AppState.contractNames.contains(scrip)) {
                        market = "FUT";
                    } else {
                        market = Utilities.getContractType(scrip);
                    }
                    addScrip(scrip, market);
                    toastText.setText(scrip + " added to your Profile!");
                } else {
                    // Input like "ABC:FUT" is split into scrip "ABC" and market "FUT" and used as
                    // given. Input with only a colon, such as ":FUT", gives an empty scrip.
                    String[] parts = scrip.split("\\:", -1);
                    scrip = parts[0];
                    market = parts[1];
                    addScrip(scrip, market);
                    toastText.setText(scrip + " added to your Profile!");
                }
            } else {
                toastText.setText("You can't add more than 50 scrips!");
            }

            toast.show();

            // Empties the search box after every attempt, whether it was added or refused.
            if(searchInput.length()>0){
                TextKeyListener.clear(searchInput.getText());
            }

        }
    }

    /**
     * Every add, from the button or from AppState.uniqueScrips in onStart, goes through one
     * AddScripTask on the thread pool.
     */
    private void addScrip(String scrip, String market) {
        new AddScripTask(scrip, market).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds but does not show a non-cancelable spinner dialog, and drops the old one first so two
     * dialogs are never left showing.
     */
    private void showLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }

        loadingDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        loadingDialog.setMessage("Please wait...");
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
    }

    /**
     * Only opens SettingsActivity; the polls keep their state until onPause runs.
     */
    public void onSettingBtnClick(View view) {
        Intent settingWindowIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingWindowIntent);
    }

    /**
     * Parses an indices reply into AppState.indexMap and then schedules the next poll. A reply
     * containing "ENDUP" returns at once, before the repost at the end, so no further indices poll
     * is posted from that reply.
     */
    private void processIndices(String indices){
        if(indices.contains("ENDUP")) {
            Utilities.logDebug("indicesProcess Logout");
            return;
        }
        // Pieces 0 to 3 are parsed the same way: the text after the first '^' is split on ';',
        // field 0 is the map key, field 1 the index value, fields 2 to 6 go to IndexItem as they
        // are, and fields 10 and 11 are divided by one million.
        indicesParts = indices.split("\\$");

        if(indicesParts.length>0) {
            String tempIndexString = indicesParts[0].split("\\^")[1];
            String[] singleIndexParts = tempIndexString.split(";");
            // Worked example: field 10 of 123456789 gives 123.456789, roundTo gives 123.46 and the
            // stored string is "123.46m"; field 11 of -2345678 gives -2.345678, rounds to -2.35
            // and formats as "-2.35m".
            double volume = Double.parseDouble(singleIndexParts[10])/1000000;
            double change = Double.parseDouble(singleIndexParts[11])/1000000;
            String indexVolume = String.valueOf(roundTo(volume, 2)) + "m";
            String indexChange = String.valueOf(roundTo(change, 2));
            // "##,##0.00" and "#,##0.00" both group by thousands with two fixed decimals, so
            // 45123.4 becomes "45,123.40" and 1.5 becomes "1.50".
            DecimalFormat decimalFormat = new DecimalFormat("##,##0.00");
            DecimalFormat decimalFormatTwo = new DecimalFormat("#,##0.00");
            indexChange = decimalFormatTwo.format(Double.parseDouble(indexChange)) + "m";
            String indexValue = singleIndexParts[1];
            indexValue = decimalFormat.format(Double.parseDouble(indexValue));

            // put replaces any earlier item with the same symbol, so the map keeps only the latest
            // values for each index.
            IndexItem indexItem = new IndexItem(singleIndexParts[0], indexValue, singleIndexParts[2], singleIndexParts[3], singleIndexParts[4], singleIndexParts[5], singleIndexParts[6], indexVolume, indexChange);
            AppState.indexMap.put(indexItem.getSymbol(), indexItem);
            // Second piece, same field layout as the first.
            tempIndexString = indicesParts[1].split("\\^")[1];
            singleIndexParts = tempIndexString.split(";");
            volume = Double.parseDouble(singleIndexParts[10])/1000000;
            change = Double.parseDouble(singleIndexParts[11])/1000000;
            indexVolume = String.valueOf(roundTo(volume, 2)) + "m";
            indexChange = String.valueOf(roundTo(change, 2));
            indexChange = decimalFormatTwo.format(Double.parseDouble(indexChange)) + "m";
            indexValue = singleIndexParts[1];
            indexValue = decimalFormat.format(Double.parseDouble(indexValue));

            indexItem = new IndexItem(singleIndexParts[0], indexValue, singleIndexParts[2], singleIndexParts[3], singleIndexParts[4], singleIndexParts[5], singleIndexParts[6], indexVolume, indexChange);
            AppState.indexMap.put(indexItem.getSymbol(), indexItem);
            // Third piece, same field layout.
            tempIndexString = indicesParts[2].split("\\^")[1];
            singleIndexParts = tempIndexString.split(";");
            volume = Double.parseDouble(singleIndexParts[10])/1000000;
            change = Double.parseDouble(singleIndexParts[11])/1000000;
            indexVolume = String.valueOf(roundTo(volume, 2)) + "m";
            indexChange = String.valueOf(roundTo(change, 2));

            indexValue = singleIndexParts[1];
            indexValue = decimalFormat.format(Double.parseDouble(indexValue));
            indexChange = decimalFormatTwo.format(Double.parseDouble(indexChange)) + "m";

            indexItem = new IndexItem(singleIndexParts[0], indexValue, singleIndexParts[2], singleIndexParts[3], singleIndexParts[4], singleIndexParts[5], singleIndexParts[6], indexVolume, indexChange);

            AppState.indexMap.put(indexItem.getSymbol(), indexItem);

            // Fourth piece, same field layout; no pieces after the fourth are read.
            tempIndexString = indicesParts[3].split("\\^")[1];

            singleIndexParts = tempIndexString.split(";");

            volume = Double.parseDouble(singleIndexParts[10])/1000000;

            change = Double.parseDouble(singleIndexParts[11])/1000000;

            indexVolume = String.valueOf(roundTo(volume, 2)) + "m";

            indexChange = String.valueOf(roundTo(change, 2));

            indexValue = singleIndexParts[1];
            indexValue = decimalFormat.format(Double.parseDouble(indexValue));
            indexChange = decimalFormatTwo.format(Double.parseDouble(indexChange)) + "m";

            indexItem = new IndexItem(singleIndexParts[0], indexValue, singleIndexParts[2], singleIndexParts[3], singleIndexParts[4], singleIndexParts[5], singleIndexParts[6], indexVolume, indexChange);

            AppState.indexMap.put(indexItem.getSymbol(), indexItem);
        }

        // Removing first guarantees only one pending indices poll; paused stays true between
        // onPause and onResume, so a reply that lands then does not restart polling.
        indicesHandler.removeCallbacks(indicesTask);
        if (!paused)
            indicesHandler.postDelayed(indicesTask, AppConfig.indicesInterval);

        // updateIndexDisplay changes views, so it is moved onto the UI thread.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateIndexDisplay();
            }
        });

    }

    /**
     * Fills the index value, change and volume views from AppState.indexMap for the spinner's
     * label. With an empty map the three views show zeros.
     */
    private void updateIndexDisplay() {
        String indicesSelected = indexSpinner.getSelectedItem().toString();
        // Default key used when the label matches none of the four branches.
        currentIndex = AppState.indexMap.get("KSE100");

        if(AppState.indexMap.size() > 0) {
            if (indicesSelected.equalsIgnoreCase("KSE 100")) {
                currentIndex = AppState.indexMap.get("KSE100");
                // A change containing '-' is shown without the sign, next to the downward icon in
                // pink; otherwise the upward icon and green are used. Example: "-2.35m" is
                // displayed as "2.35m" in pink.
                if (currentIndex.getChange().contains("-")) {
                    upDownIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeView.setText(currentIndex.getChange().replace("-", ""));
                } else {
                    upDownIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.green));
                    indexChangeView.setText(currentIndex.getChange());
                }
            } else if (indicesSelected.equalsIgnoreCase("KSE 30")) {
                currentIndex = AppState.indexMap.get("KSE30");
                if (currentIndex.getChange().contains("-")) {
                    upDownIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeView.setText(currentIndex.getChange().replace("-", ""));
                } else {
                    upDownIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.green));
                    indexChangeView.setText(currentIndex.getChange());
                }
            } else if (indicesSelected.equalsIgnoreCase("KMI 30")) {
                currentIndex = AppState.indexMap.get("KMI30");
                if (currentIndex.getChange().contains("-")) {
                    upDownIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeView.setText(currentIndex.getChange().replace("-", ""));
                } else {
                    upDownIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.green));
                    indexChangeView.setText(currentIndex.getChange());
                }
            } else if (indicesSelected.equalsIgnoreCase("ALL SHR")) {
                currentIndex = AppState.indexMap.get("ALLSHR");
                if (currentIndex.getChange().contains("-")) {
                    upDownIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeView.setText(currentIndex.getChange().replace("-", ""));
                } else {
                    upDownIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.green));
                    indexChangeView.setText(currentIndex.getChange());
                }
            }

            indexValueView.setText(currentIndex.getIndex());
            // The volume line always comes from the "ALLSHR" entry, whichever index is selected.
            marketVolumeView.setText(AppState.indexMap.get("ALLSHR").getVolume());
        } else {
            indexValueView.setText("0.00");
            indexChangeView.setText("0.00");
            marketVolumeView.setText("0.00m");
        }
    }

    /**
     * Merges both name sets into a TreeSet, which drops duplicates and sorts in natural String
     * order, then gives the search box a new adapter. setThreshold(1) in onCreate makes
     * suggestions appear after one character.
     */
    private void refreshSearchAdapter(){
        Set<String> names = new TreeSet<String>();
        names.addAll(AppState.contractNames);
        names.addAll(AppState.contractKeys);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.my_auto_search_list_item, new ArrayList<String>(names));
        searchInput.setAdapter(adapter);
    }

    /**
     * Removes one row's entry from AppState.watchList, saves the list, subscribes again and
     * redraws, under a non-cancelable dialog that onPostExecute dismisses.
     */
    private class RemoveScripTask extends AsyncTask<Void, Void, Void> {

        private View rowView;

        private RemoveScripTask(View rowView) {
            this.rowView = rowView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is stored in the shared scripDialog field, which onPostExecute dismisses
            // and nulls.
            scripDialog = new ProgressDialog(HomeActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);

            scripDialog.setMessage("Please wait...");
            scripDialog.setCancelable(false);
            scripDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            scripDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("Remove Scrip on Cross click");

            try {
                // The row position is resolved from the clicked view and used as an index into
                // AppState.watchList.
                int position = scripList.getPositionForView(rowView);
                // Removal by index shifts later entries down by one, so the list and the adapter's
                // rows must be redrawn after this.
                AppState.watchList.remove(position);
                // An empty list is stored as "" rather than its toString form.
                if(AppState.watchList.size()>0) {
                    databaseHelper.storeAccount(AppState.userId, AppState.watchList.toString());
                } else {
                    databaseHelper.storeAccount(AppState.userId, "");
                }
                Utilities.logDebug("subscribeCall -> RemoveScrip");
                // Sends the shortened list so the server stops including the removed scrip in
                // later feed replies.
                subscribeFeed();
            } catch(Exception e) {
                Utilities.logException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if(scripDialog != null) {
                scripDialog.dismiss();
                scripDialog = null;
            }

            // onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
            // once.
            HomeActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    scripAdapter.updateMarkets(AppState.watchList);
                    // Reads the first visible row and its pixel offset before the redraw and
                    // reapplies both, so the list does not jump to the top.
                    int index = scripList.getFirstVisiblePosition();
                    View v = scripList.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop();

                    scripList.setSelectionFromTop(index, top);
                }
            });
        }
    }

    /**
     * Rebinds scripAdapter to the list on the UI thread; onStart uses it on the path where the
     * profile is already loaded.
     */
    private void updateListAdapter(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scripList.setAdapter(scripAdapter);
            }
        });
    }

    /**
     * Runs once per login, while profileLoaded is false: it restores scroll, fills the preferred
     * account from the database when unset, and then either loads the saved watch list or requests
     * a default one from the server.
     */
    private class LoadScripsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            try {
                Thread.currentThread().setName("Loading User Scrip From Database");

                final int index = scripList.getFirstVisiblePosition();
                View v = scripList.getChildAt(0);
                final int top = (v == null) ? 0 : v.getTop();

                updateListAdapter();

                // The list view is changed on the UI thread only.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scripList.setSelectionFromTop(index, top);
                    }
                });

                // The preferred account number and name are read from the database only when
                // either one is still unset.
                if (AppState.preferredAccountNumber == null || AppState.preferredAccountName == null) {
                    Account account = databaseHelper.getAccount(AppState.userId);
                    AppState.preferredAccountNumber = account.getAccountNumber();
                    AppState.preferredAccountName = account.getAccountName();
                }

                // A saved value without any ';' counts as no list, including an empty string.
                String savedWatchList = databaseHelper.getScrip(AppState.userId);
                if (!savedWatchList.contains(";")) {
                    // DefaultScripProcessor later adds up to three entries from this reply to the
                    // watch list.
                    ServerRequestTask defaultScripRequest = new ServerRequestTask(getApplicationContext(), new DefaultScripProcessor());
                    String currentDate = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
                    String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                    String from = URLEncoder.encode("HomeActivityTopMoversServlet", "UTF-8");
                    // Asks for ten "VolumeLeaders" entries dated with the current time; only the
                    // first three are used by DefaultScripProcessor.
                    String parameters = "&identifier=TopMoversForm&count=10&type=VolumeLeaders&date=" + currentDate;
                    parameters = AppConfig.serverUrl + "TopMoversServlet?" + "FromActivity="+ from + "&SESSION_ID=" + sessionId + parameters;
                    defaultScripRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
                } else {
                    // Each ';'-separated piece is added only when not already present, so entries
                    // added earlier in the session are kept and never doubled.
                    String[] parts = savedWatchList.split(";");
                    for (int i = 0; i < parts.length; i++) {
                        if (!AppState.watchList.contains(parts[i])) {
                            AppState.watchList.add(parts[i]);
                        }
                    }

                    Utilities.logDebug("This is the database retrieval of the scrip: " + AppState.watchList.toString());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scripAdapter.updateMarkets(AppState.watchList);
                        }
                    });

                    // A subscription is sent only when the list holds at least one entry.
                    if (AppState.watchList.size() > 0) {
                        Utilities.logDebug("subscribeCall -> LoadUserScrip");
                        subscribeFeed();
                    }
                }


            } catch (Exception e) {
                Utilities.logException(e);
            }

            return null;
        }

        /**
         * Set even when doInBackground caught an exception, so later onStart calls rebind instead
         * of loading again.
         */
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            profileLoaded = true;
        }
    }

    /**
     * Adds one "scrip:market" entry, gives it a starting Quote in AppState.marketMap and saves the
     * list. Returns true only when the entry was new and under the limit.
     */
    private class AddScripTask extends AsyncTask<Void, Void, Boolean> {

        String scrip;
        String market;

        private AddScripTask(String scrip, String market) {
            this.scrip = scrip;
            this.market = market;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Thread.currentThread().setName("Add User Scrip = " + scrip + " , Market = " + market);
            Utilities.logDebug("Add User Scrip = " + scrip + " , Market = " + market);
            // Rechecked here because several add tasks can run at once on the thread pool; they run
            // one at a time, so that each check and its add stay together.
            synchronized (AppState.watchList) {
                // The limit is read inside the lock, so two tasks cannot both pass at 49 entries.
                if(AppState.watchList.size() < 50) {
                    if (!AppState.watchList.contains(scrip + ":" + market)) {
                        AppState.watchList.add(scrip + ":" + market);
                        Quote quote = new Quote();
                        quote.setScrip(scrip);
                        String name = "";
                        // Same "scrip:market" form as the watch list entries and the
                        // AppState.scripMap key.
                        String key = scrip + ":" + market;
                        // A known key takes its symbol name; an unknown scrip listed in
                        // AppState.contractNames gets an empty name and market "FUT"; any other
                        // gets the name "Invalid Scrip" and is still added.
                        if(AppState.scripMap.get(key) != null) {
                            quote.setMarket(market);
                            name = AppState.scripMap.get(key).getSymbolName();
                            quote.setName(name);
                        } else {
                            if(AppState.contractNames.contains(scrip)) {
                                quote.setName("");
                                quote.setMarket("FUT");
                            } else {
                                quote.setMarket(market);
                                name = "Invalid Scrip";
                                quote.setName(name);
                            }
                        }

                        // The list holds at least the entry just added, so the else branch is not
                        // reached from this path.
                        if (AppState.watchList.size() > 0) {
                            databaseHelper.storeAccount(AppState.userId, AppState.watchList.toString());
                        } else {
                            databaseHelper.storeAccount(AppState.userId, "");
                        }

                        // The placeholder quote is keyed by quote.getKey(), the same call
                        // processMarketFeed uses, so the first feed for this scrip replaces it.
                        AppState.marketMap.put(quote.getKey(), quote);
                        return true;
                    } else {
                        HomeActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Scrolls to the existing entry, so the user sees where the
                                // duplicate is.
                                scripList.setSelection(AppState.watchList.indexOf(scrip + ":" + market));
                                // On the UI thread, after the "added" text the button has just shown.
                                toastText.setText(scrip + " already exists in Profile!");
                                toast.show();
                            }
                        });

                        return false;
                    }
                } else {
                    HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toastText.setText("You can't add more than 50 scrips!");
                            toast.show();
                        }
                    });
                    return false;
                }
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only a successful add redraws and subscribes; refusals have already shown their
            // toast.
            if (result) {
                HomeActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        scripAdapter.updateMarkets(AppState.watchList);
                        scripAdapter.notifyDataSetChanged();
                        int index = scripList.getFirstVisiblePosition();
                        View v = scripList.getChildAt(0);
                        int top = (v == null) ? 0 : v.getTop();

                        scripList.setSelectionFromTop(index, top);
                    }
                });

                Utilities.logDebug("Home Activity  AddUserScrip()  Subscribe call");
                // Sends the enlarged list so the next feed replies include the new scrip.
                subscribeFeed();
                Utilities.logDebug("subscribeCall -> LoadUserScrip");
            }
        }
    }

    /**
     * The first Back key down, where getRepeatCount() is 0, calls the empty onBackPressed; the
     * event is then passed to the default handling either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the top movers reply used when the user has no saved list: the reply is split on '|'
     * and only pieces 0 to 2 are read. Each piece with a ';' after its first character adds the
     * text before that ';' as a scrip.
     */
    private class DefaultScripProcessor implements ResultCallback {

        @Override
        public String onResult(String response) {
            // indexOf returns -1 when '|' is absent and 0 when it leads, so both cases add
            // nothing.
            if(response.indexOf("|")>0){
                String[] parts = response.split("\\|", -1);
                for(int index=0; index < parts.length; index++){
                    if(index<=2){
                        if(parts[index].indexOf(";")>0){
                            // Example: a reply "AAA;x|BBB;y|CCC;z|DDD;w" adds AAA, BBB and CCC
                            // with markets from Utilities.getContractType; DDD, in piece 3, is
                            // skipped.
                            String scripString = parts[index].split("\\;", -1)[0];
                            String market = Utilities.getContractType(scripString);
                            String watchEntry = scripString + ":" + market;
                            if(!AppState.watchList.contains(watchEntry)){
                                AppState.watchList.add(watchEntry);
                            }
                            // The adapter refresh and subscription run once per accepted piece, so
                            // a full reply triggers up to three subscriptions.
                            scripAdapter.updateMarkets(AppState.watchList);
                            if(AppState.watchList.size()>0){
                                Utilities.logDebug("subscribeCall -> DefaultScripCallResultProcess");
                                subscribeFeed();
                            }
                        }
                    }
                }
            }
            return null;
        }

    }

    /**
     * Routes an indices reply: the listed error words repost the poll, "logout" ends the session
     * with no repost, and anything else goes to processIndices, which reposts after parsing.
     */
    private class IndicesResultProcessor implements ResultCallback {
        @Override
        public String onResult(String response) {
            Utilities.logDebug("Indices:: " + response);
            try {
                // These exact words, compared ignoring case, mark a failed request. Instead of
                // parsing, the next poll is posted after AppConfig.indicesInterval.
                if (response.equalsIgnoreCase("NoInterNet") || response.equalsIgnoreCase("ClientProtocolException") || response.equalsIgnoreCase("IOException") || response.equalsIgnoreCase("Exception") || response.equalsIgnoreCase("ENDUP")) {
                    Utilities.logDebug("IndicesCallResultProcess in Home Activity Some Error");
                    indicesHandler.removeCallbacks(indicesTask);
                    if (!paused)
                        indicesHandler.postDelayed(indicesTask, AppConfig.indicesInterval);
                } else if (response.equalsIgnoreCase("logout")) {
                    // onLogout finishes the activity; nothing is reposted on this path.
                    Utilities.logDebug("IndicesCallResultProcess in Home Activity logout");
                    onLogout();
                } else {
                    // Any exception thrown inside processIndices, before its repost is reached, is
                    // caught and logged below.
                    processIndices(response);
                }
            } catch (Exception e) {
                Utilities.logException(e);
            }
            return null;
        }
    }

    /**
     * One indices request per run, with IndicesResultProcessor as the callback that decides
     * whether and when the next run is posted.
     */
    private class IndicesTask implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName("Indices Runnable");
            Utilities.logDebug("Home Activity IndicesRunnable");
            ServerRequestTask indicesRequest = new ServerRequestTask(getApplicationContext(), new IndicesResultProcessor());
            try {
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String currentDate = Calendar.getInstance().getTime().toString();
                currentDate = URLEncoder.encode(currentDate, "UTF-8");
                // The session id and the current time are URL-encoded; the time goes in "abc", so
                // each request URL differs from the last.
                String indicesUrl = AppConfig.serverUrl + "ExStatsFeed?FromActivity=HomeActivityExStatsFeed&SESSION_ID=" + sessionId + "&abc=" + currentDate;
                indicesRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, indicesUrl);
            } catch (Exception e) {
                Utilities.logException(e);
            }
        }
    }

    /**
     * Routes a market feed reply the same way as indices replies, except that parsing is moved
     * onto a new thread.
     */
    private class MarketFeedResultProcessor implements ResultCallback {
        @Override
        public String onResult(final String feed) {
            Utilities.logDebug("Feed:: " + feed);
            try {
                // Failed requests are retried after AppConfig.feedInterval. A successful feed is
                // rescheduled from processMarketFeed once parsing finishes.
                if (feed.equalsIgnoreCase("NoInterNet") || feed.equalsIgnoreCase("ClientProtocolException") || feed.equalsIgnoreCase("IOException") || feed.equalsIgnoreCase("Exception") || feed.equalsIgnoreCase("ENDUP")) {
                    Utilities.logDebug("MarketFeedCallResultProcess in Home Activity Some Error");
                    marketHandler.removeCallbacks(marketTask);
                    if (!paused)
                        marketHandler.postDelayed(marketTask, AppConfig.feedInterval);
                } else if (feed.equalsIgnoreCase("logout")) {
                    Utilities.logDebug("MarketFeedCallResultProcess in Home Activity logout");
                    onLogout();
                } else {
                    // A fresh thread per reply runs processMarketFeed, whose synchronized modifier
                    // makes overlapping replies parse one after another.
                    Thread t1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            processMarketFeed(feed);
                        }
                    });
                    t1.start();

                }
            } catch (Exception e) {
                Utilities.logException(e);
            }
            return null;
        }
    }

    /**
     * One feed request per run; MarketFeedResultProcessor, and processMarketFeed after it, post
     * the next run.
     */
    private class MarketWatchTask implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName("Market Watch Task");
            Utilities.logDebug("Home Activity Market Watch Task");
            ServerRequestTask marketWatchRequest = new ServerRequestTask(getApplicationContext(), new MarketFeedResultProcessor());
            try {
                String currentDate = Calendar.getInstance().getTime().toString();
                currentDate = URLEncoder.encode(currentDate, "UTF-8");
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String from = URLEncoder.encode("HomeActivityMarketFeed", "UTF-8");
                Utilities.logDebug("Home Activity MarketWatchTimer()");
                // Type=Recieve with an empty Action fetches updates for the list sent earlier by
                // subscribeFeed; userid and usercode are added as they are, unencoded.
                String marketFeedRequest = AppConfig.serverUrl + "feed?FromActivity=" + from + "&SESSION_ID=" + sessionId + "&userid=" + AppState.userId + "&usercode=" + AppState.userCode + "&Type=Recieve&Action=&abc=" + currentDate;
                marketWatchRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, marketFeedRequest);
                Utilities.logDebug("Market Feed Runnable : Home Activity: ");
            } catch (Exception e) {
                Utilities.logException(e);
            }
        }
    }

    /**
     * Sets AppState.marketStatus from a subscribe reply; only processMarketFeed and onResume copy
     * it into the status view.
     */
    private void updateMarketStatus(String response) {
        String status = "";
        // ENDUP and unrecognized statuses leave AppState.marketStatus unchanged. Pre-Open must
        // stay ahead of Open, and RDY maps to Closed.
        if(response.contains("ENDUP")) {
            Utilities.logDebug("subscribeProcess Logout");
            return;
        }
        if(response.contains("Closed")) {
            status = "Closed";
        } else if(response.contains("Pre-Open")) {
            status = "Pre-Open";
        } else if(response.contains("Open")) {
            status = "Open";
        } else if(response.contains("OHO")) {
            status = "OHO";
        } else if(response.contains("OHP")) {
            status = "OHP";
        } else if(response.contains("RDY")) {
            // Example: a reply containing "RDY" and none of the words above sets the status to
            // "Closed".
            status = "Closed";
        } else {
            return;
        }

        AppState.marketStatus = status;
    }

    /**
     * Handles replies to subscribeFeed requests. The five error words are only logged, with no
     * retry; the next subscription happens on the next list change or onResume.
     */
    private class SubscribeResultProcessor implements ResultCallback {
        @Override
        public String onResult(String response) {
            Utilities.logDebug("SubscribeCallResultProcess:: " + response);

            if (response.equalsIgnoreCase("NoInterNet")) {
                Utilities.logDebug("SubscribeCallResultProcess NoInterNet");
            } else if (response.equalsIgnoreCase("ClientProtocolException")) {
                Utilities.logDebug("SubscribeCallResultProcess ClientProtocolException");
            } else if (response.equalsIgnoreCase("IOException")) {
                Utilities.logDebug("SubscribeCallResultProcess IOException");
            } else if (response.equalsIgnoreCase("Exception")) {
                Utilities.logDebug("SubscribeCallResultProcess Exception");
            } else if (response.equalsIgnoreCase("ENDUP")) {
                Utilities.logDebug("SubscribeCallResultProcess ENDUP");
            } else if (response.equalsIgnoreCase("logout")) {
                // Ends the session the same way a logout reply to a poll does.
                onLogout();
            } else {
                // Any other text is scanned for market status words.
                updateMarketStatus(response);
            }
            return null;
        }
    }

    /**
     * Callback for the logout request: it ignores the reply and saves the current watch list, with
     * an empty list stored as "".
     */
    private class SaveScripsProcessor implements ResultCallback {

        @Override
        public String onResult(String feed) {
            try {
                if (AppState.watchList.size() > 0) {
                    databaseHelper.storeAccount(AppState.userId, AppState.watchList.toString());
                } else {
                    databaseHelper.storeAccount(AppState.userId, "");
                }
            } catch (Exception e) {
                Utilities.logException(e);
            }
            return null;
        }
    }

    /**
     * Runs on a new thread for each feed response; synchronized so two responses never parse at
     * once or interleave their writes to AppState.marketMap and AppState.marketStatus.
     */
    private synchronized void processMarketFeed(String response) {
        try {
            if (response.contains("ENDUP")) {
                Utilities.logDebug("marketFeedProcess ENDUP");
            } else {
                // Only replies containing "MKT-FEED" are parsed; any other non-ENDUP reply skips
                // to the repost below.
                if (response.length() > 0 && response.contains("MKT-FEED")) {
                    String market = "";
                    // The text before the first '%' carries the quotes after a '*', and the text
                    // after it carries the status words. With no '%' in the reply, reading
                    // parts[1] throws and control goes to the outer catch.
                    String[] parts = response.split("\\%");
                    if (parts.length > 0) {
                        // Same word order as updateMarketStatus; a status piece matching none of
                        // these words leaves AppState.marketStatus unchanged.
                        if (parts[1].contains("Closed")) {
                            market = "Closed";
                            AppState.marketStatus = market;
                        } else if (parts[1].contains("Pre-Open")) {
                            market = "Pre-Open";
                            AppState.marketStatus = market;
                        } else if (parts[1].contains("Open")) {
                            market = "Open";
                            AppState.marketStatus = market;
                        } else if (parts[1].contains("OHO")) {
                            market = "OHO";
                            AppState.marketStatus = market;
                        } else if (parts[1].contains("OHP")) {
                            market = "OHP";
                            AppState.marketStatus = market;
                        } else if (parts[1].contains("RDY")) {
                            market = "Closed";
                            AppState.marketStatus = market;
                        }
                        // Records follow the first '*' and are separated by "||"; each record's
                        // fields are separated by ';'.
                        String rawScripFeed = parts[0].split("\\*")[1];
                        parts = rawScripFeed.split("\\|\\|");
                        for (int i = 0; i < parts.length; i++) {
                            // Field layout: 0 scrip, 1 market, 2 trade time, 3 last price, 4 open,
                            // 5 volume, 6 company, 7 exchange, 8 high, 9 status, 10 low, 11 type,
                            // 12 buy price, 13 sell price, 14 close, 15 buy volume, 16 sell
                            // volume, 17 trade count, 18 change, 19 change percent.
                            String[] scripFeed = parts[i].split(";");

                            Quote quote = new Quote();
                            String name = "";

                            Quote temp = new Quote();
                            // Name and market follow the same three cases as AddScripTask, so a
                            // feed quote and its placeholder get matching names.
                            String key = scripFeed[0] + ":" + scripFeed[1];

                            if (AppState.scripMap.get(key) != null) {
                                quote.setMarket(scripFeed[1]);
                                name = AppState.scripMap.get(key).getSymbolName();
                                quote.setName(name);
                            } else {
                                if (AppState.contractNames.contains(scripFeed[0])) {
                                    quote.setName("");
                                    quote.setMarket("FUT");
                                } else {
                                    quote.setMarket(scripFeed[1]);
                                    name = "Invalid Scrip";
                                    quote.setName(name);
                                }
                            }

                            quote.setScrip(scripFeed[0]);
                            // Each numeric field is parsed in its own try, so a bad or missing
                            // value only skips that setter and the rest of the record is still
                            // read.
                            try {
                                quote.setTradeTime(Long.parseLong(scripFeed[2]));
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                            try {
                                quote.setLastTradePrice(Double.parseDouble(scripFeed[3]));
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                            try {
                                quote.setOpen(Double.parseDouble(scripFeed[4]));
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                            try {
                                // A blank volume field leaves the volume setter uncalled rather
                                // than logging a parse error.
                                if(scripFeed[5].trim().length()>0) {
                                    quote.setVolume(Long.parseLong(scripFeed[5]));
                                }
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                            // The string fields 6, 7, 9 and 11 are read without a try, so a record
                            // with fewer than 12 fields throws out to the outer catch.
                            quote.setCompanyName(scripFeed[6]);
                            quote.setExchange(scripFeed[7]);
                            try {
                                quote.setHigh(Double.parseDouble(scripFeed[8]));
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                            quote.setStatus(scripFeed[9]);
                            try {
                                quote.setLow(Double.parseDouble(scripFeed[10]));
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                            quote.setType(scripFeed[11]);
                            try {
                                quote.setBuyPrice((Double.parseDouble(scripFeed[12])));
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                            try {
                                quote.setSellPrice((Double.parseDouble(scripFeed[13])));
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                            try {
                                quote.setClose(Double.parseDouble(scripFeed[14]));
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                            try {
                                quote.setBuyVolume(Long.parseLong(scripFeed[15]));
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                            try {
                                quote.setSellVolume(Long.parseLong(scripFeed[16]));
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                            try {
                                quote.setTradeCount(Long.parseLong(scripFeed[17]));
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                            try {
                                quote.setChange(Double.parseDouble(scripFeed[18]));
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                            try {
                                quote.setChangePercent(Double.parseDouble(scripFeed[19]));
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }

                            // Re-keyed with quote.getKey(), the same call AddScripTask uses when
                            // storing, so both paths write to one map entry per scrip.
                            key = quote.getKey();

                            Quote oldQuote;
                            // Trends compare the new quote with the one stored by the previous
                            // feed, before it is replaced. Higher gives HIGH, lower gives LOW and
                            // equal gives UNCHANGED.
                            if (AppState.marketMap.get(key) != null) {
                                oldQuote = AppState.marketMap.get(key);
                                // Example: a stored last price of 10.50 and a new 10.75 give
                                // lastTrend HIGH; a new volume equal to the stored one gives
                                // volumeTrend UNCHANGED.
                                if (oldQuote.getLastTradePrice() < quote.getLastTradePrice()) {
                                    quote.lastTrend = PriceTrend.HIGH;
                                } else if (oldQuote.getLastTradePrice() > quote.getLastTradePrice()) {
                                    quote.lastTrend = PriceTrend.LOW;
                                } else if (oldQuote.getLastTradePrice() == quote.getLastTradePrice()) {
                                    quote.lastTrend = PriceTrend.UNCHANGED;
                                }

                                if (oldQuote.getVolume() < quote.getVolume()) {
                                    quote.volumeTrend = PriceTrend.HIGH;
                                } else if (oldQuote.getVolume() > quote.getVolume()) {
                                    quote.volumeTrend = PriceTrend.LOW;
                                } else if (oldQuote.getVolume() == quote.getVolume()) {
                                    quote.volumeTrend = PriceTrend.UNCHANGED;
                                }

                                if (oldQuote.getHigh() < quote.getHigh()) {
                                    quote.highTrend = PriceTrend.HIGH;
                                } else if (oldQuote.getHigh() > quote.getHigh()) {
                                    quote.highTrend = PriceTrend.LOW;
                                } else if (oldQuote.getHigh() == quote.getHigh()) {
                                    quote.highTrend = PriceTrend.UNCHANGED;
                                }

                                if (oldQuote.getLow() < quote.getLow()) {
                                    quote.lowTrend = PriceTrend.HIGH;
                                } else if (oldQuote.getLow() > quote.getLow()) {
                                    quote.lowTrend = PriceTrend.LOW;
                                } else if (oldQuote.getLow() == quote.getLow()) {
                                    quote.lowTrend = PriceTrend.UNCHANGED;
                                }

                            } else {
                                // A scrip with no stored quote starts with every trend UNCHANGED.
                                quote.lastTrend = PriceTrend.UNCHANGED;
                                quote.volumeTrend = PriceTrend.UNCHANGED;
                                quote.highTrend = PriceTrend.UNCHANGED;
                                quote.lowTrend = PriceTrend.UNCHANGED;
                            }

                            temp = quote;
                            // Replacing the map entry means the next feed compares against this
                            // quote.
                            AppState.marketMap.put(key, temp);
                        }

                        // This method runs on a worker thread, so the row refresh is posted to the
                        // UI thread after every record is stored.
                        this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                scripAdapter.updateMarkets(AppState.watchList);
                            }
                        });
                    }
                }

                // Poll the feed again, also when the response carried no market data
                marketHandler.removeCallbacks(marketTask);
                // paused is checked here as well, because a feed thread can finish after onPause
                // has removed the pending task.
                if (!paused)
                    marketHandler.postDelayed(marketTask, AppConfig.feedInterval);
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }

        // Runs even when parsing failed, so the status label always reflects the current
        // AppState.marketStatus.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                //Maintain scroll position
                int index = scripList.getFirstVisiblePosition();
                View v = scripList.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                scripList.setSelectionFromTop(index, top);

                // Closed and RDY show "Closed" in pink; Pre-Open, Open, OHO and OHP show in green.
                // Pre-Open is tested before Open because "Pre-Open" also contains "Open".
                if (AppState.marketStatus.contains("Closed")) {
                    marketStatusView.setText("Closed");
                    marketStatusView.setTextColor(getResources().getColor(R.color.pink));
                } else if (AppState.marketStatus.contains("Pre-Open")) {
                    marketStatusView.setText("Pre-Open");
                    marketStatusView.setTextColor(getResources().getColor(R.color.green));
                } else if (AppState.marketStatus.contains("Open")) {
                    marketStatusView.setText("Open");
                    marketStatusView.setTextColor(getResources().getColor(R.color.green));
                } else if (AppState.marketStatus.contains("OHO")) {
                    marketStatusView.setText("OHO");
                    marketStatusView.setTextColor(getResources().getColor(R.color.green));
                } else if (AppState.marketStatus.contains("OHP")) {
                    marketStatusView.setText("OHP");
                    marketStatusView.setTextColor(getResources().getColor(R.color.green));
                } else if (AppState.marketStatus.contains("RDY")) {
                    marketStatusView.setText("Closed");
                    marketStatusView.setTextColor(getResources().getColor(R.color.pink));
                } else {
                    // Any other status text is shown as it is, in white.
                    marketStatusView.setText(AppState.marketStatus);
                    marketStatusView.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
    }

    /**
     * Sends the whole watch list to the server so later feed replies carry those scrips; the reply
     * goes to SubscribeResultProcessor. Called after each list change and on every onResume, and
     * any exception is logged.
     */
    private void subscribeFeed() {
        try {
            ServerRequestTask marketFeedRequest = new ServerRequestTask(this.getApplicationContext(), new SubscribeResultProcessor());

            Date currentTime = Calendar.getInstance().getTime();
            // The list's toString text follows "MKT-FEED|" and is URL-encoded as one parameter, so
            // its brackets, commas and colons reach the server intact.
            String param = "MKT-FEED|" + AppState.watchList.toString();
            param = URLEncoder.encode(param, "UTF-8");
            String dateText = URLEncoder.encode(currentTime.toString(), "UTF-8");
            String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
            String from = URLEncoder.encode("HomeActivitySubscribeFeed", "UTF-8");
            // Type=Subscribe marks this as the list-setting call; MarketWatchTask uses the same
            // "feed" endpoint with Type=Recieve.
            String subscribeFeedRequest = AppConfig.serverUrl + "feed?FromActivity="+ from + "&SESSION_ID=" + sessionId + "&userid=" + AppState.userId + "&usercode=" + AppState.userCode + "&Type=Subscribe&Action=" + param + "&abc=" + dateText;
            marketFeedRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, subscribeFeedRequest);
            Utilities.logDebug("Subscribe Call : Home Activity: ");
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Cancels and drops the message timer; because the field is then null, a second call does
     * nothing. onResume calls it before building a new timer so two timers never run.
     */
    private void closeMessageDisplayTimer() {
        try {
            Utilities.logDebug("closeMessageDisplayTimer");
            if(messageTimer!=null){
                messageTimer.cancel();
                messageTimer.purge();
                messageTimer = null;
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Runs on the Timer's own thread every AppConfig.messageInterval; the toast change is posted
     * to the UI thread.
     */
    private class MessageDisplayTask extends TimerTask {
        @Override
        public void run() {
            try {
                Thread.currentThread().setName("Message Display Timer Task");
                if (AppState.orderList.size() > 0) {
                    // Takes the last queued message first. One message is shown per tick of
                    // AppConfig.messageInterval, so a backlog drains one toast at a time.
                    final DisplayMessage message = AppState.orderList.remove(AppState.orderList.size() - 1);

                    // message is final so this UI-thread runnable can read the entry that was just
                    // removed.
                    HomeActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            toastText.setText(message.getDetail());

                            toast.show();
                        }
                    });
                }
            } catch (Exception e) {
                Utilities.logException(e);
            }
        }
    }

    /**
     * Tells the server the session is over; the user id and session id are added to the URL
     * unencoded, and only the date is encoded.
     */
    private void logoutFromServer() {
        Utilities.logDebug("Logout -> logoutFromServer");
        // SaveScripsProcessor stores the watch list when the logout reply arrives, whatever the
        // reply says.
        ServerRequestTask logoutRequest = new ServerRequestTask(HomeActivity.this, new SaveScripsProcessor());
        try {
            String date = Calendar.getInstance().getTime().toString();
            date = URLEncoder.encode(date, "UTF-8");
            String url = AppConfig.serverUrl + "LogOut?" + "date=" + date + "&userid=" + AppState.userId + "&SESSION_ID=" + AppState.sessionId;
            logoutRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Only the message timer is stopped here; the index and feed polls are removed in onPause and
     * onStop.
     */
    private void closeAllTimers() {
        Utilities.logDebug("Home Activity -> closeAllTimer()");
        closeMessageDisplayTimer();
    }

    /**
     * Order: stop the message timer, show the expiry toast, send the logout request, open
     * LoginActivity as a new task, then finish this activity, which leads to onPause and the
     * removal of pending polls.
     */
    @Override
    public void onLogout() {
        closeAllTimers();
        Utilities.logDebug("Home Activity Logout");
        toastText.setText("Your Session has been expired.");
        toast.show();
        logoutFromServer();
        Intent login = new Intent(context, LoginActivity.class);
        login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(login);
        activity.finish();
    }

    /**
     * Marks the activity paused before removing the pending polls, so replies still in flight see
     * the flag and post nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Utilities.logDebug("Home Activity onPause()");

        paused = true;
        indicesHandler.removeCallbacks(indicesTask);
        marketHandler.removeCallbacks(marketTask);
    }

    /**
     * Restarts everything onPause stopped: shows the tab bar, registers this activity as
     * AppState.appContext, rebuilds search suggestions, restarts the message timer, subscribes and
     * posts both polls.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The tab host is a static field of MainTabActivity and must be set before this screen
        // resumes.
        MainTabActivity.tabHost.getTabWidget().setVisibility(View.VISIBLE);
        Utilities.logDebug("Home Activity  onResume()");
        paused = false;

        AppState.appContext = this;
        refreshSearchAdapter();
        closeMessageDisplayTimer();
        messageTimer = new Timer();
        // The initial delay of 0 lets a queued message show as soon as the screen resumes.
        messageTimer.scheduleAtFixedRate(new MessageDisplayTask(), 0, AppConfig.messageInterval);

        Utilities.logDebug("Home Activity  onResume()  Subscribe call");

        // Subscribing before the first feed poll, which waits AppConfig.feedDelay, gives the
        // server the list before quotes are requested.
        subscribeFeed();

        indicesHandler.removeCallbacks(indicesTask);
        // Indices start after AppConfig.indicesDelay and the market feed after AppConfig.feedDelay.
        // Each then reschedules itself from its result.
        indicesHandler.postDelayed(indicesTask, AppConfig.indicesDelay);

        marketHandler.removeCallbacks(marketTask);
        marketHandler.postDelayed(marketTask, AppConfig.feedDelay);

        // Shows the last known status at once rather than waiting for the next feed; same mapping
        // and colors as processMarketFeed.
        if (AppState.marketStatus.contains("Closed")) {
            marketStatusView.setText("Closed");
            marketStatusView.setTextColor(getResources().getColor(R.color.pink));
        } else if (AppState.marketStatus.contains("Pre-Open")) {
            marketStatusView.setText("Pre-Open");
            marketStatusView.setTextColor(getResources().getColor(R.color.green));
        } else if (AppState.marketStatus.contains("Open")) {
            marketStatusView.setText("Open");
            marketStatusView.setTextColor(getResources().getColor(R.color.green));
        } else if (AppState.marketStatus.contains("OHO")) {
            marketStatusView.setText("OHO");
            marketStatusView.setTextColor(getResources().getColor(R.color.green));
        } else if (AppState.marketStatus.contains("OHP")) {
            marketStatusView.setText("OHP");
            marketStatusView.setTextColor(getResources().getColor(R.color.green));
        } else if (AppState.marketStatus.contains("RDY")) {
            marketStatusView.setText("Closed");
            marketStatusView.setTextColor(getResources().getColor(R.color.pink));
        } else {
            marketStatusView.setText(AppState.marketStatus);
            marketStatusView.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Wires the search icon, loads or rebinds the watch list, and adds any scrips left in
     * AppState.uniqueScrips.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Utilities.logDebug("Home Activity onStart()");

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, ScripTabsFragmentActivity.class);
                startActivity(intent);
            }
        });

        // profileLoaded is static, so the database load runs once per login even if this activity
        // is created again.
        if (!profileLoaded) {
            new LoadScripsTask().execute();
            Utilities.logDebug("User Profile loading from DB");
        } else {
            updateListAdapter();
            scripAdapter.updateMarkets(AppState.watchList);
        }

        // Each pending scrip goes through AddScripTask, which checks the limit and duplicates; the
        // set is cleared right away, so a refused scrip is not retried.
        if(AppState.uniqueScrips.size()>0){
            for (Scrip scrip : AppState.uniqueScrips) {
                addScrip(scrip.getSymbol(), scrip.getMarketName());
            }
            AppState.uniqueScrips.clear();
        }

    }

    /**
     * Removes the pending polls again, for a stop that was not preceded by a pause in this
     * instance.
     */
    @Override
    protected void onStop() {
        super.onStop();

        indicesHandler.removeCallbacks(indicesTask);
        marketHandler.removeCallbacks(marketTask);
    }



}
