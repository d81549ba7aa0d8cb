/*
 * Ties the control row to the player controller's visibility, in one direction only.
 */
package com.miroro.beetv;

import android.view.View;

import androidx.media3.ui.PlayerView;

/** Hides the control row together with the controller. */
public final class ControlLayoutHider implements PlayerView.ControllerVisibilityListener {

    private final PlayerActivity activity;

    public ControlLayoutHider(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // Both INVISIBLE and GONE hide the row; this listener never shows it.
        if (visibility != View.VISIBLE) {
            activity.controlLayout.setVisibility(View.GONE);
        }
    }
}
