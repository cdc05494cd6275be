/*
 * Shows the live order book for one scrip chosen from an autocomplete box of "SYMBOL:MARKET"
 * suggestions. A pick sends a single-feed request for the lower lock and upper cap, and a new
 * scrip also gets a subscribe request. A successful subscribe starts a Handler loop of Receive
 * requests: the first waits mboStartDelay and each later one waits mboInterval. Each reply is
 * split on "%", and an MBO chunk is stored in AppState.mboFeed and drawn into buy and sell rows
 * with total volumes and volume-weighted average prices. isActive, set in onResume and cleared in
 * onPause, decides whether any reply may schedule the next poll.
 */
package com.rensatra.tick.Mbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.model.Scrip;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.ReLoginListener;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * <p>
 * Class to handle MBO related operations.<br/>
 * Perform MBO request and handle respective result.
 * </p>
 */
public class MboActivity extends Activity implements LogoutListener, ReLoginListener {
	private AutoCompleteTextView scripInput;
	private TextView marketInput;
	private TextView buyVolumeText;
	private TextView buyAveragePriceText;
	private TextView sellVolumeText;
	private TextView sellAveragePriceText;
	private TextView companyNameText;
	private TextView lastUpdateText;
	private TextView lowerLockText;
	private TextView upperCapText;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	/**
	 * Holds the last subscribed scrip as "SYMBOL:MARKET", so picking the same suggestion again
	 * skips the reset and the resubscribe.
	 */
	private String lastSubscribedKey = "";
	/**
	 * True only between onResume and onPause; every re-arm of the poll checks it first.
	 */
	private boolean isActive = false;
	/**
	 * Sorted, de-duplicated suggestion list; it is filled once, while empty, by loadSuggestions.
	 */
	private TreeSet<String> scripSuggestions = new TreeSet<String>();
	private Scrip currentScrip = new Scrip();
	/**
	 * Every poll is posted here, and removeCallbacks on this handler cancels the pending one.
	 */
	private Handler handler = new Handler();
	/**
	 * The single poll task; removing it before each post keeps at most one poll queued.
	 */
	ReceiveRunnable refreshRunnable = new ReceiveRunnable();

	/**
	 * The empty body keeps the activity open when Back is pressed.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown (final int keyCode, final KeyEvent event) {
		// The first Back press goes through the empty onBackPressed, and the key is still passed
		// on to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount () == 0)) {
			onBackPressed ();
		}
		return super.onKeyDown (keyCode, event);
	}

	@Override
	protected void onCreate (final Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_mbo);
		if (Build.VERSION.SDK_INT > 9) {
			// permitAll lifts StrictMode thread checks, such as network access on the main thread,
			// on API levels above 9.
			final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder ().permitAll ().build ();
			StrictMode.setThreadPolicy (policy);
		}
		scripInput = (AutoCompleteTextView) findViewById (R.id.autoCompleteScrip);
		marketInput = (TextView) findViewById (R.id.txtMarket);
		buyVolumeText = (TextView) findViewById (R.id.txtBuyTotalVolume);
		buyAveragePriceText = (TextView) findViewById (R.id.txtBuyAveragePrice);
		sellVolumeText = (TextView) findViewById (R.id.txtSellTotalVolume);
		sellAveragePriceText = (TextView) findViewById (R.id.txtSellAveragePrice);
		companyNameText = (TextView) findViewById (R.id.txtCompanyName);
		lastUpdateText = (TextView) findViewById (R.id.txtLastUpdateTime);
		lowerLockText = (TextView) findViewById (R.id.txtLowerLock);
		upperCapText = (TextView) findViewById (R.id.txtUpperCap);
		// Suggestions appear after the first typed character.
		scripInput.setThreshold (1);
		scripInput.setFocusable (true);
		scripInput.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		scripInput.setOnItemClickListener (new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick (final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
				String companyName = "";
				final String suggest = scripInput.getText ().toString ();
				final String str[] = scripInput.getText ().toString ().split ("\\:", -1);
				scripInput.setText (str[0]);
				marketInput.setText (str[1]);
				currentScrip.setSymbol (str[0]);
				currentScrip.setMarketName (str[1]);
				// The company name comes from AppState.scripMap under the scrip's key; a scrip
				// missing from the map shows its symbol instead.
				if (AppState.scripMap.containsKey (currentScrip.getKey ())) {
					companyName = AppState.scripMap.get (currentScrip.getKey ()).getSymbolName ();
				} else {
					companyName = str[0];
				}
				companyNameText.setText (companyName);
				// Lock and cap limits are requested on every pick, including a repeat of the same
				// scrip.
				subscribeSingleFeed ();
				// if scrip is different from last subscribed scrip then
				// subscribe
				// for new scrip
				if (!suggest.equalsIgnoreCase (lastSubscribedKey)) {
					// Reached only for a new scrip. The summary and limit fields are blanked here;
					// the rows are cleared below.
					buyVolumeText.setText ("");
					buyAveragePriceText.setText ("");
					sellVolumeText.setText ("");
					sellAveragePriceText.setText ("");
					lowerLockText.setText ("");
					upperCapText.setText ("");
					// Stored in the same "SYMBOL:MARKET" form as the suggestion text, so the
					// case-insensitive compare above matches on the next pick of this scrip.
					lastSubscribedKey = scripInput.getText ().toString () + ":" + marketInput.getText ().toString ();
					// The spinner closes on the first poll reply, on a subscribe error, or in
					// onStop.
					showProgress ();
					clearFeedFields ();
					subscribeFeed ();
				}
				// Hide on screen keyboard
				hideKeyboard ();
			}
		});
		// One dialog is built here and reused; showErrorDialog only swaps its message.
		final AlertDialog.Builder builder = new AlertDialog.Builder (this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage ("");
		builder.setPositiveButton ("Ok", new DialogInterface.OnClickListener () {
			@Override
			public void onClick (final DialogInterface dialog, final int which) {
				dialog.dismiss ();
			}
		});
		alertDialog = builder.create ();
	}

	@Override
	public boolean onCreateOptionsMenu (final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater ().inflate (R.menu.mbo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (final MenuItem item) {
		// Handle action bar item clicks here.
		final int id = item.getItemId ();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected (item);
	}

	/**
	 * Handle live streaming feed coming from server
	 * @param tempString Complete feed string
	 */
	private void handleFeed (final String tempString) {
		// A reply is a list of chunks separated by "%". A reply with no "%" updates nothing on
		// screen.
		String feedString = tempString;
		if ((feedString.length () > 0) && feedString.contains ("%")) {
			final String feeds = feedString;
			for (final String feed : feeds.split ("\\%")) {
				// The prefix the stored MBO chunk must start with for the current inputs; symbol
				// ABC on market REG gives "MBO-FEED*ABC;REG".
				final String mboFeed = "MBO-FEED*" + scripInput.getText ().toString () + ";" + marketInput.getText ().toString ();
				if (feed.contains ("MBO-FEED") || feed.contains ("MBP-FEED") || feed.contains ("MKT-FEED")) {
					// An MBO chunk is stored and drawn, an MBP chunk is only stored, and a MKT
					// chunk is ignored.
					if (feed.contains ("MBO-FEED")) {
						AppState.mboFeed = feed;
						// Populate fields
						populateFeedFields ();
					}
					if (feed.contains ("MBP-FEED")) {
						AppState.mbpFeed = feed;
					}
				} else {
					// Any other chunk redraws the stored MBO chunk, but only when that chunk
					// starts with the prefix for the scrip now on screen.
					if (AppState.mboFeed.indexOf (mboFeed) == 0) {
						// Populate fields
						populateFeedFields ();
					}
				}
			}
		}
		// Every handled response re-arms the poll after mboInterval while the screen is active.
		// Removing the callback first keeps at most one poll pending. A response with no "%"
		// changes nothing on screen but still re-arms the poll.
		if (isActive) {
			handler.removeCallbacks (refreshRunnable);
			handler.postDelayed (refreshRunnable, AppConfig.mboInterval);
		}
	}

	/**
	 * Show error dialog
	 * @param message Message to show
	 */
	private void showErrorDialog (final String message) {
		// Dismissed first so the same dialog can show again with a new message.
		if (alertDialog != null) {
			alertDialog.dismiss ();
		}
		// Check for error message
		if (message.equalsIgnoreCase ("NoInterNet")) {
			// Order matters: "ClientProtocolException" and "IOException" are matched exactly
			// before the broader contains("Exception") catches any other text with that word. Text
			// that matches no case is shown as it is.
			alertDialog.setMessage ("You are not connected to Internet. Please try again later !");
		} else if (message.equalsIgnoreCase ("ClientProtocolException")) {
			alertDialog.setMessage ("Some error occurred. Please try again later !");
		} else if (message.equalsIgnoreCase ("IOException")) {
			alertDialog.setMessage ("Server is not responding. Please try again later !");
		} else if (message.contains ("Exception")) {
			alertDialog.setMessage ("Some exception occurred. Please try again later !");
		} else if (message.equalsIgnoreCase ("ENDUP")) {
			alertDialog.setMessage ("You are disconnected from server. Please re-login the App !");
		} else if (message.equalsIgnoreCase ("success")) {
			alertDialog.setMessage ("Your session has been established successfully !");
		} else if (message.equalsIgnoreCase ("result is empty")) {
			alertDialog.setMessage ("No result from server, Please try again later !");
		} else if (message.equalsIgnoreCase ("already logged in")) {
			alertDialog.setMessage ("Your connection is already established !");
		} else {
			alertDialog.setMessage (message);
		}
		// show error message
		alertDialog.show ();
	}

	/**
	 * Clear MBO fields
	 */
	private void clearFeedFields () {
		// Blanks ten buy rows and then ten sell rows. The row views are found by name through
		// getIdentifier, so activity_mbo must define all sixty ids from txtBF0 to txtSP9.
		TextView txtBV = null;
		TextView txtBF = null;
		TextView txtBP = null;
		String feedName, feedPriceName, feedQuantityName;
		int resID, volumeID, priceID;
		for (int i = 0; i < 10; i++) {
			feedName = "txtBF" + i;
			feedQuantityName = "txtBV" + i;
			feedPriceName = "txtBP" + i;
			resID = getResources ().getIdentifier (feedName, "id", getPackageName ());
			volumeID = getResources ().getIdentifier (feedQuantityName, "id", getPackageName ());
			priceID = getResources ().getIdentifier (feedPriceName, "id", getPackageName ());
			txtBF = (TextView) findViewById (resID);
			txtBV = (TextView) findViewById (volumeID);
			txtBP = (TextView) findViewById (priceID);
			txtBP.setText ("");
			txtBV.setText ("");
			txtBF.setText ("");
		}
		// The same three variables are reused for the sell rows.
		for (int i = 0; i < 10; i++) {
			feedName = "txtSF" + i;
			feedQuantityName = "txtSV" + i;
			feedPriceName = "txtSP" + i;
			resID = getResources ().getIdentifier (feedName, "id", getPackageName ());
			volumeID = getResources ().getIdentifier (feedQuantityName, "id", getPackageName ());
			priceID = getResources ().getIdentifier (feedPriceName, "id", getPackageName ());
			txtBF = (TextView) findViewById (resID);
			txtBV = (TextView) findViewById (volumeID);
			txtBP = (TextView) findViewById (priceID);
			txtBP.setText ("");
			txtBV.setText ("");
			txtBF.setText ("");
		}
	}

	/**
	 * Show MBO details on screen.
	 */
	private void populateFeedFields () {
		TextView txtBV = null;
		TextView txtBF = null;
		TextView txtBP = null;
		TextView txtSV = null;
		TextView txtSF = null;
		TextView txtSP = null;
		String feedName, feedPriceName, feedQuantityName;
		int resID, volumeID, priceID;
		// Clearing first keeps rows from a longer earlier chunk from showing beside the new one.
		clearFeedFields ();
		String feedData = AppState.mboFeed;
		// AppState.mboFeed holds the last MBO chunk, laid out as
		// "MBO-FEED*symbol;company;market;buys;sells|...". Only the text between the first "*" and
		// the first "|" is parsed. A chunk without "*" throws here, before the try below.
		String feedString[] = feedData.split ("\\*");
		feedString = feedString[1].split ("\\|");
		String feedDetails[] = feedString[0].split ("\\;");
		// These 50 null entries remain when the split below fails. The loops then skip every
		// entry, which leaves the rows blank and shows 0 totals.
		String buyOrders[] = new String[50];
		String sellOrders[] = new String[50];
		try {
			// Extract various feed fields
			final String symbolName = feedDetails[0];
			final String companyName = feedDetails[1];
			final String market = feedDetails[2];
			// Orders within each side are separated by "$".
			buyOrders = feedDetails[3].split ("\\$");
			sellOrders = feedDetails[4].split ("\\$");
		} catch (final Exception exception) {
			Utilities.logException (exception);
		}
		double totalVolume = 0.0;
		double averagePrice = 0.0;
		String[] orderFields = new String[4];
		// Populate buy orders
		for (int i = 0; i < buyOrders.length; i++) {
			feedName = "txtBF" + i;
			feedQuantityName = "txtBV" + i;
			feedPriceName = "txtBP" + i;
			resID = getResources ().getIdentifier (feedName, "id", getPackageName ());
			volumeID = getResources ().getIdentifier (feedQuantityName, "id", getPackageName ());
			priceID = getResources ().getIdentifier (feedPriceName, "id", getPackageName ());
			txtBF = (TextView) findViewById (resID);
			txtBV = (TextView) findViewById (volumeID);
			txtBP = (TextView) findViewById (priceID);
			// Parts with no comma, such as empty pieces of the split, leave their row blank.
			if ((buyOrders[i] != null) && buyOrders[i].contains (",")) {
				// Field 0 is the price, field 1 the volume, and field 2 goes into the F column.
				orderFields = buyOrders[i].split ("\\,");
				txtBP.setText (orderFields[0]);
				txtBV.setText (AppState.quantityFormat.format (Double.parseDouble (orderFields[1])));
				txtBF.setText (orderFields[2]);
				// An order needs at least four fields; with fewer, this read throws and the rest
				// of the drawing stops.
				final String blank = orderFields[3];
				// Volume and price times volume are added up for the weighted average below.
				totalVolume = totalVolume + Double.parseDouble (orderFields[1]);
				averagePrice = averagePrice + (Double.parseDouble (orderFields[0]) * Double.parseDouble (orderFields[1]));
			}
		}
		// Populate buy details
		buyVolumeText.setText (AppState.quantityFormat.format (totalVolume));
		// This is the volume-weighted average. Orders 10.5×100 and 11×300 give (1050 + 3300) / 400
		// = 10.875, shown as "10.88". With no parsed orders both sums stay 0, and "0.00" is shown.
		buyAveragePriceText.setText (String.valueOf (String.format ("%.2f", totalVolume == 0 ? 0 : averagePrice / totalVolume)));
		// Reset so the sell totals do not include the buy orders.
		totalVolume = 0.0;
		averagePrice = 0.0;
		// Populate sell orders
		for (int i = 0; i < sellOrders.length; i++) {
			feedName = "txtSF" + i;
			feedQuantityName = "txtSV" + i;
			feedPriceName = "txtSP" + i;
			resID = getResources ().getIdentifier (feedName, "id", getPackageName ());
			volumeID = getResources ().getIdentifier (feedQuantityName, "id", getPackageName ());
			priceID = getResources ().getIdentifier (feedPriceName, "id", getPackageName ());
			txtSF = (TextView) findViewById (resID);
			txtSV = (TextView) findViewById (volumeID);
			txtSP = (TextView) findViewById (priceID);
			if ((sellOrders[i] != null) && sellOrders[i].contains (",")) {
				orderFields = sellOrders[i].split ("\\,");
				txtSP.setText (orderFields[0]);
				txtSV.setText (AppState.quantityFormat.format (Double.parseDouble (orderFields[1])));
				txtSF.setText (orderFields[2]);
				final String blank = orderFields[3];
				totalVolume = totalVolume + Double.parseDouble (orderFields[1]);
				averagePrice = averagePrice + (Double.parseDouble (orderFields[0]) * Double.parseDouble (orderFields[1]));
			}
		}
		// Populate sell details
		sellVolumeText.setText (AppState.quantityFormat.format (totalVolume));
		// Same weighted average as the buy side, with "0.00" shown when the sell volume is zero.
		sellAveragePriceText.setText (String.valueOf (String.format ("%.2f", totalVolume == 0 ? 0 : averagePrice / totalVolume)));
		// Update last refresh time
		final String currentDateTimeString = DateFormat.getDateTimeInstance ().format (new Date ());
		lastUpdateText.setText (currentDateTimeString);
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop () {
		super.onStop ();
		// Only the spinner is closed here; polling stops earlier, in onPause.
		dismissProgress ();
	}

	/**
	 * Dismiss progress dialog
	 */
	private void dismissProgress () {
		if (progressDialog != null) {
			if (progressDialog.isShowing ()) {
				progressDialog.dismiss ();
			}
			// Clearing the reference makes a second call a no-op and lets showProgress start
			// fresh.
			progressDialog = null;
		}
	}

	/**
	 * Show progress dialog
	 */
	private void showProgress () {
		// A new dialog is made on each call.
		progressDialog = new ProgressDialog (this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setMessage ("Please wait ...");
		// Not cancelable, so it stays on screen until dismissProgress runs.
		progressDialog.setCancelable (false);
		progressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
		progressDialog.show ();
	}

	/**
	 * Load all Scrips and Indices model list for search.
	 */
	private void loadSuggestions () {
		// Filled only while empty, so later changes to AppState.scripKeys or contractKeys do not
		// reach the adapter. If both are empty, the next resume tries again.
		if (scripSuggestions.isEmpty ()) {
			scripSuggestions.addAll (AppState.scripKeys);
			scripSuggestions.addAll (AppState.contractKeys);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String> (MboActivity.this, R.layout.my_auto_search_list_item, new ArrayList<String> (scripSuggestions));
			scripInput.setAdapter (adapter);
		}
	}

	/**
	 * Hide on screen keyboard
	 */
	public void hideKeyboard () {
		// Check if no view has focus:
		final View view = MboActivity.this.getCurrentFocus ();
		// With no focused view there is no window token to hide the keyboard from.
		if (view != null) {
			final InputMethodManager inputManager = (InputMethodManager) MboActivity.this.getSystemService (INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow (MboActivity.this.getCurrentFocus ().getWindowToken (), 0);
		}
	}

	@Override
	public void onLogout () {
		Utilities.logDebug ("MBO Activity Logout");
		// finish() leads to onPause, which stops the polling.
		startActivity (new Intent (MboActivity.this, LoginActivity.class));
		MboActivity.this.finish ();
	}

	/**
	 * Request server for MBO of given scrip
	 */
	public void subscribeFeed () {
		// Subscribes the scrip now on screen; the reply goes to SubscribeResultProcess.
		final ServerRequestTask serverRequestTask = new ServerRequestTask (getApplicationContext (), new SubscribeResultProcess ());
		try {
			// The current time is sent as "abc", so each request URL differs.
			final Date actionTime = Calendar.getInstance ().getTime ();
			final String keyString = scripInput.getText ().toString () + ":" + marketInput.getText ().toString () + ";";
			// Before encoding, action reads like "MBO-FEED|SYM:MKT;".
			final String action = URLEncoder.encode ("MBO-FEED|" + keyString, "UTF-8");
			final String abc = URLEncoder.encode (actionTime.toString (), "UTF-8");
			final String sessionId = URLEncoder.encode (AppState.sessionId, "UTF-8");
			final String fromActivity = URLEncoder.encode ("MboActivitySubscribe", "UTF-8");
			final String type = "Subscribe";
			// userid and usercode go into the URL without encoding, unlike the other values.
			final String subURL = AppConfig.serverUrl + "feed?" + "FromActivity=" + fromActivity + "&" + "SESSION_ID=" + sessionId + "&" + "userid=" + AppState.userId + "&" + "usercode=" + AppState.userCode + "&" + "Type=" + type + "&" + "Action=" + action + "&" + "abc=" + abc;
			serverRequestTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, subURL);
		} catch (final Exception exception) {
			Utilities.logException (exception);
		}
	}

	private class SubscribeResultProcess implements ResultCallback {
		public SubscribeResultProcess () {
		}

		@Override
		public String onResult (final String result) {
			// Check if there not any error
			if (result.equalsIgnoreCase ("NoInterNet") || result.equalsIgnoreCase ("ClientProtocolException") || result.equalsIgnoreCase ("IOException") || result.equalsIgnoreCase ("Exception") || result.equalsIgnoreCase ("ENDUP")) {
				// After an error only the spinner closes; polling waits for the next pick or
				// resume.
				Utilities.logDebug ("SubscribeResultProcess in Mbo Activity Some Exception");
				dismissProgress ();
			} else if (result.equalsIgnoreCase ("logout")) {
				Utilities.logDebug ("SubscribeResultProcess in Top Mover Watch Activity logout");
				onLogout ();
			} else {
				// Polling starts only after a successful subscribe, with the first poll waiting
				// mboStartDelay. Errors close the spinner and leave the schedule untouched, and
				// logout schedules nothing.
				if (isActive) {
					handler.removeCallbacks (refreshRunnable);
					handler.postDelayed (refreshRunnable, AppConfig.mboStartDelay);
				}
			}
			return null;
		}
	}

	private class MboCallResultProcess implements ResultCallback {
		public MboCallResultProcess () {
		}

		@Override
		public String onResult (final String result) {
			// Every poll reply closes the spinner, so the spinner from a pick ends at the first
			// reply.
			try {
				// Dismiss progress
				dismissProgress ();
				// Check if there not any error
				if (result.equalsIgnoreCase ("NoInterNet") || result.equalsIgnoreCase ("ClientProtocolException") || result.equalsIgnoreCase ("IOException") || result.equalsIgnoreCase ("Exception") || result.equalsIgnoreCase ("ENDUP")) {
					// Transport errors keep the loop alive by scheduling the next poll at
					// mboInterval.
					Utilities.logDebug ("MboCallResultProcess in Mbo Activity Some Error");
					// Start refresh handler again
					if (isActive) {
						handler.removeCallbacks (refreshRunnable);
						handler.postDelayed (refreshRunnable, AppConfig.mboInterval);
					}
				} else if (result.equalsIgnoreCase ("logout")) {
					Utilities.logDebug ("MboCallResultProcess in Mbo Activity logout");
					// No poll is scheduled after logout.
					onLogout ();
				} else {
					// Handle received feed
					handleFeed (result);
				}
			} catch (final Exception exception) {
				// An exception thrown from handleFeed skips the re-arm at its end, so it is done
				// here.
				Utilities.logException (exception);
				if (isActive) {
					handler.removeCallbacks (refreshRunnable);
					handler.postDelayed (refreshRunnable, AppConfig.mboInterval);
				}
			}
			return null;
		}
	}

	/**
	 * Request single feed of given scrip
	 */
	public void subscribeSingleFeed () {
		// Fetches the lower lock and upper cap; the reply goes to SingleFeedResultProcess.
		final ServerRequestTask serverRequestTask = new ServerRequestTask (getApplicationContext (), new SingleFeedResultProcess ());
		try {
			final Date actionTime = Calendar.getInstance ().getTime ();
			// Ends in "|" where subscribeFeed uses ";"; "ABC" on "REG" gives "ABC:REG|".
			final String keyString = scripInput.getText ().toString () + ":" + marketInput.getText ().toString () + "|";
			final String symbolList = URLEncoder.encode (keyString, "UTF-8");
			final String abc = URLEncoder.encode (actionTime.toString (), "UTF-8");
			final String sessionId = URLEncoder.encode (AppState.sessionId, "UTF-8");
			final String fromActivity = URLEncoder.encode ("MboActivitySubscribe", "UTF-8");
			final String subURL = AppConfig.serverUrl + "singlefeed?" + "FromActivity=" + fromActivity + "&" + "SESSION_ID=" + sessionId + "&" + "symbollist=" + symbolList + "&" + "abc=" + abc;
			serverRequestTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, subURL);
		} catch (final Exception exception) {
			Utilities.logException (exception);
		}
	}

	/**
	 * Class to handle single feed result
	 */
	private class SingleFeedResultProcess implements ResultCallback {
		public SingleFeedResultProcess () {
		}

		@Override
		public String onResult (final String result) {
			// Check if there not any error
			if (result.equalsIgnoreCase ("NoInterNet") || result.equalsIgnoreCase ("ClientProtocolException") || result.equalsIgnoreCase ("IOException") || result.equalsIgnoreCase ("Exception") || result.equalsIgnoreCase ("ENDUP")) {
				Utilities.logDebug ("SingleFeedResultProcess in Mbo Activity Some Exception");
			} else if (result.equalsIgnoreCase ("logout")) {
				Utilities.logDebug ("SingleFeedResultProcess in Top Mover Watch Activity logout");
				onLogout ();
			} else {
				try {
					// The reply must hold both "feedString" and "capObject" keys. capObject is
					// itself a JSON string and is parsed again. A missing key is logged and leaves
					// the limit fields as they were.
					final JSONObject json = new JSONObject (result);
					final String feedString = json.getString ("feedString");
					final String capString = json.getString ("capObject");
					final JSONObject capJSONObject = new JSONObject (capString);
					// clear lowerlock and uppercap
					if ((capJSONObject.length () == 0) || capJSONObject.toString ().equalsIgnoreCase ("{}")) {
						lowerLockText.setText ("0");
						upperCapText.setText ("0");
					} else if (!AppConfig.allowPmex || !AppState.contractNames.contains (scripInput.getText ().toString ())) {
						lowerLockText.setText (capJSONObject.getString ("lowerLocked"));
						upperCapText.setText (capJSONObject.getString ("upperCapped"));
					} else {
						lowerLockText.setText ("");
						upperCapText.setText ("");
					}
				} catch (final Exception exception) {
					Utilities.logException (exception);
				}
			}
			return null;
		}
	}

	public void showSoftKeyboard (final View view) {
		final InputMethodManager imm = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
		// Focus is requested first so the keyboard attaches to this view.
		view.requestFocus ();
		imm.showSoftInput (view, 0);
	}

	/**
	 * Runnable for sending repetitive receive request to server
	 */
	private class ReceiveRunnable implements Runnable {
		/**
		 * Send a receive request to server
		 */
		@Override
		public void run () {
			// run() executes on the thread that owns handler, so this renames that thread.
			Thread.currentThread ().setName ("Mbo Runnable");
			Utilities.logDebug ("Mbo MboRunnable");
			try {
				// Perform a receive request
				final ServerRequestTask task = new ServerRequestTask (getApplicationContext (), new MboCallResultProcess ());
				final String sessionId = URLEncoder.encode (AppState.sessionId, "UTF-8");
				String action = "";
				// Action is empty and Type is Recieve, so the URL names no scrip. handleFeed
				// checks the reply against the inputs on screen.
				final String subURL = AppConfig.serverUrl + "feed?" + "FromActivity=MboActivity&" + "SESSION_ID=" + sessionId + "&" + "userid=" + AppState.userId + "&" + "usercode=" + AppState.userCode + "&" + "Type=" + "Recieve" + "&" + "Action=" + action + "&" + "abc=" + URLEncoder.encode (Calendar.getInstance ().getTime ().toString (), "UTF-8");
				task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, subURL);
			} catch (final Exception exception) {
				Utilities.logException (exception);
			}
		}
	}

	@Override
	protected void onPause () {
		super.onPause ();
		// Clearing isActive keeps a reply still in flight from scheduling another poll. Such a
		// reply can still redraw the rows.
		isActive = false;
		handler.removeCallbacks (refreshRunnable);
	}

	@Override
	protected void onResume () {
		super.onResume ();
		// Registers this screen as the current context in AppState.
		AppState.appContext = this;
		isActive = true;
		// Load contracts if not already loaded
		loadSuggestions ();
		// if scrip key is not empty then start handler
		if (scripInput.getText ().toString ().length () > 0) {
			// Restart handler
			handler.removeCallbacks (refreshRunnable);
			handler.postDelayed (refreshRunnable, AppConfig.mboStartDelay);
		}
	}

	/**
	 * @see com.rensatra.tick.Util.ReLoginListener#onReLoginResult(java.lang.String)
	 */
	@Override
	public void onReLoginResult (final String result) {
		Utilities.logDebug ("Re-Login Result: " + result);
		dismissProgress ();
		// The result goes through showErrorDialog's mapping, where "success" shows a
		// session-established message.
		showErrorDialog (result);
	}
}
