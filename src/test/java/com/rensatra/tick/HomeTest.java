/*
 * Tests the Home market watch and the tab bar around it, and holds the view helpers that the other
 * test classes import. text() reads a TextView's string by id, and list() finds the platform list
 * view. row() and rowText() draw a market watch row through its adapter, so a scrip's cells can be
 * read whether or not its row is on screen. Tests log in through AppDriver and wait on polled
 * conditions for server data. They then check the shown figures, the watch list in AppState,
 * toasts and started intents, with orders from a second client session driving the changes.
 */
package com.rensatra.tick;

import static com.rensatra.tick.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Analytics.CapitalAnalytics;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Exposure.ExposureTabsFragmentActivity;
import com.rensatra.tick.Indices.IndicesActivity;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Logout.LogoutActivity;
import com.rensatra.tick.Logs.LogsActivity;
import com.rensatra.tick.Mbo.MboActivity;
import com.rensatra.tick.Mbp.MbpActivity;
import com.rensatra.tick.Message.MessageWindowActivity;
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Scrip.ScripTabsFragmentActivity;
import com.rensatra.tick.Settings.SettingsActivity;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Watches.TopMoverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    static String text(Activity activity, int id) {
        // Casts the found view to TextView, so a wrong id or a view of another type fails the test
        // with an exception rather than an assertion.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static ListView list(Activity activity) {
        // Uses the platform list id, so it serves every list screen built on that id.
        return activity.findViewById(android.R.id.list);
    }

    /** The market watch row of the given scrip, as its adapter draws it, or null. */
    static View row(HomeActivity home, String scrip) {
        ListView list = list(home);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null instead of a recycled view makes the adapter build a fresh row for
            // every position, including rows off screen.
            View row = list.getAdapter().getView(i, null, list);
            if (scrip.equals(((TextView) row.findViewById(R.id.homeScrip)).getText().toString()))
                return row;
        }
        // When no row shows the scrip the result is null, and rowText() passes that on.
        return null;
    }

    static String rowText(HomeActivity home, String scrip, int id) {
        View row = row(home, scrip);
        // Returning null rather than throwing lets waitFor conditions such as "106.50".equals(...)
        // stay false until the row appears.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void mainTabsShowEachScreen() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        Object[][] tabs = {{"Home", HomeActivity.class}, {"Watches", TopMoverActivity.class}, {"Exposure", ExposureTabsFragmentActivity.class},
                {"Logs", LogsActivity.class}, {"Indices", IndicesActivity.class}, {"MBO", MboActivity.class}, {"MBP", MbpActivity.class},
                {"Analytics", CapitalAnalytics.class}, {"Messages", MessageWindowActivity.class}, {"Logout", LogoutActivity.class}};
        // Ten tabs are expected with every feature switched on. switchedOffTabsAreLeftOut() counts
        // the reduced set.
        assertEquals(tabs.length, MainTabActivity.tabHost.getTabWidget().getTabCount());
        for (Object[] tab : tabs)
            assertEquals(tab[1], showTab((String) tab[0]).getClass());
        for (int i = 0; i < tabs.length; i++) { // each tab as wide as its label asks
            View tab = MainTabActivity.tabHost.getTabWidget().getChildTabViewAt(i);
            int shown = tab.getWidth();
            // Measuring with UNSPECIFIED gives the width the tab's label asks for. That width must
            // not exceed the laid-out width, so no label is cut.
            tab.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertTrue(tab.getMeasuredWidth() + " > " + shown, tab.getMeasuredWidth() <= shown);
        }
        assertEquals(HomeActivity.class, showTab("Home").getClass());
    }

    @Test
    public void switchedOffTabsAreLeftOut() throws Exception {
        AppDriver app = new AppDriver();
        // Both switches are set before logging in, and the count after login drops from ten to
        // seven. MBOMBP takes out both MBO and MBP, and CapitalAnalytics takes out Analytics.
        app.server.set("MBOMBP", "No");
        app.server.set("CapitalAnalytics", "No");
        app.loginToTabs("ali", "ali12345");
        assertEquals(7, MainTabActivity.tabHost.getTabWidget().getTabCount());
    }

    @Test
    public void homeShowsIndicesStatusAndTheTopVolumeScrips() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        HomeActivity home = (HomeActivity) currentTab();
        assertEquals("ali", text(home, R.id.name));
        // The index can read 0.00 or be empty before the first update arrives, so the wait rules
        // out both before the value is checked.
        waitFor("the index panel", () -> !text(home, R.id.indexValue).equals("0.00") && text(home, R.id.indexValue).length() > 0);
        assertEquals("41,139.25", text(home, R.id.indexValue));
        assertEquals("0.03m", text(home, R.id.marketVolume));
        assertEquals("Open", text(home, R.id.marketStatus));
        waitFor("the watch list", () -> "106.50".equals(rowText(home, "INDOG", R.id.homeLastTradePrice)));
        // The watch list prints as "INDOG:REG;HUBP:REG;ENGF:REG;". Semicolons become ", ", the
        // trailing ", " becomes "]" and "[" goes at the start, giving "[INDOG:REG, HUBP:REG,
        // ENGF:REG]".
        assertEquals("[INDOG:REG, HUBP:REG, ENGF:REG]", AppState.watchList.toString().replace(";", ", ").replaceAll(", $", "]").replaceAll("^", "["));
        waitFor("the HUBP quote", () -> "1.10".equals(rowText(home, "HUBP", R.id.homeChange)));
        assertEquals("104.95", rowText(home, "INDOG", R.id.homeBuy));

        // another client buys INDOG at the best offer
        String sara = app.otherClient("sara", "sara1234");
        // 105.05 is the best offer in the INDOG book, so this buy trades at once instead of
        // resting.
        app.send("order", "SESSION_ID", sara, "orderno", "1", "account", "ACC003", "buysell", "BUY", "market", "REG", "order", "Limit", "volume", "500",
                "scrip", "INDOG", "price", "105.05", "pin", "4321", "limitprice", "0", "exchange", "KSE");
        waitFor("the traded price", () -> "105.05".equals(rowText(home, "INDOG", R.id.homeLastTradePrice)));
        // The 500 traded is added to the scrip's total traded volume, giving 12,500.
        assertEquals("12,500", rowText(home, "INDOG", R.id.homeTotalTradeVol));
    }

    @Test
    public void addingAndRemovingScripsIsSavedForTheNextLogin() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        HomeActivity home = (HomeActivity) currentTab();
        waitFor("the watch list", () -> AppState.watchList.size() == 3);

        type(home, R.id.autoCompleteSearch, "PETRO");
        home.onAddScripButtonClick(null);
        assertToast("PETRO added to your Profile!");
        waitFor("the PETRO quote", () -> "88.50".equals(rowText(home, "PETRO", R.id.homeLastTradePrice)));
        assertEquals("Petro Resources", rowText(home, "PETRO", R.id.homeScripName));
        // nothing traded in PETRO yet
        assertEquals("(0.00%)", rowText(home, "PETRO", R.id.homeChangePercentage));

        type(home, R.id.autoCompleteSearch, "PETRO");
        home.onAddScripButtonClick(null);
        // Adding the same scrip again must be refused with its own toast, leaving the list
        // unchanged.
        waitForToast("PETRO already exists in Profile!");

        // Scrolling to the top and letting the list lay out makes sure child 0 exists and is the
        // first row.
        list(home).setSelection(0);
        idle(200);
        TextView shown = list(home).getChildAt(0).findViewById(R.id.homeScrip);
        // The watch list stores scrip:market keys, so ":REG" is added to the shown symbol to match
        // the entry being removed.
        String removed = shown.getText() + ":REG";
        home.onCrossClick(shown);
        waitFor("the removal", () -> !AppState.watchList.contains(removed));
        // Three scrips plus PETRO, less the removed one, leaves three rows.
        waitFor("the list", () -> list(home).getAdapter().getCount() == 3);
        String saved = AppState.watchList.toString();
        assertTrue(saved.contains("PETRO:REG;"));

        // The list read after restarting and logging in again must equal the saved one, order
        // included.
        restartProcess();
        app.loginToTabs("ali", "ali12345");
        waitFor("the saved list", () -> AppState.watchList.size() == 3);
        assertEquals(saved, AppState.watchList.toString());
    }

    @Test
    public void theListHoldsAtMostFiftyScrips() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        HomeActivity home = (HomeActivity) currentTab();
        waitFor("the watch list", () -> AppState.watchList.size() == 3);
        // Filler keys X0:REG, X1:REG and so on take the list from three entries to exactly fifty,
        // the limit that the add must refuse to pass.
        for (int i = 0; AppState.watchList.size() < 50; i++)
            AppState.watchList.add("X" + i + ":REG");
        type(home, R.id.autoCompleteSearch, "PETRO");
        home.onAddScripButtonClick(null);
        assertToast("You can't add more than 50 scrips!");
        assertFalse(AppState.watchList.contains("PETRO:REG"));
    }

    @Test
    public void rowAndButtonsOpenOrderSettingsAndScripBrowser() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        HomeActivity home = (HomeActivity) currentTab();
        waitFor("the watch list", () -> list(home).getChildCount() > 0);
        nextStarted();
        // The first row is INDOG, so the order screen gets Scrip INDOG and Market REG as extras.
        home.onOrderClick(list(home).getChildAt(0).findViewById(R.id.homeScrip));
        Intent order = nextStarted();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("INDOG", order.getStringExtra("Scrip"));
        assertEquals("REG", order.getStringExtra("Market"));

        home.onSettingBtnClick(null);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        home.findViewById(R.id.srch).performClick();
        assertEquals(ScripTabsFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void indicesTabShowsTheFourIndices() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        Activity indices = showTab("Indices");
        // The adapter is only set once data arrives, so the wait checks it is not null before
        // counting.
        waitFor("the indices", () -> list(indices).getAdapter() != null && list(indices).getAdapter().getCount() == 4);
        View kse100 = list(indices).getAdapter().getView(0, null, list(indices));
        assertEquals("KSE100", ((TextView) kse100.findViewById(R.id.mainIndexName)).getText().toString());
        assertEquals("41,139.25", ((TextView) kse100.findViewById(R.id.mainIndex)).getText().toString());
        // A change of 139.25 on a value of 41,139.25 puts the previous close at 41,000.00, and
        // 139.25 / 41,000 gives 0.34%.
        assertEquals("139.25", ((TextView) kse100.findViewById(R.id.mainIndexChange)).getText().toString());
        assertEquals("(0.34%)", ((TextView) kse100.findViewById(R.id.mainIndexChangePercentage)).getText().toString());
        assertEquals("0.03m", ((TextView) kse100.findViewById(R.id.mainVolume)).getText().toString());
        assertEquals("3.54m", ((TextView) kse100.findViewById(R.id.mainValue)).getText().toString());
        assertEquals("41,139.25", ((TextView) kse100.findViewById(R.id.mainHigh)).getText().toString());
    }

    @Test
    public void messagesTabShowsThePingsMessagesInTheirColours() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        Activity messages = showTab("Messages");
        // At first the only message is the welcome one, drawn in the WELCOME foreground colour.
        waitFor("the welcome message", () -> list(messages).getAdapter().getCount() == 1);
        View welcome = list(messages).getAdapter().getView(0, null, list(messages));
        assertTrue(((TextView) welcome.findViewById(R.id.txtMessage)).getText().toString().startsWith(" Welcome Ali Raza - "));
        assertEquals(messages.getResources().getColor(R.color.WELCOME_foreground), ((TextView) welcome.findViewById(R.id.txtMessage)).getCurrentTextColor());

        app.send("order", "SESSION_ID", AppState.sessionId, "orderno", "7", "account", "ACC001", "buysell", "BUY", "market", "REG", "order", "Limit",
                "volume", "100", "scrip", "PETRO", "price", "88.55", "pin", "1234", "limitprice", "0", "exchange", "KSE");
        // The order adds two messages after the welcome one, and the fill is the last of them, at
        // position 2.
        waitFor("the order's messages", () -> list(messages).getAdapter().getCount() == 3);
        View filled = list(messages).getAdapter().getView(2, null, list(messages));
        assertEquals(" Order 7 filled - BUY 100 PETRO @ 88.55", ((TextView) filled.findViewById(R.id.txtMessage)).getText().toString());
    }

    @Test
    public void loggedOutSessionReturnsToLogin() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        // Clears earlier intents, so only one started after the server ends the session counts.
        nextStarted();
        // The session is ended on the server's side, and the app has to notice this and start the
        // login screen.
        app.server.logout("ali");
        waitFor("the login screen", () -> {
            Intent next = nextStarted();
            return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
        });
    }
}
