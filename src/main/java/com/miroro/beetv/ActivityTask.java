/*
 * Small jobs that PlayerActivity runs as Runnables, chosen by a job code; an unknown code does
 * nothing.
 */
package com.miroro.beetv;

import android.content.SharedPreferences;

/** Tasks of PlayerActivity: 0 ends the back-press window, 1 saves the phone kind when none is saved. */
public final class ActivityTask implements Runnable {

    private final PlayerActivity activity;
    private final int job;

    public ActivityTask(PlayerActivity activity, int job) {
        this.activity = activity;
        this.job = job;
    }

    @Override
    public void run() {
        switch (job) {
            case 0:
                activity.backPressedOnce = false;
                break;
            case 1:
                SharedPreferences preferences = AppUtils.getPreferences(activity);
                // A missing value and a saved -1 both read as below 0, so an Auto choice from
                // SettingsDialog is also replaced by 0 here; a saved 1 or 0 is kept.
                if (preferences.getInt("isTV", -1) < 0) {
                    preferences.edit().putInt("isTV", 0).apply();
                }
                break;
        }
    }
}
