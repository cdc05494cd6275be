/*
 * Lets a logged-in user change their password. The OK button copies the three fields into String
 * fields and runs validateInput. PasswordChangeTask then sends the current and new password, with
 * the user and session ids from AppState, to the ChangePassword URL off the UI thread. On the UI
 * thread, onPostExecute checks AppState.loginStatus and passes the reply to showResult, which
 * builds fresh dialogs and picks one by matching phrases in the reply. A successful change updates
 * AppState.password and, depending on loginStatus and the Tag extra, leads on to ChangePIN, to
 * MainTabActivity, or just to a closing message.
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
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.HttpRequestHelper;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePassword extends Activity
{	
	private NxGEditText currentPasswordField;
	private NxGEditText newPasswordField;
	private NxGEditText confirmPasswordField;
	private Button okButton;
	private TextView displayText;
	private ProgressDialog progressDialog;
	/**
	 * Shared message dialog whose OK button only closes it. onPostExecute uses it for the time-out
	 * message; showResult declares a local dialog of the same name and builds its own.
	 */
	private AlertDialog alertDialog;
	private boolean inputValid;
	private String currentPassword;
	private String newPassword;
	private String confirmPassword;
	private String responseText;
	/**
	 * Either 1 or 2, taken from the Tag extra; in showResult it decides whether a plain success
	 * message is shown.
	 */
	int layoutTag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing Tag extra defaults to 1, which picks the layout with a back button.
		layoutTag = intent.getIntExtra("Tag", 1);
		if (layoutTag == 1)
		{
			setContentView(R.layout.activity_change_password_back_btn);
			Utilities.logDebug("This is the Change Password Title Bar with BTN");
		}
		else if(layoutTag == 2)
		{
			setContentView(R.layout.activity_change_password);
			Utilities.logDebug("This is the Change Password");
		}
		
		// Installs a permit-all thread policy on API levels above 9, the same as ChangePIN.
		if (android.os.Build.VERSION.SDK_INT > 9) 
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		currentPasswordField = (NxGEditText) findViewById(R.id.currentpwd);
		newPasswordField = (NxGEditText) findViewById(R.id.newpwd);
		confirmPasswordField = (NxGEditText) findViewById(R.id.cnewped);
		okButton = (Button) findViewById(R.id.btnOk);
		displayText =(TextView)findViewById(R.id.display);
		TextView hint=(TextView)findViewById(R.id.hint);
		hint.setText("New Password must contain eight to twelve alpha numeric characters.");

		AlertDialog.Builder messageBuilder = new AlertDialog.Builder(ChangePassword.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		messageBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		messageBuilder.setPositiveButton("Ok", null);
		alertDialog = messageBuilder.create();


		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The current password is not trimmed, so surrounding spaces count toward its 8 to
				// 12 length and are sent as typed; the new and confirm values are trimmed.
				currentPassword = currentPasswordField.getText().toString();
				newPassword = newPasswordField.getText().toString().trim();
				confirmPassword = confirmPasswordField.getText().toString().trim();

				inputValid = validateInput();
		
				if (inputValid)
				{
					// A new task is created on every tap, because an AsyncTask instance can be
					// executed only once.
					PasswordChangeTask passwordChangeTask = new PasswordChangeTask();
					passwordChangeTask.execute();
				}
			}
		});
	}
	
	private class PasswordChangeTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			if (progressDialog != null)
			{
				progressDialog = null;
			}
			// Non-cancelable, so the user cannot dismiss it while the request runs.
			progressDialog = new ProgressDialog(ChangePassword.this);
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
            	 
			// The reply is interpreted only for these loginStatus values, and any other value gets
			// the time-out message. The set differs from ChangePIN's and covers every value that
			// showResult branches on after a success.
			if((AppState.loginStatus == 0) || (AppState.loginStatus == 3) || (AppState.loginStatus == 4)
					|| (AppState.loginStatus == 10) || (AppState.loginStatus == 11) || (AppState.loginStatus == 12))
			{
				showResult(responseText);
			}
			else
			{
				alertDialog.setMessage("Request time out. Try again later!");
				alertDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... arg) 
		{
			Thread.currentThread().setName("Change password");	
			
			try 
			{	
				// Each value is URL-encoded as UTF-8 before it is joined into the query, so an &
				// or a space in a password stays inside its own parameter.
				String encodeUserName = URLEncoder.encode(AppState.userId, "UTF-8");
				String encodeCurrentPassword = URLEncoder.encode(currentPassword, "UTF-8");
				String encodeNewPassword = URLEncoder.encode(newPassword, "UTF-8");
				String encodeSessionId = URLEncoder.encode(AppState.sessionId,"UTF-8");
				String encodeFromActivity = URLEncoder.encode("ChangePassword","UTF-8");
				
					responseText = HttpRequestHelper.sendRequest(AppConfig.serverUrl+ "ChangePassword?FromActivity=" + encodeFromActivity + "&userName=" + encodeUserName + "&currentpass=" + encodeCurrentPassword + "&changepass=" + encodeNewPassword + "&SESSION_ID=" + encodeSessionId);	
					
					Utilities.logDebug(responseText);
			}
			catch (final Exception e)
			{
				// Storing the exception text keeps responseText non-null for showResult.
				// displayText is updated through runOnUiThread, because this method runs off the
				// UI thread.
				responseText = e.toString();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						displayText.setText(e.getMessage());
					}
				});
			}
			return  null;
		}
	}
	
	/**
	 * Checks the fields in order and stops at the first failure, which gets the error border, a
	 * message in displayText and focus. The current password only needs 8 to 12 characters. The
	 * new password must also pass isValidPassword, and the confirm password must pass the same
	 * checks and equal the new one exactly. Example: new abc12345 with confirm abc12346 fails on
	 * the confirm field.
	 */
	public boolean validateInput()
	{
		currentPasswordField.setDefaultBorder();
		newPasswordField.setDefaultBorder();
		confirmPasswordField.setDefaultBorder();

		NxGEditText editText=null;

		if (isEmpty(currentPasswordField) || currentPassword.length() < 8
				|| currentPassword.length() > 12)
		{
			displayText.setText("Please enter correct current password!");
			currentPasswordField.setErrorBorder();
			editText=currentPasswordField;

		}
		else if (isEmpty(newPasswordField) || !isValidPassword(newPassword)
				|| newPassword.length() < 8 || newPassword.length() > 12)
		{
			displayText.setText("Please enter correct new password!");
			newPasswordField.setErrorBorder();
			editText=newPasswordField;
		}
		else if (isEmpty(confirmPasswordField) || !isValidPassword(confirmPassword)
				|| confirmPassword.length() < 8 || confirmPassword.length() > 12
				|| !confirmPassword.equals(newPassword))
		{
			displayText.setText("Please enter correct confirm password!");
			confirmPasswordField.setErrorBorder();
			editText=confirmPasswordField;
		}
		else
		{
			displayText.setText("");
			return true;
		}

		editText.requestFocus();
		return false;
	}

	/**
	 * Text is trimmed first, so whitespace-only input counts as empty.
	 */
	public boolean isEmpty(EditText editText) 
	{
		String inputString = editText.getText().toString().trim();
		if (inputString.length() == 0)
		{
			return true;
		}
		else {
			return false;
		}
	}
	
	// Letters and digits must both occur.
	public boolean isValidPassword(String verifyPassword) 
	{
		// The two lookaheads require at least one letter or underscore and at least one digit, and
		// the body allows only letters, digits and underscores. For example, abc12345 passes while
		// abcdefgh and abc-1234 fail. The caller checks the length separately.
		Pattern pattern = Pattern.compile("^(?=.*[a-zA-Z_])(?=.*\\d)[a-zA-Z_\\d]+$");
		Matcher matcher = pattern.matcher(verifyPassword);
		if (matcher.matches())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Builds four dialogs on every call and picks one by case-sensitive substring match on the
	 * reply, with errorDialog as the default. errorDialog and closeDialog only dismiss.
	 * changePinDialog opens ChangePIN with Tag 2 and mainTabDialog opens MainTabActivity, and each
	 * of these finishes this screen.
	 */
	public void showResult(String response) 
	{
		AlertDialog alertDialog;

		AlertDialog.Builder errorBuilder = new AlertDialog.Builder(	ChangePassword.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		errorBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		errorBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		final AlertDialog errorDialog = errorBuilder.create();
		
		AlertDialog.Builder changePinBuilder = new AlertDialog.Builder(	ChangePassword.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		changePinBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		changePinBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				Intent intent = new Intent(ChangePassword.this, ChangePIN.class);
				intent.putExtra("Tag", 2);
				startActivity(intent);
				finish();
				return;
			}
		});
		final AlertDialog changePinDialog = changePinBuilder.create(); 
		
		AlertDialog.Builder mainTabBuilder = new AlertDialog.Builder(ChangePassword.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		mainTabBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		mainTabBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				Intent intent = new Intent(ChangePassword.this, MainTabActivity.class);
				startActivity(intent);
				finish();
				return;
			}
		});
		final AlertDialog mainTabDialog = mainTabBuilder.create();
		
		AlertDialog.Builder closeBuilder = new AlertDialog.Builder(	ChangePassword.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		closeBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		closeBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		final AlertDialog closeDialog = closeBuilder.create();
		
		alertDialog = errorDialog;
					
		if (response.contains("Password changed successfully")) 
		{
			// Saved before any dialog is chosen, so AppState holds the new password whichever
			// branch follows.
			AppState.password=newPassword;

			// A loginStatus of 10 or 12 leads on to the PIN change, and 3, 4 or 11 go to the main
			// tabs; any other value shows the closing message when layoutTag is 1.
			if((AppState.loginStatus == 10) || (AppState.loginStatus == 12))
			{
				alertDialog = changePinDialog;
				alertDialog.setMessage("Password Changed Successfully!");
				alertDialog.show();
				return;
			}
			else if((AppState.loginStatus == 3) || (AppState.loginStatus == 4) || (AppState.loginStatus == 11))
			{
				alertDialog = mainTabDialog;
				alertDialog.setMessage("Password Changed Successfully!");
				alertDialog.show();
				return;
			}
			else
			{
				if (layoutTag == 1)
				{
					alertDialog = closeDialog;
					alertDialog.setMessage("Password Changed Successfully!");
					alertDialog.show();
					return;
				}
			}
		}
		else if (response.contains("Invalid old password")) 
		{
			alertDialog.setMessage("Invalid Old Password!");
			alertDialog.show();
			return;
		}		
		else if (response.contains("User not exist"))
		{
			alertDialog.setMessage("User not Exist!");
			alertDialog.show();
			return;
		}
		else
		{
			// Any reply that matches none of the phrases above gets this time-out message.
			alertDialog.setMessage("Request time out. Please check your Internet Connection and Try again later!");
			alertDialog.show();
			return;
		}	
	}
	
	/**
	 * Closes this screen without sending a request.
	 */
	public void changePasswordBack(View v)
	{	
		finish();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Points AppState.appContext at this activity each time it comes to the foreground.
		AppState.appContext = ChangePassword.this;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A first press of the back key goes to onBackPressed, which ignores it; the event still
		// reaches the superclass afterwards.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
		{
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// The back key is disabled on this screen.
	@Override
	public void onBackPressed()
	{
		return;
	}
}
