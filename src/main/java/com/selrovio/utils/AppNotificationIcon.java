/*
 * A view that shows a promo icon while PromoManager reports promotions, and opens a promo dialog
 * when clicked. It draws a static bitmap centred by a matrix built in onSizeChanged. While
 * shouldAnimate is set, it also draws an animated bitmap under it and redraws every frame.
 * Dismissing the dialog saves the time in default SharedPreferences and stops the animation, and
 * refreshVisibility turns it back on once DayCounter reports more than zero days since then. It
 * listens to PromoManager only while attached to a window.
 */
package com.selrovio.utils;

import app.prefs.AttrIds;
import app.prefs.DayCounter;
import app.prefs.DrawableIds;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.util.Calendar;

@Deprecated
public class AppNotificationIcon extends View implements PromoManager.ChangeListener,
                                    AppPromoDialogFragment.DismissListener {
    private BitmapDrawable staticDrawable;
    private BitmapDrawable animatedDrawable;
    private PromoClickListener clickListener;
    private Animation animation;

    private Transformation transformation = new Transformation();
    private Matrix matrix = null;

    private boolean shouldAnimate = false;

    public AppNotificationIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Only a FragmentActivity context can host the dialog. With any other context a click does
     * nothing.
     */
    private class PromoClickListener implements OnClickListener{
        @Override
        public void onClick(View v) {
            FragmentManager fm = null;

            if(getContext() instanceof FragmentActivity){
                fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
            }

            if(fm != null) {
                AppPromoDialogFragment dialog = AppPromoDialogFragment.newInstance(false);
                dialog.setListener(AppNotificationIcon.this);
                dialog.show(fm, "promo_apps"); //NONNLS
            }
        }
    }

    /**
     * Both drawables are cast to BitmapDrawable because onDraw draws their bitmaps directly. In
     * edit mode only the drawables are loaded, with no animation or click listener.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        staticDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, DrawableIds.promoIcon);

        animatedDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, DrawableIds.promoIconAnimated);

        if (isInEditMode()) {
            return;
        }

        animation = AnimationUtils.loadAnimation(context, AttrIds.promoIconAnimation);
        startAnimation();

        clickListener = new PromoClickListener();
        setOnClickListener(clickListener);
    }

    @Override
    public void onDismiss() {
        SharedPreferences shrPref = PreferenceManager.getDefaultSharedPreferences(ARLabsApp.getAppContext());
        SharedPreferences.Editor editor = shrPref.edit();
        // This timestamp is the starting point refreshVisibility counts days from before animating
        // again.
        editor.putLong("promoicon_remind_later_time", Calendar.getInstance().getTimeInMillis()); //NONNLS
        editor.commit();

        shouldAnimate = false;
    }

    @Override
    public void onChanged() {
        refreshVisibility();
    }

    /**
     * Uses the view's current size, which is still 0 when called from init before layout.
     */
    void startAnimation(){
        animation.initialize(animatedDrawable.getIntrinsicWidth(), animatedDrawable.getIntrinsicHeight(), getWidth(), getHeight());
        animation.reset();
        animation.startNow();
        invalidate();
    }

    public void refreshVisibility(){
        PromoManager promo = PromoManager.getInstance();
        boolean hasPromotions = promo.hasPromotions();

        setVisibility(hasPromotions ? VISIBLE : GONE);
        if(hasPromotions){
            SharedPreferences shrPref = PreferenceManager.getDefaultSharedPreferences(ARLabsApp.getAppContext());
            long lastTime = shrPref.getLong("promoicon_remind_later_time", 0); //NONNLS

            // When nothing was saved, the count is taken from the default timestamp of 0.
            int daysSince = DayCounter.daysSinceCounter(new DayCounter(lastTime));

            shouldAnimate = daysSince > 0;

            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        refreshVisibility();

        // Paired with the unregister call in onDetachedFromWindow.
        PromoManager.getInstance().registerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        PromoManager.getInstance().unregisterListener(this);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Edit mode has no animation and may have no matrix, so both drawables are drawn with
        // their own bounds.
        if (isInEditMode()) {
            animatedDrawable.draw(canvas);
            staticDrawable.draw(canvas);
            return;
        }

        if(shouldAnimate) {
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
            canvas.drawBitmap(animatedDrawable.getBitmap(), transformation.getMatrix(), null);
            // Invalidating from onDraw requests the next frame, so the animation keeps advancing
            // while shouldAnimate stays true.
            invalidate();
        }

        // matrix stays null until the first onSizeChanged, so no static icon is drawn before
        // layout.
        if(matrix != null){
            canvas.drawBitmap(staticDrawable.getBitmap(), matrix, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the larger of the two drawables' sizes so either one fits, then lets the
        // parent's measure spec limit it.
        final int iw = Math.max(staticDrawable.getIntrinsicWidth(), animatedDrawable.getIntrinsicWidth());
        final int ih = Math.max(staticDrawable.getIntrinsicHeight(), animatedDrawable.getIntrinsicHeight());

        int mw = Math.max(iw, getSuggestedMinimumWidth());
        int mh = Math.max(ih, getSuggestedMinimumHeight());

        final int w = resolveSizeAndState(mw, widthMeasureSpec, 0);
        final int h = resolveSizeAndState(mh, heightMeasureSpec, 0);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float iw = staticDrawable.getIntrinsicWidth();
        float ih = staticDrawable.getIntrinsicHeight();
        matrix = new Matrix();
        matrix.reset();
        // Centres the static bitmap. Example: a 48x48 view and a 24x24 bitmap give a translation
        // of (12, 12).
        matrix.postTranslate((w-iw)/2.0f,(h-ih)/2.0f);
    }
}
