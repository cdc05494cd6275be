/*
 * Hosts the app's main tab bar. onCreate resets the login status and starts a load task on the
 * thread pool. That task reads the screen size, builds one tab spec per screen and posts the
 * addTab calls back to the UI thread. Which tabs appear depends on two AppConfig flags, read when
 * that posted block runs. The tab host and the screen size end up in static fields once the task
 * has set them.
 */
package com.rensatra.tick.Component;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.rensatra.taurus.R;
import com.rensatra.tick.Analytics.CapitalAnalytics;
import com.rensatra.tick.Exposure.ExposureTabsFragmentActivity;
import com.rensatra.tick.Indices.IndicesActivity;
import com.rensatra.tick.Logout.LogoutActivity;
import com.rensatra.tick.Logs.LogsActivity;
import com.rensatra.tick.Mbo.MboActivity;
import com.rensatra.tick.Mbp.MbpActivity;
import com.rensatra.tick.Message.MessageWindowActivity;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.Watches.TopMoverActivity;

public class MainTabActivity extends TabActivity {

	/**
	 * Filled with the display size in pixels by the load task; null until that task has run.
	 */
	public static Point screenSize;
	/**
	 * Set by the load task from getTabHost; null before that task runs.
	 */
	public static TabHost tabHost;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		// A forced change at login has ended here, so the session is an ordinary one.
		AppState.loginStatus = 0;
		
		// The thread pool executor lets this task run alongside other AsyncTasks instead of
		// queueing behind them on the default serial executor.
		new LoadTabsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_tab, menu);
		
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed here with no further action; every other item goes to the
		// superclass.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class LoadTabsTask extends AsyncTask<Void, Void, Void> {
		// Builds the tab specs in the background and adds them to the tab host on the UI thread
		protected Void loadTabs(Void... params) {
			// Pool threads are reused, so this name stays on the thread after the task ends.
			Thread.currentThread().setName("Main Tab Loading Tabs");
			tabHost =getTabHost(); 
			tabHost.setup();
			
			screenSize = new Point();
			getWindowManager().getDefaultDisplay().getSize(screenSize);
			Intent homeIntent = new Intent().setClass(MainTabActivity.this, HomeActivity.class);
	        Intent indicesIntent = new Intent().setClass(MainTabActivity.this, IndicesActivity.class);
		   	 
	        Intent logoutIntent = new Intent().setClass(MainTabActivity.this, LogoutActivity.class);
	   	    Intent topMoverIntent = new Intent().setClass(MainTabActivity.this, TopMoverActivity.class);
	   	    Intent logsIntent = new Intent().setClass(MainTabActivity.this, LogsActivity.class);
	   	    Intent exposureIntent = new Intent().setClass(MainTabActivity.this, ExposureTabsFragmentActivity.class);
	   	    Intent messagesIntent = new Intent().setClass(MainTabActivity.this, MessageWindowActivity.class);
	        Intent mboIntent = new Intent().setClass(MainTabActivity.this, MboActivity.class);
	        Intent mbpIntent = new Intent().setClass(MainTabActivity.this, MbpActivity.class);
		   	Intent analyticsIntent = new Intent().setClass(MainTabActivity.this, CapitalAnalytics.class);
		   	
		   	// Each tag equals its indicator text, and the Watches tab opens TopMoverActivity.
		   	// Building a spec shows nothing; only the addTab calls below do, in their own order.
		   	final TabSpec homeTab = tabHost.newTabSpec("Home").setIndicator("Home")
	                .setContent(homeIntent);
	        final TabSpec watchesTab = tabHost.newTabSpec("Watches").setIndicator("Watches")
	                .setContent(topMoverIntent);
	        final TabSpec indicesTab = tabHost.newTabSpec("Indices").setIndicator("Indices")
	                .setContent(indicesIntent);
	        final TabSpec logsTab = tabHost.newTabSpec("Logs").setIndicator("Logs")
	                .setContent(logsIntent);
	        final TabSpec exposureTab = tabHost.newTabSpec("Exposure").setIndicator("Exposure")
	                .setContent(exposureIntent);
	        final TabSpec messagesTab = tabHost.newTabSpec("Messages").setIndicator("Messages")
	                .setContent(messagesIntent);
	        final TabSpec logoutTab = tabHost.newTabSpec("Logout").setIndicator("Logout")
	                .setContent(logoutIntent);
	        final TabSpec mboTab = tabHost.newTabSpec("MBO").setIndicator("MBO")
	                .setContent(mboIntent);
	        final TabSpec mbpTab = tabHost.newTabSpec("MBP").setIndicator("MBP")
	                .setContent(mbpIntent);
	        final TabSpec analyticsTab = tabHost.newTabSpec("Analytics").setIndicator("Analytics")
	                .setContent(analyticsIntent);
	        
		   	// runOnUiThread only queues the Runnable from this worker thread, so this catch covers
		   	// the posting; exceptions from addTab arise later on the UI thread, outside it.
		   	try {
		   		MainTabActivity.this.runOnUiThread(
		   				new Runnable() {
		   					@Override
		   					public void run() {
			   					// Add order sets display order: seven tabs always, MBO and MBP
			   					// after Indices when allowMboMbp is set, and Analytics after those
			   					// when allowCapitalAnalytics is set, with Messages and Logout
			   					// last. With only allowMboMbp true there are nine tabs and Logout
			   					// sits at index 8.
			   					tabHost.addTab(homeTab);
					   	        tabHost.addTab(watchesTab);
					   	     	tabHost.addTab(exposureTab);
					   	     	tabHost.addTab(logsTab);
					   	        tabHost.addTab(indicesTab);
					   	        if (AppConfig.allowMboMbp) {
					       		   tabHost.addTab(mboTab);
					       		   tabHost.addTab(mbpTab);
					   	        }
					   	        
					   	        if (AppConfig.allowCapitalAnalytics) {
					       	       tabHost.addTab(analyticsTab);
					   	        }
					   	        
					   	        tabHost.addTab(messagesTab);
					   	        tabHost.addTab(logoutTab);
		   					}
		   				}
		   			);
		   	} catch (Exception e) {
		   		Utilities.logException(e);
		   	}
			// The task yields no result, so null fills the Void return.
			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadTabs(params);
		}
	}
}
