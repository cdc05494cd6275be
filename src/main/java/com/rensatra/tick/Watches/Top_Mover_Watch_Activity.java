/*
 * Shows a list of top-moving scrips for the category named by the "moverName" intent extra, keeps
 * their prices updated from a polled market feed, and lets a row tap add that scrip to the shared
 * profile set. On each start, LoadTopMoversTask requests the list. MoversSymbolResultProcessor
 * parses the reply into Quote objects in quotes, appends their keys to symbols, subscribes the
 * feed to those keys and binds TopMoverAdapter. While the activity is resumed,
 * WatchRefreshRunnable polls the feed, and WatchFeedResultProcessor updates quotes and posts the
 * next poll, so polling needs onResume to start it. The adapter shares the symbols list, draws
 * each row from quotes, and colours it by the PriceTrend worked out against the previous quote.
 */
package com.rensatra.tick.Watches;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.model.Quote;
import com.rensatra.tick.model.Scrip;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.PriceTrend;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Top_Mover_Watch_Activity extends Activity {

	/**
	 * True only between onResume and onPause; the feed callback checks it before posting the next
	 * poll, so polling stops once the screen is paused.
	 */
	private boolean resumed;

	/**
	 * One shared instance, so that handler.removeCallbacks in onPause can find and cancel the
	 * pending poll.
	 */
	WatchRefreshRunnable refreshRunnable = new WatchRefreshRunnable();

	Toast toast;
	ProgressDialog progressDialog;
	ListView listView;

	/**
	 * Shared holder field, reassigned on every getView call; it is valid only inside that call.
	 */
	ViewHolder viewHolder;

	private Handler handler = new Handler();

	/**
	 * Ordered quote keys shown by the list; the adapter holds this same list object. toString ends
	 * every key with ";", so keys K1 and K2 give "K1;K2;", which is the form the subscribe request
	 * sends.
	 */
	public ArrayList<String> symbols = new ArrayList<String>(){
        public String toString() {
        StringBuffer result = new StringBuffer();

            for (int i = 0; i < size(); i++) {
                result.append(get(i));
                result.append(";");
            }
            return result.toString();
        }};
	/**
	 * Latest Quote per key; the entry already stored is read to set the new quote's trend before
	 * it is replaced.
	 */
	Map<String, Quote> quotes = new HashMap<String, Quote>();

	TopMoverAdapter adapter;

	/**
	 * Holds the last subscribe reply that is not one of the status words.
	 */
	String subscribeResponse;

	/**
	 * Called by all three result processors on a "logout" reply. The NEW_TASK and CLEAR_TASK flags
	 * start LoginActivity in a fresh task, and finish() closes this screen.
	 */
	private void redirectToLogin() {
		if (toast != null) {
			toast.show();
		}
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Handles the subscribe reply. The status words are matched case-insensitively and only
	 * logged, "logout" sends the user to login, and any other text is kept in subscribeResponse.
	 */
	private class SubscribeResultProcessor implements ResultCallback {
		@Override
		public String onResult(String result) {
			String message = "";
			if (result.equalsIgnoreCase("NoInterNet")) {
				message = "SubscribeResultProcess in Top Mover Watch Activity " + "NoInterNet";
				Utilities.logDebug(message);
			} else if (result.equalsIgnoreCase("ClientProtocolException")) {
				message = "SubscribeResultProcess in Top Mover Watch Activity "
						+ "ClientProtocolException";
				Utilities.logDebug(message);
			} else if (result.equalsIgnoreCase("IOException")) {
				message = "SubscribeResultProcess in Top Mover Watch Activity " + "IOException";
				Utilities.logDebug(message);
			} else if (result.equalsIgnoreCase("Exception")) {
				message = "SubscribeResultProcess in Top Mover Watch Activity " + "Exception";
				Utilities.logDebug(message);
			} else if (result.equalsIgnoreCase("ENDUP")) {
				message = "SubscribeResultProcess in Top Mover Watch Activity " + "ENDUP";
				Utilities.logDebug(message);
			} else if (result.equalsIgnoreCase("logout")) {
				Utilities.logDebug("SubscribeResultProcess in Top Mover Watch Activity logout");

				redirectToLogin();
			} else {
				subscribeResponse = result;
			}

			return null;
		}
	}

	/**
	 * Registers the current symbols with the feed (Type=Subscribe). The abc parameter carries the
	 * current time as text, and the request runs on the shared thread pool rather than the serial
	 * AsyncTask queue.
	 */
	public void subscribeToFeed() {
		ServerRequestTask task = new ServerRequestTask(getApplicationContext(),
				new SubscribeResultProcessor());

		try {

			Calendar cal = Calendar.getInstance(); // creates calendar
			Date date = cal.getTime(); // returns the current date

			// For keys K1 and K2 the action is "MKT-FEED|K1;K2;" before URL encoding.
			String action = URLEncoder.encode("MKT-FEED|" + symbols.toString(), "UTF-8");
			String abc = URLEncoder.encode(date.toString(), "UTF-8");
			String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
			String fromActivity = "TopMoverWatchSubscribe";
			fromActivity = URLEncoder.encode(fromActivity, "UTF-8");

			String URL = AppConfig.serverUrl + "feed" + "?" + "FromActivity=" + fromActivity
					+ "&SESSION_ID=" + sessionId + "&userid=" + AppState.userId + "&usercode=" + AppState.userCode
					+ "&Type=Subscribe" + "&Action=" + action + "&abc=" + abc;
			// An encoding failure above skips the request; it is only logged below.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
		}

		catch (Exception e) {

			Utilities.logException(e);

		}
	}

	/**
	 * Called from a row tap. It reads the scrip code from the tapped row's txtScrip view, finds
	 * its contract type, and adds a new Scrip to AppState.uniqueScrips unless it is already
	 * stored. Each outcome, including a failure, shows a short centred custom toast.
	 */
	public void addingItemToProfile(View v) {
		// The limit of 50 is counted on watchList, but a new scrip is added only to
		// uniqueScrips, so additions made here do not count toward it.
		if(AppState.watchList.size() < 50 ) {
			try {
				AutoResizeTextView txtScrip = (AutoResizeTextView) v.findViewById(R.id.txtScrip);
				// Trimmed so that surrounding spaces in the row text do not affect the duplicate
				// check.
				String name = txtScrip.getText().toString().trim();
				String contract = Utilities.getContractType(name);
				Scrip scripObj = new Scrip(name, contract);

				Utilities.logDebug("Market = " + contract);

				Toast e;

				// A scrip counts as a duplicate if either store already has it. watchList
				// holds "name:contract" strings.
				if (!AppState.watchList.contains(name + ":" + contract) && !AppState.uniqueScrips.contains(scripObj)) {

					AppState.uniqueScrips.add(scripObj);
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast_warning,
							(ViewGroup) findViewById(R.id.toast_layout_root));

					TextView txtToastText = (TextView) layout.findViewById(R.id.toastText);
					name = name + " added to your Profile!";
					txtToastText.setText(name);

					e = new Toast(this);
					e.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					e.setDuration(Toast.LENGTH_SHORT);
					e.setView(layout);
				} else {

					LayoutInflater inflater = this.getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast_warning,
							(ViewGroup) this.findViewById(R.id.toast_layout_root));

					TextView txtToastText = (TextView) layout.findViewById(R.id.toastText);
					name = name + " already exists in Profile!";

					txtToastText.setText(name);

					e = new Toast(this);
					e.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					e.setDuration(Toast.LENGTH_SHORT);
					e.setView(layout);
				}
				// Both branches above assign e, so exactly one toast is shown.
				e.show();
			} catch (Exception ex) {
				// Reached when, for example, the row has no txtScrip view and findViewById returns
				// null.
				Utilities.logException(ex);
				LayoutInflater inflater = this.getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast_warning,
						(ViewGroup) this.findViewById(R.id.toast_layout_root));

				TextView txtToastText = (TextView) layout.findViewById(R.id.toastText);

				txtToastText.setText("Unable to add scrip to the profile!");

				Toast e = new Toast(this);
				e.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				e.setDuration(Toast.LENGTH_SHORT);
				e.setView(layout);
				e.show();
			}
		}
		else{

			LayoutInflater inflater = this.getLayoutInflater();
			View layout = inflater.inflate(R.layout.toast_warning,
					(ViewGroup) this.findViewById(R.id.toast_layout_root));

			TextView txtToastText = (TextView) layout.findViewById(R.id.toastText);

			txtToastText.setText("You can't add more than 50 scrips!");

			Toast e = new Toast(this);
			e.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			e.setDuration(Toast.LENGTH_SHORT);
			e.setView(layout);
			e.show();
		}

	}

	/**
	 * The on-screen back button is the exit, because onBackPressed does nothing here.
	 */
	public void bnBtnBackClick(View v) {
		this.finish();
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen.
	}

	/**
	 * Clears symbols so the list is rebuilt from the new reply. quotes is not cleared, so the
	 * reloaded rows still get trends against their earlier prices.
	 */
	public void onBtnRefreshClick(View v) {

		try {
			symbols.clear();
			LoadTopMoversTask loadTopMoversTask = new LoadTopMoversTask();
			loadTopMoversTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
			Utilities.logException(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_mover_watch);
		// The adapter is built over symbols but not attached here; MoversSymbolResultProcessor
		// attaches it once the first rows arrive.
		listView = (ListView) findViewById(android.R.id.list);

		adapter = new TopMoverAdapter(this, symbols);
		Intent intent = getIntent();
		String selectedItem = intent.getStringExtra("moverName");
		TextView subTitle = (TextView) findViewById(R.id.watchesSubTitle);
		// The same extra is sent as the request's type in LoadTopMoversTask.
		subTitle.setText(selectedItem);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.top__mover__watch_, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both this path and the super call lead to the empty onBackPressed, so the Back key has
		// no effect on this screen.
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

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		// Cancels any poll that is waiting. A request already in flight can still answer, but its
		// callback sees resumed false and does not post again.
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity as the app-wide current context.
		AppState.appContext = Top_Mover_Watch_Activity.this;
		resumed = true;
		// Starts the poll chain after feedDelay; the feed callback keeps it going after that.
		handler.postDelayed(refreshRunnable, AppConfig.feedDelay);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to the screen reloads the list. symbols is not cleared
		// here, so keys are appended, and the contains check in the parser drops repeats.
		LoadTopMoversTask loadTopMoversTask = new LoadTopMoversTask();
		loadTopMoversTask.execute();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				addingItemToProfile(view);
			}
		});

	}

	/**
	 * doInBackground only builds the URL and hands it to a ServerRequestTask on the thread pool,
	 * so it returns before the server answers. The progress dialog therefore closes when the
	 * request is sent, not when the data arrives.
	 */
	private class LoadTopMoversTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("Loading Top Movers");

			Intent intent = getIntent();
			String selectedItem = intent.getStringExtra("moverName");

			ServerRequestTask task = new ServerRequestTask(getApplicationContext(),
					new MoversSymbolResultProcessor());

			try {

				Calendar cal = Calendar.getInstance(); // creates calendar
				Date date = cal.getTime(); // returns the current date

				String abc = URLEncoder.encode(date.toString(), "UTF-8");
				String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String fromActivity = "TopMoverWatchTopMoversServlet";
				fromActivity = URLEncoder.encode(fromActivity, "UTF-8");

				String db = "?";

				// count=10 asks for ten rows, and the type is moverName with spaces removed, so
				// "Most Active" becomes "MostActive". A missing extra makes selectedItem null; the
				// exception is caught below and no request is sent.
				db = db + "FromActivity=" + fromActivity + "&SESSION_ID=" + sessionId + "&identifier=TopMoversForm&count=10&type=" + selectedItem.replaceAll(" ", "") + "&date=" + abc;

				String URL = AppConfig.serverUrl + "TopMoversServlet" + db;

				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
			}

			catch (Exception e) {

				Utilities.logException(e);

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Utilities.logDebug("onPostExecute = " + symbols.size());
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) {
				progressDialog = null;
			}
			// Not cancelable, so the screen cannot be dismissed while the load is starting;
			// onPostExecute closes the dialog.
			progressDialog = new ProgressDialog(Top_Mover_Watch_Activity.this,
					ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");

			progressDialog.show();

		}

	}

	/**
	 * Parses the top-movers reply. Records are split on "|" and fields on ";": code, last price,
	 * low, volume, trade value, with commas removed. For example,
	 * "ABC;1,234.50;1,200.00;15,000;18,517,500" gives price 1234.5, low 1200.0, volume 15000 and
	 * value 18517500. A malformed record throws to the outer catch, which skips the remaining
	 * records, the subscribe and the rebind.
	 */
	private class MoversSymbolResultProcessor implements ResultCallback {
		@SuppressWarnings("null")
		@Override
		public String onResult(String result) {

			try {
				if (result.equalsIgnoreCase("NoInterNet")) {

					String message = "MoversSymbolResultProcess in Top Mover Watch "
							+ "Activity NoInterNet";
					Utilities.logDebug(message);
				} else if (result.equalsIgnoreCase("ClientProtocolException")) {
					String message = "MoversSymbolResultProcess in Top Mover Watch "
							+ "Activity ClientProtocolException";
					Utilities.logDebug(message);
				} else if (result.equalsIgnoreCase("IOException")) {

					String message = "MoversSymbolResultProcess in Top Mover Watch " + "Activity IOException";
					Utilities.logDebug(message);
				} else if (result.equalsIgnoreCase("Exception")) {
					String message = "MoversSymbolResultProcess in Top Mover Watch " + "Activity Exception";
					Utilities.logDebug(message);
				} else if (result.equalsIgnoreCase("ENDUP")) {
					String message = "MoversSymbolResultProcess in Top Mover Watch " + "Activity ENDUP";
					Utilities.logDebug(message);
				} else if (result.equalsIgnoreCase("logout")) {
					Utilities.logDebug("MoversSymbolResultProcess in Top Mover Watch Activity logout");

					redirectToLogin();
				} else if (result.trim().length() > 0) {
					String[] array = result.split("\\|");

					if (array.length > 0) {
						for (int i = 0; i < array.length; i++) {
							// Limit -1 keeps trailing empty fields, so field positions stay
							// aligned; an empty numeric field still fails to parse.
							String[] scrip = array[i].split("\\;", -1);

							Quote quote = new Quote();

							quote.setScrip(scrip[0]);

							double ltp = Double.parseDouble(scrip[1].replace(",", ""));
							quote.setLastTradePrice(ltp);

							double low = Double.parseDouble(scrip[2].replace(",", ""));
							quote.setLow(low);

							long volume = Long.parseLong(scrip[3].replace(",", ""));
							quote.setVolume(volume);

							Long value = Long.parseLong(scrip[4].replace(",", ""));
							quote.setTradeValue(value);

							String contractType = Utilities.getContractType(quote.getScrip());
							quote.setMarket(contractType);

							// The scrip:market key looks up the display name in AppState.scripMap;
							// scrips not found are labelled "Invalid Scrip".
							String key = quote.getScrip() + ":" + quote.getMarket();

							if (AppState.scripMap.get(key) != null) {
								quote.setName(AppState.scripMap.get(key).getSymbolName());
							} else {
								quote.setName("Invalid Scrip");
							}

							// The list and the quotes map both use this key, and the adapter looks
							// rows up by it.
							String thisKey = quote.getKey();

							// Trend comes from comparing last prices: a previous 10.0 and a new
							// 10.5 give HIGH, 10.5 then 10.0 gives LOW, and a first sighting stays
							// UNCHANGED.
							PriceTrend trend = PriceTrend.UNCHANGED;
							Quote prevQuote;

							if (quotes.get(thisKey) != null) {
								prevQuote = quotes.get(thisKey);
								if (prevQuote.getLastTradePrice() < quote.getLastTradePrice()) {
									trend = PriceTrend.HIGH;
									quote.trend = trend;
								} else if (prevQuote.getLastTradePrice() > quote.getLastTradePrice()) {
									trend = PriceTrend.LOW;
									quote.trend = trend;
								} else if (prevQuote.getLastTradePrice() == quote.getLastTradePrice()) {
									trend = PriceTrend.UNCHANGED;
									quote.trend = trend;
								}
							} else {
								quote.trend = trend;
							}

							// The contains check keeps each key once, even across repeated loads.
							if (!symbols.contains(thisKey))
								symbols.add(thisKey);

							quotes.put(thisKey, quote);
						}
					}

					// Subscribes first and then rebinds. Setting the adapter again resets the
					// scroll position, so the first visible row and its pixel offset are saved
					// before and restored after.
					if (symbols.size() > 0) {
						subscribeToFeed();

						adapter.notifyDataSetChanged();
						int index = listView.getFirstVisiblePosition();
						View v = listView.getChildAt(0);
						int top = (v == null) ? 0 : v.getTop();
						listView.setAdapter(adapter);
						listView.setSelectionFromTop(index, top);
					}
				}
			} catch (Exception ex) {
				Utilities.logException(ex);
			}

			Utilities.logDebug("before onPostExecute = " + symbols.size());

			return null;
		}
	}

	/**
	 * Parses a feed reply that contains "MKT-FEED". It is split on "%", then the first part on
	 * "*"; the text after the first "*" holds records split on "||" with fields split on ";". Each
	 * numeric field is parsed in its own try, so one bad number leaves only that field unset. Only
	 * quotes is updated and symbols is not, so feed entries appear only for keys already listed.
	 */
	private class WatchFeedResultProcessor implements ResultCallback {
		@Override
		public String onResult(String result) {

			try {
				// Error replies still post the next poll, so one failed request does not end
				// polling.
				if (result.equalsIgnoreCase("NoInterNet")
						|| result.equalsIgnoreCase("ClientProtocolException")
						|| result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception")
						|| result.equalsIgnoreCase("ENDUP")) {

					Utilities.logDebug("WatchResultProcess in Top Mover Watch Activity Some Error");
					if (resumed)
						handler.postDelayed(refreshRunnable, AppConfig.feedInterval);

				} else if (result.equalsIgnoreCase("logout")) {
					Utilities.logDebug("WatchResultProcess in Top Mover Watch Activity logout");

					redirectToLogin();
				} else if (result.length() > 0 && result.contains("MKT-FEED")) {

					String[] marketFeedArray = result.split("\\%");

					if (marketFeedArray.length > 0) {

						String[] scrips = marketFeedArray[0].split("\\*");
						// A reply with no "*" part throws here, and the outer catch posts the next
						// poll.
						String[] data = scrips[1].split("\\|\\|");

						for (int i = 0; i < data.length; i++) {
							// Fields 0 to 19 are read. A record with fewer fields throws out of
							// the loop, which drops the remaining records; the catch reposts.
							String[] scrip = data[i].split(";");
							Quote quote = new Quote();

							Quote q1 = new Quote();
							String scripName = "";
							// The market comes straight from field 1, whereas the movers parser
							// derives it with getContractType.
							String key = scrip[0] + ":" + scrip[1];

							// When the key is not in scripMap, the name is left unset.
							if (AppState.scripMap.get(key) != null) {
								scripName = AppState.scripMap.get(key).getSymbolName();

								quote.setName(scripName);
							}

							quote.setScrip(scrip[0]);

							quote.setMarket(scrip[1]);

							try {
								quote.setTradeTime(Long.parseLong(scrip[2]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
							try {
								quote.setLastTradePrice(Double.parseDouble(scrip[3]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
							try {
								quote.setOpen(Double.parseDouble(scrip[4]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
							try {
								quote.setVolume(Long.parseLong(scrip[5]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
							quote.setCompanyName(scrip[6]);
							quote.setExchange(scrip[7]);
							try {
								quote.setHigh(Double.parseDouble(scrip[8]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
							quote.setStatus(scrip[9]);
							try {
								quote.setLow(Double.parseDouble(scrip[10]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
							quote.setType(scrip[11]);
							try {
								quote.setBuyPrice(Double.parseDouble(scrip[12]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
							try {
								quote.setSellPrice(Double.parseDouble(scrip[13]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
							try {
								quote.setClose(Double.parseDouble(scrip[14]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
							try {
								quote.setBuyVolume(Long.parseLong(scrip[15]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
							try {
								quote.setSellVolume(Long.parseLong(scrip[16]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
							try {
								quote.setTradeCount(Long.parseLong(scrip[17]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
							try {
								quote.setChange(Double.parseDouble(scrip[18]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
							try {
								quote.setChangePercent(Double.parseDouble(scrip[19]));
							} catch (Exception ex) {
								Utilities.logException(ex);
							}

							String thisKey = quote.getKey();

							PriceTrend trend;
							Quote prevQuote;

							// Same trend rule as the movers parser: a higher price gives HIGH, a
							// lower one LOW, an equal one or a first sighting UNCHANGED.
							if (quotes.get(thisKey) != null) {
								prevQuote = quotes.get(thisKey);
								if (prevQuote.getLastTradePrice() < quote.getLastTradePrice()) {
									trend = PriceTrend.HIGH;
									quote.trend = trend;
								} else if (prevQuote.getLastTradePrice() > quote.getLastTradePrice()) {
									trend = PriceTrend.LOW;
									quote.trend = trend;
								} else if (prevQuote.getLastTradePrice() == quote.getLastTradePrice()) {
									trend = PriceTrend.UNCHANGED;
									quote.trend = trend;
								}
							} else {
								trend = PriceTrend.UNCHANGED;
								quote.trend = trend;

							}

							quotes.put(thisKey, quote);
						}
					}

					// Reposting from this callback is what keeps polling alive: each feed response
					// schedules the next request, and only while resumed. The logout branch skips
					// the repost, so polling then stops until the next onResume; the catch below
					// reposts.
					if(resumed)
						handler.postDelayed(refreshRunnable, AppConfig.feedInterval);
				} else if (resumed) {
					handler.postDelayed(refreshRunnable, AppConfig.feedInterval);
				}
			} catch (Exception e) {
				Utilities.logException(e);
				if (resumed)
					handler.postDelayed(refreshRunnable, AppConfig.feedInterval);
			}

			return null;
		}
	}

	/**
	 * Sends one feed request (Type=Recieve, empty Action) and redraws the list. The redraw uses
	 * the quotes already stored, so the screen shows the answer to the previous poll; this
	 * request's answer is stored by WatchFeedResultProcessor, which also posts the next run.
	 */
	private class WatchRefreshRunnable implements Runnable {
		@Override
		public void run() {

			ServerRequestTask task = new ServerRequestTask(getApplicationContext(),
					new WatchFeedResultProcessor());

			try {

				Calendar cal = Calendar.getInstance(); // creates calendar
				Date date = cal.getTime(); // returns the current date

				String abc = URLEncoder.encode(date.toString(), "UTF-8");
				String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String fromActivity = "TopMoverWatchMarketFeed";
				fromActivity = URLEncoder.encode(fromActivity, "UTF-8");

				String URL = AppConfig.serverUrl + "feed" + "?" + "FromActivity=" + fromActivity
						+ "&SESSION_ID=" + sessionId + "&userid=" + AppState.userId + "&usercode=" + AppState.userCode
						+ "&Type=Recieve&Action=&abc=" + abc;

				Utilities.logDebug("Top Movers Watch Activity WatchRunnable");

				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
			}

			catch (Exception e) {

				Utilities.logException(e);

			}

			// The handler was created on the main thread, so run() is already on the UI thread and
			// this block runs straight away. It rebinds the list with the same scroll-preserving
			// steps as the movers parser.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (symbols.size() > 0) {
						adapter.notifyDataSetChanged();
						int index = listView.getFirstVisiblePosition();
						View v = listView.getChildAt(0);
						int top = (v == null) ? 0 : v.getTop();
						listView.setAdapter(adapter);
						listView.setSelectionFromTop(index, top);
					}

					Utilities.logDebug("Top Movers Watch timer is called!");
				}
			});
		}
	}

	/**
	 * items is the activity's symbols list itself, so getCount follows every change to symbols;
	 * each row reads its Quote from quotes by key.
	 */
	private class TopMoverAdapter extends BaseAdapter {
		Context context;

		ArrayList<String> items = new ArrayList<String>();

		LayoutInflater inflater = null;

		public TopMoverAdapter(Context context, ArrayList<String> items) {
			super();
			this.context = context;
			this.items = items;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they do not stay with a scrip when the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;

			// New rows are inflated and their subviews cached in a tag; recycled rows reuse that
			// tag.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.top_mover_cell, null);

				viewHolder = new ViewHolder();
				viewHolder.scripView = (AutoResizeTextView) vi.findViewById(R.id.txtScrip);
				viewHolder.volumeView = (TextView) vi.findViewById(R.id.txtVolume);
				viewHolder.nameView = (AutoResizeTextView) vi.findViewById(R.id.watchScripName);
				viewHolder.priceView = (AutoResizeTextView) vi.findViewById(R.id.txtLastTradePrice);
				viewHolder.changeView = (AutoResizeTextView) vi.findViewById(R.id.txtChange);

				viewHolder.marketChangeLayout = (RelativeLayout) vi.findViewById(R.id.layout_market_change);
				vi.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// A key with no stored quote leads to the blank-row branch below.
			Quote quote = quotes.get(items.get(position));

			double marketChange = 0;
			String percent = "0.00", volumeNew = "0.00";

			DecimalFormat df = new DecimalFormat("##0.00");

			if (quote != null) {
				viewHolder.scripView.setText(quote.getScrip());

				viewHolder.nameView.setText(quote.getName());

				if (AppState.indexMap.get("ALLSHR") != null) {
					if (!AppState.indexMap.get("ALLSHR").getVolume().equals("")) {
						// The volume in millions, rounded to two decimals, is taken as a percentage
						// of the ALLSHR total with its "m" removed. For example, 2,500,000 becomes
						// 2.5, and against "250m" that gives 1%.
						marketChange = Double.parseDouble(String.valueOf(Utilities.roundTo(quote.getVolume() / 1000000.0, 2)))
								/ Double.parseDouble(AppState.indexMap.get("ALLSHR").getVolume().replace("m",""))
								* 100;
					}
				}


				// Volumes of more than five digits (100000 and up) are shown in millions with
				// their market share. For example, 2,500,000 against an ALLSHR volume of "250m"
				// shows "2.50m  (1.00%)". With no ALLSHR entry, marketChange stays 0 and the text
				// shows "(0.00%)". Smaller volumes are grouped, so 45000 shows "45,000".
				if(String.valueOf(quote.getVolume()).length() > 5) {
					volumeNew = df.format(Utilities.roundTo(Double.valueOf(Double.parseDouble(String.valueOf(quote.getVolume())) / 1000000), 2)) + "m  (" + df.format(Utilities.roundTo(Double.parseDouble(String.valueOf(marketChange)), 2)) + "%)";

					viewHolder.volumeView.setText(volumeNew);
				}
				else{
					DecimalFormat dfLarge = new DecimalFormat("###,###");
					volumeNew = dfLarge.format(quote.getVolume());

					viewHolder.volumeView.setText(volumeNew);
				}

				// Change percent is measured against the earlier price, worked out as last price
				// minus change: a price of 105 with change 5 gives 5 / 100 * 100 = 5.00. A zero
				// change keeps "0.00" and avoids a division by zero.
				if (quote.getChange() != 0)
					percent = df.format(Utilities.roundTo(quote.getChange() / (quote.getLastTradePrice() - quote.getChange()) * 100, 2));

				// LOW rows get a yellow price and UNCHANGED rows a white one; for both, the
				// background is red when the change is negative and green otherwise. HIGH rows are
				// green throughout. Minus signs are removed from the shown text, except the change
				// on HIGH rows, which keeps its sign.
				if (quote.trend.equals(PriceTrend.LOW)) {
					if(String.valueOf(quote.getChange()).contains("-"))
						viewHolder.marketChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_red));
					else
						viewHolder.marketChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));

					viewHolder.priceView.setTextColor(getResources().getColor(R.color.yellow));
					viewHolder.priceView.setText(df.format(quote.getLastTradePrice()).replace("-", ""));
					viewHolder.changeView.setText(df.format(quote.getChange()).replace("-", "") + " (" + percent.replace("-", "") + "%)");
				} else if (quote.trend.equals(PriceTrend.HIGH)) {
					viewHolder.marketChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
					viewHolder.priceView.setTextColor(getResources().getColor(R.color.green));
					viewHolder.priceView.setText(df.format(quote.getLastTradePrice()).replace("-", ""));
					viewHolder.changeView.setText(df.format(quote.getChange()) + " (" + percent.replace("-", "") + "%)");
				} else if (quote.trend.equals(PriceTrend.UNCHANGED)) {
					if(String.valueOf(quote.getChange()).contains("-"))
						viewHolder.marketChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_red));
					else
						viewHolder.marketChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));

					viewHolder.priceView.setTextColor(getResources().getColor(R.color.white));
					viewHolder.priceView.setText(df.format(quote.getLastTradePrice()).replace("-", ""));
					viewHolder.changeView.setText(df.format(quote.getChange()).replace("-", "") + " (" + percent.replace("-", "") + "%)");
				}
			}

			else {
				// Every view is reset because a recycled row may still show another scrip's
				// values.
				viewHolder.marketChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
				viewHolder.scripView.setText("");
				viewHolder.volumeView.setText("");
				viewHolder.nameView.setText("");
				viewHolder.priceView.setText("0.00");
				viewHolder.changeView.setText("0.00");
				viewHolder.priceView.setTextColor(getResources().getColor(R.color.white));
			}

			return vi;
		}
	}

	/**
	 * Caches one row's subviews so that getView does not search for them again on recycled rows.
	 */
	private class ViewHolder {
		AutoResizeTextView scripView;
		TextView volumeView;
		AutoResizeTextView nameView;
		TextView priceView;
		AutoResizeTextView changeView;
		RelativeLayout marketChangeLayout;
	}
}
