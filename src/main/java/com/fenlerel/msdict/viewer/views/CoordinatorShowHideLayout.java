/*
 * Keeps a collapsible app bar and a checkable hider button in step inside a CoordinatorLayout
 * whose first child must be an AppBarLayout. Clicking the button expands or collapses the bar,
 * with animation, according to the button's new checked state. Scrolling the bar sets the button's
 * checked state from the direction of the offset change. init only builds the shared click
 * listener, and setHiderButton wires both directions once the first child exists.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class CoordinatorShowHideLayout extends CoordinatorLayout {
    public CoordinatorShowHideLayout(Context context) {
        super(context);
        init();
    }

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked means expanded, so the bar follows the state the click has just toggled
                // the button to.
                boolean expand = ((CompoundButton)view).isChecked();
                setAppBarExpanded(expand);
            }
        };
        clickListener = listener;
    }

    private void setAppBarExpanded(boolean expand) {
        int   height = childHeight;
        ((AppBarLayout)getChildAt(0)).setExpanded(expand, true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        childHeight = getChildAt(0).getHeight();
    }

    int             touchSlop = 0;
    private int     childHeight = 0;
    private View.OnClickListener clickListener;
    private CompoundButton  hiderButton;
    private int             lastOffset = 0;

    /**
     * Casts the first child to AppBarLayout, so calling this before that child is added fails.
     * With a null button the offset listener is still registered but only tracks lastOffset.
     */
    public void setHiderButton(CompoundButton hider) {
        hiderButton = hider;
        if (hiderButton != null)
            hiderButton.setOnClickListener(clickListener);

        ((AppBarLayout)getChildAt(0)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // AppBarLayout offsets are 0 when fully expanded and negative while collapsed. A
                // rise such as -120 to -40 means the bar is expanding and checks the button, while
                // a drop unchecks it. Repeated equal offsets leave the button unchanged.
                if (hiderButton != null && lastOffset != verticalOffset) {
                    hiderButton.setChecked(lastOffset < verticalOffset);
                }
                lastOffset = verticalOffset;
            }
        });

        // Moves the bar to the button's current state at once, so both start out agreeing.
        if (hider != null)
            setAppBarExpanded(hider.isChecked());
    }

}
