/*
 * A LinearLayout that can take part in nested scrolling both as a child and as a parent. The child
 * role is handled entirely by a NestedScrollingChildHelper, which forwards start, stop, scroll and
 * fling calls to a nested-scrolling ancestor. In the parent role, accepted and stopped scrolls are
 * recorded in a NestedScrollingParentHelper. The start, scroll and fling callbacks defer to the
 * framework ViewGroup from API 21 and decline or do nothing on older versions. Every constructor
 * calls init, so both helpers exist before any nested-scroll call.
 */
package com.fenlerel.msdict.viewer.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.NestedScrollingParent;
import androidx.core.view.NestedScrollingParentHelper;

public class NestedScrollLinearLayout extends LinearLayout
        implements NestedScrollingChild, NestedScrollingParent {

    public NestedScrollLinearLayout(Context context) {
        super(context);
        init();
    }

    public NestedScrollLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NestedScrollLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Both helpers are created here rather than in field initializers, and each constructor calls
     * this after super.
     */
    private void init() {
        childHelper = new NestedScrollingChildHelper(this);
        parentHelper = new NestedScrollingParentHelper(this);
    }

    /**
     * The helper's enabled flag starts off, so dispatch and start calls return false until
     * setNestedScrollingEnabled(true) is called.
     */
    NestedScrollingChildHelper childHelper;
    public boolean dispatchNestedFling(float velX, float velY, boolean consumed) { return childHelper.dispatchNestedFling(velX, velY, consumed); }
    public boolean dispatchNestedPreFling(float velX, float velY) { return childHelper.dispatchNestedPreFling(velX, velY); }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    /**
     * Stores only the axes of the accepted nested scroll, which getNestedScrollAxes reports and
     * onStopNestedScroll clears.
     */
    NestedScrollingParentHelper parentHelper;
    @Override
    public int getNestedScrollAxes() { return parentHelper.getNestedScrollAxes(); }
    @Override
    public boolean hasNestedScrollingParent() { return childHelper.hasNestedScrollingParent(); }
    @Override
    public boolean isNestedScrollingEnabled() { return childHelper.isNestedScrollingEnabled(); }

    /**
     * The ViewGroup nested-scroll callbacks exist only from API 21, so the version check avoids
     * calling a missing super method. Older versions report the fling as not consumed.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.onNestedFling(target, velocityX, velocityY, consumed);
        } else {
            return false;
        }
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // Below API 21 the pre-fling is reported as not consumed, so the scrolling child handles
        // the fling itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.onNestedPreFling(target, velocityX, velocityY);
        } else {
            return false;
        }
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Below API 21 the consumed array is left untouched, so the child keeps the whole scroll
        // distance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onNestedPreScroll(target, dx, dy, consumed);
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Below API 21 any leftover scroll distance is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        }
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        // Recording the axes lets getNestedScrollAxes report the direction of the scroll currently
        // in progress.
        parentHelper.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Returning false below API 21 declines the parent role, so no nested scroll is accepted
        // here on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.onStartNestedScroll(child, target, nestedScrollAxes);
        } else {
            return false;
        }
    }

    @Override
    public void onStopNestedScroll(View target) {
        // Clears the axes recorded by onNestedScrollAccepted.
        parentHelper.onStopNestedScroll(target);
    }

    /**
     * These override the View methods of the same names, so calls on any API level go through the
     * compat helper.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) { childHelper.setNestedScrollingEnabled(enabled); }
    @Override
    public boolean startNestedScroll(int axes) { return childHelper.startNestedScroll(axes); }
    @Override
    public void stopNestedScroll() { childHelper.stopNestedScroll(); }
}
