/*
 * Checks that a user name and a well-formed email are entered, then sends them with the session id
 * to the ForgotPassword endpoint. The reply text is mapped to one of three messages in a dialog.
 * showMessage rebuilds messageDialog on every call, and the send handler's error path reuses it
 * right after.
 */
package com.rensatra.tick.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ResultCallback;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requests a new password. The request runs on a background task and its reply is shown on the UI
 * thread.
 */
public class ForgotPasswordActivity extends Activity {
    /**
     * Bound in onCreate. btnSendOnClick reads them.
     */
    private NxGEditText usernameField, emailField;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog messageDialog;

    public boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public void showMessage(String data) {
        // The builder starts with an empty message, so the dialog shows a message area whose text
        // is set below.
        dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        dialogBuilder.setMessage("")
                .setTitle("Message").setIcon(R.drawable.message);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        messageDialog = dialogBuilder.create();

        // Matching uses contains, so surrounding text is allowed. Any other reply, including an
        // exception's text, gets the time-out message.
        if (data.contains("Success|Your new password has been sent to your registered email address!")) {
            messageDialog.setMessage("Your new password has been sent to your registered email address!");
        } else if (data.contains("Fail|Unable to send new password on your registered email address!")) {
            messageDialog.setMessage("Unable to send new password on your registered email address. Sorry for the inconvenience!");
        } else
            messageDialog.setMessage("Request time out. Please check your internet connection and try again later!");
        messageDialog.show();
    }

    public void btnBackOnClick(View view) {
        finish();
    }

    public void btnSendOnClick(View view) {
        // Borders are reset first, so a mark from an earlier failed attempt does not remain.
        usernameField.setDefaultBorder();
        emailField.setDefaultBorder();
        Toast toast = null;
        // length counts raw characters, so a user name of only spaces passes. The email, by
        // contrast, is trimmed before it is validated.
        if (usernameField.length() <= 0) {
            usernameField.setErrorBorder();
            usernameField.requestFocus();
            toast = Toast.makeText(getApplicationContext(), "Please enter user user name!", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (emailField.length() <= 0) {
            emailField.setErrorBorder();
            emailField.requestFocus();
            toast = Toast.makeText(getApplicationContext(), "Please enter email!", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        if (!isValidEmail(emailField.getText().toString().trim())) {
            emailField.setErrorBorder();
            emailField.requestFocus();
            toast = Toast.makeText(getApplicationContext(), "Please enter valid email!", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        try {

            // The user name is sent as typed. The email is sent trimmed, as it was validated.
            String userID = URLEncoder.encode(usernameField.getText().toString(), "UTF-8");
            String email = URLEncoder.encode(emailField.getText().toString().trim(), "UTF-8");
            String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
            String action = URLEncoder.encode("ForgotPassword", "UTF-8");
            String strURL = AppConfig.serverUrl + "ForgotPassword?FromActivity=" + action + "&SESSION_ID=" + sessionId + "&UserID=" + userID + "&Email=" + email;
            new ServerRequestTask(getApplicationContext(), new ResultCallback() {
                public String onResult(String data) {
                    showMessage(data);
                    return null;
                }
            }).execute(strURL);
        } catch (Exception ex) {
            // showMessage builds the dialog, whose text is then replaced.
            showMessage(ex.toString());
            messageDialog.setMessage("Currently, Our system isn't responding. Please try again later. Sorry for the inconvenience!");
            messageDialog.show();
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        // On API levels above 9 the thread policy is relaxed to permit everything.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        usernameField = (NxGEditText) findViewById(R.id.uname);
        emailField = (NxGEditText) findViewById(R.id.email);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forgot_password, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen as the shared current context.
        AppState.appContext = this;
    }
}
