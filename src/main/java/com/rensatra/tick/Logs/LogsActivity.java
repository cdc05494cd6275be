/*
 * Menu screen that opens one of four log screens: trade, outstanding, consolidated outstanding and
 * consolidated trade. onStart wires both the label and the icon of each entry to the same opener.
 * Through its listener interfaces it also takes re-login results, which showMessage turns into
 * dialog text, and logout, which shows a session-expired toast and moves to LoginActivity.
 */
package com.rensatra.tick.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ReLoginListener;
import com.rensatra.tick.Util.Utilities;

public class LogsActivity extends Activity implements LogoutListener, ReLoginListener {

    /**
     * Built once in onCreate and reused by showMessage, which sets a new message before each show.
     */
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private TextView toastText;
    private Toast toast;

    /**
     * Each opener starts its log screen on top of this one; the View argument is not used.
     */
    private void openTradeLog(View Mv) {
        Intent mIntent = new Intent(this, TradeLogActivity.class);
        startActivity(mIntent);
    }

    private void openOutstandingLog(View Mv) {
        Intent mIntent = new Intent(this, OutstandingLogActivity.class);
        startActivity(mIntent);
    }

    private void openConsolidatedOutstandingLog(View Mv) {
        Intent mIntent = new Intent(this, ConsolidateOutstandingLogActivity.class);
        startActivity(mIntent);
    }

    /**
     * Unlike the other openers, this one catches and logs a failure to start its screen.
     */
    private void openConsolidatedTradeLog(View Mv) {
        try {
            Intent mIntent = new Intent(this, ConsolidateTradeLogActivity.class);
            startActivity(mIntent);
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    @Override
    public void onLogout() {
        Utilities.logDebug("Logs Activity Logout");
        toastText.setText("Your Session has been expired.");
        toast.show();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onReLoginResult(String result) {
        Utilities.logDebug("Re-Login Result: " + result);
        dismissProgress();
        showMessage(result);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        LayoutInflater inflater = getLayoutInflater();
        // The custom toast view is built here and shown by onLogout.
        View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));

        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");

        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("");
        // The only button just dismisses the dialog.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialog = builder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.logs, menu);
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

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Resume
    protected void onResume() {
        super.onResume();
        // Publishes this activity as AppState.appContext each time it comes to the foreground.
        AppState.appContext = this;
    }

    protected void onStart() {
        // Listeners are set on every start; each set replaces the earlier listener, so a click
        // still runs its opener once.
        super.onStart();

        TextView tradeLog = (TextView) findViewById(R.id.txtTradeLog);
        TextView outstandingLog = (TextView) findViewById(R.id.txtOutstandingLog);
        TextView consTradeLog = (TextView) findViewById(R.id.txtConsTradeLog);
        TextView consOutLog = (TextView) findViewById(R.id.txtConsolidatedOutLog);

        ImageView imgTradeLog = (ImageView) findViewById(R.id.imgTradeLog);
        ImageView imgOutstandingLog = (ImageView) findViewById(R.id.imgOutstandingLog);
        ImageView imgConsTradeLog = (ImageView) findViewById(R.id.imgConsTradeLog);
        ImageView imgConsOutLog = (ImageView) findViewById(R.id.imgConsOutLog);


        // Label and icon of each entry call the same opener.
        tradeLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View Mv) {
                openTradeLog(Mv);
            }
        });

        imgTradeLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View Mv) {
                openTradeLog(Mv);
            }
        });

        outstandingLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View Mv) {
                openOutstandingLog(Mv);
            }
        });

        imgOutstandingLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View Mv) {
                openOutstandingLog(Mv);
            }
        });

        consOutLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View Mv) {
                openConsolidatedOutstandingLog(Mv);
            }
        });

        imgConsOutLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View Mv) {
                openConsolidatedOutstandingLog(Mv);
            }
        });

        consTradeLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View Mv) {
                openConsolidatedTradeLog(Mv);
            }
        });

        imgConsTradeLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View Mv) {
                openConsolidatedTradeLog(Mv);
            }
        });
    }

    /**
     * Maps result strings to dialog text, tested in order: the network and exception codes, then
     * "ENDUP", then the re-login results; "logout" calls onLogout and returns without showing the
     * dialog, and any other string is shown as it is.
     */
    private void showMessage(String message) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        if (message.equalsIgnoreCase("NoInterNet")) {
            alertDialog.setMessage("You are not connected to Internet. Please try again later !");
        } else if (message.equalsIgnoreCase("ClientProtocolException")) {
            alertDialog.setMessage("Some error occurred. Please try again later !");
        } else if (message.equalsIgnoreCase("IOException")) {
            alertDialog.setMessage("Server is not responding. Please try again later !");
        } else if (message.contains("Exception")) {
            alertDialog.setMessage("Some exception occurred. Please try again later !");
        } else if (message.equalsIgnoreCase("ENDUP")) {
            alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
        }
        // Re-Login Handling
        else if (message.equalsIgnoreCase("logout")) {
            onLogout();
            return;
        } else if (message.equalsIgnoreCase("success")) {
            alertDialog.setMessage("Your session has been established successfully !");
        } else if (message.equalsIgnoreCase("result is empty")) {
            alertDialog.setMessage("No result from server, Please try again later !");
        } else if (message.equalsIgnoreCase("already logged in")) {
            alertDialog.setMessage("Your connection is already established !");
        } else {
            alertDialog.setMessage(message);
        }

        alertDialog.show();
    }

    /**
     * Dismisses only a dialog that is showing but always clears the field, so later calls do
     * nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = null;
        }
    }
}
