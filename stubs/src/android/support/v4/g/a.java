// Stand-in for the support library's ArrayMap under its shrunk name: a JDK map does the work.
package android.support.v4.g;

import java.util.HashMap;

public class a<K, V> extends HashMap<K, V> {
}
