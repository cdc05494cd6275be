// Stand-in for the support library's AutoTransition (see Transition.java).
package android.support.transition;

/**
 * Holds no fade or bounds transitions, unlike the library's AutoTransition, which has them.
 */
public class AutoTransition extends Transition {
}
