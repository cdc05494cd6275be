/*
 * Settings menu that opens the screens for password, secondary password, PIN, preferred account
 * and about. The two secondary-password buttons are hidden when
 * AppConfig.secondaryPasswordRequired is false. As LogoutListener it shows a session-expired toast
 * and returns to LoginActivity. As ReLoginListener it closes any progress dialog and shows a
 * message chosen from the result string in one reusable dialog built in onCreate.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.ReLoginListener;
import com.rensatra.tick.Util.Utilities;

public class SettingsActivity extends Activity implements LogoutListener, ReLoginListener {
    Button passButton, secondaryPassButton, createSecondaryPassButton, pinButton, createPinButton, setAccountButton, aboutButton;
    ImageButton backButton;
    private Toast sessionToast;
    private TextView sessionText;
    private ProgressDialog progressDialog;
    private AlertDialog messageDialog;

    /**
     * Drops the reference after dismissing, so calling it again, or with no dialog, does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
    /**
     * Relies on messageDialog from onCreate, so results must arrive after onCreate. Exact matches
     * ignore case, but the "Exception" check is a case-sensitive substring test placed after them.
     * So "IOException" gets the server-not-responding text, "SocketException" gets the generic
     * one, and unmatched text is shown verbatim.
     */
    private void showResultMessage(String result) {
        if (messageDialog != null) {
            // Dismisses first so the same dialog can be shown again with new text instead of
            // keeping the old message.
            messageDialog.dismiss();
        }

        if (result.equalsIgnoreCase("NoInterNet")) {
            messageDialog.setMessage("You are not connected to Internet. Please try again later !");
            messageDialog.show();
        } else if (result.equalsIgnoreCase("ClientProtocolException")) {
            messageDialog.setMessage("Some error occurred. Please try again later !");
            messageDialog.show();
        } else if (result.equalsIgnoreCase("IOException")) {
            messageDialog.setMessage("Server is not responding. Please try again later !");
            messageDialog.show();
        } else if (result.contains("Exception")) {
            messageDialog.setMessage("Some exception occurred. Please try again later !");
            messageDialog.show();
        } else if(result.equalsIgnoreCase("ENDUP")) {
            messageDialog.setMessage("You are disconnected from server. Please re-login the App !");
            messageDialog.show();
        } else if (result.equalsIgnoreCase("success")) {
            messageDialog.setMessage("Your session has been established successfully !");
            messageDialog.show();
        } else if (result.equalsIgnoreCase("result is empty")) {
            messageDialog.setMessage("No result from server, Please try again later !");
            messageDialog.show();
        } else if(result.equalsIgnoreCase("already logged in")){
            messageDialog.setMessage("Your connection is already established !");
            messageDialog.show();
        } else {
            messageDialog.setMessage(result);
            messageDialog.show();
        }
    }

    @Override
    public void onLogout() {
        Utilities.logDebug("Logs Activity Logout");
        // Resets the toast text before showing it, since the same toast view is reused.
        sessionText.setText("Your Session has been expired.");
        sessionToast.show();
        startActivity(new Intent(this, LoginActivity.class));
        // Finishes so that backing out of the login screen does not return to these settings.
        finish();
    }

    @Override
    public void onReLoginResult(String result) {
        Utilities.logDebug("Re-Login Result: " + result);
        // Closes the progress dialog before the result dialog appears, so it cannot cover the
        // message.
        dismissProgressDialog();
        showResultMessage(result);
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        LayoutInflater toastInflater = getLayoutInflater();
        View sessionLayout = toastInflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));
        sessionText = (TextView) sessionLayout.findViewById(R.id.toastText);
        sessionText.setText("Your Session has been expired!");
        sessionToast = new Toast(this);
        sessionToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        sessionToast.setDuration(Toast.LENGTH_SHORT);
        sessionToast.setView(sessionLayout);

        passButton = (Button) findViewById(R.id.btnPass);
        secondaryPassButton = (Button) findViewById(R.id.btnSecPass);
        createSecondaryPassButton = (Button) findViewById(R.id.btnCreateSecPass);
        pinButton = (Button) findViewById(R.id.btnPIN);
        createPinButton = (Button) findViewById(R.id.btnCreatePIN);
        setAccountButton = (Button) findViewById(R.id.btnSetAcc);
        aboutButton = (Button) findViewById(R.id.btnAbtApp);
        backButton = (ImageButton) findViewById(R.id.settingback);

        // GONE also frees the buttons' layout space, so the rest of the menu closes up around
        // them.
        if (!AppConfig.secondaryPasswordRequired) {
            secondaryPassButton.setVisibility(View.GONE);
            createSecondaryPassButton.setVisibility(View.GONE);
        }

        passButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, ChangePassword.class);
                i.putExtra("Tag", 1);
                startActivity(i);
            }
        });

        secondaryPassButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, ChangeSecondaryPassword.class);
                startActivity(i);
            }
        });

        createSecondaryPassButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, CreateSecondaryPassword.class);
                startActivity(i);
            }
        });

        pinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, ChangePIN.class);
                i.putExtra("Tag", 1);
                startActivity(i);
            }
        });

        createPinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, CreatePINActivity.class);
                startActivity(i);
            }
        });

        setAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, SetPreferredAccountActivity.class);
                startActivity(i);
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(i);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Together with onLogout, this button is the only way the screen finishes itself,
                // because the back key is ignored.
                finish();
            }
        });

        // A single dialog is reused for every re-login result; showResultMessage replaces its
        // message each time.
        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        messageDialogBuilder.setMessage("");
        messageDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        messageDialog = messageDialogBuilder.create();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this activity as the app-wide current context whenever it returns to the
        // foreground.
        AppState.appContext = this;
    }
}
