/*
 * Shared helpers for the Robolectric tests. They load playlists through a throwaway local HTTP
 * server, build channels by hand, and start the player activity either as the launcher resolves it
 * or directly. They also wait on conditions while pumping the main looper. Tests use them in a
 * fixed order: serve or load first, then launch, then waitFor on what the activity shows.
 */
package com.miroro.beetv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import channel.Channel;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Test helpers: waiting, a local HTTP server, playlists and the player screen. */
public final class Harness {

    /** Runs the main looper (fake time) and lets the player's threads (real time) go on until done. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Twenty seconds of real time, not looper time. The condition is checked first, so one
        // that already holds returns without touching the looper.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            // Results that the background threads post to the main looper run only when it is
            // idled here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public static MockWebServer serve(Map<String, MockResponse> answers) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back through server.url().
        return serve(0, answers);
    }

    /** A local HTTP server on port (0: any) that answers each path from answers, and 404 otherwise. */
    public static MockWebServer serve(int port, Map<String, MockResponse> answers) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matched on the exact path, which for a recorded request includes any query
                // string, so /playlist.json?x gets the 404.
                return answers.getOrDefault(request.getPath(), new MockResponse().setResponseCode(404));
            }
        });
        // Bound to the loopback name only.
        server.start(InetAddress.getByName("localhost"), port);
        return server;
    }

    /** The sample stereo tone of stubs/ (the tests run in target/). */
    public static MockResponse tone() throws IOException {
        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Path.of("../stubs/tone-stereo.wav"))));
    }

    /** Loads a playlist of these channels (JSON objects) from a local server, as MainApp does. */
    public static void loadPlaylist(String epgUrl, String... channels) throws IOException {
        // Plain concatenation: epgUrl is not escaped, so it must hold no quote, and each channel
        // must already be a complete JSON object. With an empty epgUrl and the one channel {"id":
        // "1"} the body is {"epgUrl": "", "channels": [{"id": "1"}]}.
        String playlist = "{\"epgUrl\": \"" + epgUrl + "\", \"channels\": [" + String.join(",", channels) + "]}";
        MockWebServer server = serve(Map.of("/playlist.json", new MockResponse().setBody(playlist)));
        Channel.load(RuntimeEnvironment.getApplication(), server.url("/playlist.json").toString());
        // The server is gone once Channel.load returns, so the playlist must have been fetched
        // within that call.
        server.shutdown();
    }

    /**
     * Builds a channel without any playlist, and its name comes from the id: id "udp" is shown as
     * "Channel udp". Other fields keep their defaults.
     */
    public static Channel channel(String id, String url, int type) {
        Channel channel = new Channel();
        channel.id = id;
        channel.name = "Channel " + id;
        channel.url = url;
        channel.type = type;
        return channel;
    }

    /** Starts the manifest's launcher activity, as Android does when the app is opened. */
    public static PlayerActivity launchFromManifest() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher is not an Activity, and the cast
        // below fails the same way if it is not PlayerActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and onto the screen before
        // returning.
        return (PlayerActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Starts PlayerActivity as Android does, deciding the device kind anew. */
    public static PlayerActivity launch() {
        // The field is static, so a value set by an earlier launch would otherwise carry over.
        AppUtils.isMobileDevice = null;
        return Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }
}
