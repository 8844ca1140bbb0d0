/*
 * Overrides setVisibility so that every call with VISIBLE restarts a fade timer and any other
 * value stops it, while the callback hears only real changes. The fader hides the view through
 * that same setVisibility, so a fade also stops the timer and notifies the callback. Fading
 * happens only after setCanFade(true, …) has been called.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.sollario.infinity.components.Listeners;

/**
 * RelativeLayout that reports its visibility changes and, when allowed to fade, hides itself a
 * while after it is shown (the timer is held while the user touches it).
 */
public class VisibilityStateAwareRelativeLayout extends RelativeLayout {

    /**
     * Delay in milliseconds before a shown view hides itself.
     */
    public static final int FADE_DELAY = 5000;

    protected boolean canFade;
    protected Listeners.MenuHiderCallback visibilityCallback;
    protected final Runnable fader = new Runnable() {
        @Override
        public void run() {
            // This goes through the overridden setVisibility, so the callback hears INVISIBLE.
            setVisibility(INVISIBLE);
        }
    };

    public VisibilityStateAwareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanFade(boolean canFade, Listeners.MenuHiderCallback callback) {
        this.canFade = canFade;
        this.visibilityCallback = callback;
    }

    public void startTimer() {
        // Removing the pending fader first means repeated calls restart the countdown instead of
        // stacking faders.
        removeCallbacks(fader);
        if (canFade && getVisibility() == VISIBLE) {
            postDelayed(fader, FADE_DELAY);
        }
    }

    public void stopTimer() {
        removeCallbacks(fader);
    }

    @Override
    public void setVisibility(int visibility) {
        // The change is measured before the super call, because afterwards both values match.
        boolean changed = visibility != getVisibility();
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            startTimer();
        } else {
            stopTimer();
        }
        // For example, setVisibility(VISIBLE) on a view that is already visible restarts the timer
        // but does not call back.
        if (changed && visibilityCallback != null) {
            visibilityCallback.callBack(visibility);
        }
    }
}
