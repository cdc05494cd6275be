/*
 * Lets a logged-in user change their PIN. The OK button reads the four fields and runs
 * validateInput, and if every field passes, PinChangeTask sends the values as query parameters to
 * the ChangePin URL on a background thread. The reply text is kept in responseText. Back on the UI
 * thread, showResult matches it against known phrases and shows one of three prebuilt dialogs.
 * User id and session id come from the shared AppState. The caller's Tag extra decides both the
 * layout and whether a successful change leads on to MainTabActivity or just closes the message.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.HttpRequestHelper;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;

public class ChangePIN extends Activity
{

	/**
	 * Bound to the layout views in onCreate; their text is copied into the String fields below on
	 * every OK tap.
	 */
	NxGEditText currentPasswordField;
	NxGEditText currentPinField;
	NxGEditText newPinField;
	NxGEditText confirmPinField;
	Button okButton;
	TextView commentView;
	ProgressDialog progressDialog;

	/**
	 * Built once in onCreate and reused, with only the message changed before each show.
	 * messageDialog and closeDialog just dismiss; mainTabDialog also opens MainTabActivity and
	 * finishes this screen.
	 */
	AlertDialog messageDialog;
	AlertDialog mainTabDialog;
	AlertDialog closeDialog;

	/**
	 * Snapshots of the field text taken on each OK tap. The background task reads these rather
	 * than the views, and writes the reply or the exception text into responseText for
	 * onPostExecute.
	 */
	String currentPassword;
	String oldPin;
	String newPin;
	String confirmPin;
	String responseText;

	boolean inputValid;
	/**
	 * Either 1 or 2, taken from the Tag extra in onCreate; showResult uses it to choose the
	 * success dialog.
	 */
	int layoutTag;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing Tag extra defaults to 1, which picks the layout with a back button;
		// ChangePassword passes 2 when it chains into this screen after a password change.
		layoutTag = intent.getIntExtra("Tag", 1);

		if (layoutTag == 1)
		{
			setContentView(R.layout.activity_change_pin_back_btn);
		}
		else if (layoutTag == 2)
		{
			setContentView(R.layout.activity_change_pin);
		}

		// Installs a permit-all thread policy on API levels above 9, so StrictMode reports nothing
		// on this thread.
		if (Build.VERSION.SDK_INT > 9)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}


		currentPasswordField = (NxGEditText) findViewById(R.id.pwd);
		currentPinField = (NxGEditText) findViewById(R.id.currentpin);
		newPinField = (NxGEditText) findViewById(R.id.newpin);
		confirmPinField = (NxGEditText) findViewById(R.id.cnewpin);
		okButton = (Button) findViewById(R.id.btnOkpin);
		commentView = (TextView) findViewById(R.id.comment);
		TextView hint=(TextView)findViewById(R.id.hintpin);
		hint.setText("PIN must be four digits long.");


		AlertDialog.Builder messageBuilder = new AlertDialog.Builder(ChangePIN.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		messageBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		messageBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		messageDialog = messageBuilder.create();


		AlertDialog.Builder mainTabBuilder = new AlertDialog.Builder(ChangePIN.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		mainTabBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		mainTabBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				Intent intent = new Intent(ChangePIN.this, MainTabActivity.class);
				startActivity(intent);
				finish();
			}
		});
		mainTabDialog = mainTabBuilder.create();


		AlertDialog.Builder closeBuilder = new AlertDialog.Builder(ChangePIN.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		closeBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		closeBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		closeDialog = closeBuilder.create();


		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Password, new PIN and confirm PIN are trimmed, but the old PIN is taken as
				// typed, so surrounding spaces count toward its four-character length.
				currentPassword = currentPasswordField.getText().toString().trim();
				oldPin = currentPinField.getText().toString();
				newPin = newPinField.getText().toString().trim();
				confirmPin = confirmPinField.getText().toString().trim();

				// The request is sent only when every field passes; on failure validateInput has
				// already shown the message and focused the bad field.
				inputValid = validateInput();

				if (inputValid)
				{
					new PinChangeTask().execute();
				}
			}
		});
	}

	public class PinChangeTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if (progressDialog != null)
			{
				progressDialog = null;
			}
			// Any earlier dialog reference is simply replaced. The new one is non-cancelable, so
			// the user cannot dismiss it while the request runs.
			progressDialog = new ProgressDialog(ChangePIN.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please Wait!");
			progressDialog.show();
		}


		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);

			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

			// The reply is interpreted only for these AppState.loginStatus values; any other value
			// shows the time-out message whatever the server returned.
			if ((AppState.loginStatus == 0) || (AppState.loginStatus == 9)
					|| (AppState.loginStatus == 10) || (AppState.loginStatus == 12))
			{
				showResult(responseText);
			}
			else
			{
				messageDialog.setMessage("Request time out. Try again later!");
				messageDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				Thread.currentThread().setName("Change PIN ");

				// Every value is URL-encoded as UTF-8 so characters such as & or spaces stay
				// inside their parameter; for example a&b becomes a%26b.
				String encodeUserName = URLEncoder.encode(AppState.userId, "UTF-8");
				String encodeSessionId = URLEncoder.encode(AppState.sessionId,"UTF-8");
				String encodeCurrentPassword = URLEncoder.encode(currentPassword, "UTF-8");
				String encodeOldPin = URLEncoder.encode(oldPin, "UTF-8");
				String encodeNewPin = URLEncoder.encode(newPin, "UTF-8");
				String encodeConfirmPin = URLEncoder.encode(confirmPin, "UTF-8");
				String encodeFromActivity = URLEncoder.encode("ChangePIN", "UTF-8");

				responseText = HttpRequestHelper.sendRequest(AppConfig.serverUrl+"ChangePin?FromActivity=" + encodeFromActivity + "&userName=" + encodeUserName+ "&password=" + encodeCurrentPassword + "&oldpin=" + encodeOldPin + "&SESSION_ID=" + encodeSessionId + "&newpin=" + encodeNewPin + "&confirmpin=" + encodeConfirmPin);

				Utilities.logDebug(responseText);
			}
			catch (final Exception e)
			{
				// Storing the exception text keeps responseText non-null for showResult's contains
				// calls. The message is also put in commentView through runOnUiThread, because
				// this method runs off the UI thread.
				responseText = e.toString();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						commentView.setText(e.getMessage());
					}
				});
			}
			return null;
		}
	}


	/**
	 * Maps the server reply to a user message by case-sensitive substring search in the order
	 * written, and the first match wins. The exact phrase Pin changed successfully ! is tested
	 * before the broader success, and the error phrases above that branch take priority over it.
	 * Both success branches use mainTabDialog when layoutTag is 2 and closeDialog otherwise. Any
	 * reply matching none of the phrases gets the generic time-out message.
	 */
	public void showResult(String response)
	{

		AlertDialog alertDialog;

		alertDialog = messageDialog;


		if (response.contains("Invalid old PIN"))
		{
			alertDialog.setMessage("Invalid Old PIN!");
			alertDialog.show();
		}
		else if (response.contains("New PIN should be different form old PIN"))
		{
			alertDialog.setMessage("New PIN should be different form old PIN!");
			alertDialog.show();
		}
		else if (response.contains("New PIN and confirm PIN should be same"))
		{
			alertDialog.setMessage("New PIN and confirm PIN should be same!");
			alertDialog.show();
		}
		else if (response.contains("Pin changed successfully !"))
		{
			if (layoutTag == 2)
			{
				alertDialog = mainTabDialog;
				alertDialog.setMessage("PIN Changed Successfully!");
				alertDialog.show();
			}
			else
			{
				alertDialog = closeDialog;
				alertDialog.setMessage("PIN Changed Successfully!");
				alertDialog.show();
			}
		}
		else if (response.contains("Error in changing password. Please contact Administrator."))
		{
			alertDialog.setMessage("Error in changing PIN. Please contact Administrator!");
			alertDialog.show();
		}
		else if (response.contains("Invalid/Wrong Password"))
		{

			alertDialog.setMessage("Invalid/Wrong Password!");
			alertDialog.show();
		}
		else if (response.contains("success"))
		{

			if (layoutTag == 2)
			{
				alertDialog = mainTabDialog;
				alertDialog.setMessage("PIN Changed Successfully!");
				alertDialog.show();
			}
			else
			{

				alertDialog = closeDialog;
				alertDialog.setMessage("PIN Changed Successfully!");
				alertDialog.show();
			}
		}
		else if (response.contains("Error in changing pin"))
		{

			alertDialog.setMessage("Error in changing PIN. Please contact Administrator!");
			alertDialog.show();
		}
		else if (response.contains("ENDUP"))
		{

			alertDialog.setMessage("You are not connected to server. Please Re-Login the App!");
			alertDialog.show();
		}
		else
		{

			alertDialog.setMessage("Request time out. Please check your Internet Connection and Try again later!");
			alertDialog.show();
		}
	}


	/**
	 * Checks the fields top to bottom and stops at the first bad one. Borders are reset first; the
	 * bad field then gets the error border, a message in commentView and focus. PINs are checked
	 * for length only, and new and confirm PIN are not compared here; showResult handles a reply
	 * saying they must be the same. Returns true only when all four fields pass.
	 */
	public boolean validateInput()
	{

		currentPasswordField.setDefaultBorder();
		currentPinField.setDefaultBorder();
		newPinField.setDefaultBorder();
		confirmPinField.setDefaultBorder();


		NxGEditText editText=null;

		commentView.setText("");

		// The current password must pass Utilities.isValidCode and be 8 to 12 characters long.
		if (isEmpty(currentPasswordField) || !Utilities.isValidCode(currentPassword)
				|| currentPassword.length() < 8 || currentPassword.length() > 12)
		{
			commentView.setText("Please enter correct current Password!");
			currentPasswordField.setErrorBorder();
			editText=currentPasswordField;
		}
		else if (isEmpty(currentPinField) | oldPin.length() < 4 | oldPin.length() > 4)
		{
			commentView.setText("Please enter correct old PIN!");
			currentPinField.setErrorBorder();
			editText=currentPinField;
		}
		else if (isEmpty(newPinField) | newPin.length() < 4 | newPin.length() > 4)
		{
			commentView.setText("Please enter correct New PIN!");
			newPinField.setErrorBorder();
			editText=newPinField;
		}
		else if (isEmpty(confirmPinField) | confirmPin.length() < 4 | confirmPin.length() > 4)
		{
			commentView.setText("Please enter correct Confirm PIN!");
			confirmPinField.setErrorBorder();
			editText=confirmPinField;
		}
		else
		{
			commentView.setText("");
			return true;
		}
		editText.requestFocus();
		return false;
	}

	/**
	 * Text is trimmed first, so whitespace-only input counts as empty.
	 */
	public boolean isEmpty(NxGEditText editText) {
		String inputString = editText.getText().toString().trim();
		return inputString.length() == 0;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first press of the back key goes to onBackPressed, which ignores it; the event is
		// still passed to the superclass afterwards.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}


	// The back key is disabled on this screen.
	@Override
	public void onBackPressed() {
		return;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Points the shared AppState.appContext at this activity each time it comes to the
		// foreground.
		AppState.appContext = ChangePIN.this;
	}


	/**
	 * Closes this screen without sending a request.
	 */
	public void changePinBack(View v)
	{
		finish();
	}
}
