/*
 * Tests how guide data in XMLTV form is read and shown on the player's info panel. programme()
 * writes each entry relative to now, which is taken once when JUnit creates the instance for each
 * test. Expected texts are rebuilt from the same values in the default zone. Two tests go through
 * a served guide and a loaded playlist, one parses text directly, and one feeds parsed programmes
 * to updateProgrammeInfo without any network.
 */
package epg;

import static com.miroro.beetv.Harness.channel;
import static com.miroro.beetv.Harness.launch;
import static com.miroro.beetv.Harness.loadPlaylist;
import static com.miroro.beetv.Harness.serve;
import static com.miroro.beetv.Harness.waitFor;
import static org.junit.Assert.assertEquals;

import com.miroro.beetv.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import channel.Channel;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    private static final long MINUTE = 60_000;
    private final long now = System.currentTimeMillis();
    /**
     * Placeholder text the tests expect when a channel has no programme for a time.
     */
    private static final String NONE = "No programme information";
    /**
     * Default zone and locale, so expected times are local wall-clock times.
     */
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm");

    private static String programme(String channel, long start, long end, String title) {
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        // Times are written in UTC with a +0000 offset, so seeing them in local time on the panel
        // tests the zone conversion. Noon UTC ends in 120000 +0000.
        xmltv.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The title is inserted unescaped, so it must hold no XML markup characters.
        return "<programme start=\"" + xmltv.format(start) + "\" stop=\"" + xmltv.format(end) + "\" channel=\"" + channel
                + "\"><title lang=\"en\">" + title + "</title></programme>";
    }

    /** A guide for "news": Now Show from 10 minutes ago, Next Show right after it. */
    private MockWebServer serveGuide() throws Exception {
        // Now Show is 30 minutes long with 10 already past, and Next Show follows with no gap.
        String guide = "<?xml version=\"1.0\"?><tv>" + programme("news", now - 10 * MINUTE, now + 20 * MINUTE, "Now Show")
                + programme("news", now + 20 * MINUTE, now + 50 * MINUTE, "Next Show") + "</tv>";
        return serve(Map.of("/guide.xml", new MockResponse().setBody(guide)));
    }

    private String span(long start, long end) {
        return clock.format(new Date(start)) + " - " + clock.format(new Date(end));
    }

    /**
     * Truncates to the hour in the local zone: 14:37 gives 14:00.
     */
    private static String hour(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return String.format("%02d:00", calendar.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void theInfoPanelShowsTheCurrentAndNextProgrammeOfThePlayingChannel() throws Exception {
        MockWebServer server = serveGuide();
        // None of these tests' servers serve the media URLs, so only the guide is exercised. The
        // second channel's epgId, sport, has no programmes.
        loadPlaylist(server.url("/guide.xml").toString(),
                "{\"id\": \"1\", \"epgId\": \"news\", \"url\": \"http://127.0.0.1:9/a.wav\", \"type\": 2}",
                "{\"id\": \"2\", \"epgId\": \"sport\", \"url\": \"http://127.0.0.1:9/b.wav\", \"type\": 2}");
        PlayerActivity activity = launch();
        // The title appears only once the guide has been fetched, parsed and matched to the first
        // channel.
        waitFor("the guide", () -> activity.programNameView.getText().toString().equals("Now Show"));
        assertEquals(span(now - 10 * MINUTE, now + 20 * MINUTE), activity.programmeTimeView.getText().toString());
        assertEquals(span(now + 20 * MINUTE, now + 50 * MINUTE) + "  Next Show", activity.nextProgrammeView.getText().toString());
        // 10 of 30 minutes have passed: 10 / 30 × 100 = 33.3, shown as 33.
        assertEquals(33, activity.programmeProgress.getProgress());

        activity.playChannel(Channel.getList(0).get(1));
        // sport has no programmes in the guide, so the panel falls back to the placeholder.
        waitFor("the other channel's panel", () -> activity.programNameView.getText().toString().equals(NONE));
        // The placeholder spans the current clock hour: at 14:37 it reads 14:00 - 15:00.
        assertEquals(hour(now) + " - " + hour(now + 60 * MINUTE), activity.programmeTimeView.getText().toString());
    }

    @Test
    public void timesAreReadWithTheirZoneAndUtcWithoutOne() throws Exception {
        // In the first programme, the start 18:00 at +0700 is 11:00 UTC and the stop 19:00 at
        // -0130 is 20:30 UTC. The second has no offset, so its 18:00 must be read as UTC, and it
        // has no title element at all.
        String guide = "<tv><programme start=\"20261215180000 +0700\" stop=\"20261215190000 -0130\" channel=\"a\">"
                + "<title>First</title></programme><programme start=\"20261215180000\" stop=\"20261215183000\" channel=\"b\"/></tv>";
        List<Programme> programmes = Programme.parse(new ByteArrayInputStream(guide.getBytes()));
        assertEquals(2, programmes.size());
        assertEquals("First", programmes.get(0).title);
        assertEquals(Instant.parse("2026-12-15T11:00:00Z"), programmes.get(0).start.toInstant());
        assertEquals(Instant.parse("2026-12-15T20:30:00Z"), programmes.get(0).end.toInstant());
        // The untitled programme is still kept; only its channel and start are checked.
        assertEquals("b", programmes.get(1).channelId);
        assertEquals(Instant.parse("2026-12-15T18:00:00Z"), programmes.get(1).start.toInstant());
    }

    @Test
    public void aGapAfterTheCurrentProgrammeShowsThePlaceholderUntilTheNextHour() throws Exception {
        // No playlist is loaded: the channel is built here and played directly.
        PlayerActivity activity = launch();
        Channel news = channel("1", "http://127.0.0.1:9/a.wav", 2);
        news.epgId = "news";
        activity.playChannel(news);
        // A 10-minute gap lies between Now Show ending at now + 20 min and Later starting at now +
        // 30 min.
        String guide = "<tv>" + programme("news", now - 10 * MINUTE, now + 20 * MINUTE, "Now Show")
                + programme("news", now + 30 * MINUTE, now + 60 * MINUTE, "Later") + "</tv>";
        ArrayList<Programme> programmes = Programme.parse(new ByteArrayInputStream(guide.getBytes()));

        // Called directly on the test thread with parsed data, so no guide server is involved.
        activity.updateProgrammeInfo(programmes);
        // The placeholder starts where Now Show ends and runs to the top of the hour after that
        // point. At 14:37 the gap starts at 14:57, and 14:57 + 60 min = 15:57. So the text is
        // 14:57 - 15:00, then two spaces and the placeholder, even though Later starts at 15:07.
        assertEquals(clock.format(new Date(now + 20 * MINUTE)) + " - " + hour(now + 80 * MINUTE) + "  " + NONE,
                activity.nextProgrammeView.getText().toString());
    }

    @Test
    public void theRefresherReloadsAnEmptyGuideAndRedrawsThePanel() throws Exception {
        MockWebServer server = serveGuide();
        loadPlaylist(server.url("/guide.xml").toString(), "{\"id\": \"1\", \"epgId\": \"news\", \"url\": \"http://127.0.0.1:9/a.wav\", \"type\": 2}");
        PlayerActivity activity = launch();
        waitFor("the guide", () -> activity.programNameView.getText().toString().equals("Now Show"));
        // setValue is allowed because Robolectric runs the test on the main thread. The empty list
        // stands for a guide with nothing in it.
        activity.programmeLiveData.setValue(new ArrayList<>());
        // Cleared so the wait below sees the refresher's redraw, not the old text.
        activity.programNameView.setText("");

        activity.programmeRefresher.run();
        waitFor("the guide again", () -> activity.programNameView.getText().toString().equals("Now Show"));
        // One fetch before this point and exactly one by the refresher.
        assertEquals(2, server.getRequestCount());
    }
}
