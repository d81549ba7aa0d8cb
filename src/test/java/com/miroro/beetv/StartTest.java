/*
 * Checks the cold start end to end with MockWebServer. Before any test runs, it answers on the
 * fixed port 8765 with a two-channel playlist and the tone. The test then waits for that list,
 * launches the launcher activity and expects the first channel to play with its name shown.
 */
package com.miroro.beetv;

import static com.miroro.beetv.Harness.launchFromManifest;
import static com.miroro.beetv.Harness.serve;
import static com.miroro.beetv.Harness.tone;
import static com.miroro.beetv.Harness.waitFor;
import static org.junit.Assert.assertEquals;


import androidx.media3.common.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import channel.Channel;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static MockWebServer server;

    /** Serves the playlist where the playlist_url setting points, before Robolectric creates MainApp. */
    @BeforeClass
    public static void servePlaylist() throws Exception {
        // Both channels use the tone on this same server, and the empty epgUrl leaves the guide
        // out.
        String playlist = "{\"epgUrl\": \"\", \"channels\": ["
                + "{\"id\": \"start-1\", \"name\": \"One\", \"url\": \"http://localhost:8765/tone.wav\", \"type\": 2},"
                + "{\"id\": \"start-2\", \"name\": \"Two\", \"url\": \"http://localhost:8765/tone.wav\", \"type\": 2}]}";
        // Fixed port instead of 0, because the app finds the playlist through its setting rather
        // than through this server's URL.
        server = serve(8765, Map.of("/playlist.json", new MockResponse().setBody(playlist), "/tone.wav", tone()));
    }

    @AfterClass
    public static void stopServing() throws Exception {
        server.shutdown();
    }

    @Test
    public void theAppStartsFromItsManifestLoadsThePlaylistAndPlaysTheFirstChannel() throws Exception {
        // Checking the size and the first id proves this server's list was read, not just any
        // list.
        waitFor("the playlist", () -> Channel.getList(0).size() == 2 && Channel.getList(0).get(0).id.equals("start-1"));
        PlayerActivity activity = launchFromManifest();
        waitFor("the first channel to play", () -> activity.player.getPlaybackState() == Player.STATE_READY);
        // The test expects the media item id to be the channel id.
        assertEquals("start-1", activity.player.getCurrentMediaItem().mediaId);
        assertEquals("One", activity.channelNameView.getText().toString());
    }
}
