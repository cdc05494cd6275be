package com.rensatra.tick.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: lets TabHost run its own code, so its tabs start their activities.
 */
@Implements(TabHost.class)
public class ShadowTabHostHost extends ShadowViewGroup {
}
