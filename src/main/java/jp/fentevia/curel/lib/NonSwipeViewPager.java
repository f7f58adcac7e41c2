/*
 * ViewPager whose touch swiping stays off until setDoesSwipe(true), and whose page-change
 * animation can be given a fixed length. setScrollDuration uses reflection to swap ViewPager's
 * private mScroller for a FixedDurationScroller. The new scroller copies the old one's
 * interpolator and flywheel setting where they can be read. Only touch input is blocked; the page
 * can still be changed from code.
 */
package jp.fentevia.curel.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class NonSwipeViewPager extends ViewPager {

    /**
     * False by default, so the pager ignores touch until enabled.
     */
    private boolean swipeEnabled = false;

    public NonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * スクロール遷移のアニメーション時間を変更
     * @param duration アニメーション時間（ミリ秒）
     * @return 変更できた場合は true
     */
    public boolean setScrollDuration(int duration) {
        try {
            // If the private field is not found, the outer catch returns false and the original
            // scroller stays in place.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);

            Scroller oldScroller = (Scroller)scrollerField.get(this);

            Interpolator interpolator = null;
            try {
                Field interpolatorField = Scroller.class.getDeclaredField("mInterpolator");
                interpolatorField.setAccessible(true);
                interpolator = (Interpolator)interpolatorField.get(oldScroller);
            } catch (Exception e) {
                // Falls back to ViewPager's static sInterpolator. If both lookups fail,
                // interpolator stays null and Scroller uses its own default curve.
                try {
                    Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
                    interpolatorField.setAccessible(true);
                    interpolator = (Interpolator)interpolatorField.get(null);
                } catch (Exception e2) {}
            }

            boolean flywheel = false;
            try {
                Field flywheelField = Scroller.class.getDeclaredField("mFlywheel");
                flywheelField.setAccessible(true);
                // Stays false when the field cannot be read.
                flywheel = (Boolean)flywheelField.get(oldScroller);
            } catch (Exception e) {}

            scrollerField.set(this, new NonSwipeViewPager.FixedDurationScroller(getContext(), interpolator, flywheel, duration));

            return true;
        } catch (Exception e) {}

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so while swiping is off ViewPager never sees the event and no
        // drag can start.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onTouchEvent(ev);
    }

    public void setDoesSwipe(boolean enabled) {
        swipeEnabled = enabled;
    }

    private static class FixedDurationScroller extends Scroller {

        private int duration;

        public FixedDurationScroller(Context context, Interpolator interpolator, boolean flywheel, int duration) {
            super(context, interpolator, flywheel);
            this.duration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Both overloads replace the caller's duration with this.duration. For example, after
            // setScrollDuration(800), every page change animates for 800 ms.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
