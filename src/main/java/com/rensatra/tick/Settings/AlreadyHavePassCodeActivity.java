/*
 * Lets a user who already holds a pass code create a 4-character PIN. The submit listener, set in
 * onStart, reads the three fields into activity fields and validates them in order, marking only
 * the first failing field. If all pass, it starts PassCodeTask. The task shows a modal progress
 * dialog and sends a GET to the CreatePin endpoint on a worker thread, with every value
 * URL-encoded plus the user and session from AppState. It stores the reply in responseText, which
 * handleResult maps to a fixed message on the UI thread. The back button returns to
 * GetPassCodeActivity, passing order details along when the launching intent's id is OrderWindow.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.HttpRequestHelper;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.Calendar;

public class AlreadyHavePassCodeActivity extends Activity {
    ImageButton backButton;
    NxGEditText passCodeInput, newPinInput, confirmPinInput;
    TextView commentText;
    String passCode, newPin, confirmPin, responseText;
    ProgressDialog progressDialog;
    private Button submitButton;

    /**
     * Picks a fixed message by substring, tested in this order: "Expire", "Pass Code Not Matched",
     * "Changed", else a generic error. A reply containing both "Expire" and "Changed" shows the
     * expired text. The reply itself is never displayed, because the builder's empty message is
     * always replaced.
     */
    public void showMessage(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        AlertDialog infoDialog = builder.create();
        if (message.contains("Expire")) {
            infoDialog.setMessage("Your Pass Code has expired! Please fetch it again.");
            infoDialog.show();
        } else if (message.contains("Pass Code Not Matched")) {
            infoDialog.setMessage("Please enter correct Pass Code!");
            infoDialog.show();
        } else if (message.contains("Changed")) {

            infoDialog.setMessage("Your PIN has been created!");
            infoDialog.show();

        } else {
            infoDialog.setMessage("Some Error occurred in creating PIN!");
            infoDialog.show();
            return;

        }

    }

    /**
     * Text is trimmed first, so a field holding only spaces counts as empty.
     */
    public boolean isEmpty(EditText et) {
        return et.getText().toString().trim().length() == 0;
    }

    /**
     * Left empty so the system back action does not leave this screen; the back button is the way
     * out.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_already_have_pass_code);
        backButton = (ImageButton) findViewById(R.id.havePassCodeBack);

        passCodeInput = (NxGEditText) findViewById(R.id.havePassCode);
        newPinInput = (NxGEditText) findViewById(R.id.havePassCodeNewPIN);
        confirmPinInput = (NxGEditText) findViewById(R.id.havePassCodeConPIN);

        commentText = (TextView) findViewById(R.id.havePassCodeComment);

        submitButton = (Button) findViewById(R.id.btnSubmit);
        TextView versionText = (TextView) findViewById(R.id.Version);
        versionText.setText("5.0.2");

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press, not held-key repeats, reaches the empty onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps AppState.appContext pointing at this activity while it is in front.
        AppState.appContext = this;
    }

    @Override
    protected void onStart() {

        // Listeners are attached here rather than in onCreate, so each onStart replaces them with
        // new ones.
        super.onStart();

        // BACK NAVIGATION
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    Intent it = getIntent();
                    // If the launching intent has no "id" extra, getStringExtra returns null and
                    // equalsIgnoreCase throws. The catch below prints it and the screen stays
                    // open.
                    if (it.getStringExtra("id").equalsIgnoreCase("OrderWindow")) {
                        // Forwards the Scrip and Market extras unchanged, and finish() keeps this
                        // screen off the back stack.
                        Intent intent = new Intent(AlreadyHavePassCodeActivity.this, GetPassCodeActivity.class);
                        intent.putExtra("id", "OrderWindow");
                        intent.putExtra("Scrip", it.getStringExtra("Scrip"));
                        intent.putExtra("Market", it.getStringExtra("Market"));

                        startActivity(intent);
                        finish();
                    } else {
                        // Any id other than OrderWindow, compared case-insensitively, takes this
                        // path and tags the next screen with AlreadyHavePass.
                        Intent intent = new Intent(AlreadyHavePassCodeActivity.this, GetPassCodeActivity.class);
                        intent.putExtra("id", "AlreadyHavePass");

                        startActivity(intent);
                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Values are copied into fields before validation because PassCodeTask reads
                    // passCode, newPin and confirmPin from the activity later, on its worker
                    // thread.
                    passCode = passCodeInput.getText().toString();
                    newPin = newPinInput.getText().toString();
                    confirmPin = confirmPinInput.getText().toString();
                    // The checks run in order, so only the first failing field gets the error
                    // border and the others are reset to the default border.
                    if (isEmpty(passCodeInput)) {
                        passCodeInput.setErrorBorder();
                        newPinInput.setDefaultBorder();
                        confirmPinInput.setDefaultBorder();
                        commentText.setText("Please enter passcode!");
                        commentText.setTextColor(getResources().getColor(R.color.red));

                    } else if (isEmpty(newPinInput) || newPin.length() > 4 || newPin.length() < 4) {
                        newPinInput.setErrorBorder();
                        passCodeInput.setDefaultBorder();
                        confirmPinInput.setDefaultBorder();
                        commentText.setText("Please enter new PIN!");
                        commentText.setTextColor(getResources().getColor(R.color.red));


                    } else if (isEmpty(confirmPinInput) || confirmPin.length() < 4 || confirmPin.length() > 4) {
                        confirmPinInput.setErrorBorder();
                        passCodeInput.setDefaultBorder();
                        newPinInput.setDefaultBorder();
                        commentText.setText("Please enter confirm PIN!");
                        commentText.setTextColor(getResources().getColor(R.color.red));

                    } else {
                        passCodeInput.setDefaultBorder();
                        newPinInput.setDefaultBorder();
                        confirmPinInput.setDefaultBorder();
                        // Clears any earlier error text before the request goes out.
                        commentText.setText("");
                        // A fresh task is built on every submit because an AsyncTask instance can
                        // be executed only once.
                        new PassCodeTask().execute();

                    }
                } catch (Exception e) {
                    // Exceptions here are logged only; the user sees no message.
                    Utilities.logException(e);
                }
            }
        });
    }


    /**
     * doInBackground delegates to sendCreatePin off the UI thread, and onPostExecute delegates to
     * handleResult on it. The two halves share state only through the activity's responseText and
     * progressDialog fields.
     */
    public class PassCodeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The old reference is just dropped. A new non-cancelable dialog is created and stays
            // up until handleResult dismisses it.
            if (progressDialog != null) {

                progressDialog = null;
            }
            progressDialog = new ProgressDialog(AlreadyHavePassCodeActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
        }

        protected Void sendCreatePin(Void... param) {
            try {
                // Renames the pool thread, which makes it identifiable in thread dumps and logs.
                Thread.currentThread().setName("Already have pass code");
                // The device's local time in Date.toString form; it contains spaces and colons, so
                // it is URL-encoded like the other values.
                String date = Calendar.getInstance().getTime().toString();
                String dateEncoded = URLEncoder.encode(date, "UTF-8");
                String userName = URLEncoder.encode(AppState.userId, "UTF-8");

                String passCodeEncoded = URLEncoder.encode(passCode, "UTF-8");
                String newPinEncoded = URLEncoder.encode(newPin, "UTF-8");
                String conPinEncoded = URLEncoder.encode(confirmPin, "UTF-8");
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String fromActivity = URLEncoder.encode("AlreadyHavePassCode", "UTF-8");
                // Everything travels as query parameters appended directly to AppConfig.serverUrl,
                // so that base must end where "CreatePin" can follow.
                responseText = HttpRequestHelper.sendRequest(AppConfig.serverUrl + "CreatePin?FromActivity=" + fromActivity + "&userName=" + userName + "&date=" + dateEncoded + "&passcode=" + passCodeEncoded + "&newpin=" + newPinEncoded + "&confirmpin=" + conPinEncoded + "&SESSION_ID=" + sessionId);

                Utilities.logDebug(responseText);
            } catch (Exception e) {
                Utilities.logException(e);
                // On any failure, including a null AppState.userId or sessionId making encode
                // throw, responseText becomes the exception's text. For example
                // "java.net.SocketTimeoutException" matches none of showMessage's keys and shows
                // the generic error.
                responseText = e.toString();
            }
            // The real result travels in responseText, not in the Void return.
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return sendCreatePin(params);
        }


        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        protected void handleResult(Void result) {
            super.onPostExecute(result);

            // The progress dialog is dismissed before any message dialog, so it does not cover the
            // message.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // An empty reply, or one containing "ENDUP", closes the progress dialog and shows
            // nothing.
            if (responseText.length() > 0) {
                if (responseText.contains("ENDUP")) {
                    return;
                }
                showMessage(responseText);
            }
        }
    }


}
