package com.rensatra.tick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void launcherOpensLoginWithDisabledButtonAndChecksUserName() throws Exception {
        // Login stays disabled until the settings allow it; a forced update keeps it so.
        new AppDriver().server.set("update", "Yes");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.rensatra.taurus");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull((NxGEditText) login.findViewById(R.id.txtUserName));
        assertNotNull((NxGEditText) login.findViewById(R.id.txtPassword));
        Button loginButton = login.findViewById(R.id.btnLogin);
        assertFalse(loginButton.isEnabled());

        loginButton.performClick();
        assertEquals("Please enter valid user name!", ShadowToast.getTextOfLatestToast());
    }
}
