/*
 * Shows a regulatory disclosure text and, on a button tap, asks a server for a capital-analytics
 * link for the current user. onCreate renders the disclosure HTML, builds one reusable message
 * dialog and wires the button to fetchAnalytics. fetchAnalytics shows a spinner and starts a
 * ServerRequestTask whose result reaches ResponseHandler. ResponseHandler sends transport error
 * codes to showError and everything else to handleResult, which opens a returned link in an
 * external viewer or shows a server message. progressDialog is shared by these steps: each of them
 * clears it through dismissProgress before replacing it or showing a dialog.
 */
package com.rensatra.tick.Analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;

public class CapitalAnalytics extends Activity {

	/**
	 * Target of the rendered disclosure HTML, bound once in onCreate.
	 */
	private TextView contentText;
	/**
	 * Starts a fetch on each tap; a tap while a request is pending starts another request.
	 */
	private Button analyticsButton;

	/**
	 * The spinner currently shown, or null when none is; dismissProgress sets it back to null so a
	 * later check cannot act on a dismissed dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created once in onCreate and reused for every message; each setMessage replaces the previous
	 * text, so it must exist before showError can run.
	 */
	private AlertDialog messageDialog;

	/**
	 * Shows a blocking spinner, builds the request URL from the config prefix and the logged-in
	 * user, and hands it to a ServerRequestTask whose outcome arrives in ResponseHandler.onResult.
	 */
	private void fetchAnalytics() {
		try {

			// Clearing any earlier spinner first keeps a repeated fetch from leaving an older
			// dialog open with no reference to close it.
			dismissProgress();
			showProgress();

			// The user id is URL-encoded as UTF-8, so "a b" is sent as "a+b".
			String userId = URLEncoder.encode(AppState.userId, "UTF-8");
			// AppConfig.settingsUrl is used as the URL prefix, so it has to end where the servlet
			// name can follow directly.
			String strURL = AppConfig.settingsUrl + "CapitalAnalyticsServlet?userID=" + userId;
			// Both the prefix and the full URL, including the user id, go to standard output.
			System.out.println("Base URL : " + AppConfig.settingsUrl);
			System.out.println("call : " + strURL);
			// The application context is passed to the task, while dialogs here use the activity
			// itself.
			ServerRequestTask task = new ServerRequestTask(getApplicationContext(), new ResponseHandler());
			// The URL is the single argument, so the task gets exactly one request.
			task.execute(strURL);
		} catch (Exception exp) {
			// Any exception while building or starting the request lands here and is only logged,
			// so the spinner shown above stays up and no dialog reports it.
			Utilities.logException(exp);
		}

	}

	// Sends transport error codes to the error dialog, everything else to handleResult
	private class ResponseHandler implements ResultCallback {

		/**
		 * The match is exact but case-insensitive, so "ioexception" is treated like "IOException",
		 * while "IOException: timeout" goes to handleResult instead. The return value is always
		 * null.
		 */
		@Override
		public String onResult(String result) {
			if (result.equalsIgnoreCase("NoInterNet")
					|| result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException")
					|| result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				showError(result);
			} else {
				handleResult(result);
			}
			return null;
		}
	}

	/**
	 * Reads a pipe-separated reply: for "success|X" it opens X with ACTION_VIEW; for "error|X" or
	 * "exception|X" it shows X in the message dialog. A reply matching none of the three is
	 * dropped without any message, but the spinner is still closed.
	 */
	private void handleResult(String result) {

		// Done before any branch so the spinner closes even when the reply is ignored.
		dismissProgress();
		String message = "";
		String url = "";
		// contains rather than startsWith is used and "success|" is tested first, so "xsuccess|y"
		// also counts as success, and a reply holding both "success|" and "error|" takes the
		// success path.
		if (result.contains("success|")) {
			System.out.println("result : " + result);
			// The limit -1 keeps trailing empty fields, so "success|" gives an empty url rather
			// than an index error; element 1 is the text after the first pipe, so "a|success|X"
			// would yield "success", not X.
			url = result.split("\\|", -1)[1];
			// ACTION_VIEW lets whichever installed app handles the URI display it; startActivity
			// throws if no app can.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return;
		} else if (result.contains("error|")) {
			// With "error|Invalid user" the message becomes "Invalid user"; only the field after
			// the first pipe is kept, so "error|a|b" shows "a".
			message = result.split("\\|", -1)[1];
		} else if (result.contains("exception|")) {
			message = result.split("\\|", -1)[1];
		} else {
			return;
		}
		showError(message);
	}

	/**
	 * Safe to call with no spinner present; it is called before every new spinner and before every
	 * message.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			// The isShowing check avoids dismissing a dialog that is already closed.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Maps the five transport codes used by ResponseHandler to fixed user-facing texts,
	 * case-insensitively; any other string, such as a server message from handleResult, is shown
	 * as it is.
	 */
	private void showError(String errorCode) {

		// Removes the spinner before the message appears, since both dialogs are non-cancelable
		// and would otherwise be stacked.
		dismissProgress();
		if (errorCode.equalsIgnoreCase("NoInterNet"))
			messageDialog.setMessage("You are not connected to Internet. Please try again later !");

		else if (errorCode.equalsIgnoreCase("ClientProtocolException"))
			messageDialog.setMessage("Some error occurred. Please try again later !");

		else if (errorCode.equalsIgnoreCase("IOException"))
			messageDialog.setMessage("Server is not responding. Please try again later !");

		else if (errorCode.equalsIgnoreCase("Exception"))
			messageDialog.setMessage("Some exception occurred. Please try again later !");
		else if (errorCode.equalsIgnoreCase("ENDUP"))
			messageDialog.setMessage("You are disconnected from server. Please re-login the App !");
		else
			messageDialog.setMessage(errorCode);

		// Shows the shared dialog; its Ok button is the only way to close it because it is not
		// cancelable.
		messageDialog.show();
	}

	/**
	 * Always creates a new dialog and stores it in progressDialog, so a caller must dismiss the
	 * old one first, as fetchAnalytics does.
	 */
	private void showProgress() {
		progressDialog = new ProgressDialog(CapitalAnalytics.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		// Not cancelable, so it stays until dismissProgress runs from a result path.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Please wait...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	/**
	 * The text is built by concatenation on each onCreate. Entities such as &rsquo; and &amp; are
	 * decoded by Html.fromHtml when the text is set.
	 */
	private String getDisclosureHtml() {
		// The sections are appended in display order; Html.fromHtml renders each p and strong tag,
		// while the ul items come out as plain lines in legacy mode.
		String html = "";
		html = html + "<p><strong>SECP Research Entity Notification Number: </strong><strong>REP-040 </strong></p>";
		html = html + "<p><strong>Analyst Certification </strong></p>";
		html = html
				+ "<p>The research analyst(s), if any, denoted by AC on the cover of this report, who exclusively reports to the research department head, "
				+ "primarily involved in the preparation, writing and publication of this report, certifies that (1) the views expressed in this report are unbiased "
				+ "and inde-pendent opinions of the Research Analyst which accurately reflect his/her personal views about all of the subject companies/securities "
				+ "and (2) no part of his/her compensation was, is or will be directly or indirectly related to the specific recommendations or views expressed in this report.</p>";
		html = html
				+ "<p>The research analyst or any of its close relatives do not have a financial interest in the securities of the subject company"
				+ " aggregating more than 1% of the value of the company and the research analyst or its close relative have neither served as a director/officer in the past 3 "
				+ "years nor received any compensation from the subject company in the past 12 months. The Research analyst or its close relatives have not traded in the subject "
				+ "security in the past 7 days and will not trade in next 5 days.</p>";
		html = html + "<p><strong>Disclaimer </strong></p>";
		html = html
				+ "<p>This report has been prepared by Meridian Brokerage Co (hereinafter referred as Meridian) and is provided for information purposes only. Under no circumstances is "
				+ "to be used or considered as an offer to sell or solicitation of any offer to buy. While all reasonable care has been taken to ensure that the information "
				+ "contained therein is not untrue or misleading at the time of publication, we make no representation as to its accuracy or completeness and it should not be relied "
				+ "upon as such. This report is provided solely for the information of professional advisers who are expected to make their own investment decisions without undue reliance "
				+ "on this report. Statements regarding future prospects may not be realized while all such information and opinions are subject to change without notice. Meridian "
				+ "recommends investors to inde-pendently evaluate particular investments and strategies and it encourages investors to seek the advice of a financial advisor.</p>";
		html = html
				+ "<p>Investments in capital markets are subject to market risk and Meridian accepts no responsibility whatsoever for any direct or indirect consequen-tial loss arising from any use "
				+ "of this report or its contents. In particular, the report takes no account of the investment objectives, financial situation and particular need of individuals, who should seek further "
				+ "advice before making any investment or rely upon their own judgment and acumen before making any investment. The views expressed in this document are those"
				+ " of the Meridian Research Department and do not necessarily reflect those of Meridian or its directors.</p>";
		html = html + "<p>Meridian may, to the extent permissible by applicable law or regulation, use the above material, conclusions, research or analysis in which they "
				+ "are based before the material is disseminated to their customers.</p>";
		html = html
				+ "<p>Meridian, as a full-service firm, has/intends to have business relationships, including investment-banking relationships, with the companies in this report. "
				+ "Investors should be aware of that the Meridian may have a conflict of interest that could affect the objectivity of the report. Investors should consider this report as only a single "
				+ "factor in making their investment decision.</p>";
		html = html
				+ "<p>Meridian claims responsibility for Research or other publication disseminating ONLY through its official channels (email address, Meridian Web etc.) and DOES NOT take "
				+ "ownership/responsibility for report(s) circulated through other sources (social media, website, blogs etc.) under the name of the organization. Meridian Management"
				+ " reserves the right to take action against unauthorized reproduction, distribution or publication of its re-ports.</p>";
		// Two paragraphs holding only a non-breaking space act as vertical spacing, because empty
		// paragraphs would add no visible line.
		html = html + "<p>&nbsp;</p>";
		html = html + "<p>&nbsp;</p>";
		html = html + "<p><strong>Disclosure of Financial Interest </strong></p>";
		html = html
				+ "<p>Meridian or any of its officers and directors does not have a significant financial interest (above 1% of the value of the securities of the "
				+ "subject company) in the securities of the subject company. However, NBP and BOK, being associates of Meridian, may trade or have significant financial "
				+ "interest, under normal course of business, in the subject company from time to time. Under normal course of business, Meridian, their respective directors,"
				+ " officers, representatives, employees and/or related persons may have a long or short position in any of the securities or other fi-nancial instruments "
				+ "mentioned or issues described herein at any time and may make a purchase and/or sale, or offer to make a purchase and/or sale of any such securities or"
				+ " other financial instruments from time to time in the open market or otherwise. Meridian or its employees may trade contrary to the recommendation given by "
				+ "Meridian Research through this report or any other. Meridian may be providing, or have provided within the previous twelve months, significant advice or brokerage"
				+ " services to the subject company. Meridian may have, within the past twelve months, served as manager or co-manager of a public offering of securities for, or "
				+ "currently may make a primary market in issues of, any or all, the entities mentioned in this report or received compensation for corporate advisory services, "
				+ "brokerage services or underwriting ser-vices from the subject company. Meridian or any other of its officers and directors have neither served as a director/officer "
				+ "in any company under Meridian research coverage in the past 3 years nor received any compensation from the subject company in the past 12 months.</p>";
		html = html + "<p><strong>Meridian Research Dissemination Policy </strong></p>";
		html = html
				+ "<p>Meridian Brokerage Co. endeavors to make all reasonable efforts to disseminate research to all eligible clients in a timely manner through ei-ther physical or electronic "
				+ "distribution such as mail, fax and/or email. Nevertheless, not all clients may receive the material at the same time.</p>";
		html = html + "<p><strong>Meridian Stock Rating System </strong></p>";
		html = html
				+ "<p>Meridian employs a 3-tier rating mechanism i.e &lsquo;BUY&rsquo;, &lsquo;HOLD&rsquo; and &lsquo;SELL&rsquo;, which is based upon the level of expected "
				+ "return for a specific stock. When total return (capital gain + dividends) exceeds 16%, a &rsquo;BUY&rsquo; rating is assigned. A &lsquo;SELL&rsquo; "
				+ "rating is issued whenever total return is less than -6% and for return in between the 2 ranges, &lsquo;HOLD&rsquo; rating is meted out. Different "
				+ "securities firms use a variety of rating terms/systems to describe their recommendations. Similar rating terms used by other securities companies may not be equivalent to Meridian rating system.</p>";
		html = html
				+ "<p>Time horizon is usually the annual financial reporting period of the company (unless otherwise mentioned in the report). Ratings are updat-ed daily and can "
				+ "therefore change daily. They can change because of a move in the stock's price, a change in the analyst's estimate of the stock's fair value, a change in the "
				+ "analyst's assessment of a company's business risk, or a combination of any of these factors. In addition, research reports "
				+ "contain information carrying the analyst&rsquo;s views and investors should carefully read the entire research report and not infer its "
				+ "contents from the rating ascribed by the analyst. In any case, ratings or research should not be used or relied upon as investment advice. An "
				+ "investor&rsquo;s decision to buy, sell or hold a stock should depend on individual circumstances (such as the investors existing holdings or in-vestment"
				+ " objectives) and other considerations.</p>";
		html = html + "<p><strong>Target price risk disclosures </strong></p>";
		html = html
				+ "<p>Any inability to compete successfully in the markets may harm the business. This could be a result of many factors which may include"
				+ " (but not limited to) geographic mix and introduction of improved products or service offerings by competitors. The results of "
				+ "operations may be materially affected by global economic conditions generally, including conditions in financial markets. The "
				+ "company is exposed to market risks, such as changes in interest rates, foreign exchange rates and input prices. From time to time, "
				+ "the company may enter into transactions, including transactions in derivative instruments, to manage/offset certain of these exposures.</p>";
		html = html + "<p><strong>Valuation Methodology </strong></p>";
		html = html + "<p>To arrive at our period end target prices, Meridian uses different valuation methodologies including</p>";
		html = html + "<ul>";
		html = html + "<li>Discounted cash flow (DCF, DDM)</li>";
		html = html + "<li>Relative Valuation (P/E, P/B, P/S etc.)</li>";
		html = html + "<li>Equity &amp; Asset return based methodologies (EVA, Residual Income etc.)</li>";
		html = html + "</ul>";
		// The anchor becomes a link span, but it is only clickable if the TextView has a movement
		// method, which is not set here.
		html = html + "<p><strong>SECP JamaPunji Portal link: </strong><a href='http://www.JamaPunji.pk'>www.JamaPunji.pk</a></p>";
		html = html + "<p><strong>Frequently Used Acronyms </strong></p>";
		html = html + "<p><strong>TP </strong>Target Price <strong>DCF </strong>Discounted Cash Flows <strong>FCF </strong>Free Cash Flows</p>";
		html = html + "<p><strong>FCFE </strong>Free Cash Flows to Equity <strong>FCFF </strong>Free Cash Flows to Firm <strong>DDM </strong>Dividend Discount Model</p>";
		html = html
				+ "<p><strong>SOTP </strong>Sum of the Parts <strong>P/E </strong>Price to Earnings ratio <strong>P/Bv </strong>Price to Book ratio</p>";
		html = html + "<p><strong>P/S </strong>Price to Sales <strong>EVA </strong>Economic Valued Added <strong>BVPS </strong>Book Value per Share</p>";
		html = html + "<p><strong>EPS </strong>Earnings per Share <strong>DPS </strong>Dividend per Share <strong>DY </strong>Dividend Yield</p>";
		html = html + "<p><strong>ROE </strong>Return on Equity <strong>ROA </strong>Return on Assets</p>";
		// The same HTML is rebuilt on every call; only onCreate calls this.
		return html;

	}
	/**
	 * Left empty, so a back press routed here does not finish the activity.
	 */
	@Override
	public void onBackPressed() {

	}
	/**
	 * Wires the views and dialogs before the disclosure text is set; messageDialog must exist
	 * before any fetch can report an error.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capital_analytics);
		// Applies to API 10 and above: permitAll lifts StrictMode thread checks for this thread,
		// such as disk and network access on the UI thread.
		if (android.os.Build.VERSION.SDK_INT > 9)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		contentText = (TextView) findViewById(R.id.txtContent);
		analyticsButton = (Button) findViewById(R.id.btnAnalytics);
		// An empty message is set at build time so the dialog keeps a message area that later
		// setMessage calls can fill.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		// Ok only dismisses the dialog; it does not retry the request.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Built once and reused, so showError only swaps the text.
		messageDialog = builder.create();
		// Not cancelable, so back or an outside touch does not hide a message.
		messageDialog.setCancelable(false);

		analyticsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchAnalytics();
			}
		});
		String html = getDisclosureHtml();

		// From API 24 the flag form is used; FROM_HTML_MODE_LEGACY separates block elements with
		// blank lines as the older single-argument call does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			contentText.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
		} else {
			// noinspection deprecation
			contentText.setText(Html.fromHtml(html));
		}

	}

	/**
	 * Inflates the capital_analytics menu; returning true makes it visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.capital_analytics, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed without any action; other items go to the default
		// handling.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Routes the first back key-down to the empty onBackPressed; auto-repeat events (repeat count
	 * above zero) are not forwarded, and every key, back included, still reaches the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getRepeatCount() == 0) {
					onBackPressed();
				}
		}
		// The break is omitted, but with a single case there is nothing to fall into.
		return super.onKeyDown(keyCode, event);
	}

}
