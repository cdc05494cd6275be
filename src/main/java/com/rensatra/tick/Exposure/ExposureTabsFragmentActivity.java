/*
 * Hosts three tabs, exposure, open positions and collateral, in one container, switching between
 * fragment instances created once with this activity. Each tab button swaps its fragment in under
 * a fixed tag and restyles all three buttons, and three flags record the current tab so a repeat
 * click does nothing. The refresh button finds visible fragments by those tags and asks them to
 * reload. Back key presses are routed to an empty onBackPressed.
 */
package com.rensatra.tick.Exposure;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.rensatra.taurus.R;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

public class ExposureTabsFragmentActivity extends FragmentActivity {

    /**
     * The fragments are kept as fields and reused, so switching tabs shows the same instance again
     * rather than a new one.
     */
    ExposureFragment exposureFragment = new ExposureFragment();
    OpenPositionFragment openPositionFragment = new com.rensatra.tick.Exposure.OpenPositionFragment();
    CollateralFragment collateralFragment = new CollateralFragment();

    /**
     * Exactly one flag is true after onCreate and after each tab click, starting with exposure.
     */
    boolean exposureTabSelected;
    boolean openPositionTabSelected;
    boolean collateralTabSelected;

    /**
     * Left empty, so back presses handled by this method do not close the screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exposure_tab_fragment);

        final Button btnExposure = (Button)findViewById(R.id.btnExposure);
        final Button btnOpenPosition = (Button)findViewById(R.id.btnOpenPosition);
        final Button btnCollateral = (Button)findViewById(R.id.btnCollateral);

        final ImageButton btnRefresh = (ImageButton)findViewById(R.id.btnRefresh);
        //By default it selected.
        if (AppState.positionTitles.indexOf(",") >= 0) {
            String buttonText[] = AppState.positionTitles.split("\\,");
            btnOpenPosition.setText(AppState.positionTitles.split(",")[1]);
            btnCollateral.setText(AppState.positionTitles.split(",")[0]);
        }
        // Exposure is shown first, under the tag the refresh button looks for.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_place, exposureFragment, "ExposureFragment");
        transaction.commit();
        exposureTabSelected = true;

        btnExposure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the tab that is already current is ignored.
                if (!exposureTabSelected) {
                    // The other two fragments are removed in their own transactions before the
                    // replace below puts this tab's fragment in the container.
                    getSupportFragmentManager().beginTransaction().remove(openPositionFragment).commit();
                    getSupportFragmentManager().beginTransaction().remove(collateralFragment).commit();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_place, exposureFragment, "ExposureFragment");
                    transaction.commit();
                    // The selected button gets orange text, the highlight drawable and 3 pixels of
                    // bottom padding; the other two get white text, a transparent background and
                    // no padding.
                    btnExposure.setTextColor(getResources().getColor(R.color.orange));
                    btnOpenPosition.setTextColor(getResources().getColor(R.color.white));
                    btnCollateral.setTextColor(getResources().getColor(R.color.white));

                    btnExposure.setBackgroundDrawable(getResources().getDrawable(R.drawable.exposure_button100));
                    btnOpenPosition.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                    btnCollateral.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));

                    btnExposure.setPadding(0,0,0,3);
                    btnOpenPosition.setPadding(0,0,0,0);
                    btnCollateral.setPadding(0,0,0,0);


                    exposureTabSelected = true;
                    openPositionTabSelected = false;
                    collateralTabSelected = false;

                }
            }
        });

        btnOpenPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!openPositionTabSelected) {
                    getSupportFragmentManager().beginTransaction().remove(exposureFragment).commit();
                    getSupportFragmentManager().beginTransaction().remove(collateralFragment).commit();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_place, openPositionFragment, "OpenPositionFragment");
                    transaction.commit();
                    btnExposure.setTextColor(getResources().getColor(R.color.white));
                    btnOpenPosition.setTextColor(getResources().getColor(R.color.orange));
                    btnCollateral.setTextColor(getResources().getColor(R.color.white));

                    btnExposure.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                    // Open position uses exposure_button130 rather than the exposure_button100
                    // used by the other two tabs.
                    btnOpenPosition.setBackgroundDrawable(getResources().getDrawable(R.drawable.exposure_button130));
                    btnCollateral.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                    btnExposure.setPadding(0,0,0,0);
                    btnOpenPosition.setPadding(0,0,0,3);
                    btnCollateral.setPadding(0,0,0,0);


                    exposureTabSelected = false;
                    openPositionTabSelected = true;
                    collateralTabSelected = false;
                }

            }
        });

        btnCollateral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!collateralTabSelected) {
                    getSupportFragmentManager().beginTransaction().remove(exposureFragment).commit();
                    getSupportFragmentManager().beginTransaction().remove(openPositionFragment).commit();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_place, collateralFragment, "CollateralFragment");
                    transaction.commit();
                    btnExposure.setTextColor(getResources().getColor(R.color.white));
                    btnOpenPosition.setTextColor(getResources().getColor(R.color.white));
                    btnCollateral.setTextColor(getResources().getColor(R.color.orange));

                    btnExposure.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                    btnOpenPosition.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                    btnCollateral.setBackgroundDrawable(getResources().getDrawable(R.drawable.exposure_button100));
                    btnExposure.setPadding(0,0,0,0);
                    btnOpenPosition.setPadding(0,0,0,0);
                    btnCollateral.setPadding(0,0,0,3);

                    exposureTabSelected = false;
                    openPositionTabSelected = false;
                    collateralTabSelected = true;
                }
            }
        });



        // Calls onClickRefresh on each tagged fragment that is visible; a tag with no fragment yet
        // gives null and is skipped.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.logDebug("Refresh Button of Scrip is Pressed!");

                Fragment f1 = getSupportFragmentManager().findFragmentByTag("ExposureFragment");
                Fragment f2 = getSupportFragmentManager().findFragmentByTag("OpenPositionFragment");
                Fragment f3 = getSupportFragmentManager().findFragmentByTag("CollateralFragment");

                if (f1 != null && f1.isVisible()) {
                    Utilities.logDebug("exposureFragment");
                    ((ExposureFragment)f1).onClickRefresh(null);
                }

                if ( f2 != null && f2.isVisible()) {
                    Utilities.logDebug("openPositionFragment");
                    ((OpenPositionFragment)f2).onClickRefresh(null);
                }
                if ( f3!= null && f3.isVisible()) {
                    Utilities.logDebug("collateralFragment");
                    ((CollateralFragment)f3).onClickRefresh(null);
                }

            }
        });

    }


    /**
     * Inflates the exposure menu and returns true so it is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.exposure, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press of a held back key, repeat count 0, reaches onBackPressed; the
        // event then still goes on to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // action_settings is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
