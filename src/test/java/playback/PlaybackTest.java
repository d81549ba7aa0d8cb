/*
 * Tests playback against local servers and sockets, checking what reaches the network and what the
 * player builds. Each test launches PlayerActivity and plays a channel, either from a loaded
 * playlist or built with Harness.channel. It then checks one of these: the requests a
 * MockWebServer recorded, the media source read from the player's private fields, a udpxy process
 * held by MainApp, or the error panel. take() and field() are the two local helpers behind those
 * checks.
 */
package playback;

import static com.miroro.beetv.Harness.channel;
import static com.miroro.beetv.Harness.launch;
import static com.miroro.beetv.Harness.loadPlaylist;
import static com.miroro.beetv.Harness.serve;
import static com.miroro.beetv.Harness.tone;
import static com.miroro.beetv.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;

import com.miroro.beetv.MainApp;
import com.miroro.beetv.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import channel.Channel;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Takes recorded requests in arrival order, waiting up to 10 s for each, and drops any for
     * other paths, which cannot be taken later. If nothing arrives for 10 s it fails.
     */
    private static RecordedRequest take(MockWebServer server, String path) throws InterruptedException {
        for (RecordedRequest request; (request = server.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            if (request.getPath().equals(path)) return request;
        }
        throw new AssertionError("no request for " + path);
    }

    @Test
    public void channelsPlayFromALocalServerWithTheirHeadersAndUserAgent() throws Exception {
        // A one-segment live playlist whose segment is not served; only the request for the
        // playlist itself is checked.
        MockWebServer server = serve(Map.of("/tone.wav", tone(),
                "/live.m3u8", new MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1,\n/a.aac\n")));
        // The header key is lower case. HTTP names are case-insensitive, and the test expects this
        // value to replace the default User-Agent.
        loadPlaylist("", "{\"id\": \"wav\", \"url\": \"" + server.url("/tone.wav") + "\", \"type\": 2,"
                        + " \"headers\": {\"user-agent\": \"TestAgent/1\", \"X-Token\": \"abc\"}}",
                "{\"id\": \"hls\", \"url\": \"" + server.url("/live.m3u8") + "\", \"type\": 1}");
        PlayerActivity activity = launch();
        waitFor("the first channel to play", () -> activity.player.getPlaybackState() == Player.STATE_READY);
        RecordedRequest media = take(server, "/tone.wav");
        assertEquals("abc", media.getHeader("X-Token"));
        assertEquals("TestAgent/1", media.getHeader("User-Agent"));

        activity.playChannel(Channel.getList(0).get(1));
        // The second channel has no headers, so the default agent is expected. There is no wait
        // for playback, because take blocks until the request arrives.
        assertTrue(take(server, "/live.m3u8").getHeader("User-Agent").startsWith("BeeTV"));
    }

    private static Object field(Object object, String name) throws Exception {
        // Walks up the superclasses so inherited private fields are found. At Object the
        // NoSuchFieldException is rethrown.
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                if (type == Object.class) throw e;
            }
        }
    }

    @Test
    public void drmChannelsGetTheSchemeOfTheirTypeAndKeysFromTheirSource() throws Exception {
        PlayerActivity activity = launch();
        // Pairs of keySource and drmType, index-aligned with the expected schemes and callbacks.
        // 0,0 gives ClearKey with LocalMediaDrmCallback; 0,1 gives Widevine and 1,2 gives
        // PlayReady, both with LicenseDrmCallback.
        int[][] keySourceAndType = {{0, 0}, {0, 1}, {1, 2}};
        UUID[] schemes = {C.CLEARKEY_UUID, C.WIDEVINE_UUID, C.PLAYREADY_UUID};
        Class<?>[] callbacks = {LocalMediaDrmCallback.class, LicenseDrmCallback.class, LicenseDrmCallback.class};
        for (int i = 0; i < 3; i++) {
            // Type 0 with a manifest URL that nothing here serves: only how the source is built is
            // checked, not playback.
            Channel channel = channel("drm" + i, "http://127.0.0.1:9/manifest.mpd", 0);
            channel.drmEnabled = true;
            channel.keySource = keySourceAndType[i][0];
            channel.drmType = keySourceAndType[i][1];
            channel.clearKey = "{\"keys\": []}";
            channel.drmLicense = "http://127.0.0.1:9/license";
            activity.playChannel(channel);

            // Reaches through the player's first media-source holder to the wrapped source that
            // carries the DRM session manager. These are private names inside the player, not
            // public API.
            Object source = field(field(((List<?>) field(activity.player, "mediaSourceHolderSnapshots")).get(0), "mediaSource"), "mediaSource");
            Object drm = field(source, "drmSessionManager");
            assertEquals(schemes[i], field(drm, "uuid"));
            // Exact class comparison, so a subclass would not pass.
            assertEquals(callbacks[i], field(drm, "callback").getClass());
        }
    }

    @Test
    public void keyRequestsArePostedToTheLicenseServer() throws Exception {
        MockWebServer server = serve(Map.of("/license", new MockResponse().setBody("license")));
        LicenseDrmCallback callback = new LicenseDrmCallback(1, "c", server.url("/license").toString());

        // The key request names a different URL. The test expects the configured license URL to
        // win, the challenge bytes to be POSTed as the body and the response body to come back
        // unchanged.
        byte[] answer = callback.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest("challenge".getBytes(), "http://127.0.0.1:9/other"));
        assertArrayEquals("license".getBytes(), answer);
        RecordedRequest request = take(server, "/license");
        assertEquals("POST", request.getMethod());
        assertEquals("challenge", request.getBody().readUtf8());
    }

    @Test
    public void udpxyRelaysItsChannelAndEndsWithThePlayer() throws Exception {
        PlayerActivity activity = launch();
        activity.playChannel(channel("udp", "http://127.0.0.1:7749/udp/127.0.0.1:5004", 300));
        Process udpxy = MainApp.instance.get().udpxyProcess;
        assertNotNull(udpxy);

        byte[] tone = Files.readAllBytes(Path.of("../stubs/tone-stereo.wav"));
        try (DatagramSocket socket = new DatagramSocket()) {
            waitFor("the relayed channel to play", () -> {
                try {
                    // Resent on every poll, since datagrams sent before the relay listens are
                    // lost. The whole file goes as one datagram, so it must fit within the
                    // 65,507-byte UDP limit over IPv4, or send throws.
                    socket.send(new DatagramPacket(tone, tone.length, InetAddress.getLoopbackAddress(), 5004));
                } catch (Exception e) {
                    // BooleanSupplier cannot throw checked exceptions, so failures are rethrown as
                    // an assertion error.
                    throw new AssertionError(e);
                }
                return activity.player.getPlaybackState() == Player.STATE_READY;
            });
        }
        activity.releasePlayer();
        // Releasing clears the field at once, and the process itself must exit within 5 s.
        assertNull(MainApp.instance.get().udpxyProcess);
        assertTrue(udpxy.waitFor(5, TimeUnit.SECONDS));
    }

    @Test
    public void releasingThePlayerTellsThePlayerHelperOnThisDeviceToStop() throws Exception {
        MockWebServer helper = new MockWebServer();
        helper.enqueue(new MockResponse().setBody("stopped"));
        // With no dispatcher, the single queued response answers the first request. The port is
        // fixed because the request must arrive at 3721.
        helper.start(InetAddress.getLoopbackAddress(), 3721);
        PlayerActivity activity = launch();
        activity.playChannel(channel("c", "http://127.0.0.1:9/none.wav", 2));

        activity.releasePlayer();
        RecordedRequest kill = take(helper, "/kill");
        assertEquals("GET", kill.getMethod());
        // The request arrived at this loopback server while naming player.example in Host.
        assertEquals("player.example:3721", kill.getHeader("Host"));
        // The count reaches 1 only once the helper's response has been read and its connection
        // released to the pool.
        waitFor("the helper's connection to return to the pool", () -> activity.httpClient.connectionPool().idleConnectionCount() == 1);
        helper.shutdown();
    }

    @Test
    public void aFailingStreamIsRetriedThenShownUntilAChannelPlays() throws Exception {
        MockWebServer server = serve(Map.of("/bad", new MockResponse().setBody("not media"), "/tone.wav", tone()));
        PlayerActivity activity = launch();
        activity.playChannel(channel("bad", server.url("/bad").toString(), 2));
        waitFor("the error", () -> activity.errorLayout.getVisibility() == View.VISIBLE);
        // The counter is expected to stand at 3 once the error shows.
        assertEquals(3, activity.reconnectCount);
        assertTrue(activity.errorMessageView.getText().length() > 0);

        activity.playChannel(channel("good", server.url("/tone.wav").toString(), 2));
        // Playing a channel that works hides the error again.
        waitFor("the error to hide", () -> activity.errorLayout.getVisibility() == View.GONE);
    }
}
