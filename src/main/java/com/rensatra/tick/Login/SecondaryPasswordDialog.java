/*
 * Shows a password dialog that checks a secondary password against the server and can ask the
 * server to send a new one. onCreateDialog inflates the layout and wires the fetch button. Once
 * the dialog is shown, it replaces the Validate and Exit click handlers. Each server call runs in
 * its own AsyncTask. The task shows a progress dialog, builds a URL-encoded query from AppState,
 * stores the raw reply in a field, then maps text in that reply to errorText or a timeout alert. A
 * "Valid" reply closes the dialog and calls the listener's positive callback, and Exit calls the
 * negative one.
 */
package com.rensatra.tick.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.HttpRequestHelper;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;

public class SecondaryPasswordDialog extends DialogFragment 
{
	public NxGEditText passwordInput;
	public Button fetchNowButton;
	public TextView errorText;
	
	/**
	 * Raw reply of the send-new-password request, written on the background thread and read in
	 * onPostExecute; empty means the request threw.
	 */
	private String setResponse;
	/**
	 * Raw reply of the validate request, with the same empty-on-exception rule as setResponse.
	 */
	private String validateResponse;
	/**
	 * Progress dialog shared by both tasks; each task's onPreExecute replaces it with a new,
	 * non-cancelable one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Alert for the timeout message, built on first need and reused by both tasks.
	 */
	private AlertDialog messageDialog;
	/**
	 * Trimmed text from passwordInput, captured on the UI thread before
	 * ValidateSecondaryPasswordTask reads it in the background.
	 */
	private String password;
	
	/**
	 * Set in onShow; used to dismiss the dialog after a valid password or on Exit.
	 */
	private DialogInterface dialog;
	private DialogListener listener;
	
	/**
	 * Listener is left null here; onAttach later assigns the host activity.
	 */
	public SecondaryPasswordDialog()
	{
	}
	
	/**
	 * onAttach later overwrites this listener with the host activity, so the value passed here
	 * lasts only until attach.
	 */
	public SecondaryPasswordDialog(DialogListener listener)
	{
		this.listener = listener;
	}

	public void requestNewSecondaryPassword()
	{
		new SetSecondaryPasswordTask().execute();
	}
	
	private class SetSecondaryPasswordTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if(progressDialog != null)
			{
				progressDialog = null;
			}
			
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please Wait!");
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			return sendSetPasswordRequest(params);
		}
		
		protected Void sendSetPasswordRequest(Void... params)
		{
			Thread.currentThread().setName("Set New Secondary Password OT Dialog");
			try
			{
				String userId = URLEncoder.encode(AppState.userId, "UTF-8");
				String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				
				String fromActivity = URLEncoder.encode("NewSecPassOTDialog", "UTF-8");
				
				// The user and session ids are encoded, so characters such as "&" or spaces cannot
				// break the query string.
				String request = AppConfig.serverUrl + "SetNewSecondaryPasswordOTServlet?FromActivity=" + fromActivity + "&UserID=" +  userId + "&OSType=android&ClientVersion=5.0.2"
						+ "&SESSION_ID=" + sessionId;
				
				setResponse = HttpRequestHelper.sendRequest(request);
				Utilities.logDebug(setResponse);
			}
			catch(Exception excp)
			{
				// Failures are logged and leave setResponse empty, which reads as a timeout.
				Utilities.logDebug("Exception From Secondary Password OT: " + excp);
				setResponse = "";
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			handleSetPasswordResponse(result);
		}
		
		protected void handleSetPasswordResponse(Void result)
		{
			super.onPostExecute(result);
			
			// progressDialog is non-null here because onPreExecute of this same task created it.
			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			
			// Only an empty reply shows the timeout alert. A non-empty reply with none of the
			// three markers leaves errorText unchanged.
			if(setResponse.length() > 0)
			{
				// Checks run in order and the first match wins, so a reply containing both "true"
				// and "false" counts as success.
				if(setResponse.contains("true"))
				{
					errorText.setText("New Secondary password sent to you!");
					errorText.setTextColor(getResources().getColor(R.color.green));
				}
				else if(setResponse.contains("false"))
				{
					errorText.setTextColor(getResources().getColor(R.color.red));
					errorText.setText("Unable to send Secondary Password!");
				}
				else if(setResponse.contains("Error"))
				{
					errorText.setTextColor(getResources().getColor(R.color.red));
					errorText.setText("Some error occured!");
				}
			}
			else
			{
				if(messageDialog == null)
				{
					messageDialog = new AlertDialog.Builder(getActivity()).create();
				}
				messageDialog.setMessage("Request time out. Try again later!");
				messageDialog.show();
			}
		}
	}
	
	private class ValidateSecondaryPasswordTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if(progressDialog != null)
			{
				progressDialog = null;
			}
			
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please Wait!");
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			return sendValidateRequest(params);
		}
		
		protected Void sendValidateRequest(Void... params)
		{
			Thread.currentThread().setName("Secondary Password OT Dialog");			
			try
			{
				String userId = URLEncoder.encode(AppState.userId, "UTF-8");
				String secondaryPass = URLEncoder.encode(password, "UTF-8");
				String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				
				String fromActivity = URLEncoder.encode("SecPassOTDialog", "UTF-8");
				
				String request = AppConfig.serverUrl + "ValidateSecondaryPasswordOTServlet?FromActivity=" + fromActivity + "&UserID=" +  userId +"&SecondaryPassword=" + secondaryPass 
						+ "&OSType=android&ClientVersion=5.0.2&SESSION_ID=" + sessionId;
				
				validateResponse = HttpRequestHelper.sendRequest(request);
				Utilities.logDebug(validateResponse);
			}
			catch(Exception excp)
			{
				Utilities.logDebug("Exception From Secondary Password OT: " + excp);
				validateResponse = "";
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			handleValidateResponse(result);
		}
		
		protected void handleValidateResponse(Void result)
		{
			super.onPostExecute(result);
			
			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			
			if(validateResponse.length() > 0)
			{
				// contains is case-sensitive, so "Invalid" does not match "Valid" and falls
				// through to the next branch.
				if(validateResponse.contains("Valid"))
				{
					errorText.setTextColor(getResources().getColor(R.color.red));
					errorText.setText("");
					// The dialog is dismissed before the listener is told, so the listener acts
					// with the dialog already closing.
					dialog.dismiss();
					listener.onDialogPositiveClick(SecondaryPasswordDialog.this);
				}
				else if(validateResponse.contains("Invalid"))
				{
					errorText.setTextColor(getResources().getColor(R.color.red));
					errorText.setText("Incorrect secondary password!");
				}
				else if(validateResponse.contains("Error"))
				{
					errorText.setTextColor(getResources().getColor(R.color.red));
					errorText.setText("Some error occured!");
				}
			}
			else
			{
				if(messageDialog == null)
				{
					messageDialog = new AlertDialog.Builder(getActivity()).create();
				}
				messageDialog.setMessage("Request time out. Try again later!");
				messageDialog.show();
			}
		}
	}
	
	/**
	 * Whitespace-only input counts as empty: "  " trims to length 0 and returns true.
	 */
	public boolean isEmpty(EditText editText)
	{
		return editText.getText().toString().trim().length() == 0;
	}
	
	public boolean validateInput()
	{
		// Clears any error border left by an earlier failed attempt before checking again.
		passwordInput.setDefaultBorder();
		
		if(isEmpty(passwordInput))
		{
			errorText.setTextColor(getResources().getColor(R.color.red));
			errorText.setText("Please enter password!");
			passwordInput.setErrorBorder();
			passwordInput.requestFocus();
			
			return false;
		}
		
		errorText.setTextColor(getResources().getColor(R.color.red));
		errorText.setText("");
		return true;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);		
		try
		{
			// Any host activity must implement DialogListener; otherwise attach fails with a
			// ClassCastException naming the activity.
			listener = (DialogListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException((activity.toString() + " must implement NoticeDialogListener"));
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.secondary_password_ot, null);
		builder.setView(view);
		
		passwordInput = (NxGEditText)view.findViewById(R.id.txtPasswordInput);
		fetchNowButton = (Button)view.findViewById(R.id.btn_fetch_now);
		errorText = (TextView)view.findViewById(R.id.txtError);
		
		fetchNowButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				passwordInput.setDefaultBorder();
				requestNewSecondaryPassword();
			}
		});
		
		passwordInput.setFocusable(true);
		builder.setMessage(R.string.secondary_password_ot);
		
		// Setting the button text here makes the button appear, so getButton can return it in
		// onShow. The empty listener is then replaced.
		builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
			}
		});
		
		builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
			}
		});
		
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		
		// Replace the default button handlers so the dialog only closes on a valid password or exit
		dialog.setOnShowListener(new DialogInterface.OnShowListener() 
		{
			@Override
			public void onShow(DialogInterface dialogInterface) 
			{
				// Kept so the tasks and the Exit handler can dismiss this dialog later.
				SecondaryPasswordDialog.this.dialog = dialogInterface;
				
				AlertDialog alertDialog = (AlertDialog) dialogInterface;
				Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				Button exitButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				
				okButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{						
						// Captured on the UI thread so the background task reads a fixed value
						// rather than the live view.
						password = passwordInput.getText().toString().trim();
						
						if(validateInput())
						{
							new ValidateSecondaryPasswordTask().execute();
						}
						else
						{
							passwordInput.setErrorBorder();
							passwordInput.requestFocus();
						}
					}
				});
				
				exitButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						SecondaryPasswordDialog.this.dialog.dismiss();
						listener.onDialogNegativeClick(SecondaryPasswordDialog.this);
					}
				});
			}
		});
		
		return dialog;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Focus and the soft keyboard are requested on each start, after the dialog view exists.
		passwordInput.requestFocus();
		InputMethodManager imgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
	}
}
