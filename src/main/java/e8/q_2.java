package e8;

import com.miroro.beetv.PlayerActivity;

/** Tasks of PlayerActivity: 0 gives the focus back to the player view. */
public final class q_2 implements Runnable {

    private final PlayerActivity activity;
    private final int job;

    public q_2(PlayerActivity activity, int job) {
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
