/*
 * Adapts PlayerActivity.playChannel to a Channel consumer, so any code that hands out a channel
 * can start playback; only job 10 does anything.
 */
package com.miroro.beetv;

import androidx.core.util.Consumer;

import channel.Channel;

/** Channel consumers of PlayerActivity: 10 plays the channel. */
public final class PlayChannelConsumer implements Consumer<Channel> {

    private final int job;
    private final PlayerActivity activity;

    public PlayChannelConsumer(int job, PlayerActivity activity) {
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
