/*
 * Activity for the Logout tab. It loads the first logout fragment into fragment_place on each
 * creation and registers itself as the app's current context whenever it resumes.
 */
package com.rensatra.tick.Logout;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.rensatra.taurus.R;
import com.rensatra.tick.Util.AppState;

/**
 * The Logout tab: hosts LogoutFragmentOne, which asks for confirmation and then shows
 * LogoutFragmentTwo in the same place.
 */
public class LogoutActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        // savedInstanceState is not checked, so on recreation a new LogoutFragmentOne replaces
        // whatever fragment was restored there, and the flow starts over.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, new LogoutFragmentOne()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.appContext = this;
    }

    /**
     * Left empty, so Back does nothing on this tab.
     */
    @Override
    public void onBackPressed() {
    }
}
