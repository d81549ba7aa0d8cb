/*
 * Runs the whole app once against a real python3 HTTP server rather than MockWebServer, then
 * reports what it shows. Setup and teardown share the static server process. The class setup
 * writes today's guide into the served folder, starts the process and blocks until its port
 * accepts connections, and the class teardown kills it. The test never loads a playlist itself: it
 * waits for the one MainApp fetches, launches, waits on three conditions in turn, then reads the
 * views and draws the window. Native graphics mode makes that drawing produce real pixels in the
 * PNG.
 */
package com.miroro.beetv;

import static com.miroro.beetv.Harness.launchFromManifest;
import static com.miroro.beetv.Harness.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import channel.Channel;

/**
 * The app's start under Robolectric, its Android host here (README: mvn -B -ntp test -Dtest=Start).
 * Serves stubs/ on localhost:8765 with a guide for today, lets Robolectric create MainApp from the
 * manifest, waits for its playlist as a splash screen would, launches the launcher activity, lets
 * the guide load and the first channel play, prints the screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class Start {

    /**
     * Child process for the whole class, null until serveStubs starts it.
     */
    private static Process server;

    @BeforeClass
    public static void serveStubs() throws Exception {
        // Relative to the working directory, like the other files these tests read.
        File stubs = new File("../stubs");
        // Rewritten on every run before the server starts, so its programmes always cover the
        // current day.
        writeGuide(new File(stubs, "guide.xml"));
        // Needs python3 on the PATH, and inheritIO sends the server's request log to the test
        // output. start() returns before the port is open.
        server = new ProcessBuilder("python3", "-m", "http.server", "8765", "--bind", "127.0.0.1",
                "--directory", stubs.getPath()).inheritIO().start();
        // Tries up to 101 connections 100 ms apart, about ten seconds in all, and rethrows the
        // last failure. The first success returns.
        for (int i = 0; ; i++) {
            // Opening and closing a socket only proves the port accepts connections.
            try (Socket ignored = new Socket("127.0.0.1", 8765)) {
                return;
            } catch (Exception e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Half-hour programmes for both sample channels, all day today (local time). */
    private static void writeGuide(File file) throws Exception {
        // Midnight today in the default zone, from which all slots are counted.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Z prints the numeric offset, such as +0100, so the guide times carry the local zone.
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!-- Sample guide for the start, written by Start.java for the day of the run -->\n<tv>\n");
        for (String channel : new String[] {"tone.beetv", "mono.beetv"}) {
            // 48 slots of 1,800,000 ms (30 minutes) span 24 hours. Slot 1 starts at 00:30 and is
            // titled Tone at 00:30 for the first channel, and the last slot ends at the next
            // midnight. On a day when the clock shifts, these fixed steps no longer line up with
            // the wall clock.
            for (int slot = 0; slot < 48; slot++) {
                long start = day.getTimeInMillis() + slot * 1_800_000L;
                xml.append(String.format("  <programme start=\"%s\" stop=\"%s\" channel=\"%s\"><title>%s at %s</title></programme>\n",
                        xmltv.format(start), xmltv.format(start + 1_800_000L), channel,
                        channel.startsWith("tone") ? "Tone" : "Mono", clock.format(start)));
            }
        }
        // Overwrites any earlier file.
        Files.writeString(file.toPath(), xml.append("</tv>\n"));
    }

    @AfterClass
    public static void stopServing() {
        // Sends the termination request without waiting for the process to exit.
        server.destroy();
    }

    @Test
    public void start() throws Exception {
        // No launch here: the list comes from the MainApp that Robolectric created from the
        // manifest, so the test only waits for it to fill.
        waitFor("the playlist", () -> !Channel.getList(0).isEmpty());
        PlayerActivity activity = launchFromManifest();
        // Requires both a ready player and guide data with a value, which need not be a non-empty
        // list.
        waitFor("the first channel to play and the guide", () -> activity.player.getPlaybackState() == Player.STATE_READY
                && activity.programmeLiveData.getValue() != null);
        // Brings up the controller so it is part of the screenshot.
        activity.playerView.showController();
        // Track rows and a non-zero width show that layout has happened, so the drawing below is
        // not blank.
        waitFor("the screen to settle", () -> activity.trackInfoLayout.getChildCount() > 0 && activity.channelNameView.getWidth() > 0);

        System.out.println("Playing:   " + activity.player.getCurrentMediaItem().mediaMetadata.title);
        for (TextView view : new TextView[] {activity.channelNameView, activity.programNameView,
                activity.programmeTimeView, activity.nextProgrammeView}) {
            System.out.println("Screen:    " + view.getText());
        }
        for (int i = 0; i < activity.trackInfoLayout.getChildCount(); i++) {
            System.out.println("Track:     " + ((TextView) activity.trackInfoLayout.getChildAt(i)).getText());
        }
        // The message is read only while the error layout is visible.
        System.out.println("Error:     " + (activity.errorLayout.getVisibility() == View.VISIBLE
                ? activity.errorMessageView.getText() : "(none shown)"));

        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view after layout; a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative name: the file lands in the working directory, which the printed line names as
        // target/.
        try (FileOutputStream out = new FileOutputStream("screen.png")) {
            // The quality argument is ignored for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
