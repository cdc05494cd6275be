/*
 * Validates five form inputs and sends the user name, email and mobile number to the registration
 * endpoint. showResult reads the reply text: known failure phrases and "Error" show a dialog that
 * only closes. A reply of the form "success;id;value" stores the id and value in AppState and
 * shows a dialog whose Ok hands them back through setResult. Validation stops at the first failing
 * field, marks it and reports it in messageView.
 */
package com.rensatra.tick.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
 * Registers a user. The request is sent on a background task from the click handler.
 */
public class RegisterActivity extends Activity {
    /**
     * All form fields are bound in onCreate. validateInputs and btnRegisterOnClick read them.
     */
    private NxGEditText usernameField;
    private NxGEditText mobileField;
    private NxGEditText emailField;
    private NxGEditText confirmEmailField;
    private TextView messageView;


    /**
     * Checks run in a fixed order, and only the first failure is reported. For example, an empty
     * user name with a bad email shows only the user-name message. The method returns true only
     * when no field failed.
     */
    public boolean validateInputs() {
        usernameField.setDefaultBorder();
        emailField.setDefaultBorder();
        confirmEmailField.setDefaultBorder();
        mobileField.setDefaultBorder();
        messageView.setText("");

        NxGEditText newFocus = null;
        if (isEmpty(usernameField)) {
            messageView.setText("Please enter correct User Name!");
            usernameField.setErrorBorder();
            newFocus = usernameField;
        }else if (isEmpty(emailField) || !isValidEmail(emailField.getText().toString().trim())) {
            messageView.setText("Please enter correct email address!");
            emailField.setErrorBorder();
            newFocus = emailField;
        }else if (isEmpty(confirmEmailField) || !isValidEmail(confirmEmailField.getText().toString().trim())) {
            messageView.setText("Please enter correct confirm email address!");
            confirmEmailField.setErrorBorder();
            newFocus = confirmEmailField;
        }else if (isEmpty(mobileField)) {
            messageView.setText("Please enter correct mobile number!");
            mobileField.setErrorBorder();
            newFocus = mobileField;
        }else if (!emailField.getText().toString().trim().equalsIgnoreCase(confirmEmailField.getText().toString().trim())) {
            messageView.setText("Email and confirm email should be same!");
            emailField.setErrorBorder();
            confirmEmailField.setErrorBorder();
            newFocus = confirmEmailField;
        }else if (mobileField.getText().toString().trim().length() < 8) {
            messageView.setText("Mobile number should be of 8 digits or greater!");
            mobileField.setErrorBorder();
            newFocus = mobileField;
        }

        if (newFocus != null) {
            newFocus.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Whitespace-only text counts as empty.
     */
    public boolean isEmpty(EditText et) {
        return (et.getText().toString().trim().length() == 0);
    }

    public boolean isValidEmail(String email) {
        // The same pattern as in ForgotPasswordActivity: a final label of at least two letters, in
        // any case.
        final String ePattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern r = Pattern.compile(ePattern, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(email);
        return m.matches();
    }

    public void showResult(String response) {
        // successDialog returns the stored account to the caller and finishes. messageDialog only
        // closes itself.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        dialogBuilder.setMessage("")
                .setTitle("Message").setIcon(R.drawable.message);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                // The user id goes under "username" and the reply's third field, kept in
                // AppState.password, under "changepassword", read from AppState when Ok is clicked.
                intent.putExtra("username", AppState.userId);
                intent.putExtra("changepassword", AppState.password);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        final AlertDialog successDialog = dialogBuilder.create();

        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        messageDialogBuilder.setMessage("")
                .setTitle("Message").setIcon(R.drawable.message);
        messageDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog messageDialog = messageDialogBuilder.create();

        // The checks run in this order, so a reply holding several phrases gets the first match.
        // The contains tests are case-sensitive, e.g. "error" in lower case does not match
        // "Error".
        String st = "";
        if (response.contains("user already exist")) {
            messageDialog.setMessage("User already exist!");
            messageDialog.show();
            return;
        }
        if (response.contains("email already registered")) {
            messageDialog.setMessage("Email already registered!");
            messageDialog.show();
            return;
        }

        if (response.contains("Error")) {
            messageDialog.setMessage("Currently, Our system isn't responding. Please try again later. Sorry for the inconvenience!");
            messageDialog.show();
            return;
        }
        // Case-sensitive, so a reply with only "Success" falls through to the time-out message.
        if (response.indexOf("success") >= 0) {
            st = "An email has been sent. Thank you for the registration!";
            String[] parts = response.split(";");
            // Only a reply whose first ';' field is exactly "success" with at least three fields
            // stores the account and shows successDialog, e.g. "success;123;Name". Other replies
            // containing "success" show no dialog.
            if (parts.length >= 3 && parts[0].equals("success")) {
                AppState.userId = parts[1];
                AppState.password = parts[2];
                successDialog.setMessage(st);
                successDialog.show();
            }
        } else {
            // Any reply with none of the phrases above, an empty one included, shows the time-out
            // message.
            st = "Request time out. Please check your internet connection and try again later!";
            messageDialog.setMessage(st);
            messageDialog.show();

        }
    }

    public void btnBackOnClick(View view) {
        finish();
    }

    public void btnRegisterOnClick(View view) {
        // Nothing is sent unless every check passes. The confirm email is not sent.
        if (validateInputs()) {
            String appName = "RegisterActivity";
            try {
                String strURL = null;

                // The user name is sent as typed, while the email and the mobile number are
                // trimmed.
                String userName = usernameField.getText().toString();
                String email = emailField.getText().toString().trim();
                String phone = mobileField.getText().toString().trim();

                String userNameEncoded = URLEncoder.encode(userName, "UTF-8");
                String mobileEncoded = URLEncoder.encode(phone, "UTF-8");
                String emailEncoded = URLEncoder.encode(email, "UTF-8");
                String action = URLEncoder.encode(appName, "UTF-8");

                strURL = AppConfig.serverUrl + "demoregisterservlet?FromActivity=" + action + "&username=" + userNameEncoded + "&email=" + emailEncoded + "&mobileno=" + mobileEncoded;
                new ServerRequestTask(getApplicationContext(), new ResultCallback() {
                    public String onResult(String data) {
                        showResult(data);
                        return null;
                    }
                }).execute(strURL);
            } catch (Exception ex) {
                // An encoding failure is shown in the form's message line instead of a dialog.
                messageView.setText(ex.getMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        usernameField = (NxGEditText)findViewById(R.id.txtUname);
        emailField = (NxGEditText)findViewById(R.id.txtEmail);
        confirmEmailField = (NxGEditText)findViewById(R.id.txtCEmail);
        mobileField = (NxGEditText)findViewById(R.id.txtMobile);
        messageView = (TextView)findViewById(R.id.content);
        TextView appVersion = (TextView) findViewById(R.id.Version);
        // The version label is set from a string literal here.
        appVersion.setText("5.0.2");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register, menu);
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
