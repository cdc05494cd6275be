/*
 * Shows an account's exposure figures as rows of a label beside a value, fetched from the server
 * for the account chosen in a spinner. onResume and spinner changes both go through refresh to
 * loadExposure, which shows a spinner dialog and starts a ServerRequestTask. Its
 * NetworkResultHandler either shows an error message or hands the response to DisplayTask.
 * DisplayTask clears and refills the shared labels and values vectors from nested JSON arrays,
 * then renderRows rebuilds linearMain, pairing entry i of labels with entry i of values. One
 * progressDialog field and one reused alertDialog are shared by all steps, and onActivityCreated
 * must run first because it creates the adapter, dialog, toast and databaseHelper that later calls
 * use.
 */
package com.rensatra.tick.Exposure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.model.Account;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.ReLoginListener;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Implements LogoutListener and ReLoginListener so that session-end and re-login outcomes can be
 * handed to onLogout and onReLoginResult.
 */
public class ExposureFragment extends Fragment implements LogoutListener, ReLoginListener {
    /**
     * The progress spinner currently tracked; it is set to null after each dismissal so every step
     * can tell whether one is up and start a fresh one.
     */
    private ProgressDialog progressDialog;
    Context context;
    private Spinner accountSpinner;
    /**
     * Parallel lists filled by DisplayTask: labels.get(i) is drawn beside values.get(i), and label
     * entries containing a dash run become divider rows instead.
     */
    Vector<String> labels = new Vector<String>();
    Vector<String> values = new Vector<String>();
    /**
     * Built once in onActivityCreated and reused; every caller sets a new message before showing
     * it.
     */
    private AlertDialog alertDialog;
    private ArrayAdapter<String> accountAdapter;
    private DatabaseHelper databaseHelper;
    private Toast toast;

    private TextView sessionText;

    /**
     * Account number taken from the spinner by the last loadExposure call; empty until the first
     * load.
     */
    private String selectedAccount = "";


    /**
     * Adds a full-width row holding a 10-pixel-high text view with the dashed border drawable,
     * drawn instead of a label row.
     */
    private void addDivider(int count, LinearLayout linearMain
                            , RelativeLayout.LayoutParams rlp) {
        RelativeLayout newRL = new RelativeLayout(context);
        newRL.setLayoutParams(rlp);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(20,5,20,0);
        TextView tv1 = new TextView(context);
        tv1.setId(1);
        tv1.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_dash));
        tv1.setHeight(10);
        tv1.setPadding(100,100,20,20);
        tv1.setLayoutParams(lp1);
        newRL.addView(tv1);
        linearMain.addView(newRL);

    }

    /**
     * Shared reload path, reached from onClickRefresh and onResume.
     */
    private void  refresh() {
        Utilities.logDebug("Exposure onClickRefresh()");
        loadExposure();
    }

    /**
     * Dismisses the spinner only if it is still showing and then clears the field, so a second
     * call does nothing.
     */
    private void dismissProgress() {
        if ( progressDialog != null) {
            if ( progressDialog.isShowing() )
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void loadExposure()  {
        try {

            // With an empty account list the spinner has no selection, so the user is told and no
            // request is sent.
            if ( accountSpinner.getSelectedItem() == null) {
                alertDialog.setMessage("No account assigned");
                alertDialog.show();
                return;
            }

            selectedAccount = accountSpinner.getSelectedItem().toString();


            // Any earlier spinner is closed before the field is overwritten, so a showing dialog
            // is not lost track of.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            progressDialog = new ProgressDialog(context,ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            // Not cancelable, so it stays up until NetworkResultHandler or the catch block below
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            Utilities.logDebug("Exposure getDate()");
            java.util.Date date = Calendar.getInstance().getTime();

            // Every query value is percent-encoded as UTF-8; date is the device's current time in
            // Date.toString form, and account reads the spinner again, giving the same text as
            // selectedAccount here.
            String url = AppConfig.serverUrl+"exposure?FromActivity=" + URLEncoder.encode("ExposureFragment", "UTF-8") +
                    "&SESSION_ID=" + URLEncoder.encode(AppState.sessionId, "UTF-8") + "&userid=" + URLEncoder.encode(AppState.userId, "UTF-8") +
                    "&account=" + URLEncoder.encode( (String)( accountSpinner.getSelectedItem().toString() ),"UTF-8") + "&date=" + URLEncoder.encode(date.toString(), "UTF-8");

            ServerRequestTask requestTask = new ServerRequestTask(context, new NetworkResultHandler() );
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // queueing on the default serial executor; the response text comes back through
            // NetworkResultHandler.onResult.
            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url });

        }  catch (Exception e) {
            // A failure while building or starting the request is only logged; the spinner is
            // removed so the screen is not left blocked.
            Utilities.logException(e);
            if ( progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    private void setupSpinnerListener() {
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Utilities.logDebug("Exposure spinnerAccount changed");
                // Each new selection reloads exposure for that account; onClickRefresh ignores the
                // null argument.
                onClickRefresh(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    private void renderRows()  {
        try {

            int index = 0;
            // Rows are rebuilt from scratch on every load, so the old ones are removed first.
            LinearLayout linearMain = (LinearLayout) getView().findViewById(R.id.linearMain);

            linearMain.removeAllViewsInLayout();
            linearMain.invalidate();

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // The loop runs over labels only and addRow reads values at the same index, so an
            // exception from a shorter values list is logged by the catch and the rows after it
            // are not added.
            for (index = 0; index < labels.size(); index++) {
                if (labels.get(index).indexOf("-------") >= 0)
                    addDivider(index, linearMain, rlp);
                else
                    addRow(index, linearMain, rlp);
            }
        }  catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Builds one row: a bold orange AutoResizeTextView, 250 pixels wide, holding the label on the
     * left, and a right-aligned TextView holding the value in the remaining space.
     */
    private void addRow(int count, LinearLayout linearMain
                        , RelativeLayout.LayoutParams rlp) {
        RelativeLayout newRL = new RelativeLayout(context);
        newRL.setLayoutParams(rlp);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        lp1.setMargins(10, 0, 0, 0);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Row height depends on screen height: a 720x1280 display gives 40 pixels, a 1080x1920
        // display gives 60.
        AutoResizeTextView tv1 = new AutoResizeTextView(context);
        tv1.setId(1);
        tv1.setText(labels.get(count));
        tv1.setWidth(250);
        if ( height <= 1280)
            tv1.setHeight(40);
        else
            tv1.setHeight(60);


        tv1.setTypeface(null, Typeface.BOLD);
        tv1.setTextColor(getResources().getColor(R.color.orange));
        tv1.setLayoutParams(lp1);

        newRL.addView(tv1);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                ;
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // Puts the value right of the label through the label's id 1, which only needs to be
        // unique within this row's own RelativeLayout.
        lp2.addRule(RelativeLayout.RIGHT_OF, tv1.getId());
        TextView tv2 = new TextView(context);
        // Three trailing spaces keep the value text off the right edge.
        tv2.setText(values.get(count) + "   ");
        tv2.setLayoutParams(lp2);
        tv2.setTextColor(getResources().getColor(R.color.white));
        tv2.setGravity(Gravity.RIGHT);


        // Only labels containing both Profit and Loss, such as Profit/Loss, get a sign colour: a
        // value with a minus such as -5.00 is red, exactly 0.00 is white, and anything else such
        // as 12.50 is green.
        if ( labels.get(count).indexOf("Profit") >= 0 && labels.get(count).indexOf("Loss") >= 0) {
            int colo =0;
            if ( values.get(count).indexOf("-") >= 0) {
                colo = (int) getResources().getColor(R.color.red);
            }
            else if ( values.get(count).equalsIgnoreCase("0.00") )
                colo = (int) getResources().getColor(R.color.white);
            else
                colo = (int) getResources().getColor(R.color.green);
            tv2.setTextColor(colo);
        }

        newRL.addView(tv2);
        linearMain.addView(newRL);

    }

    /**
     * Receives the raw response text from ServerRequestTask; it returns null in every case.
     */
    private class NetworkResultHandler implements ResultCallback {
        @Override
        public String onResult(String result) {
            // These five tokens mark request failures rather than data, matched ignoring case;
            // both branches close the request spinner before going on.
            if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
                    || result.equalsIgnoreCase("IOException")|| result.equalsIgnoreCase("Exception")
                    || result.equalsIgnoreCase("ENDUP") ) {
                Utilities.logDebug("Collateral Fragment Result Process Some Error");
                dismissProgress();
                showResultMessage(result);
                return null;
            }
            else {
                // Any other text is treated as exposure data and parsed on a background thread by
                // DisplayTask.
                dismissProgress();
                (new DisplayTask()).execute(result);
            }
            return null;
        }

    }

    /**
     * Maps a status token to a user message in the shared dialog.
     */
    private void showResultMessage(String result) {
        if (alertDialog != null)
            alertDialog.dismiss();

        // Order matters: the exact ClientProtocolException and IOException checks come before the
        // contains check, so only other strings holding Exception (case-sensitive) get the generic
        // text.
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
        else if (result.equalsIgnoreCase("logout")) {
            // logout shows no dialog; onLogout leaves this screen for the login activity instead.
            onLogout();
            return;
        } else if (result.equalsIgnoreCase("success"))
            alertDialog.setMessage("Your session has been established successfully !");
        else {
            if (result.equalsIgnoreCase("result is empty"))
                alertDialog.setMessage("No result from server, Please try again later !");
            else {
                if (result.equalsIgnoreCase("already logged in")) {
                    alertDialog.setMessage("Your connection is already established !");
                } else {
                    // Any unrecognised result, such as a server message passed in by
                    // onReLoginResult, is shown as it is.
                    alertDialog.setMessage(result);
                }
            }
        }

        alertDialog.show();
    }

    /**
     * Turns the response into label and value entries: onPreExecute clears them on the UI thread,
     * doInBackground fills them, and onPostExecute draws them.
     */
    private class DisplayTask  extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... result) {
            Thread.currentThread().setName("Exposure Display");

            Utilities.logDebug("Exposure Display = " + result[0]);
            try {
                String result0 = result[0];

                if (alertDialog.isShowing())
                    alertDialog.dismiss();

                // These branches repeat the error tokens, and only they reach alertDialog.show,
                // because the parse branch returns early.
                if (result0.equalsIgnoreCase("NoInterNet"))
                    alertDialog.setMessage("Request time out. Please check your internet connection and try again later!");
                else if (result0.equalsIgnoreCase("ClientProtocolException"))
                    alertDialog.setMessage("There is an error, Please contact to support.");
                else if (result0.equalsIgnoreCase("IOException"))
                    alertDialog.setMessage("There is an error. Please contact to support.");
                else if (result0.equalsIgnoreCase("Exception"))
                    alertDialog.setMessage("There is an error! Please contact to support.");

                else {
                        // Even-indexed arrays hold labels, odd-indexed arrays hold their values
                        JSONArray mainArray = new JSONArray(result0);
                        // For [[["Margin","Profit/Loss"],["100","-5.00"]]] the single group adds
                        // Margin and Profit/Loss to labels and then a dash entry, and 100 and
                        // -5.00 to values and then a dash entry, giving three pairs with the third
                        // drawn as a divider.
                        for (int i = 0; i < mainArray.length(); i++) {
                            // getString returns a nested array as its JSON text, which is parsed
                            // again, so each level may be either an actual array or a string
                            // holding one.
                            String resultStr = mainArray.getString(i);
                            JSONArray jsArray2 = new JSONArray(resultStr);
                            for (int j = 0; j < jsArray2.length(); j++) {
                                String resultStr2 = jsArray2.getString(j);
                                JSONArray jsArray0 = new JSONArray(resultStr2);
                                for (int k = 0; k<jsArray0.length(); k++) {
                                    if ( j%2 == 0)
                                        labels.add(jsArray0.getString(k));
                                    else
                                        values.add(jsArray0.getString(k));
                                }
                                // A dash entry closes each inner array in its own list, so labels
                                // and values stay the same length when each label array has a
                                // value array of equal length.
                                if ( j%2 == 0)
                                    labels.add("------------------------------------------");
                                else
                                    values.add("------------------------------------------");
                            }
                        }
                        return null;
                    }
                    alertDialog.show();
                } catch (Exception e) {
                    // Text that is not valid JSON ends up here; the lists keep whatever was added
                    // before the failure and onPostExecute still renders it.
                    Utilities.logException(e);
                }
                return null;
         }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if ( progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // renderRows runs here on the UI thread because it changes views.
                renderRows();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                //Progress bar starts here
                if ( progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // A second spinner covers the parsing, since NetworkResultHandler already
                // dismissed the first.
                progressDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Please wait...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                // Clearing here, before doInBackground runs, keeps rows from an earlier load out
                // of this one.
                labels.clear();
                values.clear();

            }
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
                    //inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exposure, container, false);

    }

    @Override
    public void onLogout() {
        Utilities.logDebug("Exposure Fragment Logout");
        // The toast text is replaced before showing it, then the login activity is started and the
        // host activity finished.
        sessionText.setText("Your Session has been expired.");
        this.toast.show();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);

        getActivity().finish();

    }

    @Override
    public void onReLoginResult(String result) {
        Utilities.logDebug("Re-Login Result: " + result);
        // Re-login outcomes go straight to showResultMessage, so a logout result there also leads
        // to onLogout.
        dismissProgress();
        showResultMessage(result);
    }

    // Sets up the account spinner, the message dialog and the session toast
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // context is taken from the inflated view, so this needs onCreateView to have run.
        this.context = getView().getContext();
        accountSpinner = (Spinner)getView().findViewById(R.id.spinnerAccount);
        databaseHelper = new DatabaseHelper(getActivity());

        List<String> accountListSpinner = new ArrayList<String>();
        // Spinner entries are account numbers in AppState.accountList order; onResume looks
        // positions up in this list.
        for ( Account account : AppState.accountList) {
            accountListSpinner.add(account.getAccountNumber());
        }
        accountAdapter = new ArrayAdapter<String>(context, R.layout.my_spinner_default, accountListSpinner);
        accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        accountSpinner.setAdapter(accountAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialog = builder.create();

        //Toast start here...
        View toastLayout = getActivity().getLayoutInflater().inflate(R.layout.toast_warning,(ViewGroup)getActivity().findViewById(R.id.toast_layout_root));
        // sessionText lives in the custom toast layout; onLogout edits it before showing the
        // toast.
        sessionText = (TextView)toastLayout.findViewById(R.id.toastText);
        sessionText.setText("Your Session has been expired!");
        toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastLayout);

        // The selection listener is attached only after the adapter is set.
        setupSpinnerListener();
        Utilities.logDebug("Exposure onActivityCreated");
    }

    /**
     * The argument is ignored; the method is public so the host activity's refresh button can
     * reload this tab.
     */
    public void onClickRefresh(Object v)  {
        refresh();
    }

    // Restores the stored account selection and reloads the exposure data
    @Override
    public void onResume() {
        super.onResume();
        // Publishes this fragment's context in the shared AppState.
        AppState.appContext = context;
        // Restores the stored account for AppState.userId. If that number is not in the
        // spinner, the first entry is selected instead.
        String accountId = databaseHelper.getAccount(AppState.userId).getAccountNumber();
        int spinnerPos = accountAdapter.getPosition(accountId);
        if ( spinnerPos == -1) {
            accountSpinner.setSelection(0);
        }
        else {
            accountSpinner.setSelection(spinnerPos);
        }

        // Reloads for whichever account is now selected.
        refresh();
    }

}
