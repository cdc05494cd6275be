/*
 * Holds static helpers for rounding, classifying contract codes, logging, stamping the login time
 * and checking codes, plus the relogin flow. relogin sends the stored credentials through a
 * ServerRequestTask whose result goes to LoginResponseHandler. That handler passes known error
 * markers straight to the ReLoginListener and hands any other response to LoginTask. LoginTask
 * parses it as JSON off the UI thread, writes session fields into AppState and reports a status
 * string back on the UI thread. relogin and the inner classes are instance members, so the flow
 * needs a Utilities object.
 */
package com.rensatra.tick.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Login.LoginActivity;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Utilities {

	private class LoginTask extends AsyncTask {

		Context context;
		LogoutListener listener;
		ReLoginListener callback;

		public LoginTask(Context context,LogoutListener listener,ReLoginListener callback) {
			super();
			this.context = context;
			this.listener = listener;
			this.callback = callback;
		}

		/**
		 * Returns "success" when a non-empty FeedSessionID is stored and "already logged in" when
		 * that key is empty or missing. It returns "result is empty" for {}, and "" when parsing
		 * fails earlier, for example on a missing userID or a non-numeric identifier.
		 */
		protected String parseLogin(String... arg0) {

    		Thread.currentThread().setName("Login Validation");
			JSONObject result;
			String status = "";
			Utilities.logDebug("Login Validation = "+arg0[0]);
			try {
				String jString = arg0[0];
				result = new JSONObject(jString);
				Utilities.logDebug(result);
				if (result.length() == 0) {
					return "result is empty";
				}
				
				AppState.userId = result.getString("userID");
				AppState.userCode = result.getString("userCode");
				AppState.loginStatus = Integer.parseInt(result.getString("identifier"));

				// Only checks that the value is a number
				try {
					Long.parseLong(result.getString("maxOrder"));
				} catch (Exception e) {
					Utilities.logException(e);
				}
				
				try {
					String sessionID = result.getString("FeedSessionID");
					
					if (!sessionID.equals("")) {
						AppState.sessionId = sessionID;
						AppState.sessionEnded = false;
						status = "success";
						
					} else
						status = "already logged in";
				} catch (Exception e) {
					status = "already logged in";
					Utilities.logException(e);
					return status;
				}
				
				try{
					
					// The getString calls whose results are dropped still throw on a missing key.
					// That skips the LoginActivity restart below while keeping the status already
					// set.
					AppState.checkPriceLimit = result.getString("checkPriceLimit");
					result.getString("account");
					result.getString("versionDetails");
					result.getString("positionTitles");
					AppState.customErrorMessage = result.getString("customErrorMessage");
					result.getString("serverVersion");

					// A nonzero identifier restarts LoginActivity unless the user has logged out;
					// context must be an Activity here, or the cast throws and is only logged.
					if(AppState.loginStatus != 0){
						if (!AppState.loggedOut) {
							Intent intentLogin = new Intent(context, LoginActivity.class);
							intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intentLogin);
							((Activity) context).finish();
						}
					}
				}
				catch (Exception e) {
					Utilities.logException(e);
				}
			} catch (Exception e) {
				Utilities.logException(e);
			}
			return status;

		}

		@Override
		protected Object doInBackground(Object... arg0) {
			return parseLogin((String[])arg0);
		}
		
		protected void handleResult(String result){
			super.onPostExecute(result);
			callback.onReLoginResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}

	}

	private class LoginResponseHandler implements ResultCallback {

		Context context;
		LogoutListener listener;
		ReLoginListener callback;

		public LoginResponseHandler(Context context,LogoutListener listener,ReLoginListener callback) {
			super();
			this.context = context;
			this.listener = listener;
			this.callback = callback;
		}

		@Override
		public String onResult(String aResponse) {
			// The flag is cleared before any branch, so a new relogin can be requested whatever
			// the outcome. The markers are matched case-insensitively; ENDUP also marks the
			// session ended, and any other text is treated as login JSON.
			AppState.reloginRequested = false;
			if(aResponse.equalsIgnoreCase("NoInterNet")){
				callback.onReLoginResult(aResponse);
			}
			else if(aResponse.equalsIgnoreCase("ClientProtocolException"))
			{
				callback.onReLoginResult(aResponse);
			}
			else if(aResponse.equalsIgnoreCase("IOException"))
			{
				callback.onReLoginResult(aResponse);
			}
			else if(aResponse.equalsIgnoreCase("Exception"))
			{
				callback.onReLoginResult(aResponse);
			}
			else if(aResponse.equalsIgnoreCase("ENDUP"))
			{
				AppState.sessionEnded = true;
				callback.onReLoginResult(aResponse);
			}
			else if(aResponse.equalsIgnoreCase("logout"))
			{
				callback.onReLoginResult(aResponse);
			}
			else{
				new LoginTask(context,listener,callback).execute(new String[]{aResponse});
			}
			return aResponse;
		}
	}
	

	/**
	 * Scales by 10^places, rounds half up with Math.round and scales back: roundTo(1.2345, 2)
	 * gives 123.45, then 123, then 1.23. Negative places are rejected.
	 */
	public static double roundTo(double value, int places) {
		if (places < 0) {
			throw new IllegalArgumentException();
		}
		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}

	public static String getContractType(String contract) {

		String month[] = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL",
				"AUG", "SEP", "OCT", "NOV", "DEC" };

		String scrip = "REG";
		contract = contract.toUpperCase();
		// A dash at index 0 or 1 does not count, so "A-JAN" stays REG. For "KSE30-JAN" the parts
		// are KSE30 and JAN, and KSE30 is in the index list, giving SIF. "OGDC-FEB" gives FUT and
		// "XYZ-PRO" gives IPO.
		if (contract.indexOf("-") > 1) {
			
			String str[] = contract.split("\\-", -1);
			
			if(str[1].equalsIgnoreCase("PRO")){
				return "IPO";
			}

			for (int index = 0; index < month.length; index++) {
				// contains means a month name anywhere in the second part matches.
				if (str[1].contains(month[index])) {
					
					// Index contracts are stock index futures, the rest plain futures
					String SIF[] = { "KSE100","KSE30","KMI30","ALLSHR"};

					scrip = "FUT";

					for (int j = 0; j < SIF.length; j++) {
						if (SIF[j].equals(str[0])) {
							scrip = "SIF";
							break;
						}
					}
					return scrip;
				}
			}
		}

		return scrip;
	}

	public static void logException(Exception exp) {
		exp.printStackTrace();
	}

	public static void logDebug(Object exp) {
		// Output goes both to logcat, with an empty tag, and to standard error, and only when
		// AppConfig.logEnabled is set.
		if(AppConfig.logEnabled){
			Log.e("",exp.toString());
			System.err.println(exp);
		}
	}

	public static void updateTimestamp(){
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		AppState.lastLoginDate = Calendar.getInstance().getTime();
		
		String secs = String.valueOf(second);
		String min = String.valueOf(minute);
		String hr = String.valueOf(hour);
		String SEC = null;
		String MIN = null;
		String HR = null;
		// Each part is zero-padded to two digits, so 9:05:07 is stored as "09:05:07".
		if (secs.length() == 1) {
			SEC = "0" + secs;
		} else {
			SEC = secs;
		}
		if (min.length() == 1) {
			MIN = "0" + min;

		} else {
			MIN = min;
		}
		if (hr.length() == 1) {
			HR = "0" + hr;
		} else {
			HR = hr;
		}
		
		AppState.loginTime = HR + ":" + MIN + ":" + SEC;
		
	}
	
	public static boolean isValidCode(String aCode){
		// Accepts only letters, digits and underscores, with at least one letter or underscore and
		// at least one digit: "abc1" passes, while "123", "ab_" and "a-1" fail.
		Pattern rx = Pattern.compile("^(?=.*[a-zA-Z_])(?=.*\\d)[a-zA-Z_\\d]+$");
		if(rx.matcher(aCode).matches()){
			return true;
		}
		return false;
	}
	
	public void relogin(Context aContext,LogoutListener logoutListener,ReLoginListener callback){
		ServerRequestTask requestTask = new ServerRequestTask(aContext, new LoginResponseHandler(aContext, logoutListener, callback));
		try {
			String userId = URLEncoder.encode(AppState.userId, "UTF-8");
			String password = URLEncoder.encode(AppState.password, "UTF-8");
			String deviceUserAgent = URLEncoder.encode(AppState.osVersion, "UTF-8");

			// OSType and ClientVersion are fixed values; the user id, password and OS version are
			// URL-encoded from AppState first.
			String url = AppConfig.serverUrl+"ReloginServlet?"
					+"FromActivity="	+ "UtilitiesClassReloginServlet&"
					+"userid="          + userId
					+"&password="       + password
					+"&OSType="			+"android"
					+"&ClientVersion="	+"5.0.2"
					+"&deviceuseragent="+ deviceUserAgent
					+"&isReLogin="		+"true";
			
			requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
		
		} catch (Exception e) {
			// On an exception here, such as a null AppState value, nothing is sent and the
			// callback is never called.
			Utilities.logDebug(e);
		}
	}
}
