package com.rensatra.tick.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host part: lets ActivityGroup run its own code instead of Robolectric's fake.
 */
@Implements(ActivityGroup.class)
public class ShadowActivityGroupHost extends ShadowActivity {
}
