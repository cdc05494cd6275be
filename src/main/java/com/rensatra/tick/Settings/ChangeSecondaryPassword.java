/*
 * Lets a signed-in user change the secondary password. A submit click copies the three fields into
 * the activity's fields, validateForm checks them and marks the faulty one, and only a passing
 * form starts ChangePasswordTask. The task shows a non-cancelable progress dialog, sends the old
 * and new password with AppState.userId and AppState.sessionId to the SecondaryPassword endpoint
 * off the UI thread, and stores the reply in serverResponse. Back on the UI thread,
 * showResultDialog maps that reply to a message dialog. The password strings and serverResponse
 * are the state shared between the click handler, the task's background step and its result step.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.HttpRequestHelper;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeSecondaryPassword extends Activity {


	private NxGEditText currentPwdField;
	private NxGEditText newPwdField;
	private NxGEditText confirmPwdField;
	private Button submitButton;
	private TextView messageText;

	private ProgressDialog progressDialog;
	private AlertDialog messageDialog;
	private String currentPassword;
	private String newPassword;
	private String confirmPassword;

	private String serverResponse;
	private boolean validated;


	public ChangeSecondaryPassword()
	{
	}


	/**
	 * Checks current, new and confirm in that order and stops at the first failure. It resets all
	 * borders first, so only the failing field is marked, shows that field's message and gives it
	 * focus. The current password needs only 8 to 12 characters, while new and confirm must also
	 * pass isValidPassword. A malformed confirm and one that differs from the new password get the
	 * same message. Example: new "abc_1234" with confirm "abc_1234" passes, while new "abcdefgh"
	 * fails for lack of a digit. It relies on onClick having filled the three strings first.
	 */
	public boolean validateForm()
	{
		this.currentPwdField.setDefaultBorder();
		this.newPwdField.setDefaultBorder();
		this.confirmPwdField.setDefaultBorder();

		NxGEditText focusField = null;
		boolean flagValidated = false;

		// The length test uses the untrimmed currentPassword while isEmpty trims. So a value of
		// only spaces is rejected as empty, but leading or trailing spaces count toward the 8 to
		// 12 limit.
		if (!isEmpty(this.currentPwdField) && this.currentPassword.length()>=8 && this.currentPassword.length()<=12){
			if (!isEmpty(this.newPwdField) && isValidPassword(this.newPassword) && this.newPassword.length()>= 8 && this.newPassword.length()<=12){
				if (!isEmpty(this.confirmPwdField) && isValidPassword(this.confirmPassword) && this.confirmPassword.length()>= 8 && this.confirmPassword.length()<=12){
					if(this.confirmPassword.equals(this.newPassword)){
						this.messageText.setText("");
						flagValidated = true;
						return flagValidated;
					}
					else{
						this.messageText.setText("Please enter correct confirm password!");
						focusField = this.confirmPwdField;
						this.confirmPwdField.setErrorBorder();
					}
				}
				else{
					this.messageText.setText("Please enter correct confirm password!");
					focusField = this.confirmPwdField;
					this.confirmPwdField.setErrorBorder();
				}
			}
			else{
				this.messageText.setText("Please enter correct new password!");
				focusField = this.newPwdField;
				this.newPwdField.setErrorBorder();
			}
		}
		else{
			this.messageText.setText("Please enter correct current password!");
			focusField = this.currentPwdField;
			this.currentPwdField.setErrorBorder();
		}
		// Every failing branch sets focusField, so it is non-null whenever this line is reached.
		focusField.requestFocus();
		return flagValidated;
	}

	public boolean isEmpty(EditText etText)
	{
		// Trims before measuring, so a field holding only whitespace counts as empty.
		if (etText.getText().toString().trim().length() == 0)
			return true;
		else
			return false;
	}

	public boolean isValidPassword(String passwordcode)
	{
		Pattern pattern;
		Matcher matcher;
		boolean valid=false;

		// Requires at least one letter or underscore and at least one digit, and allows only
		// letters, digits and underscores; the caller checks length. "pass1234" matches, while
		// "12345678" and "pass-123" do not.
		String PASSWORD_PATTERN = "^(?=.*[a-zA-Z_])(?=.*\\d)[a-zA-Z_\\d]+$";
		pattern = Pattern.compile(PASSWORD_PATTERN);
		matcher = pattern.matcher(passwordcode);
		if (matcher.matches()) {
			valid=true;
		}
		return valid;
	}


	public void showResultDialog(String status)
	{
		String dialogMessage = "";
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("")
				.setTitle("Message")
				.setIcon(R.drawable.message);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK button
				dialog.dismiss();
			}
		});

		AlertDialog resultDialog = builder.create();

		// The reply is matched by substring in this order. Anything containing none of the three
		// phrases is reported as a timeout.
		if (status.contains("Password changed successfully"))
		{
			dialogMessage =  "Password Changed Successfully!";
		}
		else if (status.contains("Invalid old password"))
		{
			dialogMessage = "Invalid Old Password!";
		}
		else if (status.contains("User not exist"))
		{
			dialogMessage = "User not Exist!";
		}
		else
		{
			dialogMessage = "Request time out. Please check your Internet Connection and Try again later!";
		}

		resultDialog.setMessage(dialogMessage);
		resultDialog.show();
	}


	public void changePasswordBack(View v)
	{
		this.finish();
	}

	/**
	 * Left empty so the back key does nothing; the screen is left through changePasswordBack,
	 * which finishes it.
	 */
	@Override
	public void onBackPressed()
	{

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_secondary_password_back_btn);
		Utilities.logDebug("This is the Change Secondary Password Title Bar with BTN");

		// Sets a thread policy that permits every operation on this thread, so StrictMode applies
		// no penalty to them.
		if (Build.VERSION.SDK_INT > 9)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		currentPwdField = (NxGEditText) findViewById(R.id.currentpwd);
		newPwdField = (NxGEditText) findViewById(R.id.newpwd);
		confirmPwdField = (NxGEditText) findViewById(R.id.cnewped);
		submitButton = (Button) findViewById(R.id.btnOk);
		messageText = (TextView) findViewById(R.id.display);

		TextView hintText = (TextView) findViewById(R.id.hint);

		TextView versionText = (TextView) findViewById(R.id.Version);
		versionText.setText("5.0.2");

		hintText.setText("New Password must contain 8 - 12 alpha numeric characters.");

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current password is kept as typed, while the new and confirm values are
				// trimmed, so surrounding spaces never reach the new password that is sent.
				currentPassword = currentPwdField.getText().toString();
				newPassword = newPwdField.getText().toString().trim();
				confirmPassword = confirmPwdField.getText().toString().trim();

				validated = validateForm();
				if (validated)
				{
					new ChangePasswordTask().execute();
				}
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first down event of a held back key reaches the empty onBackPressed; the key
		// then goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Records this activity in AppState.appContext each time it comes to the foreground.
		AppState.appContext = ChangeSecondaryPassword.this;
	}


	private class ChangePasswordTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Replaces the reference to any dialog from an earlier run with a fresh one.
			if (progressDialog != null)
			{
				progressDialog = null;
			}

			progressDialog = new ProgressDialog(ChangeSecondaryPassword.this);
			// Non-cancelable so it stays up for the whole request; showResult dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please Wait!");
			progressDialog.show();
		}

		/**
		 * Runs on the background thread via doInBackground. Each value is URL-encoded as UTF-8
		 * before going into the query string, so an & or = inside a password cannot split the
		 * parameters.
		 */
		protected Void sendRequest(Void... params) {
			Thread.currentThread().setName("Change Secondary password");
			try {
				// Form user request
				String userId = URLEncoder.encode(AppState.userId, "UTF-8");
				String newPassCode = URLEncoder.encode(newPassword, "UTF-8");
				String oldPassCode = URLEncoder.encode(currentPassword, "UTF-8");
				String session = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String type = URLEncoder.encode("SecondaryChangePassword", "UTF-8");
				String activityName = URLEncoder.encode("ChangeSecondaryPassword", "UTF-8");
				// Form the request URL
				serverResponse = HttpRequestHelper.sendRequest(AppConfig.serverUrl + "SecondaryPassword?FromActivity=" + activityName + "&userID=" + userId
						+ "&oldPassword=" + oldPassCode
						+ "&newPassword=" + newPassCode
						+ "&type=" + type
						+ "&SESSION_ID=" + session);

				Utilities.logDebug(serverResponse);

			} catch (final Exception e) {
				// Views may only be changed on the UI thread, so the exception message is posted
				// there with runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						messageText.setText(e.getMessage());
					}
				});
			}
			return null;
		}

        protected void showResult(Void message)
		{
			super.onPostExecute(message);

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A non-empty reply goes to showResultDialog. A null or empty reply shows
			// messageDialog instead, which is built on first use and reused by later failures.
			if(serverResponse != null && serverResponse.length() > 0) {
				showResultDialog(serverResponse);
			}
			else
			{
				if (messageDialog == null)
				{
					messageDialog = new AlertDialog.Builder(ChangeSecondaryPassword.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
							.setTitle("Message")
							.setIcon(R.drawable.message)
							.setPositiveButton("Ok", null)
							.create();
				}
				messageDialog.setMessage("Request time out. Try again later!");
				messageDialog.show();
			}
        }

		@Override
		protected Void doInBackground(Void... params) {
			return sendRequest(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

	}//End Password Request Task

}
