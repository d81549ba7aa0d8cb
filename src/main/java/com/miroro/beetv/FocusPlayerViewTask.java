/*
 * A Runnable that PlayerActivity can post to move focus back to playerView; any code other than 0
 * does nothing.
 */
package com.miroro.beetv;

/** Tasks of PlayerActivity: 0 gives the focus back to the player view. */
public final class FocusPlayerViewTask implements Runnable {

    private final PlayerActivity activity;
    private final int job;

    public FocusPlayerViewTask(PlayerActivity activity, int job) {
        this.activity = activity;
        this.job = job;
    }

    @Override
    public void run() {
        switch (job) {
            case 0:
                activity.playerView.requestFocus();
                break;
        }
    }
}
