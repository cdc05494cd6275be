// Stand-in for the support library's Transition, so that TransitionManager compiles and runs. It
// records the listeners it is given and plays no animation.
package android.support.transition;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class Transition implements Cloneable {
    private final ArrayList<TransitionListenerAdapter> listeners = new ArrayList<>();

    @Override
    public Transition clone() {
        try {
            return (Transition) super.clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }

    /**
     * pause, resume, captureValues and clearValues do nothing here, unlike the library's, which
     * pause or resume animators and capture or clear view values.
     */
    public void pause(View sceneRoot) {
    }

    public void resume(View sceneRoot) {
    }

    public void captureValues(ViewGroup sceneRoot, boolean start) {
    }

    public void addListener(TransitionListenerAdapter listener) {
        listeners.add(listener);
    }

    // With nothing to animate, the transition ends at once
    public void playTransition(ViewGroup sceneRoot) {
        for (TransitionListenerAdapter listener : new ArrayList<>(listeners)) {
            listener.onTransitionEnd(this);
        }
    }

    public void clearValues(boolean start) {
    }
}
