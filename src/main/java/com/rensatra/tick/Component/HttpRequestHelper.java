package com.rensatra.tick.Component;

import com.rensatra.tick.Util.Utilities;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.UnsupportedEncodingException;

/**
 * All requests share one lazily created client, and callers wait for the previous request. The
 * URL's query goes out as the form body of the POST, so that passwords and PINs stay out of URLs.
 */
public class HttpRequestHelper {
	private static HttpClient httpClient;
	private static boolean busy = false;

	/**
	 * Polls every 10 ms until postUrl clears busy.
	 */
	public static synchronized String sendRequest(String url) throws InterruptedException {
		// wait until the previous request has finished
		while (busy)
			Thread.sleep(10);
		return postUrl(url);
	}

	/**
	 * Puts the URL's query, if it has one, in the post's form body.
	 */
	static void setForm(HttpPost httpPost, String url) throws UnsupportedEncodingException {
		if (url.contains("?")) {
			StringEntity form = new StringEntity(url.split("\\?", 2)[1]);
			form.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(form);
		}
	}

	private static HttpClient getClient()
	{
		if(httpClient == null) {
			httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			// 10000 ms each for connecting, reading the socket and waiting for a pooled
			// connection.
			HttpConnectionParams.setConnectionTimeout(httpParams,10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			ConnManagerParams.setTimeout(httpParams, 10000);
		}
		return httpClient;	
	}
	
	private static String postUrl(String url) {
		String response;
		try {

			busy = true;
			HttpClient httpClient = getClient();

			HttpPost httpPost = new HttpPost(url.split("\\?", 2)[0]);
			setForm(httpPost, url);
			Utilities.logDebug("Sending this URL to the server" + httpPost.getURI());
			HttpResponse httpResponse = httpClient.execute(httpPost);
			response = EntityUtils.toString(httpResponse.getEntity());
			httpPost.abort();
			Utilities.logDebug("Http Call = "+response);
			busy = false;
			return  response;
		} catch (Exception e) {
			// busy is cleared on both paths; otherwise sendRequest would wait forever.
			busy = false;
			// Failures come back as the exception's text, not as a throw.
			return e.toString();
		}
	}	
}
