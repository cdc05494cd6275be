/*
 * Runs one form post off the UI thread and always hands the callback a string: either the reply
 * body or a fixed failure word.
 */
package com.rensatra.tick.Component;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Posts the URL as HttpRequestHelper does (its query as the form body), each task with its own
 * client, and hands the callback the reply body on the UI thread. A failure is handed on as a word
 * the callers test: "NoInterNet" without a network, else "ClientProtocolException", "IOException"
 * or "Exception".
 */
public class ServerRequestTask extends AsyncTask<String, Void, String> {
	private Context context;
	private ResultCallback callback;

	public ServerRequestTask(Context context, ResultCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... urls) {
		// With no active network, or one that is not connected, no request is made.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "NoInterNet";
		// The request goes to the part of the URL before the first "?". If the URL has no "?", the
		// whole URL is used.
		HttpPost httpPost = new HttpPost(urls[0].split("\\?", 2)[0]);
		try {
			HttpRequestHelper.setForm(httpPost, urls[0]);
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			// Both the connect and the read timeout are 10000 ms. A timeout surfaces as an
			// IOException, so the caller gets "IOException".
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			Utilities.logDebug("Sending this URL to the server" + httpPost.getURI());
			HttpResponse response = httpClient.execute(httpPost);
			return EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
			Utilities.logException(e);
			return "ClientProtocolException";
		} catch (IOException e) {
			Utilities.logException(e);
			return "IOException";
		} catch (Exception e) {
			Utilities.logException(e);
			return "Exception";
		} finally {
			// Runs after the body has been read or a failure word has been chosen, and releases
			// the request in both cases.
			httpPost.abort();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread, so the callback may touch views.
		callback.onResult(result);
	}
}
