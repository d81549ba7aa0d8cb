/*
 * Fills one adapter with channel names from Channel.getList and shows it in a dialog. A refresh
 * while a dialog is open also updates that dialog, because the adapter notifies its list view on
 * clear and add.
 */
package com.miroro.beetv;

import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;

import java.util.ArrayList;

import channel.Channel;

/** The channel list dialog: picking a channel hands it to onChannelSelected and closes the list. */
public class ChannelListController {

    /**
     * Must be set before a channel is picked, because the click handler in show calls it with no
     * null check.
     */
    public Consumer<Channel> onChannelSelected;

    private final PlayerActivity activity;
    private final ArrayAdapter<String> adapter;
    private ArrayList<Channel> channels = new ArrayList<>();

    public ChannelListController(PlayerActivity activity) {
        this.activity = activity;
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
    }

    public void show() {
        // Refreshing first makes the dialog rows line up with the channels field that the click
        // handler indexes by position.
        refresh();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.channel_list)
                .setAdapter(adapter, (dialog, which) -> onChannelSelected.accept(channels.get(which)))
                .show();
    }

    public void refresh() {
        channels = Channel.getList(0);
        adapter.clear();
        for (Channel channel : channels) {
            adapter.add(channel.name);
        }
    }
}
