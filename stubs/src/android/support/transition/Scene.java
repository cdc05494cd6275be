// Stand-in for the support library's Scene (see Transition.java): it keeps the current scene of
// each scene root in the root's tag.
package android.support.transition;

import android.view.View;

public class Scene {
    private static final int CURRENT_SCENE = 0x7f7f0001;

    public static Scene getCurrentScene(View sceneRoot) {
        return (Scene) sceneRoot.getTag(CURRENT_SCENE);
    }

    public static void setCurrentScene(View sceneRoot, Scene scene) {
        sceneRoot.setTag(CURRENT_SCENE, scene);
    }

    /**
     * Does nothing here, while the library's Scene runs its exit action when it is its root's
     * current scene.
     */
    public void exit() {
    }
}
