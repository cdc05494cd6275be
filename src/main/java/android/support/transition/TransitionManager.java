/*
 * Runs a delayed transition on a view subtree: beginDelayedTransition records start values at
 * once, and a listener records end values and plays the transition just before the next frame is
 * drawn. Two pieces of state connect these steps. sPendingTransitions marks roots whose listener
 * has not fired yet. A per-thread map lists the transitions still running under each root.
 * Transitions already running on a root are paused while a new one captures its values, and
 * resumed once both captures are done.
 */
package android.support.transition;

import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TransitionManager {
    // Transition used when none is given
    private static Transition sDefaultTransition = new AutoTransition();
    // Per-thread map of scene roots to their running transitions
    private static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> sRunningTransitions = new ThreadLocal<>();
    // Scene roots whose transition waits for the next pre-draw
    static ArrayList<ViewGroup> sPendingTransitions = new ArrayList<>();

    /**
     * The per-thread map is held only through a weak reference, so it can be collected once no
     * caller keeps it. A new empty map is then created and cached, so this never returns null.
     */
    static ArrayMap<ViewGroup, ArrayList<Transition>> getRunningTransitions() {
        ArrayMap<ViewGroup, ArrayList<Transition>> transitions;
        WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> reference = sRunningTransitions.get();
        // The assignment inside the condition reads the referent once, so a map collected between
        // the check and the return cannot make this method return null.
        if (reference == null || (transitions = reference.get()) == null) {
            ArrayMap newTransitions = new ArrayMap();
            WeakReference weakReference = new WeakReference<>(newTransitions);
            sRunningTransitions.set(weakReference);
            return newTransitions;
        }
        return transitions;
    }

    /**
     * Does nothing for a null transition or root. One listener object serves both callbacks, so
     * whichever fires first can remove both registrations.
     */
    private static void sceneChangeRunTransition(ViewGroup viewGroup, Transition transition) {
        if (transition != null && viewGroup != null) {
            MultiListener listener = new MultiListener(transition, viewGroup);
            viewGroup.addOnAttachStateChangeListener(listener);
            viewGroup.getViewTreeObserver().addOnPreDrawListener(listener);
        }
    }

    /**
     * Runs before the caller's layout change. It pauses every transition already running under
     * this root, records the new transition's start values (the true flag), then exits the root's
     * current scene, if there is one.
     */
    private static void sceneChangeSetup(ViewGroup viewGroup, Transition transition) {
        ArrayList<Transition> runningTransitions = getRunningTransitions().get(viewGroup);
        if (!(runningTransitions == null || runningTransitions.size() <= 0)) {
            for (Transition running : runningTransitions) {
                running.pause(viewGroup);
            }
        }
        if (transition != null) {
            transition.captureValues(viewGroup, true);
        }
        Scene sceneRoot = Scene.getCurrentScene(viewGroup);
        if (sceneRoot != null) {
            sceneRoot.exit();
        }
    }

    // Starts the pending transition on the next pre-draw and cancels it when the root is detached
    private static class MultiListener implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        Transition mTransition;
        ViewGroup mSceneRoot;

        MultiListener(Transition transition, ViewGroup viewGroup) {
            this.mTransition = transition;
            this.mSceneRoot = viewGroup;
        }

        private void removeListeners() {
            this.mSceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
            this.mSceneRoot.removeOnAttachStateChangeListener(this);
        }

        @Override
        public boolean onPreDraw() {
            // The listeners come off first, so this runs at most once for each call to sceneChangeRunTransition.
            removeListeners();
            // Only the first of pre-draw and detach removes the root. If detach got there first,
            // nothing starts here and the draw still goes ahead.
            if (!sPendingTransitions.remove(this.mSceneRoot)) {
                return true;
            }
            ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitions = getRunningTransitions();
            ArrayList<Transition> transitions = runningTransitions.get(this.mSceneRoot);
            ArrayList<Transition> previous = null;
            if (transitions == null) {
                transitions = new ArrayList<>();
                runningTransitions.put(this.mSceneRoot, transitions);
            } else if (transitions.size() > 0) {
                // The snapshot is taken before mTransition is added, so it holds only the earlier
                // transitions. Looping over a copy keeps removals from the live list out of the
                // loop.
                previous = new ArrayList<>(transitions);
            }
            transitions.add(this.mTransition);
            // The listener holds runningTransitions strongly, so the ended transition is removed
            // from the same list it was added to, even if the thread's cached reference has since
            // been replaced.
            this.mTransition.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    ((ArrayList) runningTransitions.get(mSceneRoot)).remove(transition);
                }
            });
            // End values (the false flag) are captured at pre-draw, when the layout change made
            // after beginDelayedTransition is in place but not yet drawn.
            this.mTransition.captureValues(this.mSceneRoot, false);
            // Earlier transitions resume only after the new end values are captured, and before
            // the new transition plays.
            if (previous != null) {
                for (Transition running : previous) {
                    running.resume(this.mSceneRoot);
                }
            }
            this.mTransition.playTransition(this.mSceneRoot);
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // Reached when the root is detached before pre-draw. The transition never plays, the
            // transitions paused by setup resume, and the new transition's start values are
            // cleared.
            removeListeners();
            sPendingTransitions.remove(this.mSceneRoot);
            ArrayList<Transition> transitions = getRunningTransitions().get(this.mSceneRoot);
            if (!(transitions == null || transitions.size() <= 0)) {
                for (Transition running : transitions) {
                    running.resume(this.mSceneRoot);
                }
            }
            this.mTransition.clearValues(true);
        }
    }

    public static void beginDelayedTransition(ViewGroup viewGroup, Transition transition) {
        // A root that is already waiting for its pre-draw is ignored, so a second call before that
        // draw does nothing.
        if (!sPendingTransitions.contains(viewGroup) && viewGroup.isLaidOut()) {
            sPendingTransitions.add(viewGroup);
            if (transition == null) {
                transition = sDefaultTransition;
            }
            // What runs is the result of clone() on the given or default transition, never the passed
            // object itself.
            Transition copy = transition.clone();
            sceneChangeSetup(viewGroup, copy);
            // Clearing the current scene means a later scene change on this root finds no scene to
            // exit in sceneChangeSetup.
            Scene.setCurrentScene(viewGroup, null);
            sceneChangeRunTransition(viewGroup, copy);
        }
    }
}
