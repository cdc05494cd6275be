/*
 * Replaces LocalActivityManager's tab handling with a map from tab id to ActivityController, a set
 * of ids whose activities are stopped, and the id of the tab shown. startActivity, the dispatch
 * calls and the getters all read and change this state together. A tab marked stopped is always
 * restarted before it is resumed.
 */
package com.rensatra.tick.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Host part: starts a tab's activity as the system would, under its parent. The current tab's
 * activity is paused, and the one started under the id is resumed, or built and created. The
 * parent's pause, stop and resume reach the tabs' activities, as on a device.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManagerHost {
    @RealObject
    private LocalActivityManager realManager;
    /**
     * One controller per tab id, kept for the manager's lifetime; nothing is ever removed.
     */
    private final HashMap<String, ActivityController<? extends Activity>> activities = new HashMap<>();
    /**
     * Ids whose activities were stopped and not yet resumed.
     */
    private final HashSet<String> stopped = new HashSet<>();
    /**
     * Null until the first startActivity.
     */
    private String currentId;

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        // Starting the tab already shown neither pauses nor resumes it.
        if (currentId != null && !currentId.equals(id))
            activities.get(currentId).pause();
        ActivityController<? extends Activity> controller = activities.get(id);
        if (controller == null) {
            // The parent is taken from the real manager and set between create and start, so it is
            // in place for start, postCreate and resume but not during onCreate.
            Activity parent = ReflectionHelpers.getField(realManager, "mParent");
            controller = Robolectric.buildActivity(classOf(intent), intent);
            controller.create();
            ReflectionHelpers.setField(Activity.class, controller.get(), "mParent", parent);
            controller.start().postCreate(null).resume();
            activities.put(id, controller);
        } else if (!id.equals(currentId)) {
            resume(id);
        }
        currentId = id;
        return controller.get().getWindow();
    }

    private void resume(String id) {
        // remove both tests the stopped mark and clears it, so restart runs only once per stop.
        if (stopped.remove(id))
            activities.get(id).restart();
        activities.get(id).resume();
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        if (currentId != null)
            activities.get(currentId).pause();
    }

    @Implementation
    protected void dispatchStop() {
        // add returns false for ids already stopped, so each activity is stopped only once. Every
        // tab is stopped here, not only the current one.
        for (String id : activities.keySet())
            if (stopped.add(id))
                activities.get(id).stop();
    }

    @Implementation
    protected void dispatchResume() {
        if (currentId != null)
            resume(currentId);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class surfaces as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected Activity getCurrentActivity() {
        // Before any tab has started, this gives null.
        return currentId == null ? null : activities.get(currentId).get();
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> controller = activities.get(id);
        return controller == null ? null : controller.get();
    }
}
