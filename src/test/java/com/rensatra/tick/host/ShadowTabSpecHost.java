package com.rensatra.tick.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Host part: lets TabHost.TabSpec run its own code.
 */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecHost {
}
