// Stand-in for the support library's Transition under its shrunk name, so that o.java (its
// TransitionManager) compiles and runs. It records the scene root it was given and plays no animation.
package android.support.d;

import android.view.ViewGroup;

import java.util.ArrayList;

public class m implements Cloneable {
    private final ArrayList<n> listeners = new ArrayList<>();

    // clone()
    public m o() {
        try {
            return (m) clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }

    // pause(View)
    public void d(ViewGroup root) {
    }

    // resume(View)
    public void e(ViewGroup root) {
    }

    // captureValues(ViewGroup, boolean start)
    public void a(ViewGroup root, boolean start) {
    }

    // addListener(TransitionListener)
    public void a(n listener) {
        listeners.add(listener);
    }

    // playTransition(ViewGroup): with nothing to animate, the transition ends at once
    public void a(ViewGroup root) {
        for (n listener : new ArrayList<>(listeners)) {
            listener.a(this);
        }
    }

    // clearValues(boolean)
    public void a(boolean start) {
    }
}
