/*
 * Covers the Settings screens (password and PIN change, PIN creation through a pass code,
 * secondary password, preferred account and about) as well as the password and PIN changes forced
 * at login. Each screen is reached by tapping its button, taking the start intent Robolectric
 * recorded and building that activity from it. Server-side effects are then checked with direct
 * requests through AppDriver, or by restarting the process and logging in again. Every test builds
 * its own AppDriver and logs in before touching a screen.
 */
package com.rensatra.tick;

import static com.rensatra.tick.AppDriver.*;
import static com.rensatra.tick.HomeTest.text;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Settings.AboutActivity;
import com.rensatra.tick.Settings.ChangePIN;
import com.rensatra.tick.Settings.ChangePassword;
import com.rensatra.tick.Settings.SettingsActivity;
import com.rensatra.tick.Util.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Logs in and opens Settings from Home's settings button. */
    static SettingsActivity openSettings(AppDriver app, String user, String password) {
        app.loginToTabs(user, password);
        // Settings is reached only through Home, so the user must land on the main tabs with Home
        // as the current tab.
        return settingsFromHome();
    }

    static SettingsActivity settingsFromHome() {
        HomeActivity home = (HomeActivity) currentTab();
        // Reads off any earlier start, so the call after the click returns the Settings intent.
        nextStarted();
        home.onSettingBtnClick(null);
        return Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
    }

    /** Taps the button and runs the screen it starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, int button) throws Exception {
        nextStarted();
        click(from, button);
        Intent intent = nextStarted();
        // The class is loaded from the name in the intent, so the screen built follows the button.
        // The unchecked cast fails with ClassCastException at the caller's assignment if T does
        // not match.
        return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    static void fill(Activity screen, Object... idsAndTexts) {
        // Arguments alternate a view id and its text. An odd count throws
        // ArrayIndexOutOfBoundsException, and a swapped pair throws ClassCastException.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            type(screen, (Integer) idsAndTexts[i], (String) idsAndTexts[i + 1]);
    }

    /** Taps a button whose answer is a dialog, waits for it and closes it. */
    static void answer(Activity screen, int button, String dialog) {
        click(screen, button);
        // These answers arrive as dialogs after a server round trip, so the helper waits for that
        // exact message before it presses the positive button.
        waitForDialog(dialog);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void changePasswordChecksItsRulesAndTheNewPasswordLogsIn() throws Exception {
        AppDriver app = new AppDriver();
        ChangePassword change = open(openSettings(app, "ali", "ali12345"), R.id.btnPass);
        // Each case holds the current, new and confirm inputs and the message expected inline in
        // the display view. None of them is expected to reach a dialog.
        String[][] bad = {{"short", "newpass12", "newpass12", "Please enter correct current password!"},
                {"ali12345", "abc", "abc", "Please enter correct new password!"},
                {"ali12345", "newpass12", "newpass13", "Please enter correct confirm password!"}};
        for (String[] c : bad) {
            fill(change, R.id.currentpwd, c[0], R.id.newpwd, c[1], R.id.cnewped, c[2]);
            click(change, R.id.btnOk);
            assertEquals(c[3], text(change, R.id.display));
        }
        // A well-formed but wrong current password passes the screen's checks, and the server's
        // refusal is shown as a dialog.
        fill(change, R.id.currentpwd, "wrong1234", R.id.newpwd, "new12pass", R.id.cnewped, "new12pass");
        answer(change, R.id.btnOk, "Invalid Old Password!");
        // Only the current password is retyped; the new and confirm fields keep new12pass.
        fill(change, R.id.currentpwd, "ali12345");
        answer(change, R.id.btnOk, "Password Changed Successfully!");

        restartProcess();
        // After a process restart, logging in with the new password shows that the change reached
        // the server.
        app.loginToTabs("ali", "new12pass");
    }

    @Test
    public void changePinSetsThePinOrdersNeed() throws Exception {
        AppDriver app = new AppDriver();
        ChangePIN change = open(openSettings(app, "ali", "ali12345"), R.id.btnPIN);
        // A two-digit old PIN is refused on the screen itself, without a dialog.
        fill(change, R.id.pwd, "ali12345", R.id.currentpin, "12", R.id.newpin, "5678", R.id.cnewpin, "5678");
        click(change, R.id.btnOkpin);
        assertEquals("Please enter correct old PIN!", text(change, R.id.comment));
        // Fields not listed here keep their earlier values.
        fill(change, R.id.currentpin, "9999");
        answer(change, R.id.btnOkpin, "Invalid Old PIN!");
        // The confirm PIN differs from the new one by a single digit, to reach the mismatch
        // message.
        fill(change, R.id.currentpin, "1234", R.id.cnewpin, "5679");
        answer(change, R.id.btnOkpin, "New PIN and confirm PIN should be same!");
        fill(change, R.id.cnewpin, "5678");
        answer(change, R.id.btnOkpin, "PIN Changed Successfully!");
        // The change must leave no query pending before the server is asked directly.
        assertNoQueries();
        // An order signed with the new PIN 5678 is accepted, which shows that the server stored
        // it.
        assertEquals("Order has been sent to Trade Server.", app.send("order", "SESSION_ID", AppState.sessionId, "orderno", "3",
                "account", "ACC001", "buysell", "BUY", "market", "REG", "order", "Limit", "volume", "10", "scrip", "PETRO",
                "price", "88.00", "pin", "5678", "limitprice", "0", "exchange", "KSE"));
    }

    @Test
    public void createPinThroughAPassCode() throws Exception {
        AppDriver app = new AppDriver();
        Activity create = open(openSettings(app, "ali", "ali12345"), R.id.btnCreatePIN);
        Activity get = open(create, R.id.getPassCode);
        // The password is right and the mobile number is wrong, so the first refusal is about the
        // mobile.
        fill(get, R.id.getPassPassword, "ali12345", R.id.getPassEmail, "ali@example.com", R.id.getPassMobileNumber, "03009999999");
        answer(get, R.id.btnSubmit, "Please enter correct Mobile Number!");
        // With the mobile corrected and the e-mail wrong, the refusal moves on to the e-mail.
        fill(get, R.id.getPassMobileNumber, "03001234567", R.id.getPassEmail, "bad@example.com");
        answer(get, R.id.btnSubmit, "Please enter correct E-mail Address!");
        fill(get, R.id.getPassEmail, "ali@example.com");
        answer(get, R.id.btnSubmit, "You will shortly receive an Email containing Pass Code!");
        assertNoQueries();
        // Keeps the first pass code. A second request while that code is still valid asks for
        // confirmation, and confirming it issues a different code.
        String first = app.server.lastSent("ali");
        click(get, R.id.btnSubmit);
        waitForDialog("Your Pass Code generation request is in process, do you want to submit another request?");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog("You will shortly receive an Email containing Pass Code!");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotEquals(first, app.server.lastSent("ali"));

        Activity have = open(get, R.id.btnAlreadyHave);
        // The first pass code has been superseded, so it is refused.
        fill(have, R.id.havePassCode, first, R.id.havePassCodeNewPIN, "2468", R.id.havePassCodeConPIN, "2468");
        answer(have, R.id.btnSubmit, "Please enter correct Pass Code!");
        fill(have, R.id.havePassCode, app.server.lastSent("ali"));
        answer(have, R.id.btnSubmit, "Your PIN has been created!");
        // After the pass code sets 2468 as the PIN, an order with 1234 gets "Invalid PIN".
        assertEquals("Invalid PIN", app.send("order", "SESSION_ID", AppState.sessionId, "orderno", "4", "account", "ACC001",
                "buysell", "BUY", "market", "REG", "order", "Limit", "volume", "10", "scrip", "PETRO", "price", "88.00", "pin", "1234",
                "limitprice", "0", "exchange", "KSE"));

        // Requests another code directly with type "must", which skips the still-valid check.
        // Zeroing the user's issue time then makes the code older than the 30 minute lifetime, so
        // the next submit reports it expired.
        app.send("CreatePin", "SESSION_ID", AppState.sessionId, "password", "ali12345", "email", "ali@example.com", "mobileno", "03001234567", "type", "must");
        ReflectionHelpers.setField(app.server.users.get("ali"), "pinPassCodeTime", 0L);
        fill(have, R.id.havePassCode, app.server.lastSent("ali"));
        answer(have, R.id.btnSubmit, "Your Pass Code has expired! Please fetch it again.");
    }

    @Test
    public void secondaryPasswordIsCreatedAndChangedWhenSwitchedOn() throws Exception {
        AppDriver app = new AppDriver();
        SettingsActivity settings = openSettings(app, "sara", "sara1234");
        // Under the server's settings as they stand, the secondary password button is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.btnSecPass).getVisibility());

        app = new AppDriver();
        // A fresh driver with the server's SecondaryPassword switch set to Yes; this login then
        // needs the secondary password as well.
        app.server.set("SecondaryPassword", "Yes");
        app.loginWithSecondaryPassword("sara", "sara1234", "secret456");
        HomeActivity home = (HomeActivity) currentTab();
        nextStarted();
        home.onSettingBtnClick(null);
        settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnSecPass).getVisibility());

        // Create secondary password first leads to the screen that requests a pass code.
        Activity get = open(open(settings, R.id.btnCreateSecPass), R.id.getPassCode);
        fill(get, R.id.getPassPassword, "sara1234", R.id.getPassEmail, "sara@example.com", R.id.getPassMobileNumber, "03007654321");
        answer(get, R.id.btnSubmit, "You will shortly receive a Pass Code!");
        Activity have = open(get, R.id.btnAlreadyHave);
        // The pass code last sent to the user sets the new secondary password. This screen reuses
        // the PIN field ids for the new and confirm password.
        fill(have, R.id.havePassCode, app.server.lastSent("sara"), R.id.havePassCodeNewPIN, "newsecret1", R.id.havePassCodeConPIN, "newsecret1");
        answer(have, R.id.btnSubmit, "Your Password has been created!");

        Activity change = open(settings, R.id.btnSecPass);
        fill(change, R.id.currentpwd, "wrongsec1", R.id.newpwd, "new2secret", R.id.cnewped, "new2secret");
        answer(change, R.id.btnOk, "Invalid Old Password!");
        fill(change, R.id.currentpwd, "newsecret1");
        answer(change, R.id.btnOk, "Password Changed Successfully!");
        // The server validates the changed secondary password, showing that the change was stored.
        assertEquals("Valid", app.send("ValidateSecondaryPasswordOTServlet", "SESSION_ID", AppState.sessionId, "SecondaryPassword", "new2secret"));
    }

    @Test
    public void preferredAccountIsStoredAndChosenFirst() throws Exception {
        AppDriver app = new AppDriver();
        SettingsActivity settings = openSettings(app, "ali", "ali12345");
        // Clears the cached accounts, so the screen must fetch them itself.
        AppState.accountList.clear();
        Activity preferred = open(settings, R.id.btnSetAcc);
        ListView list = preferred.findViewById(android.R.id.list);
        waitFor("the accounts", () -> list.getAdapter().getCount() == 2);
        assertEquals("ACC002", text(list.getAdapter().getView(1, null, list), R.id.accNo));
        assertEquals("Ali Raza Margin", text(list.getAdapter().getView(1, null, list), R.id.accName));
        // Clicking row 1 should store ACC002 as preferred and show that row's check mark.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("ACC002", AppState.preferredAccountNumber);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.check).getVisibility());

        restartProcess();
        app.loginToTabs("ali", "ali12345");
        HomeActivity home = (HomeActivity) currentTab();
        // After a restart, the preferred account is expected back once login completes.
        waitFor("the preferred account", () -> "ACC002".equals(AppState.preferredAccountNumber));
        // Both the order screen and the trade log must preselect the preferred account in their
        // account spinners.
        Intent order = new Intent().putExtra("Scrip", "INDOG").putExtra("Market", "REG");
        OrderActivity screen = Robolectric.buildActivity(OrderActivity.class, order).setup().get();
        assertEquals("ACC002", ((android.widget.Spinner) screen.findViewById(R.id.spinnerAccount)).getSelectedItem());
        Activity log = Robolectric.buildActivity(com.rensatra.tick.Logs.TradeLogActivity.class).setup().get();
        assertEquals("ACC002", ((android.widget.Spinner) log.findViewById(R.id.spinnerAccount)).getSelectedItem());
    }

    @Test
    public void aboutShowsTheAppsText() throws Exception {
        AboutActivity about = open(openSettings(new AppDriver(), "ali", "ali12345"), R.id.btnAbtApp);
        // Only substrings are checked, so the rest of the about text may change freely.
        assertTrue(text(about, R.id.aboutContent1).contains("Example Software House"));
        assertTrue(text(about, R.id.aboutContent2).contains("copyright"));
    }

    @Test
    public void forcedChangesAtLoginLeadToTheMainTabs() throws Exception {
        AppDriver app = new AppDriver();
        // A user who must change both password and PIN gets the password screen first, and after
        // it the PIN screen.
        ChangePassword password = changePasswordAtLogin(app, "changeboth", "Please change your password and PIN!", "newboth12");
        ChangePIN pin = waitForStarted(password, ChangePIN.class);
        fill(pin, R.id.pwd, "newboth12", R.id.currentpin, "1111", R.id.newpin, "2222", R.id.cnewpin, "2222");
        answer(pin, R.id.btnOkpin, "PIN Changed Successfully!");
        // Once the PIN is changed, the main tabs start, and the test waits for them to load.
        tabsLoaded(waitForStarted(pin, MainTabActivity.class));
        // the session is an ordinary one from here on
        ChangePassword again = open(settingsFromHome(), R.id.btnPass);
        fill(again, R.id.currentpwd, "newboth12", R.id.newpwd, "newboth34", R.id.cnewped, "newboth34");
        answer(again, R.id.btnOk, "Password Changed Successfully!");
        // In an ordinary session, a password change starts no further screen.
        assertNull(shadowStarted(again));

        // An expired password leads to the change screen, and after it straight to the main tabs
        // without a PIN screen.
        ChangePassword change = changePasswordAtLogin(app, "expired", "Your password has been expired. Please change your password!", "renewed12");
        tabsLoaded(waitForStarted(change, MainTabActivity.class));
        ChangePIN newPin = open(settingsFromHome(), R.id.btnPIN);
        // The PIN can still be changed from Settings, with 1111 as the current PIN.
        fill(newPin, R.id.pwd, "renewed12", R.id.currentpin, "1111", R.id.newpin, "2468", R.id.cnewpin, "2468");
        answer(newPin, R.id.btnOkpin, "PIN Changed Successfully!");
    }

    /** Logs in a user whose status forces a new password, and changes it on the screen that follows. */
    static ChangePassword changePasswordAtLogin(AppDriver app, String user, String message, String newPassword) {
        LoginActivity login = app.openLogin();
        // These users' passwords are the user id followed by "1", for example "expired1".
        login(login, user, user + "1");
        waitForDialog(message);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The login screen only records its start of ChangePassword, so the test builds that
        // screen from the recorded intent.
        ChangePassword change = Robolectric.buildActivity(ChangePassword.class, shadowStarted(login)).setup().get();
        fill(change, R.id.currentpwd, user + "1", R.id.newpwd, newPassword, R.id.cnewped, newPassword);
        answer(change, R.id.btnOk, "Password Changed Successfully!");
        return change;
    }

    static Intent shadowStarted(Activity from) {
        // Reads the next start recorded on this activity's own shadow, giving null when it started
        // nothing.
        return org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
    }
}
