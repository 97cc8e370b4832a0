/*
 * Only the first child gets this treatment; further children are neither measured nor laid out.
 * The turn is set as the child's rotation property in onLayout, so the framework's drawing and
 * touch mapping follow it. setAngle normalises the angle and asks for a new layout only when it
 * changes.
 */
package com.selrovio.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows its one child turned by 0, 90, 180 or 270 degrees. At 90 and 270 the child is measured
 * with width and height swapped, so it fills the layout once turned; touches follow the turn.
 */
public class RotateLayout extends FrameLayout {
    private int angle = 0;

    public RotateLayout(Context context) {
        super(context);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAngle(int angle) {
        // Any integer lands in 0..359: -90 becomes 270 and 450 becomes 90.
        angle = ((angle % 360) + 360) % 360;
        if (this.angle != angle) {
            this.angle = angle;
            // The new angle may swap the measured sides, so a new layout is required, not just a
            // redraw.
            requestLayout();
        }
    }

    private boolean isSideways() {
        return angle == 90 || angle == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null || !isSideways()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The specs are passed swapped. For example, in a 1080 × 1920 space at 90 degrees, the
        // child is measured against 1920 wide and 1080 high, and the layout then reports its own
        // size with the child's sides swapped back.
        measureChild(child, heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(resolveSize(child.getMeasuredHeight(), widthMeasureSpec),
                resolveSize(child.getMeasuredWidth(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null)
            return;
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        // Centring with the child's own size: a 1920 × 1080 child in a 1080 × 1920 layout gets
        // left -420 and top 420, so turning it by 90 degrees about its centre covers the layout
        // exactly.
        int childLeft = (right - left - width) / 2;
        int childTop = (bottom - top - height) / 2;
        child.layout(childLeft, childTop, childLeft + width, childTop + height);
        child.setPivotX(width / 2f);
        child.setPivotY(height / 2f);
        // The rotation is set on every layout, so an unrotated child also gets its angle reset to
        // 0.
        child.setRotation(angle);
    }
}
