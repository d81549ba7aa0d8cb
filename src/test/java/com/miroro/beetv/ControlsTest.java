/*
 * Robolectric tests of PlayerActivity's controls: the D-pad and buttons on a TV, saving and
 * reading the device kind, the track label table, and exiting with two back presses. Time moves by
 * advancing the main looper's clock, so delayed work in the activity runs with no real waiting.
 */
package com.miroro.beetv;

import static com.miroro.beetv.Harness.launch;
import static com.miroro.beetv.Harness.loadPlaylist;
import static com.miroro.beetv.Harness.serve;
import static com.miroro.beetv.Harness.tone;
import static com.miroro.beetv.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;

import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private static void leanback(boolean present) {
        // Sets or clears the leanback feature, which the activity takes as a sign of a TV.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, present);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs every task that falls due within millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void press(PlayerActivity activity, int keyCode) {
        // A full press is a down event and then an up event, followed by a second of idle time for
        // posted work.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(1000);
    }

    @Test
    public void onATvTheDpadAndButtonsDriveTheControls() throws Exception {
        leanback(true);
        loadPlaylist("", "{\"id\": \"1\", \"url\": \"" + serve(Map.of("/tone.wav", tone())).url("/tone.wav") + "\", \"type\": 2}");
        PlayerActivity activity = launch();
        waitFor("the channel to play", () -> activity.player.isPlaying());
        // On a TV the progress bar stays disabled even while the channel plays.
        assertFalse(activity.findViewById(R.id.exo_progress).isEnabled());
        activity.playerView.hideController();
        idle(1000);

        // The first DOWN shows the controller, the second shows the control row and focuses
        // play/pause, and UP hides the row again.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(activity.playerView.isControllerFullyVisible());
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, activity.controlLayout.getVisibility());
        assertTrue(activity.findViewById(R.id.exo_play_pause).isFocused());
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.GONE, activity.controlLayout.getVisibility());
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // Hiding the controller must also hide the control row; ControlLayoutHider does this.
        activity.playerView.hideController();
        idle(1000);
        assertEquals(View.GONE, activity.controlLayout.getVisibility());

        // The track info starts visible, so the first click hides it and the second shows it
        // again.
        activity.findViewById(R.id.btnInfo).performClick();
        assertEquals(View.GONE, activity.trackInfoLayout.getVisibility());
        activity.findViewById(R.id.btnInfo).performClick();
        assertEquals(View.VISIBLE, activity.trackInfoLayout.getVisibility());

        activity.findViewById(R.id.btnSetting).performClick();
        idle(100);
        // A second click while the dialog is open must not add another SettingsDialog.
        activity.findViewById(R.id.btnSetting).performClick();
        idle(100);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SettingsDialog).count());
        DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
        ((AlertDialog) settings.getDialog()).getListView().performItemClick(null, 2, 2);
        // Row 2 is Phone, so the pick saves 0, and the recreated activity decides the device is
        // mobile.
        idle(100);
        assertEquals(0, AppUtils.getPreferences(activity).getInt("isTV", -1));
        assertSame(Boolean.TRUE, AppUtils.isMobileDevice);
    }

    @Test
    public void aSavedDeviceKindWinsOverLeanbackAndADetectedOneIsSaved() throws Exception {
        SharedPreferences preferences = AppUtils.getPreferences(RuntimeEnvironment.getApplication());
        leanback(true);
        // With no saved kind and leanback present, the device is a TV and 1 is saved; the write
        // comes after launch, so the test polls for it.
        assertFalse(launch().isMobileDevice);
        waitFor("TV to be saved", () -> preferences.getInt("isTV", -1) == 1);

        preferences.edit().clear().apply();
        leanback(false);
        // With cleared preferences and no leanback, the device is a phone, saved as 0.
        assertTrue(launch().isMobileDevice);
        waitFor("phone to be saved", () -> preferences.getInt("isTV", -1) == 0);

        preferences.edit().putInt("isTV", 1).apply();
        // A saved 1 wins even without leanback; the sleep gives any late write time to appear, and
        // none overwrites the 1.
        assertFalse(launch().isMobileDevice);
        Thread.sleep(200);
        assertEquals(1, preferences.getInt("isTV", -1));
    }

    @Test
    public void trackLabelsFollowTheResolutionTableAndChannelCount() {
        PlayerActivity activity = launch();
        // Heights on both sides of each step: 1 gets no label, 719 SD, 720 and 1079 HD, 1080 FULL
        // HD, 1200 WUXGA, 1440 2K, 2160 4K, 2880 5K and 4320 8K.
        int[] heights = {1, 719, 720, 1079, 1080, 1200, 1440, 2160, 2880, 4320};
        String[] labels = {"", "SD", "HD", "HD", "FULL HD", "WUXGA", "2K", "4K", "5K", "8K"};
        for (int i = 0; i < heights.length; i++) {
            // 29.97 frames per second must show as 29 FPS, cut off rather than rounded.
            Format video = new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(heights[i]).setFrameRate(29.97f).build();
            // Even rows use 6 audio channels, expected as STEREO; odd rows use 1, expected as
            // MONO.
            Format audio = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setChannelCount(i % 2 == 0 ? 6 : 1).build();
            Tracks tracks = new Tracks(ImmutableList.of(
                    new Tracks.Group(new TrackGroup(video), false, new int[] {C.FORMAT_HANDLED}, new boolean[] {true}),
                    new Tracks.Group(new TrackGroup(audio), false, new int[] {C.FORMAT_HANDLED}, new boolean[] {true})));
            // Each row expects only its own labels, so every addTrackInfo call must replace the
            // earlier ones.
            PlayerActivity.addTrackInfo(activity, tracks, heights[i]);
            StringBuilder shown = new StringBuilder();
            for (int j = 0; j < activity.trackInfoLayout.getChildCount(); j++) {
                shown.append(((TextView) activity.trackInfoLayout.getChildAt(j)).getText()).append('|');
            }
            assertEquals((labels[i].isEmpty() ? "" : labels[i] + "|") + "29 FPS|" + (i % 2 == 0 ? "STEREO|" : "MONO|"), shown.toString());
        }
    }

    @Test
    public void backHidesTheControllerThenLeavesOnASecondPressWithinTwoSeconds() {
        PlayerActivity activity = launch();
        activity.playerView.showController();
        idle(1000);
        // With the controller showing, the first back press only hides it and shows no toast.
        activity.onBackPressed();
        idle(1000);
        assertFalse(activity.playerView.isControllerFullyVisible());
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // After two seconds the window has closed, so the next press only opens a new one; the
        // press 1.9 seconds after that falls inside it and finishes the activity.
        idle(2000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        idle(1900);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
