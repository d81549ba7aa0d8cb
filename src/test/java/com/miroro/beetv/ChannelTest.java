/*
 * Robolectric tests of how the playlist reaches the screen: the channel list dialog, D-pad channel
 * switching on leanback devices, resuming the saved channel, and a failed load. Each test loads a
 * playlist through Harness before it launches PlayerActivity, so the activity starts with those
 * channels.
 */
package com.miroro.beetv;

import static com.miroro.beetv.Harness.launch;
import static com.miroro.beetv.Harness.loadPlaylist;
import static com.miroro.beetv.Harness.serve;
import static com.miroro.beetv.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;

import channel.Channel;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    private static String channel(String id) {
        // Builds channel JSON whose id and name are both id, with type 2 and a .wav url on the
        // local host; the tests check only which item is chosen.
        return "{\"id\": \"" + id + "\", \"name\": \"" + id + "\", \"url\": \"http://127.0.0.1:9/" + id + ".wav\", \"type\": 2}";
    }

    private static String playing(PlayerActivity activity) {
        // The current item's media id is the channel id, so this names the playing channel; it
        // throws when no item is loaded.
        return activity.player.getCurrentMediaItem().mediaId;
    }

    @Test
    public void theListShowsTheLoadedChannelsAndPlaysThePickedOne() throws Exception {
        loadPlaylist("", channel("a"), channel("b"));
        PlayerActivity activity = launch();
        activity.findViewById(R.id.btnChannelList).performClick();
        // The dialog opens before the playlist changes, to check that a list that is already open
        // follows a new load.
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();

        loadPlaylist("", channel("a"), channel("b"), channel("c"));
        // Polls until the open dialog shows three rows, since the update comes in after the load.
        waitFor("the list to show the new playlist", () -> list.getListView().getCount() == 3);
        // Position 2 is the third channel, c; picking it must start that channel and close the
        // dialog.
        list.getListView().performItemClick(null, 2, 2);
        assertEquals("c", playing(activity));
        assertFalse(list.isShowing());
    }

    @Test
    public void aClosedScreenTakesNoNewPlaylistHoweverOftenItWasResumed() throws Exception {
        loadPlaylist("", channel("a"));
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        screen.get().findViewById(R.id.btnChannelList).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Several pause and resume cycles before destroy must still leave nothing listening, so
        // the old dialog keeps its single row after the next load.
        screen.pause().resume().pause().stop().destroy();

        loadPlaylist("", channel("a"), channel("b"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getListView().getCount());
    }

    @Test
    public void dpadLeftAndRightOnALeanbackDeviceWrapAroundTheList() throws Exception {
        // Leanback marks the device as a TV, where D-pad left and right switch channels.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        loadPlaylist("", channel("a"), channel("b"), channel("c"));
        PlayerActivity activity = launch();
        assertEquals("a", playing(activity));
        // From the first channel, left wraps to the last, c, and right from the last wraps back to
        // a.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("c", playing(activity));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("a", playing(activity));
    }

    @Test
    public void resumePlaysTheSavedChannelOrTheFirstOrNothing() throws Exception {
        loadPlaylist("", channel("a"), channel("b"));
        // last_play_channel holds the id of the channel to resume; an id that is not in the
        // playlist falls back to the first channel.
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("last_play_channel", "b").apply();
        assertEquals("b", playing(launch()));
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("last_play_channel", "gone").apply();
        assertEquals("a", playing(launch()));

        // An empty playlist still creates the player, just with no item.
        loadPlaylist("");
        PlayerActivity activity = launch();
        assertNotNull(activity.player);
        assertNull(activity.player.getCurrentMediaItem());
    }

    @Test
    public void aPlaylistThatCannotBeFetchedOrParsedLeavesTheListAsItWas() throws Exception {
        loadPlaylist("http://127.0.0.1:9/guide.xml", channel("a"));
        ArrayList<Channel> before = Channel.getList(0);
        // One path serves truncated JSON, and the other has no response set up, so one load fails
        // in parsing and the other over HTTP.
        MockWebServer server = serve(Map.of("/broken.json", new MockResponse().setBody("{\"channels\": [")));
        for (String path : new String[] {"/broken.json", "/missing.json"}) {
            Channel.load(RuntimeEnvironment.getApplication(), server.url(path).toString());
            // Identity, not equality: a failed load must leave the very same list in place, not a
            // rebuilt one.
            assertSame(before, Channel.getList(0));
            assertEquals("http://127.0.0.1:9/guide.xml", Channel.epgUrl);
        }
    }
}
