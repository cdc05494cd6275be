// Stand-in for the support library's Scene under its shrunk name (see m.java): it keeps the
// current scene of each scene root in the root's tag.
package android.support.d;

import android.view.ViewGroup;

public class l {
    private static final int CURRENT_SCENE = 0x7f7f0001;

    // getCurrentScene(View)
    public static l a(ViewGroup root) {
        return (l) root.getTag(CURRENT_SCENE);
    }

    // setCurrentScene(View, Scene)
    public static void a(ViewGroup root, l scene) {
        root.setTag(CURRENT_SCENE, scene);
    }

    // exit()
    public void a() {
    }
}
