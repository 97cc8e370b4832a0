/*
 * Helpers for views and drawables. They enlarge a view's touch target through its parent, fix a
 * container's height to its measured content, and start animations nested inside drawable
 * wrappers.
 */
package app.prefs;

import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

public class ViewUtil {
    /**
     * The work is posted to the parent so the hit rect is read after layout. Half of the shortfall
     * is added to each side; for example, a 24x24 view with a 48x48 minimum grows by 12 on every
     * side. Nothing is set if the view already meets the minimum, and otherwise any touch delegate
     * the parent had is replaced.
     */
    public static void expandTouchArea(final View view, final Size minSize) {
        final View parent = (View) view.getParent();
        parent.post(() -> {
            Rect bounds = new Rect();
            view.getHitRect(bounds);
            int widthDiff = Math.max((minSize.getWidth() - bounds.width())/2, 0);
            int heightDiff = Math.max((minSize.getHeight() - bounds.height())/2, 0);

            if(widthDiff <= 0 && heightDiff <= 0) return;

            bounds.top -= heightDiff;
            bounds.left -= widthDiff;
            bounds.bottom += heightDiff;
            bounds.right += widthDiff;

            TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
            parent.setTouchDelegate(touchDelegate);
        });
    }

    public static void wrapContentHeight(ViewGroup container) {
        // measure(0, 0) passes an UNSPECIFIED spec of size 0 on both axes, so the measured height
        // is the content's natural height.
        container.measure(0,0); // must call measure!
        int height = container.getMeasuredHeight();

        // Set height
        ViewGroup.LayoutParams params = container.getLayoutParams();
        // The measured height becomes a fixed layout height, so later content changes will not
        // resize the container unless this runs again.
        params.height = height;
        container.setLayoutParams(params);
        container.requestLayout();
    }

    /**
     * Walks into the current child of state and level lists, every layer of a LayerDrawable and
     * the wrapped drawable of inset, scale and rotate drawables, then starts each Animatable it
     * reaches. Container types are tested before Animatable, so a container that is also
     * Animatable is walked into rather than started. Null is ignored.
     */
    public static void startAnimations(Drawable drawable) {
        if (drawable != null) {
            if (drawable instanceof StateListDrawable || drawable instanceof LevelListDrawable) {
                drawable = drawable.getCurrent();
                try { startAnimations(drawable); } catch (Throwable e) { throw e; }
            } else if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                for (int layerIndex = 0; layerIndex < layerDrawable.getNumberOfLayers(); layerIndex++)
                    startAnimations(layerDrawable.getDrawable(layerIndex));
            } else if (drawable instanceof InsetDrawable)
                startAnimations(((InsetDrawable) drawable).getDrawable());
            else if (drawable instanceof ScaleDrawable)
                startAnimations(((ScaleDrawable) drawable).getDrawable());
            else if (drawable instanceof RotateDrawable)
                startAnimations(((RotateDrawable) drawable).getDrawable());
            else if (drawable instanceof Animatable)
                ((Animatable) drawable).start();
        }
    }
}
