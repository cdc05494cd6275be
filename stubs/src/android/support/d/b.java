// Stand-in for the support library's AutoTransition under its shrunk name (see m.java).
package android.support.d;

public class b extends m {
}
