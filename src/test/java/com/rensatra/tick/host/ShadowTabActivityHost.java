package com.rensatra.tick.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Host part: lets TabActivity run its own code, so getTabHost() returns the layout's TabHost.
 */
@Implements(TabActivity.class)
public class ShadowTabActivityHost extends ShadowActivityGroupHost {
}
