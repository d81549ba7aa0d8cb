package e8;

import androidx.core.util.Consumer;

import com.miroro.beetv.PlayerActivity;

import channel.Channel;

/** Channel consumers of PlayerActivity: 10 plays the channel. */
public final class d0_2 implements Consumer<Channel> {

    private final int job;
    private final PlayerActivity activity;

    public d0_2(int job, PlayerActivity activity) {
        this.job = job;
        this.activity = activity;
    }

    @Override
    public void accept(Channel channel) {
        switch (job) {
            case 10:
                activity.playChannel(channel);
                break;
        }
    }
}
