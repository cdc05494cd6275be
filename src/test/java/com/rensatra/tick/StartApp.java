/*
 * Runs as a test so that it can launch the app under Robolectric for a look at the screen. It
 * starts the stub server and builds the manifest's launcher activity. With the user and password
 * properties set, it logs in and moves to whatever that starts. It then prints the visible view
 * tree, and any dialog still showing, and draws the screen to a PNG. Fixed idles give asynchronous
 * loading time to finish before anything is printed.
 */
package com.rensatra.tick;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import brokerd.BrokerServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the launcher activity under Robolectric, its host here, against the
 * server from stubs/, prints what the screen shows and saves it as target/start.png. With
 * -Duser=... -Dpassword=... it logs in and shows the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        BrokerServer.start();
        // The launch intent comes from the package manager, so the activity started is whichever
        // one the manifest declares as the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.rensatra.taurus");
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        AppDriver.idle(3000);
        String user = System.getProperty("user"), password = System.getProperty("password");
        if (user != null) {
            // The cast assumes the launcher is the login screen; any other launcher fails here
            // once a user is given.
            AppDriver.login((LoginActivity) activity, user, password);
            AppDriver.idle(3000);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // If login started nothing, for example because it was refused, the login screen is
            // what gets printed.
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                AppDriver.idle(6000);
                if (activity instanceof MainTabActivity)
                    activity = ((MainTabActivity) activity).getCurrentActivity();
            }
        }
        System.out.println("=== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        View root = activity.getWindow().getDecorView();
        // Native graphics mode gives draw real pixels. The size is that of the laid-out decor view
        // under the w480dp-h800dp qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target folder, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== saved target/start.png");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit fields are TextViews too, so they print as well. Empty text prints
            // the hint in brackets, or "[null]" when there is no hint either.
            System.out.println(indent + view.getClass().getSimpleName() + (view.isEnabled() ? "" : " (disabled)") + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
