/*
 * Shows the final logout screen. onStart sets AppState.loggedOut and shows AppState.loginTime. On
 * the first start it also fills in the current time of day and the session length since
 * AppState.lastLoginDate, both as zero-padded HH:MM:SS. The button opens LoginActivity with
 * CLEAR_TOP and the extra "Login"=1, then finishes the host activity.
 */
package com.rensatra.tick.Logout;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppState;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class LogoutFragmentTwo extends Fragment 
{
	private View rootView;
	
	private ImageView houseImage;
	private TextView logoutTextView;
	private TextView loginTimeValue, logoutTimeValue, elapsedValue;
	private Button logoutButton;
	
	/**
	 * Zero means the times have not been computed yet. After the first onStart it holds the
	 * session length in milliseconds.
	 */
	private long elapsedMillis = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (android.os.Build.VERSION.SDK_INT > 9) 
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		rootView = inflater.inflate(R.layout.logout_fragment_two, container, false);
		return rootView;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		AppState.loggedOut = true;
		
		logoutTextView = (TextView)rootView.findViewById(R.id.textLogout);
		loginTimeValue = (TextView)rootView.findViewById(R.id.label1Value);
		logoutTimeValue = (TextView)rootView.findViewById(R.id.label2Value);
		elapsedValue = (TextView)rootView.findViewById(R.id.label3Value);
		logoutButton = (Button)rootView.findViewById(R.id.btnLogoutOk);
		houseImage = (ImageView)rootView.findViewById(R.id.houseImageTwo);
		
		houseImage.setImageResource(R.drawable.house_logo);
		
		loginTimeValue.setText(AppState.loginTime);
		
		// Computes the times only once, so later starts do not replace the shown logout time.
		if(elapsedMillis == 0)
		{
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);
			
			String secondStr = String.valueOf(second);
			String minuteStr = String.valueOf(minute);
			String hourStr = String.valueOf(hour);
			
			// Single-digit values get a leading zero, e.g. 7 becomes "07".
			secondStr = secondStr.length() == 1 ? "0" + secondStr : secondStr;
			minuteStr = minuteStr.length() == 1 ? "0" + minuteStr : minuteStr;
			hourStr = hourStr.length() == 1 ? "0" + hourStr : hourStr;
			
			logoutTimeValue.setText(hourStr + ":" + minuteStr + ":" + secondStr);
			
			elapsedMillis = System.currentTimeMillis() - AppState.lastLoginDate.getTime();
			
			// Each unit is taken modulo the next larger one. For example, 3,725,000 ms gives 3725
			// s % 60 = 5, 62 min % 60 = 2 and 1 h, shown as "01:02:05". Sessions of 24 hours or
			// more wrap, so 25 h shows "01".
			long sec = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) % 60;
			long min = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) % 60;
			long hrs = TimeUnit.MILLISECONDS.toHours(elapsedMillis) % 24;
			
			String second2 = String.valueOf(sec);
			String minute2 = String.valueOf(min);
			String hrs2 = String.valueOf(hrs);
			
			second2 = second2.length() == 1 ? "0" + second2 : second2;
			minute2 = minute2.length() == 1 ? "0" + minute2 : minute2;
			hrs2 = hrs2.length() == 1 ? "0" + hrs2 : hrs2;
			
			elapsedValue.setText(hrs2 + ":" + minute2 + ":" + second2);
		}
		
		logoutButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				returnToLogin();
			}
		});
	}
	
   /**
    * Called when user taps the Logout button	
    */
    private void returnToLogin()
    {
    	Intent intent = new Intent(getActivity(), LoginActivity.class);
    	// CLEAR_TOP removes any activities above an existing LoginActivity in the task, so Back
    	// does not return into the logged-out screens.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("Login", 1);
    	startActivity(intent);
    	// Finishing the host activity removes this logout screen from the back stack.
    	getActivity().finish();
    }
}
