// Stand-in for the support library's TransitionListenerAdapter (see Transition.java).
package android.support.transition;

/**
 * Has only onTransitionEnd and no listener interface, unlike the library's adapter, which also has
 * start, cancel, pause and resume.
 */
public class TransitionListenerAdapter {
    public void onTransitionEnd(Transition transition) {
    }
}
