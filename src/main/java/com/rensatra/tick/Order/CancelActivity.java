/*
 * Cancels one order. onCancelClick checks that a PIN was typed, builds the CancelOrder URL from
 * the session values, the order number and the PIN, and sends it through ServerRequestTask with a
 * progress dialog up. CancelResultCallback closes the dialog and turns the reply into a toast,
 * using the one Toast and text view built in onCreate.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ResultCallback;

import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Cancels the outstanding order given by the extra "OrderNumber": with the PIN typed here it sends
 * CancelOrder and shows the server's answer as a toast.
 */
public class CancelActivity extends Activity {

    private String orderNumber;
    private EditText pinInput;
    private TextView toastText;
    private Toast toast;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel);
        // A missing extra leaves this null. Encoding it in onCancelClick then throws into the
        // catch, which closes the dialog without sending anything.
        orderNumber = getIntent().getStringExtra("OrderNumber");
        ((TextView) findViewById(R.id.txtOrderNo)).setText(orderNumber);
        pinInput = (EditText) findViewById(R.id.txtPIN);

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView) layout.findViewById(R.id.toastText);
        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
    }

    public void onCancelClick(View view) {
        String pin = pinInput.getText().toString();
        // A PIN of only spaces is rejected here, but a PIN that passes is sent untrimmed.
        if (pin.trim().length() <= 0) {
            toastText.setText("Please enter PIN.");
            toast.show();
            return;
        }
        try {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
            StringBuilder sb = new StringBuilder();
            // Each parameter starts with "&", so the builder can be appended straight after the
            // abc value.
            sb.append("&userid=").append(URLEncoder.encode(AppState.userId, "UTF-8"));
            sb.append("&usercode=").append(URLEncoder.encode(AppState.userCode, "UTF-8"));
            sb.append("&orderno=").append(URLEncoder.encode(orderNumber, "UTF-8"));
            sb.append("&pin=").append(URLEncoder.encode(pin, "UTF-8"));
            // The field is cleared as soon as the PIN has been read, before the request is sent.
            pinInput.setText("");
            // abc carries the current time as Date.toString(), encoded like the other values.
            String url = AppConfig.serverUrl + "CancelOrder?FromActivity=" + URLEncoder.encode("CancelActivity", "UTF-8")
                    + "&abc=" + URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8") + sb
                    + "&SESSION_ID=" + URLEncoder.encode(AppState.sessionId, "UTF-8");
            new ServerRequestTask(getApplicationContext(), new CancelResultCallback()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
            // The dialog was shown before anything could throw, so it is always closed here.
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the server's answer, or the meaning of a transport word, as a toast.
     */
    private class CancelResultCallback implements ResultCallback {
        @Override
        public String onResult(String result) {
            progressDialog.dismiss();
            // IOException is tested before the contains("Exception") test so that it gets its own
            // message. ClientProtocolException, Exception, and any server answer containing
            // "Exception" all get the generic one. Any other answer is shown as the server sent
            // it.
            if (result.equalsIgnoreCase("NoInterNet"))
                toastText.setText("You are not connected to Internet. Please try again later !");
            else if (result.equalsIgnoreCase("IOException"))
                toastText.setText("Server is not responding. Please try again later !");
            else if (result.contains("Exception"))
                toastText.setText("Some error occurred. Please try again later !");
            else if (result.equalsIgnoreCase("ENDUP"))
                toastText.setText("You are disconnected from server. Please re-login the App !");
            else
                toastText.setText(result);
            toast.show();
            return null;
        }
    }

    public void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.appContext = this;
    }
}
