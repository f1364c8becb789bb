/*
 * Hands an activity to KeyboardResizer so its content resizes around the soft keyboard.
 */
package lt.lanlelin.protegus_dissel.layout;

import android.app.Activity;

public class ActivitySetup {

    /**
     * Called after setContentView: the content shrinks to the visible area when the soft keyboard
     * covers more than a quarter of it.
     */
    public static void apply(Activity activity) {
        KeyboardResizer.attachTo(activity);
    }
}
