// Stand-in for the support library's TransitionListenerAdapter under its shrunk name (see m.java).
package android.support.d;

public class n {
    // onTransitionEnd(Transition)
    public void a(m transition) {
    }
}
