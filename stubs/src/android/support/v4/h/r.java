// Stand-in for the support library's ViewCompat under its shrunk name: hands on to the framework.
package android.support.v4.h;

import android.view.View;

public class r {
    // isLaidOut(View)
    public static boolean v(View view) {
        return view.isLaidOut();
    }
}
