/*
 * Shrinks the activity's root content view to the part of the window the soft keyboard leaves
 * visible. It resets the view's layout height on every global layout pass that changes the visible
 * bottom edge.
 */
package lt.lanlelin.protegus_dissel.layout;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardResizer {
    private View contentView;
    private FrameLayout.LayoutParams contentParams;
    private int previousHeight;
    /**
     * The first visible bottom edge measured, taken as the full height and never updated
     * afterwards.
     */
    private int maxHeight;


    public static void attachTo(Activity activity){
        new KeyboardResizer(activity);
    }


    private KeyboardResizer(Activity activity){
        FrameLayout content = activity.findViewById(android.R.id.content);
        this.contentView = content.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                adjustForKeyboard();
            }
        });
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private int visibleHeight(){
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int h = r.bottom;
        if (maxHeight == 0){
            maxHeight = h;
        }
        return h;
    }

    // Shrinks the content to the visible area when more than a quarter of it is covered (soft keyboard)
    private void adjustForKeyboard(){
        int height = visibleHeight();
        if (height != previousHeight){
            int diff = maxHeight - height;
            // With maxHeight 2000, a visible bottom of 1200 gives diff 800, which is over 500, so
            // the height becomes 1200. A bottom of 1700 gives diff 300 and restores 2000.
            if (diff > maxHeight/4){
                contentParams.height = maxHeight-diff;
            } else {
                contentParams.height = maxHeight;

            }
            contentView.requestLayout();
            previousHeight = height;
        }
    }
}
