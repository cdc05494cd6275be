/*
 * Polls a stats feed on the server and lists four market indices. onResume shows a spinner and
 * posts refreshTask on the Handler after indicesDelay. The FeedRunnable task starts a
 * ServerRequestTask, and FeedResultCallback routes its reply: error-like replies reschedule,
 * "logout" sends the user to login, and any other reply goes to processResponse. processResponse
 * stores IndexItem objects in the shared AppState.indexMap, rebuilds the adapter from four fixed
 * symbols, dismisses the spinner and reschedules. postRefresh and the paused flag keep at most one
 * poll pending and stop rescheduling once onPause has run.
 */
package com.rensatra.tick.Indices;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.IndexAdapter;
import com.rensatra.tick.model.IndexItem;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IndicesActivity extends ListActivity {
    /**
     * Created when the activity is constructed, so refreshTask runs on that thread's looper, not
     * on a background thread.
     */
    private Handler handler = new Handler();
    /**
     * One shared instance: postRefresh and onPause remove pending posts by this reference, so it
     * must not be replaced with a new Runnable.
     */
    FeedRunnable refreshTask = new FeedRunnable();

    /**
     * Holds the '$'-split records of the last parsed reply. It is read only inside
     * processResponse.
     */
    private String[] parts;
    private IndexAdapter adapter;
    /**
     * Built once in onCreate with a custom layout, and shown by showSessionExpired.
     */
    private Toast toast;
    /**
     * Null whenever no spinner is shown. dismissProgress resets it to null.
     */
    private ProgressDialog progressDialog;
    /**
     * True between onPause and onResume. postRefresh posts nothing while it is set.
     */
    private boolean paused;

    /**
     * Left empty, so the back key does not finish this screen.
     */
    @Override
    public void onBackPressed() {

    }

    // The response holds one '$'-separated record per index; each record's fields follow '^' and are ';'-separated.
    private void processResponse(String response) {
        // Retried after indicesInterval, as FeedResultCallback retries a reply that is exactly "ENDUP".
        if (response.contains("ENDUP")) {
            Utilities.logDebug("indicesProcess ENDUP");
            postRefresh(AppConfig.indicesInterval);
        } else {
            try {
                // The '$' is escaped because split takes a regex, where a bare '$' is the end
                // anchor.
                this.parts = response.split("\\$");
                int partsLength = this.parts.length;
                // split always returns at least one element, so this is always true. Records 0 to
                // 3 are read without a length check, so a reply with fewer than four records
                // throws into the catch below, which posts the next refresh.
                if (partsLength > 0) {
                    // Only the piece after the first '^' is read. A record with no '^' makes index
                    // 1 out of bounds and lands in the catch.
                    String[] fields = this.parts[0].split("\\^")[1].split(";");

                    // Fields 10 and 11 are scaled down by one million before rounding to two
                    // places, e.g. 12345678 gives 12.345678.
                    double dblVal1 = Double.parseDouble(fields[10]) / 1000000;
                    double dblVal2 = Double.parseDouble(fields[11]) / 1000000;
                    String volume = String.valueOf(Utilities.roundTo(dblVal1, 2)) + "m";
                    String val = String.valueOf(Utilities.roundTo(dblVal2, 2));
                    // df1 has no grouping separator, so a low of 1234.5 prints as "1234.50".
                    DecimalFormat df1 = new DecimalFormat("##0.00");
                    String low = df1.format(Utilities.roundTo(Double.parseDouble(fields[4]), 2));
                    String high = df1.format(Utilities.roundTo(Double.parseDouble(fields[6]), 2));
                    IndexItem item = null;
                    // df groups thousands, so a last value of 12345.6 prints as "12,345.60".
                    DecimalFormat df = new DecimalFormat("##,##0.00");
                    DecimalFormat myFormatter = new DecimalFormat("#,##0.00");
                    // The rounded text is parsed back and regrouped, e.g. 1234.5 becomes
                    // "1,234.50m". volume keeps the ungrouped String.valueOf form.
                    double valx = Double.parseDouble(val);
                    String tradedValue = myFormatter.format(valx) + "m";

                    // val is reused here to hold field 1 formatted with df.
                    val = df.format(Double.parseDouble(fields[1]));
                    // Fields 2, 3 and 5 are passed through as received. Only fields 1, 4 and 6 and
                    // the two scaled amounts are reformatted.
                    item = new IndexItem(fields[0], val, fields[2], fields[3], low, fields[5], high, volume, tradedValue);
                    // put replaces the item held for the same symbol, so each poll overwrites the
                    // previous values in the shared map.
                    AppState.indexMap.put(item.getSymbol(), item);

                    // The second record is parsed with the same steps as the first.
                    fields = this.parts[1].split("\\^")[1].split(";");

                    dblVal1 = Double.parseDouble(fields[10]) / 1000000;
                    dblVal2 = Double.parseDouble(fields[11]) / 1000000;
                    volume = String.valueOf(Utilities.roundTo(dblVal1, 2)) + "m";
                    val = String.valueOf(Utilities.roundTo(dblVal2, 2));

                    valx = Double.parseDouble(val);
                    tradedValue = myFormatter.format(valx) + "m";

                    val = df.format(Double.parseDouble(fields[1]));
                    low = df1.format(Utilities.roundTo(Double.parseDouble(fields[4]), 2));
                    high = df1.format(Utilities.roundTo(Double.parseDouble(fields[6]), 2));
                    item = new IndexItem(fields[0], val, fields[2], fields[3], low, fields[5], high, volume, tradedValue);
                    AppState.indexMap.put(item.getSymbol(), item);

                    // The third record is parsed with the same steps.
                    fields = this.parts[2].split("\\^")[1].split(";");

                    dblVal1 = Double.parseDouble(fields[10]) / 1000000;
                    dblVal2 = Double.parseDouble(fields[11]) / 1000000;
                    volume = String.valueOf(Utilities.roundTo(dblVal1, 2)) + "m";
                    val = String.valueOf(Utilities.roundTo(dblVal2, 2));

                    valx = Double.parseDouble(val);
                    tradedValue = myFormatter.format(valx) + "m";

                    val = df.format(Double.parseDouble(fields[1]));
                    low = df1.format(Utilities.roundTo(Double.parseDouble(fields[4]), 2));
                    high = df1.format(Utilities.roundTo(Double.parseDouble(fields[6]), 2));
                    item = new IndexItem(fields[0], val, fields[2], fields[3], low, fields[5], high, volume, tradedValue);
                    AppState.indexMap.put(item.getSymbol(), item);

                    // The fourth record is parsed with the same steps.
                    fields = this.parts[3].split("\\^")[1].split(";");

                    dblVal1 = Double.parseDouble(fields[10]) / 1000000;
                    dblVal2 = Double.parseDouble(fields[11]) / 1000000;
                    volume = String.valueOf(Utilities.roundTo(dblVal1, 2)) + "m";
                    val = String.valueOf(Utilities.roundTo(dblVal2, 2));

                    valx = Double.parseDouble(val);
                    tradedValue = myFormatter.format(valx) + "m";

                    val = df.format(Double.parseDouble(fields[1]));
                    low = df1.format(Utilities.roundTo(Double.parseDouble(fields[4]), 2));
                    high = df1.format(Utilities.roundTo(Double.parseDouble(fields[6]), 2));
                    item = new IndexItem(fields[0], val, fields[2], fields[3], low, fields[5], high, volume, tradedValue);
                    AppState.indexMap.put(item.getSymbol(), item);

                    // buildAdapter only creates the adapter. It is attached on the UI thread after
                    // this branch.
                    buildAdapter();
                }
                dismissProgress();
                // The next poll follows every AppConfig.indicesInterval.
                postRefresh(AppConfig.indicesInterval);
            } catch (Exception e) {
                // A parse failure still dismisses the spinner and keeps polling.
                dismissProgress();
                Utilities.logException(e);
                postRefresh(AppConfig.indicesInterval);
            }
        }
        // This also runs on the ENDUP branch, where it sets whichever adapter was last built.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    setListAdapter(adapter);
                } catch (Exception e) {
                    Utilities.logException(e);
                }
            }
        });
    }

    /**
     * Can be called any number of times: after the first call the field is null and later calls do
     * nothing.
     */
    private void dismissProgress(){
        if(progressDialog != null){
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Keeps one poll pending at a time, and none while the screen is paused.
     */
    private void postRefresh(long delay) {
        handler.removeCallbacks(refreshTask);
        if (!paused)
            handler.postDelayed(refreshTask, delay);
    }

    /**
     * An existing spinner is dismissed first, so only one is ever held. It cannot be cancelled by
     * the user; it stays until a reply is parsed, a parse fails or onStop runs.
     */
    private void showProgress(){
        dismissProgress();
        progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait ...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * Shows the prepared toast, opens LoginActivity and finishes this screen.
     */
    private void showSessionExpired() {
        toast.show();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Every path of onResult returns null.
     */
    private class FeedResultCallback implements com.rensatra.tick.Util.ResultCallback {

        @Override
        public String onResult(String paramString) {
            try {
                // These replies, compared case-insensitively, are retried after indicesInterval. The
                // spinner is not dismissed here.
                if (paramString.equalsIgnoreCase("NoInterNet") || paramString.equalsIgnoreCase("ClientProtocolException") || paramString.equalsIgnoreCase("IOException") || paramString.equalsIgnoreCase("Exception") || paramString.equalsIgnoreCase("ENDUP")) {
                    Utilities.logDebug("IndicesCallResultProcess in Indices Activity Some Error");
                    postRefresh(AppConfig.indicesInterval);
                } else {
                    // Only a whole reply equal to "logout", in any letter case, ends the session.
                    if (paramString.equalsIgnoreCase("logout")) {
                        Utilities.logDebug("IndicesCallResultProcess in Indices Activity logout");
                        showSessionExpired();
                    } else {
                        // Any other reply is parsed. An empty reply, for example, splits to a
                        // single empty record, fails at index 1 and is retried from the catch in
                        // processResponse.
                        processResponse(paramString);
                    }
                }
            } catch (Exception e) {
                // No refresh is posted on this path.
                dismissProgress();
                Utilities.logException(e);
            }
            return null;
        }

    }

    private class FeedRunnable implements Runnable {
        public void run() {
            Thread.currentThread().setName("Indices Runnable");
            Utilities.logDebug("Indices IndicesRunnable");
            try {
                // A null session id makes encode throw. The exception is logged and no new poll is
                // posted from here.
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                // The current time is added as "abc", so each request URL differs from the last.
                String strCurTime = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
                ServerRequestTask requestTask = new ServerRequestTask(getApplicationContext(), new FeedResultCallback());
                String strURL = AppConfig.serverUrl + "ExStatsFeed?FromActivity=IndicesActivity&SESSION_ID=" + sessionId + "&abc=" + strCurTime;
                // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
                // AsyncTasks instead of queueing behind them on the default serial executor.
                requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strURL);
            } catch (Exception e) {
                Utilities.logException(e);
            }
        }
    }

    /**
     * The add order fixes the row order. A symbol absent from indexMap adds a null entry.
     */
    void buildAdapter() {
        // A new list and adapter are built on every call, so the rows reflect the map at that
        // moment.
        ArrayList<IndexItem> list = new ArrayList<IndexItem>();

        list.add(AppState.indexMap.get("KSE100"));

        list.add(AppState.indexMap.get("KSE30"));

        list.add(AppState.indexMap.get("KMI30"));

        list.add(AppState.indexMap.get("ALLSHR"));

        adapter = new IndexAdapter(this, list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indices);
        // On API levels above 9 the thread policy is relaxed to permit everything, so StrictMode
        // reports nothing for work such as disk or network access on this thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        LayoutInflater inflater = getLayoutInflater();
        // The toast layout is inflated once here and reused for every session-expired message.
        View toastLayout = inflater.inflate(R.layout.toast_warning, (ViewGroup)findViewById(R.id.toast_layout_root));

        TextView text = (TextView) toastLayout.findViewById(R.id.toastText);
        text.setText("Your Session has been expired!");

        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.indices, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a press calls the empty onBackPressed. super still receives
        // every event.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending polls are removed, and a request already in flight posts no new one.
        paused = true;
        // Setting paused before removing callbacks stops a reply that arrives later from posting a
        // new poll.
        handler.removeCallbacks(refreshTask);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared AppState.appContext points at whichever screen resumed last.
        AppState.appContext = this;
        paused = false;
        // The spinner stays up until the first reply is parsed or fails to parse.
        showProgress();
        // Each resume shows a new spinner and starts polling after AppConfig.indicesDelay.
        postRefresh(AppConfig.indicesDelay);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The spinner is dismissed when the screen is no longer visible. onResume shows a new one.
        dismissProgress();
    }
}
