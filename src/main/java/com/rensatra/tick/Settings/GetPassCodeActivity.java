/*
 * Requests a Pass Code. The user confirms password, email and mobile number, and
 * onGetPassCodeClick validates them one at a time. PassCodeRequestTask then sends them with
 * AppState.userId, AppState.sessionId, the current time and requestType to the CreatePin endpoint.
 * Back on the UI thread, showResultDialog maps the reply to a message. A pending-request reply
 * instead asks whether to resend, and Yes reruns the task with requestType "must". The back and
 * "already have" buttons route by the launching intent's "id" extra: "OrderWindow" keeps the order
 * flow with its Scrip and Market extras, and anything else takes the PIN flow.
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
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Pattern;

public class GetPassCodeActivity extends Activity
{

	private Button submitButton;
	private Button alreadyHaveButton;
	private ImageButton backButton;
	private NxGEditText usernameField;
	private NxGEditText passwordField;
	private NxGEditText emailField;
	private NxGEditText mobileField;
	private TextView statusText;
	private String password;
	private String email;
	private String mobile;
	private ProgressDialog progressDialog;

	private String serverResponse;
	/**
	 * Sent as the type parameter. It starts empty, becomes "must" once the user agrees to
	 * resubmit, and stays so for this instance's later requests.
	 */
	private String requestType;



	public GetPassCodeActivity()
	{
		requestType = "";
	}


	public boolean isEmpty(EditText etText)
	{
		return etText.getText().toString().trim().length() == 0;
	}

	public boolean isValidEmail(String email)
	{
		Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
		return pattern.matcher(email).matches();
	}


	public void showResultDialog(String status)
	{
		String dialogMessage = "";
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("")
				.setTitle("Message")
				.setIcon(R.drawable.message);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialogBox, int id) {
				dialogBox.dismiss();
			}

		});

		AlertDialog resultDialog = builder.create();

		// A second dialog for the pending-request case; each call shows at most one of the two.
		AlertDialog.Builder builderConfirm = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builderConfirm.setMessage("")
				.setTitle("Message")
				.setIcon(R.drawable.message);

		builderConfirm.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int id) {
				// Set before the new task starts, so the resent request carries type=must instead
				// of an empty type.
				requestType = "must";
				new PassCodeRequestTask().execute();
				dialog.dismiss();
			}
		});


		builderConfirm.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog confirmDialog = builderConfirm.create();

		// The pending-request check runs first, so it wins over every other phrase in the same
		// reply. The rest are substring tests in fixed order: a reply containing both "Mobile is
		// wrong" and "Email is wrong" reports the mobile number, and "Error" is used only when
		// nothing earlier matched.
		if(status.contains("Last Request Not Expire"))
		{
			dialogMessage =  "Your Pass Code generation request is in process, do you want to submit another request?";
			confirmDialog.setMessage(dialogMessage);
			confirmDialog.show();
		}
		else
		{
			if (status.contains("ALL Correct Email"))
			{
				dialogMessage =  "You will shortly receive an Email containing Pass Code!";
			}
			else if (status.contains("ALL Correct SMS"))
			{
				dialogMessage =  "You will shortly receive a SMS containing Pass Code!";
			}
			else if (status.contains("ALL Correct Both"))
			{
				dialogMessage =  "You will shortly receive an Email and SMS containing Pass Code!";
			}
			else if (status.contains("Mobile is wrong"))
			{
				dialogMessage = "Please enter correct Mobile Number!";
			}
			else if (status.contains("Email is wrong"))
			{
				dialogMessage = "Please enter correct E-mail Address!";
			}
			else if (status.contains("Password is wrong"))
			{
				dialogMessage = "Please enter correct Password!";
			}
			else if (status.contains("Demo User"))
			{
				dialogMessage = "Sorry, Demo User cannot receive Pass Code!";
			}
			else if (status.contains("Account Not Allocate"))
			{
				dialogMessage = "Sorry, no Account Allocated!";
			}
			else if (status.contains("Error"))
			{
				dialogMessage = "Error in Generating Pass Code, Please contact Administrator for further help!";
			}
			else
			{
				// Unknown response: no dialog
				return;
			}

			resultDialog.setMessage(dialogMessage);
			resultDialog.show();
		}
	}


	/**
	 * Left empty so the back key does nothing; the screen is left through backButton or
	 * alreadyHaveButton, which choose the next screen.
	 */
	@Override
	public void onBackPressed()
	{

	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_pass_code);

        submitButton = (Button) findViewById(R.id.btnSubmit);
		alreadyHaveButton = (Button) findViewById(R.id.btnAlreadyHave);
		backButton = (ImageButton) findViewById(R.id.getPassCodeBack);
		usernameField = (NxGEditText) findViewById(R.id.getPassUsername);
		passwordField = (NxGEditText) findViewById(R.id.getPassPassword);
		emailField = (NxGEditText) findViewById(R.id.getPassEmail);
		mobileField = (NxGEditText) findViewById(R.id.getPassMobileNumber);
		statusText = (TextView) findViewById(R.id.getPassDisplay);

		TextView versionText = (TextView) findViewById(R.id.Version);
		versionText.setText("5.0.2");

		usernameField.setText(AppState.userId);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view) {
				Intent intent = getIntent();
				// Every launch must carry an "id" extra, since equalsIgnoreCase is called on it
				// directly. With "OrderWindow" the order screen is reopened with the same Scrip
				// and Market; otherwise CreatePINActivity opens.
				if(intent.getStringExtra("id").equalsIgnoreCase("OrderWindow"))
				{

					Intent orderIntent = new Intent(GetPassCodeActivity.this, OrderActivity.class);
					orderIntent.putExtra("Scrip", intent.getStringExtra("Scrip"));
					orderIntent.putExtra("Market", intent.getStringExtra("Market"));
					startActivity(orderIntent);
				}
				else
				{
					Intent createPINIntent = new Intent(GetPassCodeActivity.this, CreatePINActivity.class);
					startActivity(createPINIntent);
				}

				finish();
			}
		});

		alreadyHaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view) {
				Intent intentGet = getIntent();
				// Same routing: the order case forwards id "OrderWindow" with Scrip and Market
				// unchanged, and every other caller is tagged "GetPassCode".
				if(intentGet.getStringExtra("id").equalsIgnoreCase("OrderWindow"))
				{
					Intent alreadyHaveIntent = new Intent(GetPassCodeActivity.this, AlreadyHavePassCodeActivity.class);
					alreadyHaveIntent.putExtra("id", "OrderWindow");
					alreadyHaveIntent.putExtra("Scrip", intentGet.getStringExtra("Scrip"));
					alreadyHaveIntent.putExtra("Market", intentGet.getStringExtra("Market"));
					startActivity(alreadyHaveIntent);
				}
				else
				{
					Intent alreadyHaveIntent = new Intent(GetPassCodeActivity.this, AlreadyHavePassCodeActivity.class);
					alreadyHaveIntent.putExtra("id", "GetPassCode");
					startActivity(alreadyHaveIntent);
				}

				finish();
			}
		});
	}


	/**
	 * Checks password, email and mobile in that order and reports only the first failure, marking
	 * that field and resetting the other two. The request starts only when all three pass, and any
	 * exception is logged without further action.
	 */
	public void onGetPassCodeClick(View v)
	{
		try
		{
			this.password = passwordField.getText().toString();
			this.email = emailField.getText().toString();
			this.mobile = mobileField.getText().toString();

			if(isEmpty(this.passwordField))
			{
				this.passwordField.setErrorBorder();
				this.emailField.setDefaultBorder();
				this.mobileField.setDefaultBorder();
				this.statusText.setText("Please enter valid Password!");
				this.statusText.setTextColor(getResources().getColor(R.color.red));
			}
			else if(isEmpty(this.emailField) || !isValidEmail(this.email.trim()))
			{
				this.emailField.setErrorBorder();
				this.passwordField.setDefaultBorder();
				this.mobileField.setDefaultBorder();
				this.statusText.setText("Please enter valid Email!");
				this.statusText.setTextColor(getResources().getColor(R.color.red));
			}
			else if(isEmpty(this.mobileField) || this.mobile.length() < 8)
			{
				this.mobileField.setErrorBorder();
				this.passwordField.setDefaultBorder();
				this.emailField.setDefaultBorder();
				this.statusText.setText("Please enter valid Mobile Number!");
				this.statusText.setTextColor(getResources().getColor(R.color.red));
			}
			else
			{
				this.passwordField.setDefaultBorder();
				this.emailField.setDefaultBorder();
				this.mobileField.setDefaultBorder();
				this.statusText.setText("");
				new PassCodeRequestTask().execute();
			}

		}
		catch(Exception e)
		{
			Utilities.logException(e);
		}


	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first down event of a held back key reaches the empty onBackPressed before the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		super.onResume();
		AppState.appContext = GetPassCodeActivity.this;
	}


	public class PassCodeRequestTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Replaces the reference to a dialog from an earlier run with a new non-cancelable
			// one, which showResult dismisses.
			if (progressDialog != null)
				progressDialog = null;

			progressDialog = new ProgressDialog(GetPassCodeActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			progressDialog.show();
		}

		/**
		 * Runs on the background thread from doInBackground. Every value is URL-encoded as UTF-8,
		 * so spaces and symbols in the date, password or email cannot break the query string.
		 */
		protected Void sendRequest(Void... params) {
            try {

                Thread.currentThread().setName("Get Pass Code");
                String date = Calendar.getInstance().getTime().toString();
				// Form user request
				date = URLEncoder.encode(date, "UTF-8");
				String userName = URLEncoder.encode(AppState.userId, "UTF-8");
				String pass = URLEncoder.encode(password, "UTF-8");
				String eMail = URLEncoder.encode(email, "UTF-8");
				String mobileNum = URLEncoder.encode(mobile, "UTF-8");
				String type = URLEncoder.encode(requestType, "UTF-8");
				String session = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String activityName = URLEncoder.encode("GetPassCodeActivity", "UTF-8");
				// Form the request URL
				serverResponse = HttpRequestHelper.sendRequest(AppConfig.serverUrl + "CreatePin?FromActivity=" + activityName + "&userName=" + userName
						+ "&password=" + pass
						+ "&mobileno=" + mobileNum
						+ "&email=" + eMail
						+ "&type=" + type
						+ "&SESSION_ID=" + session
						+ "&date=" + date);

				Utilities.logDebug(serverResponse);

            } catch (Exception e)
            {
                Utilities.logException(e);
                // The exception text becomes the reply, so showResult follows its normal path. It
                // shows a dialog only if that text contains one of the known phrases, such as
                // "Error".
                serverResponse = e.toString();
			}
			return null;
		}


        protected void showResult(Void message)
		{
			super.onPostExecute(message);

			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			// A null or empty reply shows nothing, and a reply containing "ENDUP" also ends here
			// without any dialog.
			if(serverResponse != null && serverResponse.length() > 0)
			{
				if (serverResponse.contains("ENDUP"))
				{
					return;
				}
				showResultDialog(serverResponse);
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

	}// End Pass Code Request Task

}
