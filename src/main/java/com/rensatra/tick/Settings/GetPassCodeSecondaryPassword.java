/*
 * Collects the password, email and mobile number of the logged-in user, checks them locally, and
 * asks the server to issue a pass code for the secondary password. A valid submission starts
 * PassCodeTask, which builds a URL-encoded query from the entered values, the AppState user and
 * session ids and the current requestType, then stores the reply in responseText for
 * showResultDialog to turn into a user message. If the server reports that an earlier request is
 * still pending, the confirmation dialog's Yes button switches requestType to "SecondaryMust" and
 * sends the same values again. The back and already-have buttons route by the launching intent's
 * "id" extra, and carry Scrip and Market onward when it is "OrderWindow".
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
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Pattern;

public class GetPassCodeSecondaryPassword extends Activity {
    private Button submitButton, alreadyHaveButton;
    private ImageButton backButton;
    private TextView displayText;
    /**
     * Sent as the type parameter. Only the confirmation dialog changes it and nothing resets it,
     * so once the user confirms, every later submission from this instance also goes out as
     * "SecondaryMust".
     */
    private String requestType = "GenerateSecondaryPasscode";
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread;
     * AsyncTask runs onPostExecute only after doInBackground returns, so the read sees the write.
     */
    private String responseText;
    /**
     * Copied from the fields on the UI thread before the task starts, so the background thread
     * never touches the views. A resend from the confirmation dialog reuses these copies rather
     * than reading the fields again.
     */
    private String enteredPassword, enteredEmail, enteredMobile;
    private NxGEditText usernameField, passwordField, emailField, mobileField;
    private ProgressDialog progressDialog;

    /**
     * Trims first, so a field holding only spaces counts as empty.
     */
    public boolean isFieldEmpty(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }

    public boolean isValidEmail(String emailText) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(emailText).matches();
    }

    /**
     * Substring checks run in a fixed order and the first match wins. A reply containing both
     * "Mobile is wrong" and "Error" therefore shows the mobile message. A reply matching none of
     * the phrases shows nothing.
     */
    public void showResultDialog(final String resultMsg) {
        String msg = "";

        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        messageDialogBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        messageDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Both dialogs are built on every call, but at most one is shown; their text is set later
        // because it depends on the reply.
        final AlertDialog messageDialog = messageDialogBuilder.create();

        AlertDialog.Builder confirmationDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        confirmationDialogBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        confirmationDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Set before execute so that the new task's doInBackground reads "SecondaryMust"
                // when it builds the URL.
                requestType = "SecondaryMust";
                new PassCodeTask().execute();
                dialog.dismiss();
            }
        });

        confirmationDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog confirmationDialog = confirmationDialogBuilder.create();

        if (resultMsg.contains("Last Request Not Expire")) {
            confirmationDialog.setMessage("Your Pass Code generation request is in process, do you want to submit another request?");
            confirmationDialog.show();
            // Returns here so the plain message dialog is never shown on top of the confirmation.
            return;
        } else if (resultMsg.contains("ALL Correct")) {
            msg = "You will shortly receive a Pass Code!";
        } else if (resultMsg.contains("Mobile is wrong")) {
            msg = "Please enter correct Mobile Number!";
        } else if (resultMsg.contains("Email is wrong")) {
            msg = "Please enter correct E-mail Address!";
        } else if (resultMsg.contains("Password is wrong")) {
            msg = "Please enter correct Password!";
        } else if (resultMsg.contains("Demo User")) {
            msg = "Sorry, Demo User cannot receive Pass Code!";
        } else if (resultMsg.contains("Account Not Allocated")) {
            msg = "Sorry, no Account Allocated!";
        } else if (resultMsg.contains("Error")) {
            msg = "Error in Generating Pass Code, Please contact Administrator for further help!";
        } else {
            // Reached for unrecognised replies, such as exception text from doInBackground that
            // contains none of the phrases above; no dialog appears.
            return;
        }

        messageDialog.setMessage(msg);
        messageDialog.show();
    }

    /**
     * The back key has no effect here; the screen is left only through the back or already-have
     * buttons.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_pass_code_secondary_password);

        submitButton = (Button) findViewById(R.id.btnSubmit);
        alreadyHaveButton = (Button) findViewById(R.id.btnAlreadyHave);
        backButton = (ImageButton) findViewById(R.id.getPassCodeBack);

        usernameField = (NxGEditText) findViewById(R.id.getPassUsername);
        passwordField = (NxGEditText) findViewById(R.id.getPassPassword);
        emailField = (NxGEditText) findViewById(R.id.getPassEmail);
        mobileField = (NxGEditText) findViewById(R.id.getPassMobileNumber);
        displayText = (TextView) findViewById(R.id.getPassDisplay);
        TextView versionText = (TextView) findViewById(R.id.Version);
        versionText.setText("5.0.2");

        // Display only: the request always sends AppState.userId, whatever this field holds.
        usernameField.setText(AppState.userId);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = getIntent();
                // The launching intent must carry an "id" extra, because equalsIgnoreCase is
                // called directly on the value getStringExtra returns.
                if (i.getStringExtra("id").equalsIgnoreCase("OrderWindow")) {
                    Intent intent = new Intent(GetPassCodeSecondaryPassword.this, OrderActivity.class);
                    intent.putExtra("Scrip",i.getStringExtra("Scrip"));
                    intent.putExtra("Market",i.getStringExtra("Market"));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(GetPassCodeSecondaryPassword.this, CreateSecondaryPassword.class);
                    startActivity(intent);
                }
                // Finishes so this screen does not stay on the back stack beneath the one just
                // opened.
                finish();
            }
        });

        alreadyHaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = getIntent();
                if (i.getStringExtra("id").equalsIgnoreCase("OrderWindow")) {
                    Intent intent = new Intent(GetPassCodeSecondaryPassword.this, AlreadyHavePassCodeSecondaryPassword.class);
                    // Passes "OrderWindow" on so that the next screen can route back to the order
                    // with the same Scrip and Market.
                    intent.putExtra("id", "OrderWindow");
                    intent.putExtra("Scrip",i.getStringExtra("Scrip"));
                    intent.putExtra("Market",i.getStringExtra("Market"));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(GetPassCodeSecondaryPassword.this, AlreadyHavePassCodeSecondaryPassword.class);
                    intent.putExtra("id", "GetPassCode");
                    startActivity(intent);
                }
                finish();
            }
        });
    }

    /**
     * Has the public (View) signature that a layout onClick attribute needs; nothing in this class
     * calls it.
     */
    @SuppressWarnings("unused")
    public void onGetPassCodeClick(View view) {
        try {
            enteredPassword = passwordField.getText().toString();
            enteredEmail = emailField.getText().toString();
            enteredMobile = mobileField.getText().toString();

            // Fields are checked in the order password, email, mobile. Only the first failing
            // field gets the error border and the others are reset, so just one error shows at a
            // time.
            if (isFieldEmpty(passwordField)) {
                passwordField.setErrorBorder();
                emailField.setDefaultBorder();
                mobileField.setDefaultBorder();
                displayText.setText("Please enter valid Password!");
                displayText.setTextColor(getResources().getColor(R.color.red));
            } else if (isFieldEmpty(emailField) || !isValidEmail(enteredEmail.trim())) {
                emailField.setErrorBorder();
                passwordField.setDefaultBorder();
                mobileField.setDefaultBorder();
                displayText.setText("Please enter valid Email!");
                displayText.setTextColor(getResources().getColor(R.color.red));
            } else if (isFieldEmpty(mobileField) || enteredMobile.length() < 8) {
                mobileField.setErrorBorder();
                passwordField.setDefaultBorder();
                emailField.setDefaultBorder();
                displayText.setText("Please enter valid Mobile Number!");
                displayText.setTextColor(getResources().getColor(R.color.red));
            } else {
                passwordField.setDefaultBorder();
                emailField.setDefaultBorder();
                mobileField.setDefaultBorder();
                // Clears any earlier error text before the request starts.
                displayText.setText("");
                new PassCodeTask().execute();
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    public class PassCodeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null) {
                progressDialog = null;
            }

            // A new non-cancelable dialog is made for each run. It blocks further taps, and so
            // repeat submissions, until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(GetPassCodeSecondaryPassword.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.currentThread().setName("Get Secondary Password Pass Code");
                java.util.Date date = Calendar.getInstance().getTime();
                // The current time is sent as Date.toString text, which contains spaces and colons
                // and so must be URL-encoded below.
                String currentDate = date.toString();
                // Every value is encoded as UTF-8 so that characters such as & or = in the
                // password or email cannot split the query string.
                currentDate = URLEncoder.encode(currentDate, "UTF-8");
                String userid = URLEncoder.encode(AppState.userId, "UTF-8");
                String userPass = URLEncoder.encode(enteredPassword, "UTF-8");
                String userEmail = URLEncoder.encode(enteredEmail, "UTF-8");
                String userMobile = URLEncoder.encode(enteredMobile, "UTF-8");
                String type = URLEncoder.encode(requestType, "UTF-8");

                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String fromActivity = URLEncoder.encode("GetPassCodeSecondaryPassword", "UTF-8");
                // All values, the password included, are placed in the query string of this URL.
                String urlAddress = AppConfig.serverUrl + "SecondaryPassword?" +
                        "FromActivity=" + fromActivity + "&" +
                        "userID=" + userid + "&" +
                        "password=" + userPass + "&" +
                        "mobileNo=" + userMobile + "&" +
                        "email=" + userEmail + "&" +
                        "type=" + type + "&" +
                        "SESSION_ID=" + sessionId + "&" +
                        "date=" + currentDate;

                responseText = HttpRequestHelper.sendRequest(urlAddress);
                Utilities.logDebug(responseText);
            } catch (Exception e) {
                Utilities.logException(e);
                // On failure the exception text becomes the reply. onPostExecute then passes it to
                // showResultDialog, which shows something only if it contains a checked phrase
                // such as "Error".
                responseText = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // An empty reply, or one containing "ENDUP", shows no dialog and leaves the screen as
            // it is.
            if (responseText.length() > 0) {
                if (responseText.contains("ENDUP")) {
                    return;
                } else {
                    showResultDialog(responseText);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onBackPressed is empty here, so this call does nothing and the key still goes to
        // super.onKeyDown.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the app-wide current context each time it returns to the
        // foreground.
        AppState.appContext = this;
    }
}
