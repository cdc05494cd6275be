/*
 * Shows every message AppState.orderMap holds, re-reading it at the ping interval while the tab is
 * in front.
 */
package com.rensatra.tick.Message;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;

import com.rensatra.taurus.R;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.adapter.MessageAdapter;
import com.rensatra.tick.model.DisplayMessage;

import java.util.ArrayList;

/**
 * The Messages tab: every message the ping has delivered this session (AppState.orderMap), in
 * arrival order, refreshed at the ping interval while the tab is shown.
 */
public class MessageWindowActivity extends ListActivity {

    private MessageAdapter messageAdapter;
    private Handler handler = new Handler();
    /**
     * Each run gives the adapter a fresh copy of the map's values, then schedules itself again
     * after pingInterval, so the cycle continues until it is removed.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            messageAdapter.setMessages(new ArrayList<DisplayMessage>(AppState.orderMap.values()));
            handler.postDelayed(this, AppConfig.pingInterval);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_window);
        messageAdapter = new MessageAdapter(this);
        setListAdapter(messageAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.appContext = this;
        // The first run happens at once, and that run starts the repeating cycle.
        refreshRunnable.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending run ends the cycle, so no refresh happens while the tab is hidden.
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Left empty, so Back does nothing on this tab.
     */
    @Override
    public void onBackPressed() {
    }
}
