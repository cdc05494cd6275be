/*
 * Drives the login screen and its neighbouring screens through AppDriver against the test server,
 * checking what each server answer or user input leads to. Each test builds its own AppDriver and
 * tunes server switches with server.set before openLogin or loginToTabs. It then reads the results
 * from dialogs, toasts, started intents and the static AppState. Passwords the server mails out
 * are read back with server.lastSent and used to log in, so the forgot-password and register flows
 * end in a real login.
 */
package com.rensatra.tick;

import static com.rensatra.tick.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.ForgotPasswordActivity;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Login.RegisterActivity;
import com.rensatra.tick.Settings.ChangePIN;
import com.rensatra.tick.Settings.ChangePassword;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Test
    public void seededUserLogsInToTheMainTabs() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        // The seeded user has two accounts with ACC001 first. Scrips are keyed as symbol and
        // market joined by a colon, so INDOG appears once per market, as REG and ODL.
        assertEquals(2, AppState.accountList.size());
        assertEquals("ACC001", AppState.accountList.get(0).getAccountNumber());
        assertEquals("Indus Oil and Gas", AppState.scripMap.get("INDOG:REG").getSymbolName());
        assertTrue(AppState.scripMap.containsKey("INDOG:ODL"));
        assertTrue(AppState.contractNames.contains("GOLD-JAN"));
        // Three contracts must have reached the local database, counted through a fresh
        // DatabaseHelper on the test application context.
        assertEquals(3, new DatabaseHelper(RuntimeEnvironment.getApplication()).countContracts());
        assertEquals("Home", MainTabActivity.tabHost.getCurrentTabTag());
    }

    @Test
    public void updateRequiredAndOutdatedServerKeepLoginDisabled() throws Exception {
        AppDriver app = new AppDriver();
        app.server.set("update", "Yes");
        // The package's launch intent must resolve to LoginActivity, so login is the first screen
        // a user sees.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.rensatra.taurus");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = app.openLogin();
        waitForDialog("Please update your application!");
        // With an update required, the login button stays disabled after the dialog.
        assertFalse(login.findViewById(R.id.btnLogin).isEnabled());
        // The test still expects the empty user-name toast after this click, asserted at once
        // rather than waited for.
        click(login, R.id.btnLogin);
        assertToast("Please enter valid user name!");

        // The same driver is reused: changing the switch and reopening login shows that the check
        // runs again on every open.
        app.server.set("update", "ServerOutDated");
        login = app.openLogin();
        waitForDialog("Server is out dated. Please contact Administrator!");
        assertFalse(login.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void serverThatDoesNotAnswerIsReported() throws Exception {
        // The settings reply comes first, so that it cannot set the server URL back afterwards.
        LoginActivity login = new AppDriver().openLogin();
        com.rensatra.tick.Util.AppConfig.serverUrl = "http://127.0.0.1:9/pero/";
        login(login, "ali", "ali12345");
        waitForDialog("Server is not responding. Please try again later !");
    }

    @Test
    public void eachLoginStatusGivesItsMessageOrScreen() throws Exception {
        AppDriver app = new AppDriver();
        // Each row holds a user, a password and the expected dialog text; the first row pairs a
        // known user with a wrong password.
        String[][] messages = {{"ali", "wrong", "Invalid login credentials!"},
                {"locked", "locked12", "Your account has been locked. Please contact administrator!"},
                {"inactive", "inactive1", "Your account has been inactive. Please contact administrator!"},
                {"suspended", "suspended1", "Your account has been suspended. Please contact administrator!"}};
        for (String[] user : messages) {
            LoginActivity login = app.openLogin();
            login(login, user[0], user[1]);
            waitForDialog(user[2]);
        }
        String[][] screens = {{"expired", "Your password has been expired. Please change your password!", "ChangePassword"},
                {"changepw", "Please change your password!", "ChangePassword"},
                {"changepin", "Please change your PIN!", "ChangePIN"},
                {"changeboth", "Please change your password and PIN!", "ChangePassword"}};
        // For these statuses the password is the user name plus 1, for example expired1.
        // changeboth opens ChangePassword, as expired and changepw do; only changepin opens
        // ChangePIN.
        for (String[] user : screens) {
            LoginActivity login = app.openLogin();
            login(login, user[0], user[0] + "1");
            waitForDialog(user[1]);
            tapDialogButton(DialogInterface.BUTTON_POSITIVE);
            Intent next = shadowOf(login).getNextStartedActivity();
            assertEquals(user[2].equals("ChangePIN") ? ChangePIN.class.getName() : ChangePassword.class.getName(), next.getComponent().getClassName());
            // Every such screen is started with the int extra Tag set to 2; a missing extra would
            // read as the default 0.
            assertEquals(2, next.getIntExtra("Tag", 0));
        }

        LoginActivity login = app.openLogin();
        // An empty password is refused before any reply is needed, since its toast is asserted
        // without waiting.
        login(login, "ali", "");
        assertToast("Please enter valid password!");
    }

    @Test
    public void secondaryPasswordValidatesFetchesAndExits() throws Exception {
        AppDriver app = new AppDriver();
        app.server.set("SecondaryPassword", "Yes");
        LoginActivity login = app.openLogin();
        login(login, "ali", "ali12345");
        // With SecondaryPassword on, a correct login shows the dialog tagged secondary_password_ot
        // instead of the tabs.
        AlertDialog dialog = dialogOf(login, "secondary_password_ot");
        TextView input = dialog.findViewById(R.id.txtPasswordInput);
        TextView error = dialog.findViewById(R.id.txtError);

        input.setText("wrong");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong entry keeps the dialog open and writes the error into the dialog's own txtError
        // view.
        waitFor("the wrong-password text", () -> "Incorrect secondary password!".equals(error.getText().toString()));

        dialog.findViewById(R.id.btn_fetch_now).performClick();
        waitFor("the fetch text", () -> "New Secondary password sent to you!".equals(error.getText().toString()));
        // Fetch now makes the server send a fresh password, which is read back with lastSent;
        // entering it opens MainTabActivity.
        input.setText(app.server.lastSent("ali"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStarted(login, MainTabActivity.class);

        LoginActivity second = app.openLogin();
        login(second, "sara", "sara1234");
        // Exit on the second user's dialog is followed by a short idle so its handler runs, and
        // login stays disabled afterwards.
        dialogOf(second, "secondary_password_ot").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(200);
        assertFalse(second.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void forgotPasswordSendsANewPasswordThatLogsIn() throws Exception {
        AppDriver app = new AppDriver();
        app.openLogin();
        // The screen is built directly with Robolectric rather than reached through a click on the
        // login screen.
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.uname, "sara");
        type(forgot, R.id.email, "other@example.com");
        forgot.btnSendOnClick(null);
        // No dialog right after the click shows the reply arrives asynchronously. The failure
        // follows because this email differs from sara's registered one.
        assertNull("the screen waits for no reply", shownDialogText());
        waitForDialog("Unable to send new password on your registered email address. Sorry for the inconvenience!");

        // Only the email is retyped; the user name from the first attempt is still in its field.
        type(forgot, R.id.email, "sara@example.com");
        forgot.btnSendOnClick(null);
        waitForDialog("Your new password has been sent to your registered email address!");
        app.loginToTabs("sara", app.server.lastSent("sara"));
    }

    @Test
    public void registerCreatesADemoUserWhoCanLogIn() throws Exception {
        AppDriver app = new AppDriver();
        app.openLogin();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // ali already exists, so the first attempt fails on the user name. The mobile number typed
        // here stays in its field for all three attempts.
        type(register, R.id.txtUname, "ali");
        type(register, R.id.txtEmail, "new@example.com");
        type(register, R.id.txtCEmail, "new@example.com");
        type(register, R.id.txtMobile, "03009998887");
        register.btnRegisterOnClick(null);
        assertNull("the screen waits for no reply", shownDialogText());
        waitForDialog("User already exist!");

        type(register, R.id.txtUname, "newbie");
        // A new name with sara's email fails on the email instead, so the name and email checks
        // are each reached.
        type(register, R.id.txtEmail, "sara@example.com");
        type(register, R.id.txtCEmail, "sara@example.com");
        register.btnRegisterOnClick(null);
        waitForDialog("Email already registered!");

        type(register, R.id.txtEmail, "newbie@example.com");
        type(register, R.id.txtCEmail, "newbie@example.com");
        register.btnRegisterOnClick(null);
        waitForDialog("An email has been sent. Thank you for the registration!");
        app.loginToTabs("newbie", app.server.lastSent("newbie"));
    }

    @Test
    public void endedSessionIsReestablished() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        com.rensatra.tick.Profile.HomeActivity home = (com.rensatra.tick.Profile.HomeActivity) currentTab();
        // The INDOG row must first show 106.50, so the watch list is live before the session ends.
        waitFor("the watch list", () -> "106.50".equals(HomeTest.rowText(home, "INDOG", R.id.homeLastTradePrice)));
        String first = AppState.sessionId;
        // Ending ali's sessions on the server makes the app log in again by itself; the toast and
        // a changed sessionId show that it did.
        app.server.endSessions("ali");
        waitForToast("Your session has been re-established successfully!");
        assertNotEquals(first, AppState.sessionId);
        // the quotes go on under the new session
        app.send("order", "SESSION_ID", app.otherClient("sara", "sara1234"), "orderno", "1", "account", "ACC003", "buysell", "BUY",
                "market", "REG", "order", "Limit", "volume", "100", "scrip", "INDOG", "price", "105.05", "pin", "4321", "limitprice", "0", "exchange", "KSE");
        // A trade by sara from a separate client on ACC003 moves INDOG to 105.05. Seeing that
        // price on ali's Home proves quotes still arrive under the new session.
        waitFor("the new trade", () -> "105.05".equals(HomeTest.rowText(home, "INDOG", R.id.homeLastTradePrice)));
        assertNoQueries();
    }
}
