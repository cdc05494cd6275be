/*
 * Sends a keep-alive "pingPong" request to the server when a connection is reported. If there is
 * no connection, it posts a fresh copy of itself on the given Handler after AppConfig.retryDelay,
 * and keeps doing so until a connection appears. The request runs on the AsyncTask thread pool,
 * and its response goes to a SessionManager built from the same context, listener and handler.
 */
package com.rensatra.tick.Util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.rensatra.tick.Component.ServerRequestTask;

import java.net.URLEncoder;
import java.util.Calendar;

public class PingPongRunnable implements Runnable {

	private Handler handler;
    private Context context;
    private LogoutListener listener;

    public PingPongRunnable(Context context,LogoutListener listener,Handler handler) {
		this.context = context;
		this.listener = listener;
		this.handler = handler;
	}

	@Override
    public void run() {

        Thread.currentThread().setName("Ping Pong Runnable");
		ServerRequestTask requestTask = new ServerRequestTask(context.getApplicationContext(),new SessionManager(context,listener,handler));
		try {
			if (ConnectivityChecker.isConnected()
					|| ConnectivityChecker.isInternetReachable()) {

				String timestamp = URLEncoder.encode(Calendar.getInstance()
						.getTime().toString(), "UTF-8");
				String sessionId = URLEncoder.encode(AppState.sessionId,	"UTF-8");

				String url = AppConfig.serverUrl+"pingPong?"
						+ "FromActivity=" 	+ URLEncoder.encode("PingPongRunnable", "UTF-8")
						+ "&abc=" 			+ timestamp
						+ "&frompage=order"
						+ "&userid=" 		+ AppState.userId
						+ "&usercode="      + AppState.userCode
						+ "&SESSION_ID=" 	+ sessionId;
				requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
			} else {
				// No connection: try again after the retry delay
				handler.postDelayed(new PingPongRunnable(context,listener,handler), AppConfig.retryDelay);
			}
		} catch (Exception e) {
			// Any exception, such as a null AppState.sessionId reaching URLEncoder, is only logged
			// and no retry is posted, so this run ends the chain.
			Utilities.logException(e);
		}
    }
}
