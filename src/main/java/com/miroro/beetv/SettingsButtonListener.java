/*
 * Opens the settings through showFragmentOnce under the tag settings; any other code does nothing.
 */
package com.miroro.beetv;

import android.view.View;

/** Buttons of PlayerActivity: 7 opens the settings once. */
public final class SettingsButtonListener implements View.OnClickListener {

    private final int job;
    private final PlayerActivity activity;

    public SettingsButtonListener(int job, PlayerActivity activity) {
        this.job = job;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (job) {
            case 7:
                // A new dialog is built on every click; ControlsTest shows that a second click
                // while one is open adds no second dialog.
                activity.showFragmentOnce(new SettingsDialog(), "settings");
                break;
        }
    }
}
