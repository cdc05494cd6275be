/*
 * Drives the app under Robolectric from a test. It starts the stub broker server, clears the app's
 * databases and static state, then types, clicks and waits through screens. Waiting is done in
 * rounds that sleep briefly and move the main looper's clock on by the real time passed, so the
 * app's timers fire while its request threads run. Dialogs, toasts and started activities are read
 * back through Robolectric shadows. toastsSeen is shared state that lets each toast count for only
 * one check.
 */
package com.rensatra.tick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Util.AppState;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import brokerd.Broker;
import brokerd.BrokerServer;

/**
 * Test helper: runs the app as a user would, against the server from stubs/, idling the main
 * looper while the app's requests run on their threads.
 */
class AppDriver {
    /**
     * One running stub server per driver; send passes requests to it directly, bypassing the app.
     */
    final Broker server;

    /** A fresh server state, and the app as just installed: no database, a new process. */
    AppDriver() throws Exception {
        // Starts a fresh server state; then every database the app created is deleted, so nothing
        // from an earlier test survives on either side.
        server = BrokerServer.start();
        for (String database : RuntimeEnvironment.getApplication().databaseList())
            RuntimeEnvironment.getApplication().deleteDatabase(database);
        restartProcess();
    }

    /** The app's process-wide state as at a new start of the app (its database stays). */
    static void restartProcess() {
        // Static fields outlive activities within one JVM, so each is reset by hand. Clearing
        // tabHost makes tabsLoaded wait for a new one instead of finding the old tabs.
        AppState.resetState();
        AppState.contractList.clear();
        AppState.contractNames.clear();
        AppState.contractKeys.clear();
        AppState.scripKeys.clear();
        MainTabActivity.tabHost = null;
        HomeActivity.loadingDialog = null;
        // Resetting to zero lets toastShown look at every toast again.
        toastsSeen = 0;
    }

    /** A request to the server as another client would send it. */
    String send(String path, String... params) {
        Map<String, String> map = new HashMap<>();
        // params alternate name and value: ("a", "1", "b", "2") becomes {a=1, b=2}. An odd count
        // throws ArrayIndexOutOfBoundsException, and a repeated name keeps its last value.
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], params[i + 1]);
        return server.handle(path, map);
    }

    /** The next activity the app started, or null. */
    static Intent nextStarted() {
        // Takes the intent off the application's queue, so each started activity is returned only
        // once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Logs another client in and returns its session id. */
    String otherClient(String user, String password) throws Exception {
        // Throws JSONException if the reply is not JSON or has no FeedSessionID.
        return new JSONObject(send("AndroidLoginServlet", "userid", user, "password", password)).getString("FeedSessionID");
    }

    /** The activity shown in the main tabs' current tab. */
    static Activity currentTab() {
        // The main tabs' host is an ActivityGroup, whose local activity manager knows which tab
        // activity is current.
        return ((ActivityGroup) MainTabActivity.tabHost.getContext()).getLocalActivityManager().getCurrentActivity();
    }

    static Activity showTab(String tag) {
        MainTabActivity.tabHost.setCurrentTabByTag(tag);
        // Allows 300 ms of rounds for the switch to take effect before the current tab is read.
        idle(300);
        return currentTab();
    }

    /** Runs the main looper, its clock going on with the real time, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // last advances with each round, and the timeout compares it with start, so the limit is
        // about 15 s of real time.
        long start = System.currentTimeMillis(), last = start;
        while (true) {
            last = round(last);
            // The condition is checked after each round and before the timeout, so it always gets
            // at least one round and one last look at the limit.
            if (condition.getAsBoolean())
                return;
            if (last > start + 15000)
                fail("timed out waiting for " + what);
        }
    }

    static void idle(long millis) {
        long start = System.currentTimeMillis(), last = start;
        // Rounds run until at least millis have passed. With 20 ms sleeps, idle(100) is about five
        // rounds, and idle(0) runs none.
        while (last < start + millis)
            last = round(last);
    }

    /** A short pause, then the main looper runs with its clock moved on by the real time since the last round. */
    private static long round(long last) {
        try {
            // The sleep gives the app's background threads time to post their results to the main
            // looper.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked exception, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        long now = System.currentTimeMillis();
        // The clock moves by the real gap: last 1000 and now 1023 advance it 23 ms and run every
        // task due by then. Returning now makes the next round measure from here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        return now;
    }

    /** The launcher screen once the settings have arrived (or the server's answer is shown). */
    LoginActivity openLogin() {
        // setup() takes the activity through create, start and resume and makes it visible.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Done when Login is enabled or any non-spinner dialog shows, such as an error. Even a
        // dialog with its own layout counts, since shownDialogText gives "" for it.
        waitFor("the settings", () -> login.findViewById(R.id.btnLogin).isEnabled() || shownDialogText() != null);
        // A further 100 ms of rounds runs whatever was posted alongside.
        idle(100);
        return login;
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        // performClick runs the click listener at once, on this thread.
        activity.findViewById(id).performClick();
    }

    /** Types the user name and password and taps Login. */
    static void login(LoginActivity login, String user, String password) {
        type(login, R.id.txtUserName, user);
        type(login, R.id.txtPassword, password);
        click(login, R.id.btnLogin);
    }

    /** Logs in with a seeded user and returns the main tabs, with Home shown. */
    MainTabActivity loginToTabs(String user, String password) {
        LoginActivity login = openLogin();
        login(login, user, password);
        // Login starts the main tabs by intent; the driver builds that activity itself and waits
        // for its tabs.
        return tabsLoaded(waitForStarted(login, MainTabActivity.class));
    }

    /** Pauses and stops the main tabs, as another screen over them does; restart().resume() brings them back. */
    static ActivityController<?> coverTabs() {
        // The activity's shadow keeps the ActivityController that built it in a private field
        // named controller, read here by reflection. The tabs' activity is the tab host's context.
        ActivityController<?> tabs = ReflectionHelpers.getField(shadowOf((Activity) MainTabActivity.tabHost.getContext()), "controller");
        return tabs.pause().stop();
    }

    /** Waits until these main tabs have loaded their tabs. */
    static MainTabActivity tabsLoaded(MainTabActivity tabs) {
        // All three checks matter: restartProcess nulls tabHost, an older tabs instance may still
        // own it, and a fresh host has no tabs until they are added.
        waitFor("the tabs", () -> MainTabActivity.tabHost != null && MainTabActivity.tabHost.getContext() == tabs
                && MainTabActivity.tabHost.getTabWidget().getTabCount() > 0);
        return tabs;
    }

    /** Waits for the activity's dialog fragment under the tag and returns its dialog. */
    static AlertDialog dialogOf(Activity activity, String tag) {
        // Uses the framework fragment manager, because these dialogs are
        // android.app.DialogFragment, not the support kind.
        waitFor("the dialog " + tag, () -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Logs in through the secondary password dialog (its switch on) and returns the main tabs. */
    MainTabActivity loginWithSecondaryPassword(String user, String password, String secondary) {
        LoginActivity login = openLogin();
        login(login, user, password);
        // Waits for the fragment tagged secondary_password_ot; its dialog holds the
        // txtPasswordInput field filled next.
        AlertDialog dialog = dialogOf(login, "secondary_password_ot");
        ((TextView) dialog.findViewById(R.id.txtPasswordInput)).setText(secondary);
        // The positive button is clicked directly, as a user's tap would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return tabsLoaded(waitForStarted(login, MainTabActivity.class));
    }

    /** Waits until the activity starts one of the given class, then runs it. */
    static <T extends Activity> T waitForStarted(Activity from, Class<T> type) {
        // A one-element array lets the lambda keep the match, since a lambda cannot assign a local
        // variable.
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            // Each poll takes one intent off the queue, so intents for other classes are consumed
            // and dropped while waiting.
            if (intent != null && intent.getComponent().getClassName().equals(type.getName()))
                started[0] = intent;
            return started[0] != null;
        });
        // Building with the started intent passes its extras to the new activity.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** The message of the dialog on screen, or null (also while a progress spinner shows). */
    static String shownDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A ProgressDialog is never reported here; spinnerShown covers it.
        if (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog)
            return null;
        View message = dialog.findViewById(android.R.id.message);
        // A dialog without a message TextView, such as one with its own layout, gives "" rather
        // than null, so callers can still tell that a dialog is up.
        return message instanceof TextView ? ((TextView) message).getText().toString() : "";
    }

    /** No request carried its parameters, passwords and PINs among them, in its URL. */
    static void assertNoQueries() {
        // Every entry recorded in BrokerServer.queries must be the text "null". An empty list
        // passes, and a failure prints the whole list.
        assertTrue(BrokerServer.queries.toString(), BrokerServer.queries.stream().allMatch("null"::equals));
    }

    /** Whether a progress spinner is on screen. */
    static boolean spinnerShown() {
        // Looks at every dialog shown so far, not only the latest, so a spinner under another
        // dialog still counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing())
                return true;
        return false;
    }

    static void waitForDialog(String text) {
        // Needs the exact text; a partial match keeps waiting until the timeout.
        waitFor("dialog \"" + text + "\"", () -> text.equals(shownDialogText()));
    }

    /** The text of the latest toast, a plain one or one with the app's toast_warning view. */
    static String toastText() {
        return textOf(ShadowToast.getLatestToast());
    }

    private static String textOf(Toast toast) {
        if (toast == null)
            return null;
        // Robolectric's shadow keeps the text of a text toast in a private field named text. A
        // toast with its own view leaves that null, so the view's toastText is read instead.
        Object text = ReflectionHelpers.getField(shadowOf(toast), "text");
        if (text != null)
            return text.toString();
        View view = toast.getView() == null ? null : toast.getView().findViewById(R.id.toastText);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /**
     * Index of the first toast toastShown still looks at. It only moves forward until
     * restartProcess sets it back to zero.
     */
    private static int toastsSeen;

    /** Whether a toast with the text was shown since the last one found so. */
    static boolean toastShown(String text) {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Math.min guards against a toast list shorter than the index. With toasts 0 to 3 shown
        // and toastsSeen 1, a match at index 2 sets it to 3, so index 1 is never looked at again
        // and the same text needs a new toast to match twice.
        for (int i = Math.min(toastsSeen, shown.size()); i < shown.size(); i++) {
            if (text.equals(textOf(shown.get(i)))) {
                toastsSeen = i + 1;
                return true;
            }
        }
        return false;
    }

    static void waitForToast(String text) {
        // Consumes the toast it finds, as toastShown does.
        waitFor("toast \"" + text + "\"", () -> toastShown(text));
    }

    static void tapDialogButton(int which) {
        // Takes the latest dialog, whatever is showing; assertNotNull fails the test when no
        // dialog was ever shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        // idle() runs the tasks already due without moving the clock, so work the click posts for
        // later does not run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertToast(String text) {
        // No waiting: the toast must already be there, and a match is consumed like any other
        // toastShown call.
        assertTrue("toast \"" + text + "\", latest: " + toastText(), toastShown(text));
    }
}
