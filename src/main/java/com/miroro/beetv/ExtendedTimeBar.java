/*
 * Filters every setEnabled call, so PlayerActivity can keep the bar off even when the controller
 * turns it on.
 */
package com.miroro.beetv;

import android.content.Context;
import android.util.AttributeSet;

import androidx.media3.ui.DefaultTimeBar;

/** A time bar that can be kept disabled even when the controller enables it. */
public class ExtendedTimeBar extends DefaultTimeBar {

    private boolean forceDisabled = false;

    public ExtendedTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setForceDisabled(boolean forceDisabled) {
        this.forceDisabled = forceDisabled;
        // Applies the flag at once. Clearing the flag does not turn on a bar that was forced off,
        // because isEnabled is then false; the bar turns on at the next setEnabled(true).
        setEnabled(isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled && !forceDisabled);
    }
}
