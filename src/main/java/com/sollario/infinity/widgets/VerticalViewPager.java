/*
 * Reuses ViewPager's horizontal paging by swapping touch coordinates before the superclass sees
 * them. The page transformer cancels each page's horizontal slide and applies the same offset
 * vertically, so a swipe along y drives the pager as if it were along x.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that pages vertically: touch axes are swapped and each page is moved from the
 * horizontal track onto the vertical one.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // position runs from -1 to 1 around the current page. A page at position 1 would
                // sit one width to the right; -position × width cancels that and position × height
                // puts it one height below.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    protected MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // The swap scales across axes so a non-square view maps its full range; for example, y at
        // half the height becomes x at half the width. The event is changed in place.
        ev.setLocation((ev.getY() / height) * width, (ev.getX() / width) * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swapping again restores the original coordinates, so children that later receive this
        // event see real positions.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Enclosing views that ask about horizontal scrolling always get false.
        return false;
    }
}
