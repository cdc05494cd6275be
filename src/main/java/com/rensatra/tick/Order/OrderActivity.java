/*
 * Runs the order-entry screen for one scrip and market. It shows that scrip's live quote, an index
 * panel and the market status, and sends an order built from the account, trade type, order type,
 * volume, price, limit price and PIN fields. Two Handler-driven polls, one for the single feed and
 * one for exchange stats, start ServerRequestTask requests. Their callbacks parse the replies into
 * AppState.marketMap and AppState.indexMap, refresh the views and re-post through postPoll while
 * the screen is not paused. An order goes from onTradeClick through validateOrder, an optional
 * secondary password dialog and a confirmation dialog to submitOrder, and its reply is shown by
 * OrderResultCallback. All settings, scrip and password dialogs report back through
 * onDialogPositiveClick, which tells them apart by the flags scripDialogOpen, changingVolume and
 * secondaryPasswordPending.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Login.SecondaryPasswordDialog;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Settings.GetPassCodeActivity;
import com.rensatra.tick.Settings.GetPassCodeSecondaryPassword;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DecimalInputFilter;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.PriceTrend;
import com.rensatra.tick.Util.ReLoginListener;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.model.Account;
import com.rensatra.tick.model.IndexItem;
import com.rensatra.tick.model.Quote;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as its own LogoutListener (onLogout), DialogListener (onDialogPositiveClick and
 * onDialogNegativeClick) and ReLoginListener (onReLoginResult), so the dialogs and request helpers
 * it creates call back into this instance.
 */
public class OrderActivity extends Activity implements LogoutListener, DialogListener, ReLoginListener {

    private Button tradeButton;
    private Spinner accountSpinner;
    private Spinner marketSpinner;
    private RelativeLayout marketChangeLayout;
    private RelativeLayout priceLayout;
    private RelativeLayout limitPriceLayout;
    /**
     * Set to true by the volume settings button and to false by the price settings button.
     * onDialogPositiveClick uses it to choose whether to read the dialog as a VolumeSettingsDialog
     * or as a PriceSettingDialog.
     */
    private boolean changingVolume = false;
    private TextView lastTradePriceView;
    private Toast toast;
    private TextView toastText;
    /**
     * Set by onTxtScripClick and cleared after every positive dialog click, so only the click that
     * closes the scrip dialog replaces scrip and market.
     */
    private boolean scripDialogOpen = false;
    private TextView changeView;
    /**
     * Together with market, forms the "scrip:market" key used for AppState.scripMap lookups and
     * for the feed request. It starts from the "Scrip" intent extra and changes only through the
     * scrip dialog.
     */
    private String scrip;
    private EditText volumeInput;
    private String market;
    private TextView buyVolumeView;
    private TextView buyView;
    private EditText priceInput;
    private TextView sellView;
    private TextView sellVolumeView;
    private TextView upperLockView;
    private TextView lowerLockView;
    private EditText limitPriceInput;
    private Spinner tradeTypeSpinner;
    private EditText pinInput;
    private SharedPreferences pref;
    private Context context;
    /**
     * Holds the latest exchange stats reply split on "$". Only processIndices reads it.
     */
    private String[] orderParts;
    /**
     * Set by showSecondaryPasswordDialog and cleared by either dialog button. It is true only
     * while a validated order is waiting on the secondary password.
     */
    private boolean secondaryPasswordPending = false;
    /**
     * True from onPause until the next onResume. postPoll reads it so that a reply arriving in
     * that window schedules no further request.
     */
    private boolean paused;
    private Button forgotPinButton;
    private TextView indexChangeView;
    private TextView indexValueView;
    private ImageView upDownView;
    private TextView marketVolumeView;
    private AutoResizeTextView marketStatusView;
    private TextView nameView;
    private ImageButton backButton;
    private ImageButton volumeSettingsButton;
    private ImageButton priceSettingsButton;
    private Spinner indexSpinner;
    /**
     * Starts as an empty IndexItem. Each call to updateIndices replaces it with the indexMap entry
     * for the selected index.
     */
    private IndexItem indexData = new IndexItem();

    /**
     * Step used by the volume plus and minus buttons. It is loaded from the
     * DEFAULT_VOLUME_INCREMENT preference in onCreate and can be replaced from the volume settings
     * dialog.
     */
    private long volumeIncrement = 1;
    /**
     * Step used by the price plus and minus buttons. The price settings dialog replaces it.
     * limitPriceIncrement below is a separate field that no method of this class assigns, so the
     * limit price always moves by 0.01.
     */
    private double priceIncrement = .01;
    private double limitPriceIncrement = .01;
    private ProgressDialog progressDialog;

    /**
     * Mirrors the focus state of priceInput. While it is true, setMarketRate2 leaves the price
     * field alone so that a feed update never overwrites text the user is typing.
     */
    private boolean priceFocused = false;

    /**
     * A single dialog built in onCreate with an empty message and an Ok button. showErrorMessage
     * reuses it for every message.
     */
    private AlertDialog alertDialog;
    private AutoResizeTextView scripNameView;
    private AutoResizeTextView scripView;
    private AutoResizeTextView volumeView;

    /**
     * Both handlers are created as fields while the activity is constructed, so they post their
     * runnables to the looper of the thread that builds the activity.
     */
    private Handler indicesHandler = new Handler();
    private Handler feedHandler = new Handler();

    /**
     * A single instance of each runnable is kept, so postPoll and the onPause and onStop methods
     * can remove exactly the pending callback they posted.
     */
    IndicesRunnable indicesRunnable = new IndicesRunnable();
    FeedRunnable feedRunnable = new FeedRunnable();

    /**
     * Makes the layout visible before starting the slide_down animation, so the slide is drawn.
     * hideLayout is its counterpart and sets GONE only once its own animation ends.
     */
    private void showLayout(RelativeLayout layout){
        layout.setVisibility(RelativeLayout.VISIBLE);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        layout.startAnimation(rotation);
    }

    /**
     * Copies a quote into the quote panel: last price, change with percent, volume with its share
     * of ALLSHR, the buy and sell prices and volumes with trend colours, and a default for the
     * price field. A null quote instead resets the panel to zeros and a name taken from scripMap.
     */
    private void setMarketRate2(Quote q) {
        Utilities.logDebug("Order Activity -> setMarketRate()");
        String perAlgoTrade="(0.00%)";

        // ALLSHR is read once here and used only for the volume share below. If it has not arrived
        // yet, the "(0.00%)" default remains.
        IndexItem allShr = AppState.indexMap.get("ALLSHR");

        if (q != null) {
            scripNameView.setText(q.getName());
            scripNameView.resizeText();
            String changeText;
            // The sign is tested on the text form of the change. A negative change gets the red
            // background, a zero or positive one the green. The minus is stripped from the
            // displayed numbers, so direction shows only through colour. Contract scrips in
            // AppState.contractNames use AppState.getNumberFormat(); every other scrip uses
            // amountFormat.
            if (String.valueOf(q.getChange()).contains("-")) {
                if (AppState.contractNames.contains(scrip)) {
                    lastTradePriceView.setText(AppState.getNumberFormat().format(q.getLastTradePrice()).replace("-", ""));
                } else {
                    lastTradePriceView.setText(AppState.amountFormat.format(q.getLastTradePrice()).replace("-", ""));
                }
                changeText = AppState.amountFormat.format(q.getChange()).replace("-", "");
                marketChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_red));
            } else {
                if (AppState.contractNames.contains(scrip)) {
                    lastTradePriceView.setText(AppState.getNumberFormat().format(q.getLastTradePrice()));
                } else {
                    lastTradePriceView.setText(AppState.amountFormat.format(q.getLastTradePrice()));
                }
                changeText = AppState.amountFormat.format(q.getChange()).replace("-", "");
                marketChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
            }
            String changePercentText;
            if (q.getChange() != 0.0) {
                // Gives the percent change against the previous price, which is the last price
                // minus the change. For example, a last price of 105 with a change of 5 gives 5 /
                // (105 − 5) × 100 = 5. A last price of 95 with a change of −5 gives −5, and the
                // minus is stripped before display.
                Double changePercent = q.getChange() / (q.getLastTradePrice() - q.getChange()) * 100;
                changePercentText = "(" + AppState.amountFormat.format(changePercent).replace("-", "") + "%)";
            } else { changePercentText = "(0.00%)"; }

            if (allShr != null) {
                try {
                    // Volume as a share of the ALLSHR index with commas removed. Volume 1,000,000
                    // against "200,000,000" gives 0.5, shown as "(0.50%)". If ALLSHR is missing or
                    // its value fails to parse, "(0.00%)" stays.
                    double perAlgoTradeValue = new Double(q.getVolume()) / Double.parseDouble(allShr.getIndex().replaceAll("\\,", ""))*100;
                    perAlgoTrade = "(" + AppState.amountFormat.format(perAlgoTradeValue)+"%)";
                } catch (Exception e) {
                    Utilities.logException(e);
                }
            }

            // Volume is formatted with quantityFormat, and the ALLSHR share computed above is
            // appended directly after it.
            String volumeText = AppState.quantityFormat.format(q.getVolume());

            volumeView.setText(volumeText+perAlgoTrade);
            changeView.setText(changeText + changePercentText);

            volumeView.resizeText();

            // Each of the four trend fields maps HIGH to green and LOW to yellow. The remaining
            // case is light_blue on the buy side and indigo on the sell side. The trends
            // themselves are set in processSingleFeed by comparing this quote with the previous
            // one.
            if (q.buyTrend.equals(PriceTrend.HIGH)) {
                buyView.setTextColor(getResources().getColor(R.color.green));
            } else if (q.buyTrend.equals(PriceTrend.LOW)) {
                buyView.setTextColor(getResources().getColor(R.color.yellow));
            } else {
                buyView.setTextColor(getResources().getColor(R.color.light_blue));
            }

            // Buy and sell prices follow the same format choice as the last price: the number
            // format for contract scrips and amountFormat for all others.
            if (AppState.contractNames.contains(scrip)) {
                buyView.setText(AppState.getNumberFormat().format(q.getBuyPrice()));
            } else {
                buyView.setText(AppState.amountFormat.format(q.getBuyPrice()));
            }

            if (q.sellTrend.equals(PriceTrend.HIGH)) {
                sellView.setTextColor(getResources().getColor(R.color.green));
            } else if (q.sellTrend.equals(PriceTrend.LOW)) {
                sellView.setTextColor(getResources().getColor(R.color.yellow));
            } else {
                sellView.setTextColor(getResources().getColor(R.color.indigo));
            }

            if (AppState.contractNames.contains(scrip)) {
                sellView.setText(AppState.getNumberFormat().format(q.getSellPrice()));
            } else {
                sellView.setText(AppState.amountFormat.format(q.getSellPrice()));
            }

            if (q.buyVolumeTrend.equals(PriceTrend.HIGH)) {
                buyVolumeView.setTextColor(getResources().getColor(R.color.green));
            } else if (q.buyVolumeTrend.equals(PriceTrend.LOW)) {
                buyVolumeView.setTextColor(getResources().getColor(R.color.yellow));
            } else {
                buyVolumeView.setTextColor(getResources().getColor(R.color.light_blue));
            }

            buyVolumeView.setText(AppState.quantityFormat.format(q.getBuyVolume()));

            if (q.sellVolumeTrend.equals(PriceTrend.HIGH)) {
                sellVolumeView.setTextColor(getResources().getColor(R.color.green));
            } else if (q.sellVolumeTrend.equals(PriceTrend.LOW)) {
                sellVolumeView.setTextColor(getResources().getColor(R.color.yellow));
            } else {
                sellVolumeView.setTextColor(getResources().getColor(R.color.indigo));
            }

            sellVolumeView.setText(AppState.quantityFormat.format(q.getSellVolume()));

            // The last price is copied into the price field only when that field is empty, "0" or
            // "0.0" and not focused. So the field fills from the first feed, and again after
            // clearPriceFields sets it to "0" on a scrip change, but it never replaces a price the
            // user entered.
            if ((priceInput.getText().toString().length()<=0 || priceInput.getText().toString().equalsIgnoreCase("0") || priceInput.getText().toString().equalsIgnoreCase("0.0")) && !priceFocused) {
                priceInput.setText("" + q.getLastTradePrice());
            }
        } else {
            // Without a quote, the name comes from scripMap if the key is known, is left blank for
            // a contract scrip, and reads "Invalid Scrip" otherwise. Every figure, including both
            // locks, is reset.
            String key = scrip + ":" + market;
            if (AppState.scripMap.get(key) != null) {
                scripNameView.setText(AppState.scripMap.get(key).getSymbolName());
            } else if (AppState.contractNames.contains(scrip)){
                scripNameView.setText("");
            } else {
                scripNameView.setText("Invalid Scrip");
            }
            volumeView.setText("0.00 (0.00%)");
            volumeView.resizeText();
            lastTradePriceView.setText("0.00");
            changeView.setText("0.00 (0.00%)");
            buyView.setText("0");
            sellView.setText("0");
            buyVolumeView.setText("0");
            sellVolumeView.setText("0");
            lowerLockView.setText("0.00");
            upperLockView.setText("0.00");
        }
    }

    /**
     * Turns a result code from the request helpers or from re-login into a user message shown in
     * the shared alertDialog. Codes are tested in order. Exact "ClientProtocolException" and
     * "IOException" are checked before the general contains("Exception") test, so they get their
     * own text. Any code that matches nothing is shown as it is.
     */
    private void showErrorMessage(String messageCode) {
        String message = "";
        // The shared dialog is dismissed before its message is replaced, so a new code replaces an
        // open message and never stacks a second dialog.
        if (alertDialog != null) alertDialog.dismiss();

        if (messageCode.equalsIgnoreCase("NoInterNet")) {
            message = "You are not connected to Internet. Please try again later !";
            alertDialog.setMessage(message);
            alertDialog.show();
        }
        else if (messageCode.equalsIgnoreCase("ClientProtocolException")) {
            message = "Some error occurred. Please try again later !";
            alertDialog.setMessage(message);
            alertDialog.show();
        }
        else if (messageCode.equalsIgnoreCase("IOException")) {
            message = "Server is not responding. Please try again later !";
            alertDialog.setMessage(message);
            alertDialog.show();
        }
        else if (messageCode.contains("Exception")) {
            message = "Some exception occurred. Please try again later !";
            alertDialog.setMessage(message);
            alertDialog.show();
        }
        else if (messageCode.equalsIgnoreCase("ENDUP")) {
            message = "You are disconnected from server. Please re-login the App !";
            alertDialog.setMessage(message);
            alertDialog.show();
        }
        else if (messageCode.equalsIgnoreCase("success")) {
            message = "Your session has been established successfully !";
            alertDialog.setMessage(message);
            alertDialog.show();
        }
        else if (messageCode.equalsIgnoreCase("result is empty")) {
            message = "No result from server, Please try again later !";
            alertDialog.setMessage(message);
            alertDialog.show();
        }
        else if (messageCode.equalsIgnoreCase("already logged in")) {
            message = "Your connection is already established !";
            alertDialog.setMessage(message);
            alertDialog.show();
        } else {
            alertDialog.setMessage(messageCode);
            alertDialog.show();
        }
    }

    /**
     * Routes the boolean to showLayout or hideLayout. The order type listener calls it for both
     * price rows on each selection.
     */
    private void setLayoutVisible(boolean priceChanged,RelativeLayout layout) {
        if(priceChanged){
            showLayout(layout);
        }
        else{
            hideLayout(layout);
        }
    }

    /**
     * Builds a fresh confirmation dialog from the order_confirmation layout. Submit calls
     * submitOrder and then dismisses the dialog. Cancel only dismisses it, so the fields and the
     * trade button stay as they were. The local alertDialog hides the field of the same name, so
     * the shared error dialog is not affected.
     */
    private void showOrderConfirmation() {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            View confirmView = li.inflate(R.layout.order_confirmation, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setMessage(R.string.order_confirmation_title)
                    .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            submitOrder();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.dismiss();
                        }
                    });
            alertDialogBuilder.setView(confirmView);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Runs the slide_up animation first and sets the layout to GONE only in onAnimationEnd.
     * Setting GONE at once would remove the view before the slide could be seen.
     */
    private void hideLayout(final RelativeLayout layout) {
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                layout.setVisibility(RelativeLayout.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        layout.startAnimation(rotation);
    }

    /**
     * Marks the order as waiting before the dialog appears, so the positive click handled in
     * onDialogPositiveClick knows to continue to the confirmation.
     */
    private void showSecondaryPasswordDialog() {
        secondaryPasswordPending = true;
        DialogFragment secondaryPasswordDialog = new SecondaryPasswordDialog(this);
        secondaryPasswordDialog.show(getFragmentManager(), "order_secondary_password");
    }

    /**
     * Parses the exchange stats reply into four IndexItem entries in AppState.indexMap, schedules
     * the next poll and refreshes the index panel.
     */
    private void processIndices(String result) {
        // A reply that contains "ENDUP" returns before postPoll. No further indices poll is then
        // scheduled until onResume posts one.
        if (result.contains("ENDUP")) {
            return;
        } else {
            // The reply holds records separated by "$". In each record, the text after the first
            // "^" is a ";" list whose field 0 is the code used as the indexMap key. Only the
            // first four records are read, so a reply with one to three records throws
            // ArrayIndexOutOfBoundsException into IndicesResultCallback, which logs it.
            orderParts = result.split("\\$");

            if (orderParts.length>0) {
                String temp = orderParts[0];
                String[] feedSplit = temp.split("\\^");
                temp = feedSplit[1];
                String[] tempArray = temp.split(";");
                // Fields 10 and 11 are scaled to millions and rounded to two places. Field 10
                // becomes the volume text, for example 123456789 → 123.46 → "123.46m". Field 11
                // becomes the traded value with grouping, for example 2500000000 → 2500.0 →
                // "2,500.00m". Field 1, the change, is formatted as "##,##0.00", so −12.5 becomes
                // "-12.50". Fields 0 and 2 to 6 are passed through as text.
                double amtL = Double.parseDouble(tempArray[10])/1000000.00;
                double amtU = Double.parseDouble(tempArray[11])/1000000.00;
                amtL = Utilities.roundTo(amtL, 2);
                amtU = Utilities.roundTo(amtU, 2);
                String volume = String.valueOf(amtL) + "m";
                String tradedValue = String.valueOf(amtU);
                DecimalFormat numberFormat = new DecimalFormat("##,##0.00");
                DecimalFormat volFormat = new DecimalFormat("#,##0.00");
                tradedValue = volFormat.format(Double.parseDouble(tradedValue)) + "m";
                String changeValue = numberFormat.format(Double.parseDouble(tempArray[1]));

                // The item is stored under getSymbol(). updateIndices reads the keys KSE100,
                // KSE30, KMI30 and ALLSHR, so the codes in the reply have to match those exactly
                // for the panel to find them.
                IndexItem indexItem = new IndexItem(tempArray[0], changeValue, tempArray[2], tempArray[3], tempArray[4], tempArray[5], tempArray[6], volume, tradedValue);
                AppState.indexMap.put(indexItem.getSymbol(), indexItem);

                // Records 1, 2 and 3 repeat the same steps as record 0, each overwriting or adding
                // its own indexMap entry. A parse failure in any record stops at that record and
                // leaves the earlier entries already stored.
                temp = orderParts[1];
                feedSplit = temp.split("\\^");
                temp = feedSplit[1];
                tempArray = temp.split(";");
                amtL = Double.parseDouble(tempArray[10])/1000000.00;
                amtU = Double.parseDouble(tempArray[11])/1000000.00;
                amtL = Utilities.roundTo(amtL, 2);
                amtU = Utilities.roundTo(amtU, 2);
                volume = String.valueOf(amtL) + "m";
                tradedValue = String.valueOf(amtU);
                tradedValue = volFormat.format(Double.parseDouble(tradedValue)) + "m";
                changeValue = numberFormat.format(Double.parseDouble(tempArray[1]));

               indexItem = new IndexItem(tempArray[0], changeValue, tempArray[2], tempArray[3], tempArray[4], tempArray[5], tempArray[6], volume, tradedValue);
               AppState.indexMap.put(indexItem.getSymbol(), indexItem);

                temp = orderParts[2];
                feedSplit = temp.split("\\^");
                temp = feedSplit[1];
                tempArray = temp.split(";");
                amtL = Double.parseDouble(tempArray[10])/1000000.00;
                amtU = Double.parseDouble(tempArray[11])/1000000.00;
                amtL = Utilities.roundTo(amtL, 2);
                amtU = Utilities.roundTo(amtU, 2);
                volume = String.valueOf(amtL) + "m";
                tradedValue = String.valueOf(amtU);
                changeValue = numberFormat.format(Double.parseDouble(tempArray[1]));
                tradedValue = volFormat.format(Double.parseDouble(tradedValue)) + "m";

                indexItem = new IndexItem(tempArray[0], changeValue, tempArray[2], tempArray[3], tempArray[4], tempArray[5], tempArray[6], volume, tradedValue);
                AppState.indexMap.put(indexItem.getSymbol(), indexItem);

                temp = orderParts[3];
                feedSplit = temp.split("\\^");
                temp = feedSplit[1];
                tempArray = temp.split(";");
                amtL = Double.parseDouble(tempArray[10])/1000000.00;
                amtU = Double.parseDouble(tempArray[11])/1000000.00;
                amtL = Utilities.roundTo(amtL, 2);
                amtU = Utilities.roundTo(amtU, 2);
                volume = String.valueOf(amtL) + "m";
                tradedValue = String.valueOf(amtU);
                tradedValue = volFormat.format(Double.parseDouble(tradedValue)) + "m";
                changeValue = numberFormat.format(Double.parseDouble(tempArray[1]));

                indexItem = new IndexItem(tempArray[0], changeValue, tempArray[2], tempArray[3], tempArray[4], tempArray[5], tempArray[6], volume, tradedValue);
                AppState.indexMap.put(indexItem.getSymbol(), indexItem);
            }
        }
        // The next indices poll is scheduled only after all four records are stored. The panel is
        // then refreshed from indexMap on the UI thread.
        postPoll(indicesHandler, indicesRunnable, AppConfig.indicesInterval);
        // updateIndices touches views, so it is posted to the UI thread rather than called
        // directly from this callback path.
        runOnUiThread(new Runnable() {
            public void run() {
                updateIndices();
            }
        });
        return ;
    }

    /**
     * Does nothing when no progress dialog exists. Setting the field to null afterwards makes
     * submitOrder build a new dialog each time instead of reusing a dismissed one.
     */
    private void dismissProgress(){
        if (progressDialog != null) {
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Parses a single feed reply, which is a JSON object whose "feedString" is a ";" list of quote
     * fields and whose "capObject" is JSON text holding "lowerLocked" and "upperCapped". It fills
     * the lock views, builds a Quote with trends against the previous one, stores it, updates the
     * panel and refreshes the market status banner.
     */
    private void processSingleFeed(String result) {
        try {
            if (!(result.contains("ENDUP"))) {
                JSONObject object = new JSONObject(result);
                String feedString = object.getString("feedString");
                String capString = object.getString("capObject");
                JSONObject capObject = new JSONObject(capString);
                // An empty cap object sets both locks to "0". validateOrder applies a range only
                // when both locks are above zero, so in that case any price passes the range
                // check.
                if(capObject.length()!= 0 && !capObject.toString().equalsIgnoreCase("{}")){
                    // While AppConfig.allowPmex is set, contract scrips get blank locks.
                    // validateOrder skips its range checks in exactly this case, since parsing the
                    // blank text would throw.
                    if (AppConfig.allowPmex && AppState.contractNames.contains(scrip)) {
                        lowerLockView.setText("");
                        upperLockView.setText("");
                    } else {
                        lowerLockView.setText(capObject.getString("lowerLocked"));
                        upperLockView.setText(capObject.getString("upperCapped"));
                    }
                }
                else{
                    lowerLockView.setText("0");
                    upperLockView.setText("0");
                }

                if(feedString.contains("MKTSTATUS")){
                    // marketStatus takes the text after the first "MKTSTATUS" marker, up to any
                    // second one. The status banner below is derived from it.
                    AppState.marketStatus=feedString.split("MKTSTATUS")[1];
                }
                // Fields 1 to 13 are each parsed in their own try block, so one bad field keeps
                // its default and the rest still load. Field 6, the status, is read without a
                // guard, so a feed with fewer than seven fields falls to the outer catch. The
                // finally block still posts the next poll.
                String[] fields = feedString.split(";");

                Quote quote = new Quote();
                Quote existingQuote = new Quote();
                // The name and market come from scripMap when the key is known. Contract scrips
                // get a blank name and market "FUT", matching the market the scrip dialog forces
                // for them.
                String key = scrip + ":" + market;
                if (AppState.scripMap.get(key) != null) {
                    quote.setMarket(market);
                    quote.setName(AppState.scripMap.get(key).getSymbolName());
                }
                else if (AppState.contractNames.contains(scrip)){
                    quote.setName("");
                    quote.setMarket("FUT");
                } else {
                    quote.setMarket(market);
                    quote.setName("Invalid Scrip");
                }
                quote.setScrip(scrip);

                try {
                    // Volume
                    quote.setVolume(Long.parseLong(fields[1]));
                } catch (Exception e) {
                    Utilities.logException(e);
                }
                try {
                    // Average Price
                    quote.setAveragePrice(Double.parseDouble(fields[2]));
                } catch (Exception e) {
                    Utilities.logException(e);
                }
                try {
                    // Trade Count
                    quote.setTradeCount(Long.parseLong(fields[3]));
                } catch (Exception e) {
                    Utilities.logException(e);
                }
                try {
                    // Trade Value
                    quote.setTradeValue(Double.parseDouble(fields[4]));
                } catch (Exception e) {
                    Utilities.logException(e);
                }
                try {
                    // Buy Price
                    quote.setBuyPrice(Double.parseDouble(fields[5]));
                } catch (Exception e) {
                    Utilities.logException(e);
                }
                // Security Status
                quote.setStatus(fields[6]);
                try {
                    // Last Traded Price
                    quote.setLastTradePrice(Double.parseDouble(fields[7]));
                } catch (Exception e) {
                    Utilities.logException(e);
                }
                try {
                    // Sell Volume
                    quote.setSellVolume(Double.parseDouble(fields[8]));
                } catch (Exception e) {
                    Utilities.logException(e);
                }
                try {
                    // Sell Price
                    quote.setSellPrice(Double.parseDouble(fields[9]));
                } catch (Exception e) {
                    Utilities.logException(e);
                }
                try {
                    // Change
                    quote.setChange(Double.parseDouble(fields[10]));
                } catch (Exception e) {
                    Utilities.logException(e);
                }
                try {
                    // Buy Volume
                    quote.setBuyVolume(Double.parseDouble(fields[11]));
                } catch (Exception e) {
                    Utilities.logException(e);
                }
                try {
                    // Buy Quantity
                    quote.setBuyQuantity(Long.parseLong(fields[12]));
                } catch (Exception e) {
                    Utilities.logException(e);
                }
                try {
                    // Sell Quantity
                    quote.setSellQuantity(Long.parseLong(fields[13]));
                } catch (Exception e) {
                    Utilities.logException(e);
                }
                /* Set trend */
                String scripMarket = quote.getKey();
                // Each trend compares this quote with the last one stored under the same key. A
                // higher value gives HIGH, a lower one LOW and an equal one UNCHANGED. For
                // example, a previous buy price of 10.00 and a new one of 10.05 gives HIGH, which
                // setMarketRate2 shows in green. The first quote for a key has no predecessor, so
                // all four trends are UNCHANGED.
                if (AppState.marketMap.get(scripMarket) != null) {
                    existingQuote = AppState.marketMap.get(scripMarket);
                    if (existingQuote.getBuyPrice() < quote.getBuyPrice()) {
                        quote.buyTrend = PriceTrend.HIGH;
                    } else if (existingQuote.getBuyPrice() > quote.getBuyPrice()) {
                        quote.buyTrend = PriceTrend.LOW;
                    } else if (existingQuote.getBuyPrice() == quote.getBuyPrice()) {
                        quote.buyTrend = PriceTrend.UNCHANGED;
                    }
                    if (existingQuote.getSellPrice() < quote.getSellPrice()) {
                        quote.sellTrend = PriceTrend.HIGH;
                    } else if (existingQuote.getSellPrice() > quote.getSellPrice()) {
                        quote.sellTrend = PriceTrend.LOW;
                    } else if (existingQuote.getSellPrice() == quote.getSellPrice()) {
                        quote.sellTrend = PriceTrend.UNCHANGED;
                    }
                    if (existingQuote.getBuyVolume() < quote.getBuyVolume()) {
                        quote.buyVolumeTrend = PriceTrend.HIGH;
                    } else if (existingQuote.getBuyVolume() > quote.getBuyVolume()) {
                        quote.buyVolumeTrend = PriceTrend.LOW;
                    } else if (existingQuote.getBuyVolume() == quote.getBuyVolume()) {
                        quote.buyVolumeTrend = PriceTrend.UNCHANGED;
                    }
                    if (existingQuote.getSellVolume() < quote.getSellVolume()) {
                        quote.sellVolumeTrend = PriceTrend.HIGH;
                    } else if (existingQuote.getSellVolume() > quote.getSellVolume()) {
                        quote.sellVolumeTrend = PriceTrend.LOW;
                    } else if (existingQuote.getSellVolume() == quote.getSellVolume()) {
                        quote.sellVolumeTrend = PriceTrend.UNCHANGED;
                    }
                } else {
                    quote.buyTrend = PriceTrend.UNCHANGED;
                    quote.sellTrend = PriceTrend.UNCHANGED;
                    quote.buyVolumeTrend = PriceTrend.UNCHANGED;
                    quote.sellVolumeTrend = PriceTrend.UNCHANGED;
                }

                // Storing the new quote makes it the baseline that the next feed's trends are
                // compared with.
                AppState.marketMap.put(scripMarket, quote);
                setMarketRate2(quote);
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
        finally {
            // Sits in finally, so the next feed poll is posted after a good parse, after an
            // "ENDUP" reply that skipped the body, and after any parse exception.
            postPoll(feedHandler, feedRunnable, AppConfig.feedInterval);
        }
        // Maps AppState.marketStatus to the banner, and onResume repeats the same mapping.
        // "Closed" is tested first. "Pre-Open" must come before "Open" because "Pre-Open" also
        // contains "Open". "RDY" is shown as Closed, and any unknown status is shown as it is in
        // white.
        runOnUiThread(new Runnable() {
            public void run() {
                if(!AppState.marketStatus.contains("Closed")) {
                    if(AppState.marketStatus.contains("Pre-Open")) {
                        marketStatusView.setText("Pre-Open");
                        marketStatusView.setTextColor(getResources().getColor(R.color.green));
                    }
                    else if (AppState.marketStatus.contains("Open")) {
                        marketStatusView.setText("Open");
                        marketStatusView.setTextColor(getResources().getColor(R.color.green));
                    }
                    else if (AppState.marketStatus.contains("OHO")){
                        marketStatusView.setText("OHO");
                        marketStatusView.setTextColor(getResources().getColor(R.color.green));
                    }
                    else if (AppState.marketStatus.contains("OHP")){
                        marketStatusView.setText("OHP");
                        marketStatusView.setTextColor(getResources().getColor(R.color.green));
                    }
                    else if (AppState.marketStatus.contains("RDY")){
                        marketStatusView.setText("Closed");
                        marketStatusView.setTextColor(getResources().getColor(R.color.pink));
                    }
                    else {
                        marketStatusView.setText(AppState.marketStatus);
                        marketStatusView.setTextColor(getResources().getColor(R.color.white));
                    }
                } else {
                    marketStatusView.setText("Closed");
                    marketStatusView.setTextColor(getResources().getColor(R.color.pink));
                }
            }
        });
    }

    /**
     * The four labels must match the strings compared in updateIndices. Selecting one recolours
     * the shown item and refreshes the panel from indexMap with no request, so it shows whatever
     * the last poll stored.
     */
    private void setupIndexSpinner() {
        List<String> indices = new ArrayList<String>();
        indices.add("KSE 100");
        indices.add("KSE 30");
        indices.add("KMI 30");
        indices.add("ALL SHR");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, indices);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        indexSpinner.setAdapter(dataAdapter);
        indexSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.orange));
                    ((TextView) parent.getChildAt(0)).setTextSize(13);
                    updateIndices();
                } catch (Exception e) {
                    Utilities.logException(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Shows the server's order reply as a toast unless it is exactly "ENDUP". "Market is closed"
     * gains a full stop, and any other text is shown unchanged. The trade button is re-enabled in
     * every case, including "ENDUP".
     */
    private void showOrderResult(String orderResult) {
        if (!orderResult.equalsIgnoreCase("ENDUP")) {
            if (orderResult.equalsIgnoreCase("Market is closed")) {
                toastText.setText("Market is closed.");
            } else if (!orderResult.equalsIgnoreCase("Order has been sent to Trade Server.")) {
                toastText.setText(orderResult);
            } else {
                toastText.setText("Order has been sent to Trade Server.");
            }
            toast.show();
        }
        enableTradeButton();
    }

    /**
     * The texts added here are matched in the listener, in validateOrder and in submitOrder, so a
     * renamed entry must change in all of them. FOK is offered only with AppConfig.allowFok
     * and MIT only with AppConfig.allowMit.
     */
    private void setupOrderTypeSpinner() {
        List<String> marketType1 = new ArrayList<String>();
        marketType1.add("Limit");
        marketType1.add("Stop Loss");
        marketType1.add("Market");
        if(AppConfig.allowFok){
            marketType1.add("FOK");
        }
        if(AppConfig.allowMit){
            marketType1.add("MIT");
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.my_spinner_default, marketType1);
        arrayAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        marketSpinner.setAdapter(arrayAdapter);

        marketSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Limit and FOK show only the price row, Stop Loss and MIT show both the price and
                // limit price rows, and Market hides both. Hidden rows keep their text, and
                // submitOrder sends both fields whatever the order type.
                if (marketSpinner.getSelectedItem().toString().equalsIgnoreCase("Limit")) {
                    setLayoutVisible(true, priceLayout);
                    setLayoutVisible(false, limitPriceLayout);
                }
                else if (marketSpinner.getSelectedItem().toString().equalsIgnoreCase("Stop Loss")) {
                    setLayoutVisible(true, priceLayout);
                    setLayoutVisible(true, limitPriceLayout);
                }
                else if (marketSpinner.getSelectedItem().toString().equalsIgnoreCase("Market")) {
                    setLayoutVisible(false, limitPriceLayout);
                    setLayoutVisible(false, priceLayout);
                }
                else if (marketSpinner.getSelectedItem().toString().equalsIgnoreCase("FOK")) {
                    setLayoutVisible(true, priceLayout);
                    setLayoutVisible(false, limitPriceLayout);
                }
                else if (marketSpinner.getSelectedItem().toString().equalsIgnoreCase("MIT")) {
                    setLayoutVisible(true, priceLayout);
                    setLayoutVisible(true, limitPriceLayout);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });
    }

    /**
     * The extra trade types depend on AppConfig.allowShortSell, connected and reconnecting as
     * shown. The listener sets the button label that submitOrder turns into the buysell code.
     */
    private void setupTradeTypeSpinner() {
        List<String> tradeTypes = new ArrayList<String>();
        tradeTypes.clear();
        tradeTypes.add("Buy");
        tradeTypes.add("Sell");
        if(AppConfig.allowShortSell){
            tradeTypes.add("Short Sell");
        }
        if(AppConfig.allowLbBuy){
            tradeTypes.add("LB Buy");
        }
        if(AppConfig.allowLbSell){
            tradeTypes.add("LB Sell");
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.my_spinner_default, tradeTypes);
        arrayAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        tradeTypeSpinner.setAdapter(arrayAdapter);

        tradeTypeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Buy and LB Buy use the button_buy background, and Sell, Short Sell and LB Sell
                // use button_sell. The label text set here is the value submitOrder maps to the
                // buysell code.
                if (tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Buy")) {
                    tradeButton.setBackgroundResource(R.drawable.button_buy);
                    tradeButton.setText("BUY");
                } else if(tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Sell")) {
                    tradeButton.setBackgroundResource(R.drawable.button_sell);
                    tradeButton.setText("SELL");
                } else if(tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Short Sell")) {
                    tradeButton.setBackgroundResource(R.drawable.button_sell);
                    tradeButton.setText("SHORT SELL");
                } else if(tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("LB Buy")) {
                    tradeButton.setBackgroundResource(R.drawable.button_buy);
                    tradeButton.setText("LB BUY");
                } else if(tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("LB Sell")) {
                    tradeButton.setBackgroundResource(R.drawable.button_sell);
                    tradeButton.setText("LB SELL");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });
    }

    /**
     * Lists account numbers in the order of AppState.accountList. With an empty list the spinner
     * has no selection, and validateOrder then stops at "Please select account!".
     */
    private void setupAccountSpinner() {
        List<String> accountNames = new ArrayList<String>();
        for (Account account : AppState.accountList) {
            accountNames.add(account.getAccountNumber());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.my_spinner_default, accountNames);
        arrayAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        accountSpinner.setAdapter(arrayAdapter);
        // Preselects the account whose name equals AppState.preferredAccountNumber; getPosition gives -1
        // when none matches.
        int k = arrayAdapter.getPosition(AppState.preferredAccountNumber);
        accountSpinner.setSelection(k);
    }

    /**
     * Checks the order fields in a fixed order and stops at the first failure, showing it as a
     * toast and focusing the field where one applies. When check is true, for a contract scrip
     * with AppConfig.allowPmex set, every lock range test is skipped. The account and PIN checks
     * run only after all earlier checks pass. A Market order has no price checks at all.
     */
    private boolean validateOrder() {
        boolean valid = true;
        boolean check=false;
        if(AppConfig.allowPmex && AppState.contractNames.contains(scrip)) check=true;
        if (scrip.length() <= 0) {
            toastText.setText("Please enter scrip!");
            toast.show();
            valid = false;
        }
        else if (market.length() <= 0) {
            toastText.setText("Please enter market!");
            toast.show();
            valid = false;
        }
        else if (volumeInput.getText().length() <= 0 || volumeInput.getText().toString().equalsIgnoreCase("0")) {
            toastText.setText("Please enter volume!");
            toast.show();
            volumeInput.requestFocus();
            valid = false;
        }
        else if (tradeTypeSpinner.getSelectedItem() == null) {
            toastText.setText("Please select Trade type!");
            toast.show();
            tradeTypeSpinner.requestFocus();
            valid = false;
        }
        else if (tradeTypeSpinner.getSelectedItem().toString().length() <= 0) {
            toastText.setText("Please select Trade type!");
            toast.show();
            tradeTypeSpinner.requestFocus();
            valid = false;
        }
        else if (marketSpinner.getSelectedItem() == null) {
            toastText.setText("Please select Order type!");
            toast.show();
            marketSpinner.requestFocus();
            valid = false;
        }
        else if (marketSpinner.getSelectedItem().toString().length() <= 0) {
            toastText.setText("Please select Order type!");
            toast.show();
            marketSpinner.requestFocus();
            valid = false;
        }
        else if (marketSpinner.getSelectedItem().toString().equalsIgnoreCase("Limit")) {
            // Price text that is empty, "0", "0.0" or ".0" counts as missing. These exact strings
            // are compared, so any other text goes on to the range check.
            if (priceInput.getText().length() <= 0 || priceInput.getText().toString().equals("0") || priceInput.getText().toString().equals("0.0") || priceInput.getText().toString().equals(".0")) {
                toastText.setText("Please enter price!");
                toast.show();
                priceInput.requestFocus();
                return false;
            }
            if(!check) {
                try {
                    // Commas are removed before parsing, so "1,050.25" reads as 1050.25. A range
                    // applies only when both locks are above zero. For example, with locks 90 and
                    // 110, a price of 111 fails with "Price must be in range!" and 100 passes.
                    // Lock or price text that fails to parse gives "Invalid Cap values!".
                    double a = Double.parseDouble(lowerLockView.getText().toString().replaceAll("\\,", ""));
                    double b = Double.parseDouble(upperLockView.getText().toString().replaceAll("\\,", ""));
                    double c = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));
                    if (a>0 && b>0 && a > 0 && b > 0 && (c < a || c > b)) {
                        toastText.setText("Price must be in range!");
                        toast.show();
                        return false;
                    }
                } catch(Exception e) {
                    toastText.setText("Invalid Cap values!");
                    toast.show();
                    return false;
                }
            }
        } else if (marketSpinner.getSelectedItem().toString().equalsIgnoreCase("Stop Loss")) {
            // Stop Loss needs both prices. Each is checked against the same lock range in turn,
            // price first, so a price outside the range is reported before anything about the
            // limit price.
            if (priceInput.getText().length() <= 0 || priceInput.getText().toString().equals("0") || priceInput.getText().toString().equals("0.0") || priceInput.getText().toString().equals(".0")) {
                toastText.setText("Please enter price!");
                toast.show();
                priceInput.requestFocus();
                return false;
            }
            if (limitPriceInput.getText().length() <= 0 || limitPriceInput.getText().toString().equals("0") || limitPriceInput.getText().toString().equals("0.0") || limitPriceInput.getText().toString().equals(".0")) {
                toastText.setText("Please enter limit price!");
                toast.show();
                limitPriceInput.requestFocus();
                return false;
            }
            if(!check) {
                try {
                    double a = Double.parseDouble(lowerLockView.getText().toString().replaceAll("\\,", ""));
                    double b = Double.parseDouble(upperLockView.getText().toString().replaceAll("\\,", ""));
                    double c = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));
                    if (a>0 && b>0&& (c < a || c > b)) {
                        toastText.setText("Price must be in range!");
                        toast.show();
                        return false;
                    }
                } catch(Exception e) {
                    toastText.setText("Invalid Cap values!");
                    toast.show();
                    return false;
                }
            }
            if(!check) {
                try {
                    double a = Double.parseDouble(lowerLockView.getText().toString().replaceAll("\\,", ""));
                    double b = Double.parseDouble(upperLockView.getText().toString().replaceAll("\\,", ""));
                    double c = Double.parseDouble(limitPriceInput.getText().toString().replaceAll("\\,", ""));
                    if (a>0 && b>0 && (c < a || c > b)) {
                        toastText.setText("Limit price must be in range!");
                        toast.show();
                        return false;
                    }
                } catch(Exception e) {
                    toastText.setText("Invalid Cap values!");
                    toast.show();
                    return false;
                }
            }
        } else if (marketSpinner.getSelectedItem().toString().equalsIgnoreCase("FOK")) {
            // FOK uses the same single price rule and range as Limit.
            if (priceInput.getText().length() <= 0 || priceInput.getText().toString().equals("0") || priceInput.getText().toString().equals("0.0") || priceInput.getText().toString().equals(".0")) {
                toastText.setText("Please enter price!");
                toast.show();
                priceInput.requestFocus();
                return false;
            }
            if(!check) {
                try {
                    double a = Double.parseDouble(lowerLockView.getText().toString().replaceAll("\\,", ""));
                    double b = Double.parseDouble(upperLockView.getText().toString().replaceAll("\\,", ""));
                    double c = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));
                    if (a>0 && b>0 && (c < a || c > b)) {
                        toastText.setText("Price must be in range!");
                        toast.show();
                        return false;
                    }
                } catch(Exception e) {
                    toastText.setText("Invalid Cap values!");
                    toast.show();
                    return false;
                }
            }
        } else if (marketSpinner.getSelectedItem().toString().equalsIgnoreCase("MIT")) {
            // MIT uses the same two-price rules as Stop Loss: the price first, then the limit
            // price, each inside the locks.
            if (priceInput.getText().length() <= 0 || priceInput.getText().toString().equals("0") || priceInput.getText().toString().equals("0.0") || priceInput.getText().toString().equals(".0")) {
                toastText.setText("Please enter price!");
                toast.show();
                priceInput.requestFocus();
                return false;
            }
            if (limitPriceInput.getText().length() <= 0 || limitPriceInput.getText().toString().equals("0") || limitPriceInput.getText().toString().equals("0.0") || limitPriceInput.getText().toString().equals(".0")) {
                toastText.setText("Please enter limit price!");
                toast.show();
                limitPriceInput.requestFocus();
                return false;
            }
            if(!check) {
                try {
                    double a = Double.parseDouble(lowerLockView.getText().toString().replaceAll("\\,", ""));
                    double b = Double.parseDouble(upperLockView.getText().toString().replaceAll("\\,", ""));
                    double c = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));
                    if (a>0 && b>0 && (c < a || c > b)) {
                        toastText.setText("Price must be in range!");
                        toast.show();
                        return false;
                    }
                } catch(Exception e) {
                    toastText.setText("Invalid Cap values!");
                    toast.show();
                    return false;
                }
            }
            if(!check) {
                try {
                    double a = Double.parseDouble(lowerLockView.getText().toString().replaceAll("\\,", ""));
                    double b = Double.parseDouble(upperLockView.getText().toString().replaceAll("\\,", ""));
                    double c = Double.parseDouble(limitPriceInput.getText().toString().replaceAll("\\,", ""));
                    if (a>0 && b>0 && (c < a || c > b)) {
                        toastText.setText("Limit price must be in range!");
                        toast.show();
                        return false;
                    }
                } catch(Exception e) {
                    toastText.setText("Invalid Cap values!");
                    toast.show();
                    return false;
                }
            }
        }
        // Runs only when nothing above has failed. The branches above return false directly, so
        // reaching this point means only the order-type checks passed.
        if (valid) {
            if (accountSpinner.getSelectedItem() == null) {
                toastText.setText("Please select account!");
                toast.show();
                accountSpinner.requestFocus();
                valid = false;
            }
            else if (accountSpinner.getSelectedItem().toString().trim().length() <= 0) {
                toastText.setText("Please select account!");
                toast.show();
                accountSpinner.requestFocus();
                valid = false;
            }
            else if (pinInput.getText().length() <= 0) {
                toastText.setText("Please enter PIN!");
                toast.show();
                pinInput.requestFocus();
                valid = false;
            }
            else if (pinInput.getText().length() <= 3) {
                toastText.setText("PIN must be of four digit!");
                toast.show();
                pinInput.requestFocus();
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Called after a scrip change so that the old scrip's book, locks and prices are not shown or
     * validated against the new one.
     */
    private void resetFields() {
        clearPriceFields();
    }

    private void clearPriceFields() {
        buyVolumeView.setText("0");
        buyView.setText("0");
        sellView.setText("0");
        sellVolumeView.setText("0");
        // Locks of "0" switch off the range checks until the next feed sets them. A price of "0"
        // lets setMarketRate2 fill in the new last price.
        lowerLockView.setText("0");
        upperLockView.setText("0");
        priceInput.setText("0");
        limitPriceInput.setText("0");
    }

    /**
     * Shows the selected index's change with an up or down arrow, and its value, from
     * AppState.indexMap. It makes no request, so the panel stays at zeros until processIndices has
     * stored data.
     */
    private void updateIndices() {
        String selectedIndex = indexSpinner.getSelectedItem().toString();
        // When indexMap holds any entry, the entry for the selected index and "ALLSHR" are both
        // read. Each must be present by then.
        indexData = AppState.indexMap.get("KSE100");
        if (AppState.indexMap.size() > 0) {
            if (selectedIndex.equalsIgnoreCase("KSE 100")) {
                indexData = AppState.indexMap.get("KSE100");
                // The sign is read from the formatted change text. A minus selects the downward
                // arrow and pink text and is stripped from the display. Any other change gets the
                // upward arrow and green text.
                if (!indexData.getChange().contains("-")) {
                    upDownView.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.green));
                    indexChangeView.setText(indexData.getChange());
                } else {
                    upDownView.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeView.setText(indexData.getChange().replace("-", ""));
                }
            } else if (selectedIndex.equalsIgnoreCase("KSE 30")) {
                indexData = AppState.indexMap.get("KSE30");
                if (!indexData.getChange().contains("-")) {
                    upDownView.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.green));
                    indexChangeView.setText(indexData.getChange());
                } else {
                    upDownView.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeView.setText(indexData.getChange().replace("-", ""));
                }
            } else if (selectedIndex.equalsIgnoreCase("KMI 30")) {
                indexData = AppState.indexMap.get("KMI30");
                if (!indexData.getChange().contains("-")) {
                    upDownView.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.green));
                    indexChangeView.setText(indexData.getChange());
                } else {
                    upDownView.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                    indexChangeView.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeView.setText(indexData.getChange().replace("-", ""));
                }
            } else if (selectedIndex.equalsIgnoreCase("ALL SHR")) {
                indexData = AppState.indexMap.get("ALLSHR");
                if (indexData.getChange().contains("-")) {
                    upDownView.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                    indexChangeView.setText(indexData.getChange().replace("-", ""));
                } else {
                    upDownView.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                    indexChangeView.setText(indexData.getChange());
                }
            }
            // The market volume always comes from ALLSHR's getVolume(), whichever index is
            // selected.
            indexValueView.setText(indexData.getIndex());
            marketVolumeView.setText(AppState.indexMap.get("ALLSHR").getVolume());
        } else {
            indexValueView.setText("0.00");
            indexChangeView.setText("0.00");
            marketVolumeView.setText("0.00m");
        }
    }

    /**
     * Disabled while an order request is in flight. It is turned back on by showOrderResult or by
     * the error branch of OrderResultCallback, so every reply path restores it.
     */
    private void disableTradeButton() {
        tradeButton.setEnabled(false);
        tradeButton.setTextColor(getResources().getColor(R.color.gray_light));
    }

    private void enableTradeButton() {
        tradeButton.setEnabled(true);
        tradeButton.setTextColor(getResources().getColor(R.color.black));
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Exit on the secondary password dialog drops the order it was asked for.
        secondaryPasswordPending = false;
    }

    /**
     * Called by the feed and indices callbacks when a reply is "logout". It opens the login screen
     * and finishes this one, and the polls stop through the onPause and onStop methods.
     */
    @Override
    public void onLogout() {
        Utilities.logDebug("Order Activity Logout");
        toastText.setText("Your Session has been expired.");
        toast.show();
        startActivity(new Intent(OrderActivity.this, LoginActivity.class));
        finish();
    }

    /**
     * One positive-click handler serves the secondary password, scrip, volume settings and price
     * settings dialogs. A pending order continues to the confirmation. A scrip dialog with
     * non-empty text replaces scrip and market and clears the price fields. Then either the volume
     * branch or the price branch runs, chosen by changingVolume.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (secondaryPasswordPending) {
            secondaryPasswordPending = false;
            showOrderConfirmation();
        }
        if (scripDialogOpen) {
            try {
                String scripText = ((ScripDialog) dialog).scripInput.getText().toString();
                String marketText = ((ScripDialog) dialog).marketSpinner.getSelectedItem().toString();
                if (scripText.length() > 0) {
                    scrip = scripText;
                    // Contract scrips always get market "FUT", whatever the dialog's spinner
                    // shows. This matches the market processSingleFeed gives their quotes.
                    market = AppState.contractNames.contains(scrip) ? "FUT" : marketText;
                    // The scrip is shown with its market as a small grey superscript through
                    // Html.fromHtml, the same markup that onCreate uses.
                    scripView.setText(Html.fromHtml(scrip + "<sup><small><font fgcolor=\"#555555\"> " + market + "</font></small></sup>"));
                    resetFields();
                }
            } catch (Exception e) {
                Utilities.logException(e);
            }
        }
        scripDialogOpen = false;
        if (changingVolume) {
            try {
                String input = ((VolumeSettingsDialog) dialog).volumeInput.getText().toString();
                // The increment is parsed before the volume text is copied. A non-numeric
                // increment therefore throws first, and neither value changes. For example, an
                // increment of 100 makes the volume plus button step 500 to 600.
                volumeIncrement = Long.parseLong(((VolumeSettingsDialog) dialog).volumeIncrementInput.getText().toString());
                volumeInput.setText(input);
            } catch (Exception e) {
                Utilities.logException(e);
            }
        } else {
            try {
                String input = ((PriceSettingDialog) dialog).priceInput.getText().toString();
                // The dialog's text becomes the price step, for example "0.05" makes plus move
                // 10.00 to 10.05. A value that fails to parse is logged and leaves the step
                // unchanged.
                priceIncrement = Double.parseDouble(input);
            } catch (Exception e) {
                Utilities.logException(e);
            }
        }

    }

    /**
     * Receives the result code of a re-login, closes any progress dialog and shows the matching
     * message through showErrorMessage.
     */
    @Override
    public void onReLoginResult(String messageCode) {
        Utilities.logDebug("Re-Login Result: "+messageCode);
        dismissProgress();
        showErrorMessage(messageCode);
    }

    /**
     * Finishes the screen from the on-screen back button. This is the way out, since the hardware
     * back key is swallowed by the empty onBackPressed.
     */
    public void onBackClick(View view) {
        finish();
    }

    /**
     * Left empty, so the hardware back key does not close the order screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Opens GetPassCodeActivity with the extras id "OrderWindow", Scrip and Market, then finishes
     * this screen. The same pattern is used for the secondary password below.
     */
    public void onBtnForgotPINClick(View view) {
        Intent i = new Intent(OrderActivity.this, GetPassCodeActivity.class);
        i.putExtra("id", "OrderWindow");
        i.putExtra("Scrip", scrip);
        i.putExtra("Market", market);
        startActivity(i);
        finish();
    }

    public void onBtnForgotPasswrodClick(View view) {
        Intent i2nd = new Intent(OrderActivity.this, GetPassCodeSecondaryPassword.class);
        i2nd.putExtra("id", "OrderWindow");
        i2nd.putExtra("Scrip", scrip);
        i2nd.putExtra("Market", market);
        startActivity(i2nd);
        finish();
    }

    /**
     * The flag is set before the dialog is shown, so that onDialogPositiveClick reads the result
     * as a PriceSettingDialog.
     */
    public void onBtnPriceSettings(View view) {
        changingVolume = false;
        DialogFragment priceSettingsDialog = new PriceSettingDialog(this);
        priceSettingsDialog.show(getFragmentManager(), "order_price_setting");
    }

    /**
     * Sets changingVolume before showing the dialog, so that its positive click is read as a
     * VolumeSettingsDialog.
     */
    public void onBtnVolumeSettingsClick(View view) {
        changingVolume = true;
        DialogFragment volumeSettingsDialog = new VolumeSettingsDialog(this);
        volumeSettingsDialog.show(getFragmentManager(), "order_volume_setting");
    }

    /**
     * Builds the screen in a fixed order: layout and custom toast, view lookups, spinners, scrip
     * and market from the intent, the price input filter, saved default volume and step, and the
     * shared error dialog. Polling does not start here. onResume starts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Utilities.logDebug("Order Activity -> onCreate()");
        context = getBaseContext();

        LayoutInflater inflater = getLayoutInflater();
        // The toast uses the custom toast_warning view. Every later message sets toastText before
        // calling show, so the startup text here is always replaced before it appears.
        View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");
        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 00);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        indexSpinner = (Spinner) findViewById(R.id.spinnerIndex);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        nameView = (TextView) findViewById(R.id.name);
        indexChangeView = (TextView) findViewById(R.id.indexChange);
        indexValueView = (TextView) findViewById(R.id.indexValue);
        upDownView = (ImageView) findViewById(R.id.upDown);
        marketVolumeView = (TextView) findViewById(R.id.marketVolume);
        marketStatusView = (AutoResizeTextView) findViewById(R.id.marketStatus);
        scripView = (AutoResizeTextView) findViewById(R.id.txtScrip);
        volumeView = (AutoResizeTextView) findViewById(R.id.txtVolume);
        lastTradePriceView = (TextView) findViewById(R.id.txtLastTradePrice);
        changeView = (TextView) findViewById(R.id.txtChange);
        scripNameView = (AutoResizeTextView) findViewById(R.id.txtScripName);
        buyVolumeView = (TextView) findViewById(R.id.txtBuyVolume);
        buyView = (TextView) findViewById(R.id.txtBuy);
        sellView = (TextView) findViewById(R.id.txtSell);
        sellVolumeView = (TextView) findViewById(R.id.txtSellVolume);
        limitPriceLayout = (RelativeLayout) findViewById(R.id.layout_limitPrice);
        priceLayout = (RelativeLayout) findViewById(R.id.layout_price);
        marketChangeLayout = (RelativeLayout) findViewById(R.id.layout_market_change);
        marketSpinner = (Spinner) findViewById(R.id.spinnerMarket);
        accountSpinner = (Spinner) findViewById(R.id.spinnerAccount);
        volumeInput = (EditText) findViewById(R.id.txtVolumeIncrementInput);
        priceInput = (EditText) findViewById(R.id.txtPriceInput);
        limitPriceInput = (EditText) findViewById(R.id.txtLimitPriceInput);
        pinInput = (EditText) findViewById(R.id.txtPIN);
        lowerLockView = (TextView) findViewById(R.id.txtLowerLock);
        upperLockView=(TextView)findViewById(R.id.txtUpperLock);
        forgotPinButton = (Button) findViewById(R.id.btnForgotPIN);
        priceSettingsButton = (ImageButton) findViewById(R.id.btnPriceSettings);
        tradeTypeSpinner = (Spinner) findViewById(R.id.spinnerTrade);
        tradeButton = (Button) findViewById(R.id.btnTrade);
        volumeSettingsButton = (ImageButton) findViewById(R.id.btnVolumeSettings);

        nameView.setText(AppState.userId);
        // Both locks start at "0" so that validateOrder applies no range before the first feed
        // supplies real locks.
        lowerLockView.setText("0");
        upperLockView.setText("0");

        // The index spinner's listener reads only indexMap, so the spinners can be set up
        // before scrip and market are read from the intent.
        setupIndexSpinner();
        setupOrderTypeSpinner();
        setupAccountSpinner();
        setupTradeTypeSpinner();

        scrip = getIntent().getStringExtra("Scrip");
        market = getIntent().getStringExtra("Market");
        scripView.setText(Html.fromHtml(scrip + "<sup><small><font fgcolor=\"#555555\"> " + market + "</font></small></sup>"));
        scripView.resizeText();

        // The filter is chosen on each focus change rather than once, because the scrip dialog can
        // switch between a contract and a regular scrip. Contracts get DecimalInputFilter(9, 4)
        // and all other scrips (9, 2).
        priceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                priceFocused = hasFocus;
                if (AppState.contractNames.contains(scrip)) {
                    priceInput.setFilters(new InputFilter[]{new DecimalInputFilter(9, 4)});
                } else {
                    priceInput.setFilters(new InputFilter[]{new DecimalInputFilter(9, 2)});
                }
            }
        });
        try {
            // The starting volume is the saved DEFAULT_VOLUME, or 100 when none is saved. The step
            // is the saved DEFAULT_VOLUME_INCREMENT, or 1. A failure here is logged, and the field
            // defaults remain.
            pref = getSharedPreferences("iTick_STORAGE_FILE_NAME", MODE_PRIVATE);
            pref.edit();
            long temp =  pref.getLong("DEFAULT_VOLUME", 100);
            volumeInput.setText("" + temp);
            volumeIncrement = pref.getLong("DEFAULT_VOLUME_INCREMENT", 1);
        } catch(Exception e) {
            Utilities.logException(e);
        }
        // Closes the loading dialog that HomeActivity holds in a static field, if it is still open
        // when this screen is created.
        if(HomeActivity.loadingDialog != null) {
            if(HomeActivity.loadingDialog.isShowing())
                HomeActivity.loadingDialog.dismiss();
        }

        // Builds the shared error dialog once with a placeholder message. showErrorMessage sets
        // the real text each time it is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("");
        builder.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = builder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.order, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press that is not a repeat calls the empty onBackPressed, so it has no
        // effect. The event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lowers the limit price by limitPriceIncrement and rounds to two places, so 10.00 becomes
     * 9.99. Nothing happens at zero or below. Text that does not parse as a number is logged and
     * left as it is.
     */
    public void onLimitPriceMinusClick(View view) {
        try {
            double val = Double.parseDouble(limitPriceInput.getText().toString().replaceAll("\\,", ""));
            if (val > 0) {
                limitPriceInput.setText("" + Utilities.roundTo((val - limitPriceIncrement),2));
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Raises the limit price by one step and rounds to two places, so 9.99 becomes 10.0. There is
     * no upper bound here. The lock range is checked only when the order is validated.
     */
    public void onLimitPricePlusClick(View view) {
        try {
            double val = Double.parseDouble(limitPriceInput.getText().toString().replaceAll("\\,", ""));
            limitPriceInput.setText("" + Utilities.roundTo((val + limitPriceIncrement), 2));
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * The settings menu item is consumed and does nothing. All other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * paused is set before the pending polls are removed. A request already running still calls
     * its callback, and postPoll then sees paused and posts nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utilities.logDebug("Order Activity onPause()");
        paused = true;
        indicesHandler.removeCallbacks(indicesRunnable);
        feedHandler.removeCallbacks(feedRunnable);
    }

    /**
     * Keeps one poll of the handler pending at a time, and none while the screen is paused, so a
     * reply that arrives after onPause starts no polling in the background.
     */
    private void postPoll(Handler handler, Runnable poll, long delay) {
        // Removing the pending poll before posting means that a re-post from one reply path
        // replaces, rather than adds to, one already waiting.
        handler.removeCallbacks(poll);
        if (!paused)
            handler.postDelayed(poll, delay);
    }

    /**
     * Lowers the price by priceIncrement and rounds to two places. With a step of 0.05, 10.00
     * becomes 9.95. A value of zero or below is left as it is.
     */
    public void onPriceMinusClick(View view) {
        try {
            double val = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));
            if (val > 0) {
                priceInput.setText("" + Utilities.roundTo((val - priceIncrement), 2));
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Raises the price by priceIncrement and rounds to two places. With the default step, 10.00
     * becomes 10.01.
     */
    public void onPricePlusClick(View view) {
        try {
            double val = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));
            priceInput.setText("" + Utilities.roundTo((val + priceIncrement), 2));
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utilities.logDebug("Order Activity onResume()");
        // Makes this screen AppState.appContext while it is in front.
        AppState.appContext=this;

        // Polling starts here and is removed in onPause and onStop, so no new request is posted
        // while the screen is hidden. The first indices request waits AppConfig.indicesDelay and the
        // first feed request AppConfig.feedDelay.
        paused = false;
        postPoll(indicesHandler, indicesRunnable, AppConfig.indicesDelay);
        postPoll(feedHandler, feedRunnable, AppConfig.feedDelay);
        // The banner is set from whatever status the last feed stored, so the previous status
        // shows until this screen's first feed reply arrives.
        if(!AppState.marketStatus.contains("Closed")) {
            if(AppState.marketStatus.contains("Pre-Open")) {
                marketStatusView.setText("Pre-Open");
                marketStatusView.setTextColor(getResources().getColor(R.color.green));
            }
            else if (AppState.marketStatus.contains("Open")) {
                marketStatusView.setText("Open");
                marketStatusView.setTextColor(getResources().getColor(R.color.green));
            }
            else if (AppState.marketStatus.contains("OHO")){
                marketStatusView.setText("OHO");
                marketStatusView.setTextColor(getResources().getColor(R.color.green));
            }
            else if (AppState.marketStatus.contains("OHP")){
                marketStatusView.setText("OHP");
                marketStatusView.setTextColor(getResources().getColor(R.color.green));
            }
            else if (AppState.marketStatus.contains("RDY")){
                marketStatusView.setText("Closed");
                marketStatusView.setTextColor(getResources().getColor(R.color.pink));
            }
            else{
                marketStatusView.setText(AppState.marketStatus);
                marketStatusView.setTextColor(getResources().getColor(R.color.white));
            }
        } else {
            marketStatusView.setText("Closed");
            marketStatusView.setTextColor(getResources().getColor(R.color.pink));
        }
    }

    @Override
    protected void onStop() {
        // Removes the pending polls again. paused is still true from onPause, so no callback can
        // post a new one until onResume.
        super.onStop();
        Utilities.logDebug("Order Activity onStop()");
        indicesHandler.removeCallbacks(indicesRunnable);
        feedHandler.removeCallbacks(feedRunnable);
    }

    /**
     * With AppConfig.secondaryPasswordRequired, the secondary password dialog comes first and the confirmation
     * follows from onDialogPositiveClick. Otherwise the confirmation shows at once, and its Submit
     * calls submitOrder.
     */
    public void onTradeClick(View view) {
        if (validateOrder()) {
            if(AppConfig.secondaryPasswordRequired){
                showSecondaryPasswordDialog();
            }else{
                showOrderConfirmation();
            }
        }
    }

    /**
     * Passes the current scrip and market to ScripDialog and raises the flag that makes
     * onDialogPositiveClick read the dialog's scrip and market fields.
     */
    public void onTxtScripClick(View view) {
        scripDialogOpen = true;
        DialogFragment scripSettingsDialog = new ScripDialog(this,scrip,market);
        scripSettingsDialog.show(getFragmentManager(), "order_scrip_setting");
    }

    public void onVolumeMinusClick(View view) {
        try {
            // The volume parses as an int, so text with commas or a value above Integer.MAX_VALUE
            // is logged and ignored. No step is taken at zero or below, nor one below zero.
            int val = Integer.parseInt(volumeInput.getText().toString());
            if (val > 0 && val >= volumeIncrement) {
                volumeInput.setText("" + (val - volumeIncrement));
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * The sum uses the long step, so with a step of 100, 500 becomes 600. Text that does not parse
     * as an int is logged and left as it is.
     */
    public void onVolumePlusClick(View view) {
        try {
            int val = Integer.parseInt(volumeInput.getText().toString());
            volumeInput.setText("" + (val + volumeIncrement));
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Builds the singlefeed request for the current scrip and market and runs it on AsyncTask's
     * thread pool. The reply reaches FeedResultCallback, which decides whether and when the next
     * run is posted.
     */
    private class FeedRunnable implements Runnable {
        public void run() {
            Utilities.logDebug("Order Activity -> getSingleFeed()");
            ServerRequestTask getSingleFeed;

            getSingleFeed = new ServerRequestTask(getApplicationContext(), new FeedResultCallback());

            try {
                // The abc parameter carries the current time, URL-encoded, so each request URL
                // differs from the one before.
                String timestamp = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
                // symbollist is "scrip:market|". SESSION_ID carries AppState.sessionId, and
                // AppConfig.serverUrl is the URL prefix.
                String symbolList = URLEncoder.encode("" + scrip + ":" + market + "|", "UTF-8");
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String fromActivity = URLEncoder.encode("OrderActivitySingleFeed", "UTF-8");
                // scrip and market are read when the request is built, so a scrip change takes
                // effect from the next poll.
                String url = AppConfig.serverUrl + "singlefeed?FromActivity=" + fromActivity + "&SESSION_ID=" + sessionId + "&symbollist=" + symbolList + "&abc=" + timestamp;

                getSingleFeed.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

            } catch (Exception e) {
                Utilities.logException(e);
            }
        }
    }

    private class FeedResultCallback implements ResultCallback {

        @Override
        public String onResult(String feedResult) {
            try {
                // Transport error codes re-poll after AppConfig.feedInterval. "logout" ends the
                // session without re-polling. Anything else goes to processSingleFeed, which
                // re-posts on its own.
                if (feedResult.equalsIgnoreCase("NoInterNet") || feedResult.equalsIgnoreCase("ClientProtocolException") || feedResult.equalsIgnoreCase("IOException") || feedResult.equalsIgnoreCase("Exception") || feedResult.equalsIgnoreCase("ENDUP")) {
                    Utilities.logDebug("SingleFeedCallResultProcess in Order Activity Some Error");
                    postPoll(feedHandler, feedRunnable, AppConfig.feedInterval);
                } else if(feedResult.equalsIgnoreCase("logout")){
                    Utilities.logDebug("SingleFeedCallResultProcess in Order Activity logout");
                    onLogout();
                } else {
                    processSingleFeed(feedResult);
                }
            } catch (Exception e) {
                Utilities.logException(e);
            }
            return null;
        }

    }

    /**
     * Builds the ExStatsFeed request with the session id and a time-stamped abc parameter and runs
     * it on AsyncTask's thread pool. IndicesResultCallback receives the reply.
     */
    private class IndicesRunnable implements Runnable {
        public void run() {
            Thread.currentThread().setName("Indices Runnable");
            Utilities.logDebug("Order Activity IndicesRunnable");

            ServerRequestTask getIndices = new ServerRequestTask(
                    getApplicationContext(), new IndicesResultCallback());

            try {

                String sessionId = URLEncoder.encode(AppState.sessionId,
                        "UTF-8");
                String timestamp = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
                String fromActivity = URLEncoder.encode("OrderActivityExStatsFeed", "UTF-8");
                String url = AppConfig.serverUrl + "ExStatsFeed?FromActivity="
                        + fromActivity + "&" + "SESSION_ID=" + sessionId
                        + "&" + "abc=" + timestamp;

                getIndices.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

            } catch (Exception e) {
                Utilities.logException(e);
            }

        }
    }

    private class IndicesResultCallback implements ResultCallback {

        @Override
        public String onResult(String indicesResult) {
            try {
                // Transport error codes re-poll after AppConfig.indicesInterval. "logout" ends the
                // session. Anything else goes to processIndices, which re-posts after a successful
                // parse.
                if (indicesResult.equalsIgnoreCase("NoInterNet") || indicesResult.equalsIgnoreCase("ClientProtocolException") || indicesResult.equalsIgnoreCase("IOException") || indicesResult.equalsIgnoreCase("Exception") || indicesResult.equalsIgnoreCase("ENDUP")) {
                    Utilities.logDebug("IndicesCallResultProcess in Order Activity Some Error");
                    postPoll(indicesHandler, indicesRunnable, AppConfig.indicesInterval);
                } else if(indicesResult.equalsIgnoreCase("logout")){
                    Utilities.logDebug("IndicesCallResultProcess in Order Activity logout");
                    onLogout();
                } else {
                    processIndices(indicesResult);
                }
            } catch (Exception e) {
                Utilities.logException(e);
            }
            return null;
        }

    }

    /**
     * Handles the reply to an order request by closing the progress dialog, then either showing a
     * transport error or showing the server's text. The trade button is re-enabled on both paths.
     */
    private class OrderResultCallback implements ResultCallback {
        @Override
        public String onResult(String orderResult) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // These codes are shown through showErrorMessage's mapping. For example, "ENDUP"
            // becomes the disconnected message, and "IOException" becomes the
            // server-not-responding message.
            if (orderResult.equalsIgnoreCase("NoInterNet") || orderResult.equalsIgnoreCase("ClientProtocolException") || orderResult.equalsIgnoreCase("IOException") || orderResult.equalsIgnoreCase("Exception") || orderResult.equalsIgnoreCase("ENDUP")) {
                Utilities.logDebug("OrderCallResultProcess in Order Activity Some Error");
                showErrorMessage(orderResult);
                enableTradeButton();
            } else {
                showOrderResult(orderResult);
            }
            return null;
        }

    }
    /**
     * Shows a progress dialog that cannot be cancelled, checks the fields again so the request
     * uses their values at the time Submit is pressed, and disables the trade button until a reply
     * arrives. It then maps the labels to request codes, builds the URL and runs the request on
     * the thread pool. If validation fails, the progress dialog closes and the button is left as
     * it was.
     */
    public void submitOrder() {
        try {
            dismissProgress();
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            if (validateOrder()) {
                disableTradeButton();
                ServerRequestTask doOrder = new ServerRequestTask(getApplicationContext(), new OrderResultCallback());
                String timestamp = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
                String account = accountSpinner.getSelectedItem().toString();
                String price = priceInput.getText().toString();
                String volume = volumeInput.getText().toString();
                String pin = pinInput.getText().toString();
                String action = tradeButton.getText().toString();
                String order = marketSpinner.getSelectedItem().toString();
                String limit = limitPriceInput.getText().toString();
                String exchange = "KSE";

                // The button label becomes the buysell code: SELL becomes SEL, SHORT SELL becomes
                // SHS, LB BUY becomes BUY and LB SELL becomes SEL. BUY is sent as it stands.
                if (action.equalsIgnoreCase("SELL")) {
                    action = "SEL";
                } else if (action.equalsIgnoreCase("SHORT SELL")) {
                    action = "SHS";
                } else if (action.equalsIgnoreCase("LB BUY")) {
                    action = "BUY";
                } else if (action.equalsIgnoreCase("LB SELL")) {
                    action = "SEL";
                }

                // The exchange is "KSE" unless the scrip is a contract name, in which case it is
                // "PMEX".
                if (AppState.contractNames.contains(scrip)) {
                    exchange = "PMEX";
                }
                // Stop Loss is sent as "StopLoss" and Market as "mktorder". Limit, FOK and MIT are
                // sent as their spinner labels.
                if (order.equalsIgnoreCase("Stop Loss")) {
                    order = "StopLoss";
                } else if (order.equalsIgnoreCase("Market")) {
                    order = "mktorder";
                }
                String fromActivity = URLEncoder.encode("OrderActivityOrderCall", "UTF-8");
                String body;
                StringBuilder sb;
                // LB trades send market=LB in place of the scrip's market. Apart from that, the
                // two bodies carry the same parameters in the same order.
                if (tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("LB Buy") || tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("LB Sell")) {
                    sb = new StringBuilder();
                    sb.append("&userid=").append(URLEncoder.encode(AppState.userId, "UTF-8"));
                    sb.append("&usercode=").append(URLEncoder.encode(AppState.userCode, "UTF-8"));
                    // orderNumber advances once per built order, whether or not the request
                    // later succeeds.
                    sb.append("&orderno=").append(AppState.orderNumber++);
                    sb.append("&account=").append(URLEncoder.encode(account, "UTF-8"));
                    sb.append("&buysell=").append(URLEncoder.encode(action, "UTF-8"));
                    sb.append("&market=LB");
                    sb.append("&order=").append(URLEncoder.encode(order, "UTF-8"));
                    sb.append("&volume=").append(URLEncoder.encode(volume, "UTF-8"));
                    sb.append("&scrip=").append(URLEncoder.encode(scrip, "UTF-8"));
                    sb.append("&price=").append(URLEncoder.encode(price, "UTF-8"));
                    sb.append("&pin=").append(URLEncoder.encode(pin, "UTF-8"));
                    sb.append("&limitprice=").append(URLEncoder.encode(limit, "UTF-8"));
                    sb.append("&exchange=").append(URLEncoder.encode(exchange, "UTF-8"));
                    body = sb.toString();
                } else {
                    sb = new StringBuilder();
                    sb.append("&userid=").append(URLEncoder.encode(AppState.userId, "UTF-8"));
                    sb.append("&usercode=").append(URLEncoder.encode(AppState.userCode, "UTF-8"));
                    sb.append("&orderno=").append(AppState.orderNumber++);
                    sb.append("&account=").append(URLEncoder.encode(account, "UTF-8"));
                    sb.append("&buysell=").append(URLEncoder.encode(action, "UTF-8"));
                    sb.append("&market=").append(URLEncoder.encode(market, "UTF-8"));
                    sb.append("&order=").append(URLEncoder.encode(order, "UTF-8"));
                    sb.append("&volume=").append(URLEncoder.encode(volume, "UTF-8"));
                    sb.append("&scrip=").append(URLEncoder.encode(scrip, "UTF-8"));
                    sb.append("&price=").append(URLEncoder.encode(price, "UTF-8"));
                    sb.append("&pin=").append(URLEncoder.encode(pin, "UTF-8"));
                    sb.append("&limitprice=").append(URLEncoder.encode(limit, "UTF-8"));
                    sb.append("&exchange=").append(URLEncoder.encode(exchange, "UTF-8"));
                    body = sb.toString();
                }
                // The PIN is cleared once it is in the request, so every later order has to enter
                // it again.
                pinInput.setText("");
                // The URL is the server prefix followed by "order?FromActivity=…&abc=…", then the
                // body parameters, then SESSION_ID last. A Sell Limit order of 500 at 10.50
                // therefore carries buysell=SEL, order=Limit, volume=500 and price=10.50.
                String url = AppConfig.serverUrl + "order" + "?" + "FromActivity=" + fromActivity + "&abc=" + timestamp + body + "&SESSION_ID=" + URLEncoder.encode(AppState.sessionId, "UTF-8");
                doOrder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }


}
