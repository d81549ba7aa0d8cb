/*
 * Click handler for PlayerActivity's control buttons, chosen by a job code; any other code does
 * nothing.
 */
package com.miroro.beetv;

import android.view.View;

/** Buttons of PlayerActivity: 0 shows the channel list, 1 shows or hides the track labels. */
public final class ControlButtonListener implements View.OnClickListener {

    private final PlayerActivity activity;
    private final int job;

    public ControlButtonListener(PlayerActivity activity, int job) {
        this.activity = activity;
        this.job = job;
    }

    @Override
    public void onClick(View view) {
        switch (job) {
            case 0:
                activity.channelListController.show();
                break;
            case 1:
                View trackInfo = activity.trackInfoLayout;
                // INVISIBLE counts as hidden and turns into VISIBLE; only VISIBLE turns into GONE.
                trackInfo.setVisibility(trackInfo.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
        }
    }
}
