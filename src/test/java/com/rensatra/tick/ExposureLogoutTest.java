/*
 * Covers the Exposure, Analytics and Logout tabs. Exposure is checked through its account figures,
 * its open position and collateral lists, and how each page handles a rejected session. texts()
 * flattens a view tree into "label\nvalue" lines, and records() waits until a list page has
 * loaded. The logout tests end sessions with logOut() and show that a watch list saved under one
 * user comes back only for that user. nextStarted() is drained before each click, so the following
 * check sees only the intent that click started.
 */
package com.rensatra.tick;

import static com.rensatra.tick.AppDriver.*;
import static com.rensatra.tick.HomeTest.text;
import static com.rensatra.tick.ScripWatchTest.column;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Util.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExposureLogoutTest {

    /** Every text under the view, one a line. */
    static String texts(View view) {
        // A TextView, Buttons included, yields its own text and is not descended into. Any other
        // view that is not a ViewGroup yields "".
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    static ListView records(Activity exposure) {
        ListView list = exposure.findViewById(R.id.listView);
        // The wait ends only when the view exists, has an adapter and the record count reads like
        // "4 of 4 Records.". This keeps list assertions from running against a half-loaded page.
        waitFor("the records", () -> list != null && list.getAdapter() != null && text(exposure, R.id.txtRecordCount).contains(" of "));
        return list;
    }

    @Test
    public void exposureShowsTheAccountsFiguresPositionsAndCollateral() throws Exception {
        AppDriver app = LogsTest.placeOrders();
        Activity exposure = showTab("Exposure");
        assertEquals("Open Position", text(exposure, R.id.btnOpenPosition));
        assertEquals("Collateral", text(exposure, R.id.btnCollateral));
        // The figures arrive after the tab opens, so the label has to show up before the text is
        // read. Each label is followed by its value on the next line.
        waitFor("the figures", () -> texts(exposure.findViewById(R.id.linearMain)).contains("Cash Balance"));
        String figures = texts(exposure.findViewById(R.id.linearMain));
        assertTrue(figures, figures.contains("Cash Balance\n1,000,000.00"));
        assertTrue(figures, figures.contains("Value of Open Orders\n23,680.00"));
        assertTrue(figures, figures.contains("Realized Profit/Loss\n0.00"));

        ((Spinner) exposure.findViewById(R.id.spinnerAccount)).setSelection(1);
        // Selecting the second account entry reloads the figures for that account.
        waitFor("the other account", () -> texts(exposure.findViewById(R.id.linearMain)).contains("Cash Balance\n250,000.00"));

        click(exposure, R.id.btnOpenPosition);
        idle(300);
        ListView positions = records(exposure);
        assertEquals("HUBP,MCBK,INDOG,ENGF", column(exposure, positions, R.id.txtScrip));
        // Net quantities line up with the scrips in order: HUBP long 100, MCBK short 50, and the
        // last two flat.
        assertEquals("100,-50,0,0", column(exposure, positions, R.id.txtNetQty));
        assertEquals("4 of 4 Records.", text(exposure, R.id.txtRecordCount));

        String sara = app.otherClient("sara", "sara1234");
        // A sell of 100 HUBP at 75.30 from the second client and a buy of 100 at 75.30 on ACC001
        // cross each other. After Refresh, HUBP's net quantity goes from 100 to 200.
        app.send("order", "SESSION_ID", sara, "orderno", "1", "account", "ACC003", "buysell", "SEL", "market", "REG", "order", "Limit",
                "volume", "100", "scrip", "HUBP", "price", "75.30", "pin", "4321", "limitprice", "0", "exchange", "KSE");
        app.send("order", "SESSION_ID", AppState.sessionId, "orderno", "21", "account", "ACC001", "buysell", "BUY", "market", "REG",
                "order", "Limit", "volume", "100", "scrip", "HUBP", "price", "75.30", "pin", "1234", "limitprice", "0", "exchange", "KSE");
        click(exposure, R.id.btnRefresh);
        waitFor("the refreshed positions", () -> column(exposure, positions, R.id.txtNetQty).startsWith("200,"));

        click(exposure, R.id.btnCollateral);
        idle(300);
        ListView collateral = records(exposure);
        assertEquals("INDOG,HUBP", column(exposure, collateral, R.id.txtScrip));
        // There are two rows, INDOG at 1,000 and HUBP at 700. The volume's own thousands comma
        // makes the string look like three values.
        assertEquals("1,000,700", column(exposure, collateral, R.id.txtNetQty));

        // each page closes its spinner on an error reply
        for (int button : new int[]{R.id.btnRefresh, R.id.btnOpenPosition, R.id.btnExposure}) {
            // The id is set before every click, so each page's request goes out with a session id
            // the server rejects and the reply is the error dialog.
            AppState.sessionId = "ended";
            click(exposure, button);
            waitForDialog("You are disconnected from server. Please re-login the App !");
            assertFalse(spinnerShown());
            // Dismissing the dialog clears the way to wait for the next button's dialog.
            tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void userWithoutAccountIsTold() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("noacc", "noacc123");
        showTab("Exposure");
        // A login with no account assigned gets a dialog on Exposure instead of figures.
        waitForDialog("No account assigned");
    }

    @Test
    public void analyticsOpensTheServersPageOrShowsItsError() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        Activity analytics = showTab("Analytics");
        assertTrue(text(analytics, R.id.txtContent).length() > 0);
        // Drains any intent already started, so only the one started by the button can satisfy the
        // wait below.
        nextStarted();
        click(analytics, R.id.btnAnalytics);
        waitFor("the page", () -> {
            Intent view = nextStarted();
            // The page opens as a view intent whose address carries the logged-in user id as a
            // query parameter.
            return view != null && Intent.ACTION_VIEW.equals(view.getAction())
                    && view.getDataString().equals("http://tick.brokerd.example/pero/analytics?user=ali");
        });

        // For a user id the server has no analytics for, the same button shows an error dialog
        // instead of opening a page.
        AppState.userId = "nobody";
        click(analytics, R.id.btnAnalytics);
        waitForDialog("No analytics are available for this user.");
    }

    @Test
    public void logoutEndsTheSessionAndTheNextLoginGetsItsOwnList() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        HomeActivity home = (HomeActivity) currentTab();
        waitFor("the watch list", () -> AppState.watchList.size() == 3);
        type(home, R.id.autoCompleteSearch, "LUCM");
        home.onAddScripButtonClick(null);
        waitFor("LUCM on the list", () -> AppState.watchList.contains("LUCM:REG"));
        Activity logout = showTab("Logout");
        // No must leave the session running and return to the Home tab.
        click(logout, R.id.btnNo);
        assertEquals("Home", MainTabActivity.tabHost.getCurrentTabTag());

        String session = AppState.sessionId;
        logOut();
        // After logout, the old session id answers ENDUP to a ping.
        assertEquals("ENDUP", app.send("pingPong", "SESSION_ID", session));
        app.loginToTabs("sara", "sara1234");
        // A user with no saved list gets the three default scrips. The LUCM added by the first
        // user must not appear in it.
        waitFor("sara's default list", () -> AppState.watchList.toString().equals("INDOG:REG;HUBP:REG;ENGF:REG;"));
        logOut();
        app.loginToTabs("ali", "ali12345");
        // Logging back in as the first user restores that user's own list, with LUCM at the end.
        waitFor("ali's list", () -> AppState.watchList.toString().equals("INDOG:REG;HUBP:REG;ENGF:REG;LUCM:REG;"));
    }

    /** Logout tab, Yes, its summary and OK, which opens the login screen. */
    static void logOut() {
        Activity screen = showTab("Logout");
        click(screen, R.id.btnYes);
        // The summary is filled in after Yes, so the wait covers both the view existing and its
        // value being set.
        waitFor("the summary", () -> screen.findViewById(R.id.label2Value) != null && text(screen, R.id.label2Value).length() > 0);
        // The first summary value is the login time recorded at login.
        assertEquals(AppState.loginTime, text(screen, R.id.label1Value));
        nextStarted();
        click(screen, R.id.btnLogoutOk);
        // OK has to start the login screen as the next activity.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
