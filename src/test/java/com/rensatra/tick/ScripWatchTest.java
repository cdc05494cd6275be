/*
 * Drives the scrip browser and the movers watch screen under Robolectric after a login through
 * AppDriver. The tests check what each list shows, what a search narrows it to, and what a row tap
 * adds to the watch list. The static helpers read rows through the list's adapter, select and
 * click a row, open the browser and type search text, each followed by an idle so that posted work
 * can settle. The tests share static state with the app (AppState's lists and
 * ScripTabsFragmentActivity.tabHost), so each one logs in first, and the first test trims the
 * watch list it grows.
 */
package com.rensatra.tick;

import static com.rensatra.tick.AppDriver.*;
import static com.rensatra.tick.HomeTest.list;
import static com.rensatra.tick.HomeTest.rowText;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Scrip.ScripTabsFragmentActivity;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Watches.Top_Mover_Watch_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScripWatchTest {

    /** The texts of one view in every row of the shown list. */
    static String column(Activity activity, ListView list, int id) {
        // Builds a fresh view for every adapter position instead of reading the ListView's
        // children, so rows scrolled off screen are counted too. Rows without a view of that id
        // are skipped. The texts are joined with commas, so two PETRO rows give "PETRO,PETRO", and
        // an empty adapter gives an empty string.
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(id) != null)
                texts.append(texts.length() > 0 ? "," : "").append(((TextView) row.findViewById(id)).getText());
        }
        return texts.toString();
    }

    static void tapRow(ListView list, int position) {
        list.setSelection(position);
        idle(100);
        // getChildAt takes an index among the laid-out children, so the absolute position is
        // shifted by the first visible position. The setSelection above scrolls the row into view
        // so that this child exists.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The position is passed as the row id as well.
        list.performItemClick(row, position, position);
        idle(100);
    }

    static ScripTabsFragmentActivity openBrowser() {
        // setup() runs the activity through create, start, postCreate, resume and visible; the
        // idle then gives its lists time to load.
        ScripTabsFragmentActivity browser = Robolectric.buildActivity(ScripTabsFragmentActivity.class).setup().get();
        idle(300);
        return browser;
    }

    static ListView shownList(FragmentActivity browser, int id) {
        ListView list = browser.findViewById(id);
        // The lists fill asynchronously, so this waits until the adapter exists and has at least
        // one row; callers then read the adapter directly.
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    static void search(Activity browser, int id, String text) {
        ((TextView) browser.findViewById(id)).setText(text);
        // Setting the text is expected to fire the field's text watcher, and the idle gives the
        // filter time to publish its results.
        idle(300);
    }

    @Test
    public void allScripsSearchAndTapAddsToHome() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        HomeActivity home = (HomeActivity) currentTab();
        // Three watch entries are the baseline; the test trims the list back to three before it
        // ends.
        waitFor("the watch list", () -> AppState.watchList.size() == 3);
        home.findViewById(R.id.srch).performClick();
        // Under Robolectric the tap only records the start intent, so the test checks its target
        // class and builds the browser itself.
        assertEquals(ScripTabsFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The returned controller is used at the end to restart and resume the tabs, as if
        // returning from the browser.
        ActivityController<?> tabs = coverTabs();
        ScripTabsFragmentActivity browser = openBrowser();
        assertEquals(6, ScripTabsFragmentActivity.tabHost.getTabWidget().getTabCount());

        ListView all = shownList(browser, android.R.id.list);
        // Before any search, the list shows every scrip in AppState.scripList.
        assertEquals(AppState.scripList.size(), all.getAdapter().getCount());
        assertTrue(all.isFastScrollEnabled());
        search(browser, R.id.search, "petro");
        // "petro" matches one symbol in two markets, REG then ODL, and the following column checks
        // rely on that row order.
        assertEquals("PETRO,PETRO", column(browser, all, R.id.symbol));
        assertEquals("REG,ODL", column(browser, all, R.id.market));
        assertEquals("Petro Resources,Petro Resources", column(browser, all, R.id.symbol_name));
        assertEquals("OIL AND GAS,OIL AND GAS", column(browser, all, R.id.sector_name));
        // the fast scroll's sections follow the found rows
        SectionIndexer sections = (SectionIndexer) all.getAdapter();
        // After filtering, only section "P" remains, and position 1 falls in section index 0.
        assertArrayEquals(new Object[]{"P"}, sections.getSections());
        assertEquals(0, sections.getSectionForPosition(1));

        tapRow(all, 0);
        assertToast("PETRO added to your Profile!");
        tapRow(all, 0);
        assertToast("PETRO already exists in Profile!");
        // Pads the watch list with made-up keys up to 50 entries, so that tapping row 1 (the ODL
        // row) meets the cap.
        for (int i = 0; AppState.watchList.size() < 50; i++)
            AppState.watchList.add("X" + i + ":REG");
        tapRow(all, 1);
        assertToast("You can't add more than 50 scrips!");
        // Removes entries from index 3 until three remain, which drops the padding.
        while (AppState.watchList.size() > 3)
            AppState.watchList.remove(3);

        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        // Back finishes the browser; restarting and resuming the tabs controller brings Home to
        // the front again so that it refreshes.
        tabs.restart().resume();
        // Waits for Home's PETRO row to show 88.50, which only appears once its quote arrives.
        waitFor("PETRO on Home", () -> "88.50".equals(rowText(home, "PETRO", R.id.homeLastTradePrice)));
    }

    @Test
    public void marketSectorAndContractTabsListAndSearchTheirOwnScrips() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        ScripTabsFragmentActivity browser = openBrowser();

        // Tabs are switched by tag through the static tabHost. Each tab has its own list and
        // search field ids.
        ScripTabsFragmentActivity.tabHost.setCurrentTabByTag("REG");
        ListView reg = shownList(browser, R.id.generalList);
        // The REG tab lists ten scrips, and searching "hub" narrows them to HUBP.
        assertEquals(10, reg.getAdapter().getCount());
        search(browser, R.id.generalSearch, "hub");
        assertEquals("HUBP", column(browser, reg, R.id.symbol));

        ScripTabsFragmentActivity.tabHost.setCurrentTabByTag("Sector");
        ListView sectors = shownList(browser, android.R.id.list);
        assertEquals("BANKS,CEMENT,FERTILIZER,OIL AND GAS,POWER", column(browser, sectors, R.id.sectorName));
        // Row 4 of the alphabetical sector list is POWER; tapping it shows that sector's scrips in
        // sectorList.
        tapRow(sectors, 4);
        ListView power = shownList(browser, R.id.sectorList);
        assertEquals("HUBP,HUBP,HUBP-JAN,KOTP,KOTP", column(browser, power, R.id.symbol));
        search(browser, R.id.sectorSearch, "kot");
        // "kot" keeps both KOTP rows, and the tap below adds the first of them.
        assertEquals("KOTP,KOTP", column(browser, power, R.id.symbol));
        tapRow(power, 0);
        assertToast("KOTP added to your Profile!");

        browser.onBackPressed();
        idle(300);
        // Back from a sector's scrips returns to the sector list rather than finishing the
        // browser.
        assertFalse(browser.isFinishing());
        ScripTabsFragmentActivity.tabHost.setCurrentTabByTag("Contract");
        ListView contracts = shownList(browser, android.R.id.list);
        assertEquals("GOLD-JAN,SILVER-JAN,CRUDE-FEB", column(browser, contracts, R.id.txtContract));
        search(browser, R.id.search, "gold");
        assertEquals("GOLD-JAN", column(browser, contracts, R.id.txtContract));
        tapRow(contracts, 0);
        assertToast("GOLD-JAN added to your Profile!");
        // uniqueScrips keys take the form SYMBOL:MARKET, and a contract is kept under FUT. The two
        // adds are read back first and second, in the order they were made.
        assertEquals("KOTP:REG,GOLD-JAN:FUT", AppState.uniqueScrips.get(0).getKey() + "," + AppState.uniqueScrips.get(1).getKey());
    }

    @Test
    public void watchesShowTheMoversWithLiveQuotes() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        Activity watches = showTab("Watches");
        ListView categories = list(watches);
        assertEquals("Volume Leaders,Top Gainers,Top Losers", column(watches, categories, R.id.marketName));
        // Reads off any start already recorded, so the next call returns the one the row tap
        // causes.
        nextStarted();
        tapRow(categories, 1);
        Intent started = nextStarted();
        // The tapped category reaches the movers screen as the moverName extra.
        assertEquals("Top Gainers", started.getStringExtra("moverName"));

        // The activity is built from the captured intent so that it sees the extra.
        Top_Mover_Watch_Activity movers = Robolectric.buildActivity(Top_Mover_Watch_Activity.class, started).setup().get();
        ListView list = list(movers);
        // The broker ranks gainers by change over reference price, largest first. The wait also
        // covers row 1's change text, which arrives with the live quote.
        waitFor("the gainers", () -> "ENGF,INDOG,LUCM".equals(column(movers, list, R.id.txtScrip))
                && "1.50 (1.43%)".equals(HomeTest.text(list.getAdapter().getView(1, null, list), R.id.txtChange)));
        assertEquals("106.50", HomeTest.text(list.getAdapter().getView(1, null, list), R.id.txtLastTradePrice));

        String sara = app.otherClient("sara", "sara1234");
        // A second client's buy of 2500 HUBP at 75.30 is expected to trade and lift HUBP's last
        // price, so that HUBP joins the gainers after a refresh.
        app.send("order", "SESSION_ID", sara, "orderno", "1", "account", "ACC003", "buysell", "BUY", "market", "REG", "order", "Limit",
                "volume", "2500", "scrip", "HUBP", "price", "75.30", "pin", "4321", "limitprice", "0", "exchange", "KSE");
        movers.onBtnRefreshClick(null);
        waitFor("the refreshed gainers", () -> "ENGF,INDOG,LUCM,HUBP".equals(column(movers, list, R.id.txtScrip)));

        // HUBP, row 3, is already watched; LUCM, row 2, is not.
        tapRow(list, 3);
        assertToast("HUBP already exists in Profile!");
        tapRow(list, 2);
        assertToast("LUCM added to your Profile!");
        movers.bnBtnBackClick(null);
        assertTrue(movers.isFinishing());
    }
}
