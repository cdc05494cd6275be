/*
 * Lets a user who already holds a pass code set a secondary password, following the same flow as
 * the PIN screen. The submit listener validates the pass code, then the new password, then the
 * confirmation, marking the first failure. If all pass, it starts SecondaryPasswordTask. The task
 * sends a GET with type SetSecondaryPassword to the SecondaryPassword endpoint on a worker thread
 * and leaves the reply in responseText. handleResult then passes that reply to showMessage. The
 * back button goes to GetPassCodeSecondaryPassword, forwarding order details when the intent id is
 * OrderWindow.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.HttpRequestHelper;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlreadyHavePassCodeSecondaryPassword extends Activity {
	ImageButton backButton;
	NxGEditText passCodeInput, newPasswordInput, confirmPasswordInput;
	TextView commentText;
	String passCode, newPassword, confirmPassword, responseText;
	ProgressDialog progressDialog;
	private Button submitButton;

	public boolean isEmpty(EditText et) {
		return et.getText().toString().trim().length() == 0;
	}

	/**
	 * The two lookaheads require at least one letter or underscore and at least one digit, and the
	 * body allows only those characters. "abc12345" matches, "abcdefgh" fails for lack of a digit,
	 * and "abc-1234" fails on the hyphen. The pattern is compiled on every call.
	 */
	public boolean isValidPassword(String password) {
		String PASSWORD_PATTERN = "^(?=.*[a-zA-Z_])(?=.*\\d)[a-zA-Z_\\d]+$";
		Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
		Matcher matcher = pattern.matcher(password);
		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Substrings are tested in order: "Expire", "Pass Code Not Matched", "Changed", "Error". A
	 * reply matching none shows no dialog. For example, exception text such as
	 * "java.net.UnknownHostException" contains none of them.
	 */
	public void showMessage(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});

		AlertDialog infoDialog = builder.create();
		if (message.contains("Expire")) {
			infoDialog
					.setMessage("Your Pass Code has expired! Please fetch it again.");
			infoDialog.show();
		} else if (message.contains("Pass Code Not Matched")) {
			infoDialog.setMessage("Please enter correct Pass Code!");
			infoDialog.show();
		} else if (message.contains("Changed")) {

			infoDialog.setMessage("Your Password has been created!");
			infoDialog.show();

		} else if (message.contains("Error")) {
			infoDialog
					.setMessage("Some Error occurred in creating Password!");
			infoDialog.show();
			return;

		}

	}

	/**
	 * Left empty so the system back action does nothing; leaving goes through the back button.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_already_have_pass_code_secondary_password);

		backButton = (ImageButton) findViewById(R.id.havePassCodeBack);

		passCodeInput = (NxGEditText) findViewById(R.id.havePassCode);
		newPasswordInput = (NxGEditText) findViewById(R.id.havePassCodeNewPIN);
		confirmPasswordInput = (NxGEditText) findViewById(R.id.havePassCodeConPIN);

		commentText = (TextView) findViewById(R.id.havePassCodeComment);

		submitButton = (Button) findViewById(R.id.btnSubmit);
		TextView versionText = (TextView) findViewById(R.id.Version);
		versionText.setText("5.0.2");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press, not held-key repeats, reaches the empty onBackPressed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps AppState.appContext pointing at this activity while it is in front.
		AppState.appContext = this;
	}

	@Override
	protected void onStart() {

		super.onStart();

		// BACK NAVIGATION
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					Intent it = getIntent();
					// A missing "id" extra makes this throw; the catch prints it and navigation
					// does not happen.
					if (it.getStringExtra("id").equalsIgnoreCase("OrderWindow")) {
						Intent intent = new Intent(AlreadyHavePassCodeSecondaryPassword.this,
                                GetPassCodeSecondaryPassword.class);
						intent.putExtra("id", "OrderWindow");
						intent.putExtra("Scrip", it.getStringExtra("Scrip"));
						intent.putExtra("Market", it.getStringExtra("Market"));

						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(AlreadyHavePassCodeSecondaryPassword.this,
                                GetPassCodeSecondaryPassword.class);
						intent.putExtra("id", "AlreadyHavePass");

						startActivity(intent);
						finish();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Stored in fields because SecondaryPasswordTask reads passCode and
					// confirmPassword from the activity on its worker thread.
					passCode = passCodeInput.getText().toString();
					newPassword = newPasswordInput.getText().toString();
					confirmPassword = confirmPasswordInput.getText().toString();
					if (isEmpty(passCodeInput)) {
						passCodeInput.setErrorBorder();
						newPasswordInput.setDefaultBorder();
						confirmPasswordInput.setDefaultBorder();
						commentText.setText("Please enter passcode!");
						commentText.setTextColor(getResources().getColor(
								R.color.red));

					} else if (isEmpty(newPasswordInput)
							|| !isValidPassword(newPassword)
							|| newPassword.length() < 8
							|| newPassword.length() > 12) {
						newPasswordInput.setErrorBorder();
						passCodeInput.setDefaultBorder();
						confirmPasswordInput.setDefaultBorder();
						commentText.setText("Please enter correct new password!");
						commentText.setTextColor(getResources().getColor(
								R.color.red));

					} else if (isEmpty(confirmPasswordInput)
							|| !isValidPassword(confirmPassword)
							|| confirmPassword.length() < 8
							|| confirmPassword.length() > 12
							|| !confirmPassword.equals(newPassword)) {
						confirmPasswordInput.setErrorBorder();
						passCodeInput.setDefaultBorder();
						newPasswordInput.setDefaultBorder();
						commentText
								.setText("Please enter correct confirm password!");
						commentText.setTextColor(getResources().getColor(
								R.color.red));

					} else {
						passCodeInput.setDefaultBorder();
						newPasswordInput.setDefaultBorder();
						confirmPasswordInput.setDefaultBorder();
						commentText.setText("");
						// A new task per submit, since an AsyncTask runs only once.
						new SecondaryPasswordTask().execute();

					}
				} catch (Exception e) {
					Utilities.logException(e);
				}
			}
		});
	}

	public class SecondaryPasswordTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The old dialog reference is dropped and a new non-cancelable one is shown until
			// handleResult dismisses it.
			if (progressDialog != null) {

				progressDialog = null;
			}
			progressDialog = new ProgressDialog(
                    AlreadyHavePassCodeSecondaryPassword.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			progressDialog.show();
		}

		protected Void sendSecondaryPassword(Void... param) {
			try {
				Thread.currentThread().setName("Already have secondary pass code");
				String date = Calendar.getInstance().getTime().toString();
				String dateEncoded = URLEncoder.encode(date,
						"UTF-8");
				String userName = URLEncoder.encode(AppState.userId,
						"UTF-8");

				String passCodeEncoded = URLEncoder.encode(passCode,
						"UTF-8");
				// Only confirmPassword is sent; validation has already made it equal to
				// newPassword.
				String passwordEncoded = URLEncoder.encode(confirmPassword,
						"UTF-8");
				String type = URLEncoder.encode("SetSecondaryPassword",
						"UTF-8");
				String sessionId = URLEncoder.encode(AppState.sessionId,
						"UTF-8");
				String fromActivity = URLEncoder.encode(
						"AlreadyHavePassCodeSecPass", "UTF-8");
				// The query parameters here are userID, password, type, passcode, date and
				// SESSION_ID, appended directly after AppConfig.serverUrl.
				responseText = HttpRequestHelper.sendRequest(AppConfig.serverUrl
						+ "SecondaryPassword?FromActivity="
						+ fromActivity + "&userID=" + userName + "&password="
						+ passwordEncoded + "&type=" + type + "&passcode="
						+ passCodeEncoded + "&date=" + dateEncoded + "&SESSION_ID=" + sessionId);

				Utilities.logDebug(responseText);
			} catch (Exception e) {
				Utilities.logException(e);
				// A failure, such as a null AppState value making encode throw, leaves the
				// exception's text here, which usually matches no key in showMessage.
				responseText = e.toString();
			}
			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return sendSecondaryPassword(params);
		}

		protected void onPostExecute(Void result) {
			handleResult(result);
		}

		protected void handleResult(Void result) {
			super.onPostExecute(result);

			// The progress dialog is closed first so any message dialog is not hidden behind it.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// An empty reply, or one containing "ENDUP", ends silently after the progress dialog
			// closes.
			if (responseText.length() > 0) {
				if (responseText.contains("ENDUP")) {
					return;
				}
				showMessage(responseText);
			}
		}
	}

}
