/*
 * Records the device as a TV, isTV 1, in the shared preferences; only job 10 does anything.
 */
package com.miroro.beetv;

/** Tasks of PlayerActivity: 10 saves the TV kind that leanback detected. */
public final class SaveTvKindTask implements Runnable {

    private final int job;
    private final PlayerActivity activity;

    public SaveTvKindTask(int job, PlayerActivity activity) {
        this.job = job;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (job) {
            case 10:
                // Overwrites any saved kind, unlike job 1 of ActivityTask, which writes only when
                // no kind is saved.
                AppUtils.getPreferences(activity).edit().putInt("isTV", 1).apply();
                break;
        }
    }
}
