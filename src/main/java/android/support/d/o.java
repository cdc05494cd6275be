package android.support.d;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class o {
    // Transition used when none is given
    private static m b = new b();
    // Per-thread map of scene roots to their running transitions
    private static ThreadLocal<WeakReference<android.support.v4.g.a<ViewGroup, ArrayList<m>>>> c = new ThreadLocal<>();
    // Scene roots whose transition waits for the next pre-draw
    static ArrayList<ViewGroup> a = new ArrayList<>();

    /**
     * The per-thread map is held only through a weak reference, so it can be collected once no
     * caller keeps it. A new empty map is then created and cached, so this never returns null.
     */
    static android.support.v4.g.a<ViewGroup, ArrayList<m>> a() {
        android.support.v4.g.a<ViewGroup, ArrayList<m>> transitions;
        WeakReference<android.support.v4.g.a<ViewGroup, ArrayList<m>>> reference = c.get();
        if (reference == null || (transitions = reference.get()) == null) {
            android.support.v4.g.a newTransitions = new android.support.v4.g.a();
            WeakReference weakReference = new WeakReference<>(newTransitions);
            c.set(weakReference);
            return newTransitions;
        }
        return transitions;
    }

    private static void b(ViewGroup viewGroup, m transition) {
        if (transition != null && viewGroup != null) {
            a listener = new a(transition, viewGroup);
            viewGroup.addOnAttachStateChangeListener(listener);
            viewGroup.getViewTreeObserver().addOnPreDrawListener(listener);
        }
    }

    private static void c(ViewGroup viewGroup, m transition) {
        ArrayList<m> runningTransitions = a().get(viewGroup);
        if (!(runningTransitions == null || runningTransitions.size() <= 0)) {
            for (m running : runningTransitions) {
                running.d(viewGroup);
            }
        }
        if (transition != null) {
            transition.a(viewGroup, true);
        }
        l sceneRoot = l.a(viewGroup);
        if (sceneRoot != null) {
            sceneRoot.a();
        }
    }

    // Starts the pending transition on the next pre-draw and cancels it when the root is detached
    private static class a implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        m a;
        ViewGroup b;

        a(m transition, ViewGroup viewGroup) {
            this.a = transition;
            this.b = viewGroup;
        }

        private void a() {
            this.b.getViewTreeObserver().removeOnPreDrawListener(this);
            this.b.removeOnAttachStateChangeListener(this);
        }

        @Override
        public boolean onPreDraw() {
            // The listeners come off first, so this runs at most once for each call to b.
            a();
            // Only the first of pre-draw and detach removes the root. If detach got there first,
            // nothing starts here and the draw still goes ahead.
            if (!o.a.remove(this.b)) {
                return true;
            }
            android.support.v4.g.a<ViewGroup, ArrayList<m>> runningTransitions = o.a();
            ArrayList<m> transitions = runningTransitions.get(this.b);
            ArrayList<m> previous = null;
            if (transitions == null) {
                transitions = new ArrayList<>();
                runningTransitions.put(this.b, transitions);
            } else if (transitions.size() > 0) {
                // The snapshot is taken before this.a is added, so it holds only the earlier
                // transitions. Looping over a copy keeps removals from the live list out of the
                // loop.
                previous = new ArrayList<>(transitions);
            }
            transitions.add(this.a);
            this.a.a(new n() {
                @Override
                public void a(m transition) {
                    ((ArrayList) runningTransitions.get(a.this.b)).remove(transition);
                }
            });
            this.a.a(this.b, false);
            if (previous != null) {
                for (m running : previous) {
                    running.e(this.b);
                }
            }
            this.a.a(this.b);
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            a();
            o.a.remove(this.b);
            ArrayList<m> transitions = o.a().get(this.b);
            if (!(transitions == null || transitions.size() <= 0)) {
                for (m running : transitions) {
                    running.e(this.b);
                }
            }
            this.a.a(true);
        }
    }

    public static void a(ViewGroup viewGroup, m transition) {
        // A root that is already waiting for its pre-draw is ignored, so a second call before that
        // draw does nothing.
        if (!a.contains(viewGroup) && android.support.v4.h.r.v(viewGroup)) {
            a.add(viewGroup);
            if (transition == null) {
                transition = b;
            }
            // What runs is the result of o() on the given or default transition, never the passed
            // object itself.
            m copy = transition.o();
            c(viewGroup, copy);
            l.a(viewGroup, null);
            b(viewGroup, copy);
        }
    }
}
