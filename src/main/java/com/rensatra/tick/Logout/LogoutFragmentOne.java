/*
 * Shows the logout confirmation screen. Yes hides the tab bar, stretches the tab content to
 * MainTabActivity.screenSize, clears AppState.isConnected, and sends a LogOut request through
 * ServerRequestTask. When that task calls back, the fragment in fragment_place is replaced by
 * LogoutFragmentTwo with a slide animation. No switches back to tab 0. Views are looked up in
 * onStart from the rootView kept by onCreateView.
 */
package com.rensatra.tick.Logout;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.Calendar;

public class LogoutFragmentOne extends Fragment 
{
	private View rootView;
	
	private ImageView houseImage;
	private TextView messageText;
	private Button yesButton, noButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// On API levels above 9, permitAll lifts every StrictMode thread-policy check on the
		// calling thread.
		if (android.os.Build.VERSION.SDK_INT > 9) 
		{
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}
			
		// Inflated with attachToRoot false. rootView is kept so the views can be found later in
		// onStart().
		rootView = inflater.inflate(R.layout.logout_fragment_one, container, false);
		return rootView;
	}
	
	@Override
    public void onStart()
    {
		super.onStart();
		
		houseImage = (ImageView)rootView.findViewById(R.id.houseImage);
		messageText = (TextView)rootView.findViewById(R.id.text);
		yesButton = (Button)rootView.findViewById(R.id.btnYes);
		noButton = (Button)rootView.findViewById(R.id.btnNo);
		
		yesButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// With the tab bar hidden, the content view is resized to the full stored screen
				// size so the next screens fill it.
				MainTabActivity.tabHost.getTabWidget().setVisibility(View.INVISIBLE);
		    	MainTabActivity.tabHost.getTabContentView().setLayoutParams(new RelativeLayout.LayoutParams(MainTabActivity.screenSize.x , MainTabActivity.screenSize.y));
		    	
				AppState.isConnected = false;
				
				logout();
			}
		});
		
		noButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				MainTabActivity.tabHost.setCurrentTab(0);
			}
		});
		
	    houseImage.setImageResource(R.drawable.house_logo);
    }
	
	private void logout()
	{
		logoutFromServer();
	}
	
	private void logoutFromServer()
	{
		Utilities.logDebug("Logout -> logoutFromServer");
		ServerRequestTask serverRequestTask = new ServerRequestTask(getActivity(), new ShowLogoutFragmentTwoCallback());
		
		try
		{
			// Date.toString output contains spaces and colons, so it is URL-encoded before going
			// into the query.
			String requestDate = Calendar.getInstance().getTime().toString();
			requestDate = URLEncoder.encode(requestDate, "UTF-8");
			
			String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
			String activityName = URLEncoder.encode("LogoutActivity", "UTF-8");
			
			String request = AppConfig.serverUrl + "LogOut?FromActivity=" + activityName + "&date=" + requestDate + "&userid=" + AppState.userId + "&SESSION_ID=" + sessionId;
			// THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
			// queueing behind them on the serial executor.
			serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		}
		catch(Exception excp)
		{
			// If building the request throws, nothing is sent, the callback never runs, and this
			// screen stays.
			Utilities.logException(excp);
		}
	}
	/****************************************** Server Call Back ****************************************** */
	
	private class ShowLogoutFragmentTwoCallback implements ResultCallback
	{
		/**
		 * The reply text is ignored: any result moves on to LogoutFragmentTwo, and null is
		 * returned.
		 */
		@Override
		public String onResult(String result) 
		{
			try
			{
				LogoutFragmentTwo logoutTwoFragment = new LogoutFragmentTwo();
				
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down);
				transaction.replace(R.id.fragment_place, logoutTwoFragment);
				// commitAllowingStateLoss lets the replace go through even if the activity has
				// already saved its state when the reply arrives.
				transaction.commitAllowingStateLoss();
			}
			catch(Exception excp)
			{
				Utilities.logException(excp);
			}
			
			return null;
		}
	}
}
