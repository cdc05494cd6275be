/*
 * Builds a TabHost whose tabs carry empty placeholder views and shows each tab's real content as a
 * fragment in realtabcontent. onCreate registers every tab through addTab, which records the tag's
 * fragment class and arguments in tabs. onTabChanged then creates a tab's fragment on its first
 * visit, detaches the one shown before, and reattaches a known fragment on later visits, with
 * lastTab tracking what is shown. tabHost is static, so other code reaches the live tab host
 * through the class.
 */
package com.rensatra.tick.Scrip;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.TabInfo;
import com.rensatra.tick.Util.AppState;

import java.util.HashMap;
import java.util.TreeSet;

/**
 * The scrip browser opened by Home's search icon. Each tab puts its fragment into realtabcontent:
 * All, one tab per market, Sector and, when contracts were loaded, Contract. A tapped scrip is
 * queued in AppState.uniqueScrips for Home to add.
 */
public class ScripTabsFragmentActivity extends FragmentActivity implements TabHost.OnTabChangeListener {

    /**
     * Set in every onCreate, so it refers to the latest instance's tab host.
     */
    public static TabHost tabHost;
    private HashMap<String, TabInfo> tabs = new HashMap<String, TabInfo>();
    /**
     * The tab whose fragment is attached now; null until the first onTabChanged call.
     */
    private TabInfo lastTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrip_tabs);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        addTab("All", AllScripFragment.class, null);
        // The TreeSet sorts the market names, so market tabs appear alphabetically between All and
        // Sector, whatever order the map keeps.
        for (String market : new TreeSet<String>(AppState.scripsByExchange.keySet())) {
            Bundle args = new Bundle();
            args.putString("market", market);
            addTab(market, MarketListFragment.class, args);
        }
        addTab("Sector", SectorListFragment.class, null);
        if (AppState.contractList.size() > 0)
            addTab("Contract", ContractActivity.class, null);
        // The listener is set only after all tabs exist, so adding them fires nothing. The
        // explicit call then shows the first tab, All, which became current when it was added.
        tabHost.setOnTabChangedListener(this);
        onTabChanged(tabHost.getCurrentTabTag());
    }

    private void addTab(String tag, Class contentClass, Bundle args) {
        final Context context = this;
        // The content factory returns an empty view with no minimum size; the tab's real content
        // is the fragment that onTabChanged puts in realtabcontent.
        TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(tag).setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                View view = new View(context);
                view.setMinimumWidth(0);
                view.setMinimumHeight(0);
                return view;
            }
        });
        // Tags key the map, so every tab needs its own tag; a second tab with the same tag
        // replaces the first one's entry.
        tabs.put(tag, new TabInfo(tag, contentClass, args));
        tabHost.addTab(spec);
    }

    /**
     * Leaves a sector's scrip list first, then swaps the last tab's fragment for the chosen one.
     */
    public void onTabChanged(String tag) {
        TabInfo newTab = tabs.get(tag);
        // An unknown tag, or reselecting the tab already shown, changes nothing.
        if (newTab == null || newTab == lastTab)
            return;
        FragmentManager manager = getSupportFragmentManager();
        // Pops every back-stack entry down to and including the one named SectorSub, so a sector's
        // scrip list is gone before the tabs swap. With no such entry, nothing is popped.
        manager.popBackStackImmediate("SectorSub", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = manager.beginTransaction();
        // Detaching keeps the fragment instance in its TabInfo but removes its view, so a later
        // visit reattaches it instead of building a new one.
        if (lastTab != null && lastTab.fragment != null)
            transaction.detach(lastTab.fragment);
        if (newTab.fragment == null) {
            // On the first visit the class is instantiated by name with the tab's arguments (a
            // market tab gets its market string) and added under the tab's tag.
            newTab.fragment = Fragment.instantiate(this, newTab.contentClass.getName(), newTab.args);
            transaction.add(R.id.realtabcontent, newTab.fragment, newTab.tabTag);
        } else {
            transaction.attach(newTab.fragment);
        }
        lastTab = newTab;
        transaction.commit();
        // Runs the transaction now, so the new fragment is in place when this method returns.
        manager.executePendingTransactions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ConnectivityChecker gets its system service through AppState.appContext, so the screen
        // in front sets it on every resume.
        AppState.appContext = this;
    }
}
