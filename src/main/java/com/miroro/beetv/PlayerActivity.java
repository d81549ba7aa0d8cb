/*
 * Runs a full-screen, landscape live-TV player. onCreate binds the views, decides between mobile
 * and TV mode, and starts a guide load. onResume builds an ExoPlayer whenever none exists, then
 * picks the last played channel, or else the first one. playChannel turns a Channel into a media
 * source chosen by its type and replaces the player's queue with it. releasePlayer is called from
 * onPause or onStop (by SDK level) and from onNewIntent. It tears down the player, the programme
 * refresh loop and any udpxy process, so the next onResume starts over. In TV mode, D-pad keys
 * toggle the overlays and step through channels with wraparound, and updateProgrammeInfo renders
 * the current and next programme from the list held in programmeLiveData.
 */
package com.miroro.beetv;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.PlayerView;

import channel.Channel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import epg.GuideLoader;
import epg.Programme;

import playback.ChannelDrmProvider;
import playback.LicenseDrmCallback;
import playback.PlayerDns;
import playback.PlayerEventListener;
import playback.PlayerInterceptor;
import playback.RemoteController;

import java.io.IOException;
import java.net.Proxy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * The annotation silences lint about opt-in Media3 APIs that the activity calls directly, such as
 * the renderer extension mode and the FFmpeg library check.
 */
@SuppressLint("UnsafeOptInUsageError")
public class PlayerActivity extends AppCompatActivity {

    public static final int DEFAULT_FLAGS = 0;

    public RelativeLayout errorLayout;
    public AppCompatTextView errorMessageView;
    public PlayerView playerView;
    public LinearLayoutCompat trackInfoLayout;
    public LinearLayoutCompat controlLayout;
    public ChannelListController channelListController;
    /**
     * Null between releasePlayer and the next onResume. onResume uses that null to decide whether
     * to rebuild the player and start a channel again, and playChannel dereferences it without a
     * check.
     */
    public ExoPlayer player;
    /**
     * Copied from the process-wide AppUtils.isMobileDevice in onCreate. It switches between
     * always-visible on-screen controls and the D-pad handling in onKeyDown.
     */
    public boolean isMobileDevice;
    /**
     * Reset to 0 whenever the player is rebuilt, released or switched to another channel.
     */
    public int reconnectCount = 0;

    public AppCompatTextView channelNameView, programNameView, programmeTimeView, nextProgrammeView;
    public ProgressBar programmeProgress;

    public AppCompatImageView channelThumbView;

    /**
     * Holds the latest guide list. onCreate observes it and programmeRefresher reads it, and its
     * value may be null before any load has delivered data.
     */
    public final MutableLiveData<ArrayList<Programme>> programmeLiveData = new MutableLiveData<>();

    /**
     * Non-null only while a player is alive. onResume creates it and schedules programmeRefresher,
     * and releasePlayer removes that callback and sets it back to null.
     */
    public Handler refreshHandler = null;

    /**
     * Built lazily by the first playChannel and reused for every later channel switch and by
     * sendKillRequest.
     */
    public OkHttpClient httpClient;
    public RemoteController remoteController;

    /**
     * Bound to the main looper. It is used for delayed UI work such as resetting the back-press
     * state and refocusing the player view.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean initialized = false;

    /**
     * Recreated on every onResume after the previous instance is unregistered, so at most one
     * instance is registered at a time. onDestroy unregisters the last one.
     */
    public BroadcastReceiver updateReceiver;

    // Làm mới thông tin chương trình mỗi 10 phút
    public final Runnable programmeRefresher = new Runnable() {
        @Override
        public void run() {
            // Runs on refreshHandler every 600000 ms (10 * 60 * 1000). With no programme data it asks
            // for a reload, but it still posts the UI update with the current list, which may be
            // null or empty.
            ArrayList<Programme> p = programmeLiveData.getValue();
            if (p == null || p.size() == 0) {
                loadProgrammes();
            }
            runOnUiThread(new ProgrammeUpdateTask(PlayerActivity.this, 9, p));
            // Rescheduling stops once releasePlayer nulls refreshHandler and removes this callback,
            // so the loop lives only as long as the current player.
            if (refreshHandler != null) {
                refreshHandler.postDelayed(this, 10 * 60 * 1000L);
            }
        }
    };

    /**
     * Sets up the window and views, resolves the device mode and wires listeners. The player
     * itself is built later in onResume, so nothing plays until the activity resumes.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android throws once the
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_player);

        Window window = getWindow();
        // Keeps the display awake for as long as this window is visible, since a live stream
        // produces no user input.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Tắt StatusBar trong suốt khi phát video
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides the status and navigation bars. Sticky immersive mode lets a swipe reveal them
        // only briefly, and onWindowFocusChanged reapplies the same flags.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Giá trị đã lưu được ưu tiên, nếu chưa có thì dựa vào tính năng leanback
        if (AppUtils.isMobileDevice == null) {
            SharedPreferences preferences = AppUtils.getPreferences(this);
            int isTv = -1;
            // A stored isTV of 0 makes the device mobile and any positive value makes it TV. A
            // missing key or a negative stored value falls through to the leanback feature check.
            if (preferences.contains("isTV")) {
                isTv = preferences.getInt("isTV", -1);
            }
            if (isTv < 0) {
                boolean hasLeanback = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
                if (hasLeanback) {
                    // Only the leanback case hands work to SaveTvKindTask on a new cached thread
                    // pool; the non-leanback case starts no task.
                    Executors.newCachedThreadPool().execute(new SaveTvKindTask(10, this));
                }
                // The flag is static, so later activity instances in the same process skip this
                // whole detection block.
                AppUtils.isMobileDevice = !hasLeanback;
            } else {
                AppUtils.isMobileDevice = isTv == 0;
            }
        }
        // isMobileDevice takes the cached flag as is. It is true when the saved isTV value is 0, or,
        // with no saved value, when leanback is absent.
        isMobileDevice = AppUtils.isMobileDevice;

        errorLayout = findViewById(R.id.layoutError);
        errorMessageView = findViewById(R.id.tvErrorMessage);

        playerView = findViewById(R.id.playerView);
        // Gives the player view initial focus so the first D-pad events land on it.
        playerView.requestFocus();

        trackInfoLayout = findViewById(R.id.layoutTrackInfo);

        controlLayout = findViewById(R.id.layoutControl);
        // controlLayout starts visible only when isMobileDevice is true. Otherwise onKeyDown shows and
        // hides it.
        if (isMobileDevice) {
            controlLayout.setVisibility(View.VISIBLE);
        }

        channelNameView = findViewById(R.id.tvChannelName);
        programNameView = findViewById(R.id.tvProgramName);
        programmeTimeView = findViewById(R.id.tvProgrammeTime);
        nextProgrammeView = findViewById(R.id.tvNextrogramName);
        programmeProgress = findViewById(R.id.progressProgramme);
        channelThumbView = findViewById(R.id.imgChannelThumb);

        channelListController = new ChannelListController(this);
        // A channel picked in the list controller is routed to PlayChannelConsumer, which holds a
        // reference to this activity.
        channelListController.onChannelSelected = new PlayChannelConsumer(10, this);
        findViewById(R.id.btnChannelList).setOnClickListener(new ControlButtonListener(this, 0));

        if (!isMobileDevice) {
            // The listeners below apply only in TV mode, where key presses replace the touch
            // controls and the video time bar is force-disabled.
            playerView.setControllerVisibilityListener(new ControlLayoutHider(this));

            ExtendedTimeBar videoTimeBar = findViewById(R.id.exo_progress);
            videoTimeBar.setForceDisabled(true);
        }

        remoteController = new RemoteController();
        findViewById(R.id.btnInfo).setOnClickListener(new ControlButtonListener(this, 1));
        findViewById(R.id.btnSetting).setOnClickListener(new SettingsButtonListener(7, this));

        // Theo dõi danh sách chương trình
        programmeLiveData.observe(this, new ProgrammeObserver(10, this));

        // Initial guide fetch. It does nothing when Channel.epgUrl is null or empty.
        loadProgrammes();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            // ActivityTask with code 1 runs on a background pool, but only on devices without the
            // leanback feature.
            Executors.newCachedThreadPool().execute(new ActivityTask(this, 1));
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        releasePlayer();
        setIntent(intent);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or toast closes, can leave the system bars
        // showing, so the immersive flags are set again.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public final void onBackPressed() {
        if (playerView != null && playerView.isControllerFullyVisible()) {
            playerView.hideController();
            return;
        }
        // A second press exits only while backPressedOnce is still true. The ActivityTask below runs
        // 2000 ms after the first press.
        if (backPressedOnce) {
            super.onBackPressed();
            return;
        }
        backPressedOnce = true;
        Toast.makeText(this, R.string.back_again_to_exit, Toast.LENGTH_SHORT).show();
        // ActivityTask with code 0 is posted on the main handler.
        mainHandler.postDelayed(new ActivityTask(this, 0), 2000);
    }

    /**
     * Armed by the first back press while the controller is hidden.
     */
    public boolean backPressedOnce = false;

    @Override
    public final void onResume() {
        super.onResume();
        // Exits the process when the app is built debuggable or a debugger is attached.
        if ((getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || Debug.isDebuggerConnected()) {
            System.exit(0);
        }

        if (player == null) {
            reconnectCount = 0;

            ArrayList<Channel> channels = Channel.getList(0);
            Channel selectedChannel = null;
            SharedPreferences shPref = AppUtils.getPreferences(this);

            // Looks up the saved channel by id. If the entry is missing, blank or no longer in the
            // list, selection falls back below. For example, a saved id "abc" absent from the list
            // leads to the first channel.
            String lastPlayChannel = shPref.contains("last_play_channel") ? shPref.getString("last_play_channel", null) : null;
            if (lastPlayChannel != null && !lastPlayChannel.isEmpty())
                for (int i = 0; i < channels.size(); i++) {
                    Channel channel = channels.get(i);
                    if (lastPlayChannel.equals(channel.id)) {
                        selectedChannel = channel;
                        break;
                    }
                }

            // With an empty list, selectedChannel stays null, so the player is still built but
            // nothing is played.
            if (selectedChannel == null && channels.size() > 0) {
                selectedChannel = channels.get(0);
            }

            if (player == null) {
                DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);

                // Chuyển trường ưu tiên sang FFMPEG
                renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
                // Decoder fallback lets a renderer try another decoder when the preferred one
                // fails to initialise, which matters when the FFmpeg extension is preferred but
                // cannot handle a format.
                renderersFactory.setEnableDecoderFallback(true);

                // Kiểm tra thư viện ffmpeg
                Log.d("FfmpegLibrary", FfmpegLibrary.getVersion() + " - " + FfmpegLibrary.isAvailable());

                // Create an ExoPlayer with FFMPEG support
                ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderersFactory)
                        .setHandleAudioBecomingNoisy(true)
                        .setWakeMode(C.WAKE_MODE_LOCAL);

                // Build the player
                player = builder.build();
                // Playback starts as soon as the source is prepared. REPEAT_MODE_ALL on a one-item
                // queue restarts that same item when a finite stream ends.
                this.player.setPlayWhenReady(true);
                this.player.setRepeatMode(Player.REPEAT_MODE_ALL);
                player.addListener(new PlayerEventListener(this));
                playerView.setPlayer(this.player);
            }

            // playChannel needs a non-null player, which the block above guarantees, so this call
            // must stay after it.
            if (selectedChannel != null) playChannel(selectedChannel);

            if (playerView != null) {
                View mSurfaceView = playerView.getVideoSurfaceView();
                // Only a GLSurfaceView needs manual resume and pause calls. This pairs with the
                // onPause calls in onPause and onStop.
                if (mSurfaceView instanceof GLSurfaceView) {
                    ((GLSurfaceView) mSurfaceView).onResume();
                }
            }

            // The refresher is scheduled once per player lifetime, because releasePlayer resets
            // refreshHandler to null.
            if (refreshHandler == null) {
                // A Handler created with no arguments binds to the current thread's looper, which
                // is the main thread here, so the refresher runs on the UI thread.
                refreshHandler = new Handler();
                refreshHandler.postDelayed(programmeRefresher, 10 * 60 * 1000L);
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_channel_list");
        // Without this, each resume would register another receiver and a single broadcast would
        // refresh the list several times.
        if (updateReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("update_channel_list")) {
                    if (channelListController != null)
                        channelListController.refresh();
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mobile devices get the default key handling. The D-pad logic below applies only when
        // isMobileDevice is false.
        if (isMobileDevice) return super.onKeyDown(keyCode, event);

        if (playerView != null && playerView.isControllerFullyVisible()) {
            // Đang hiển thị control
            if (controlLayout.getVisibility() != View.GONE) {
                // While the control row is shown, only UP is intercepted, to hide the row. Other
                // keys keep their default handling so focus can move inside the controls.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    controlLayout.setVisibility(View.GONE);
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                // Xử lý sự kiện điều hướng để hiển thị
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // With the row hidden, DOWN moves focus to play/pause when that button is
                    // visible, then reveals the row.
                    View btnPlayPause = findViewById(R.id.exo_play_pause);
                    if (btnPlayPause != null && btnPlayPause.getVisibility() == View.VISIBLE)
                        btnPlayPause.requestFocus();
                    controlLayout.setVisibility(View.VISIBLE);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // UP is not consumed here. It schedules FocusPlayerViewTask after 50 ms and
                    // then falls through to the branch below, which clicks the player view.
                    mainHandler.postDelayed(new FocusPlayerViewTask(this, 0), 50);
                }
            }
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (playerView != null) {
                // performClick on a PlayerView toggles its controller, so CENTER, UP and DOWN show
                // or hide the overlay whenever earlier branches did not return.
                playerView.performClick();
                return true;
            }
        }

        // Chuyển kênh qua trái phải
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (player != null) {
                Channel nextChannel = null;
                ArrayList<Channel> channels = Channel.getList(0);
                if (channels.size() != 0) {
                    // Lùi về cuối danh sách khi đang ở kênh đầu
                    String currentMedia = null;
                    // mediaId holds the channel id that playChannel set, which is what lets the
                    // loop find the playing channel's position in the list.
                    if (player != null && player.getCurrentMediaItem() != null) {
                        currentMedia = player.getCurrentMediaItem().mediaId;
                    }
                    if (currentMedia != null) {
                        for (int index = 0; index < channels.size(); index++) {
                            if (currentMedia.equals(channels.get(index).id)) {
                                // Example: with 5 channels and the current one at index 0, index
                                // becomes -1 and wraps to 4. The break right after makes changing
                                // the loop variable harmless.
                                index--;
                                if (index < 0) index = channels.size() - 1;

                                nextChannel = channels.get(index);
                                break;
                            }
                        }
                    } else nextChannel = channels.get(0);

                    // In a one-channel list the step wraps to the same channel, and the id check
                    // avoids restarting it. If the current id is not in the list, nextChannel
                    // stays null and no switch happens.
                    if (nextChannel != null && (currentMedia == null || !currentMedia.equals(nextChannel.id)))
                        playChannel(nextChannel);
                }
                // Whether or not the channel changed, a player left in an error state is prepared
                // again, so left and right also act as retry keys.
                if (!player.isPlaying() && player.getPlayerError() != null) player.prepare();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (player != null) {
                Channel nextChannel = null;
                ArrayList<Channel> channels = Channel.getList(0);
                if (channels.size() != 0) {
                    // Chỉ lật tới vòng đầu khi đến cuối
                    String currentMedia = null;
                    if (player != null && player.getCurrentMediaItem() != null) {
                        currentMedia = player.getCurrentMediaItem().mediaId;
                    }
                    if (currentMedia != null) {
                        for (int index = 0; index < channels.size(); index++) {
                            if (currentMedia.equals(channels.get(index).id)) {
                                index++;
                                // Example: with 5 channels and the current one at index 4, index
                                // becomes 5 and wraps to 0.
                                if (index >= channels.size()) index = 0;

                                nextChannel = channels.get(index);
                                break;
                            }
                        }
                    } else nextChannel = channels.get(0);

                    if (nextChannel != null && (currentMedia == null || !currentMedia.equals(nextChannel.id)))
                        playChannel(nextChannel);
                }
                // Same retry as the left key, for a player stuck with an error.
                if (!player.isPlaying() && player.getPlayerError() != null) player.prepare();
                return true;
            }
        }

        // Any other key, and the arrow keys while player is null, falls back to default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                View mSurfaceView = playerView.getVideoSurfaceView();
                if (mSurfaceView instanceof GLSurfaceView) {
                    ((GLSurfaceView) mSurfaceView).onPause();
                }
            }
            releasePlayer();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                View mSurfaceView = playerView.getVideoSurfaceView();
                if (mSurfaceView instanceof GLSurfaceView) {
                    ((GLSurfaceView) mSurfaceView).onPause();
                }
            }
            releasePlayer();
        }
    }

    /**
     * Rebuilds the label row from the selected tracks. A video track gets resolution and FPS
     * labels only when its height equals resolution, and any selected audio track with a known
     * channel count sets the audio label. Labels are keyed by tag, so later tracks of one kind
     * overwrite earlier text.
     */
    public static void addTrackInfo(PlayerActivity activity, Tracks tracks, int resolution) {
        // Clearing first means addTrackLabel creates fresh views instead of reusing labels from
        // the previous stream.
        activity.trackInfoLayout.removeAllViews();

        Iterator<Tracks.Group> groups = tracks.getGroups().listIterator(0);
        while (groups.hasNext()) {
            Tracks.Group group = groups.next();
            if (group.isSelected()) {
                for (int i_tr = 0; i_tr < group.length; i_tr++) {
                    if (group.isTrackSelected(i_tr)) {
                        Format track = group.getTrackFormat(i_tr);
                        int t_type = group.getType();
                        if (t_type == C.TRACK_TYPE_VIDEO) {
                            if (track.height == resolution) {
                                // Heights of 0 or 1 produce no resolution label, but the FPS label
                                // is still considered.
                                if (track.height > 1) {
                                    String sResolution = "SD";
                                    // Thresholds are checked from largest to smallest. Height 1080
                                    // gives "FULL HD", 1000 gives "HD", and 480 stays "SD".
                                    if (track.height >= 4320) {
                                        sResolution = "8K";
                                    } else if (track.height >= 2880) {
                                        sResolution = "5K";
                                    } else if (track.height >= 2160) {
                                        sResolution = "4K";
                                    } else if (track.height >= 1440) {
                                        sResolution = "2K";
                                    } else if (track.height >= 1200) {
                                        sResolution = "WUXGA";
                                    } else if (track.height >= 1080) {
                                        sResolution = "FULL HD";
                                    } else if (track.height >= 720) {
                                        sResolution = "HD";
                                    }
                                    activity.addTrackLabel(sResolution, "resolution");
                                }

                                if (track.frameRate > 0) {
                                    // The frame rate is truncated, not rounded, so 29.97 shows as
                                    // "29 FPS".
                                    activity.addTrackLabel(((int) track.frameRate) + " FPS", "fps");
                                }
                            }
                        } else if (t_type == C.TRACK_TYPE_AUDIO) {
                            if (track.channelCount > 0) {
                                // One channel shows "MONO"; any count of 2 or more, including
                                // 6-channel audio, shows "STEREO".
                                activity.addTrackLabel(track.channelCount >= 2 ? "STEREO" : "MONO", "audio");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reuses the view tagged with type when it exists, otherwise it creates, styles and appends
     * one. It never adds a second view for a tag that is already in the row.
     */
    public final void addTrackLabel(String msg, String type) {
        AppCompatTextView infoLabel = trackInfoLayout.findViewWithTag(type);
        if (infoLabel != null) {
            infoLabel.setText(msg);
        } else {
            infoLabel = new AppCompatTextView(this);
            infoLabel.setTag(type);
            infoLabel.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.bg_tracks_info_label));
            infoLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            infoLabel.setTextColor(getColor(android.R.color.black));

            LinearLayoutCompat.LayoutParams lLayout = new LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
            // Margins and padding here are raw pixels, not density-independent units, so their
            // size on screen varies with display density.
            lLayout.setMargins(5, 0, 5, 0);
            infoLabel.setLayoutParams(lLayout);

            infoLabel.setPadding(8, 2, 8, 2);
            infoLabel.setText(msg);
            trackInfoLayout.addView(infoLabel);
        }
    }

    public final void loadProgrammes() {
        // Runs a GuideLoader on a new single-thread executor with a main-looper handler. Its
        // callers are onCreate and programmeRefresher when no data is held.
        String epgUrl = Channel.epgUrl;
        if (epgUrl != null && !epgUrl.isEmpty()) {
            Handler mainLooperHandler = new Handler(Looper.getMainLooper());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new GuideLoader(this, epgUrl, mainLooperHandler, 4));
            // shutdown does not cancel the queued loader. It lets the task finish and then ends
            // the thread, so no executor is left running.
            executor.shutdown();
        }
    }

    public final void sendKillRequest() {
        // Sends an asynchronous GET to a fixed kill URL through httpClient, and NoOpCallback
        // discards the result. httpClient exists only after the first playChannel.
        Request request = new Request.Builder()
                .url("http://player.example:3721/kill")
                .method("GET", null)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new NoOpCallback());
    }

    public final void releasePlayer() {
        // Undoes what onResume and playChannel set up. Each step checks for null first, so
        // repeated calls only resend the kill request.
        reconnectCount = 0;
        if (player != null) {
            player.release();
            // Setting player to null is what makes the next onResume rebuild the player and replay
            // a channel.
            player = null;
        }

        if (refreshHandler != null) {
            // Removing the pending callback before nulling the handler stops programmeRefresher
            // from rescheduling itself.
            refreshHandler.removeCallbacks(programmeRefresher);
            refreshHandler = null;
        }

        // Any exception from the request is swallowed so the udpxy teardown below still runs.
        try {
            sendKillRequest();
        } catch (Exception ex) {
            // Bỏ qua lỗi khi gửi yêu cầu
        }

        MainApp mainApp = MainApp.instance.get();
        if (mainApp.udpxyProcess != null) {
            // Stops the process that the udpxy branch of playChannel may have started.
            mainApp.udpxyProcess.destroy();
            mainApp.udpxyProcess = null;
        }
    }

    public final void playChannel(Channel channel) {
        // Replaces the current playback with channel. It builds a media item whose id and extras
        // serve key navigation and the guide display, picks a source by channel.type, and stores
        // the id as last played. It requires a non-null player.
        reconnectCount = 0;
        if (httpClient == null) {
            // The client follows redirects, bypasses any system proxy, routes through the custom
            // interceptor and DNS, and offers HTTP/2 with HTTP/1.1.
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
                    .followRedirects(true)
                    .proxy(Proxy.NO_PROXY)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new PlayerInterceptor())
                    .dns(new PlayerDns())
                    .protocols(Arrays.asList(
                            Protocol.HTTP_2,
                            Protocol.HTTP_1_1));

            httpClient = builder.build();
        }

        String userAgent = null;
        // A new data source factory on each call keeps the headers and user agent of one channel
        // from carrying over to the next.
        OkHttpDataSource.Factory factory = new OkHttpDataSource.Factory(httpClient);

        // Tách userAgent và thiết lập trực tiếp
        try {
            // channel.headers is a JSON object of header names to string values. For example
            // {"user-agent":"X","referer":"R"} sends referer R with user agent X, but a key
            // spelled "User-Agent" stays an ordinary request property.
            String jStr = channel.headers;
            if (jStr != null && !jStr.isEmpty()) {
                JSONObject jObj = new JSONObject(jStr);
                Map<String, String> headers = new HashMap<>();
                Iterator<String> keys = jObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    headers.put(key, jObj.getString(key));
                }

                if (headers.containsKey("user-agent")) {
                    userAgent = headers.get("user-agent");
                    headers.remove("user-agent");
                }

                if(headers.size() > 0) {
                    factory.setDefaultRequestProperties(headers);
                }
            }
        } catch (Exception ex) {
            // Malformed JSON is only logged. Any headers collected before the failure are dropped,
            // because setDefaultRequestProperties is never reached.
            ex.printStackTrace();
        }
        // A missing or empty user-agent entry falls back to the library's default user agent
        // string built from the app name.
        if (userAgent == null || userAgent.isEmpty())
            factory.setUserAgent(Util.getUserAgent(this, "BeeTV"));
        else factory.setUserAgent(userAgent);

        Bundle extras = new Bundle();
        // updateProgrammeInfo reads these extras back from the current media item to match guide
        // entries and load the logo.
        extras.putString("epgChannelId", channel.epgId);
        extras.putString("channelIcon", channel.icon);

        MediaMetadata itemMetadata = new MediaMetadata.Builder()
                .setTitle(channel.name)
                .setExtras(extras)
                .build();
        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaMetadata(itemMetadata)
                .setMediaId(channel.id)
                .setUri(channel.url == null ? null : Uri.parse(channel.url))
                .build();
        // The argument is the minimum retry count for a loadable, so each chunk or playlist load
        // is attempted several times before an error surfaces.
        DefaultLoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy(7);
        MediaSource mediaSource;

        int streamType = channel.type;
        // Type 0 is DASH, 1 is HLS, 300 is udpxy, and any other value is progressive. Only the
        // DASH branch attaches DRM.
        switch (streamType) {
            case 0: // DASH
                DashMediaSource.Factory dashFactory = new DashMediaSource.Factory(factory);

                if (channel.drmEnabled) {
                    final MediaDrmCallback drmCallback;

                    // A key source of 0 with DRM type 0 uses the static clear key, whose string
                    // bytes are returned as the response to key requests. Every other combination
                    // goes through LicenseDrmCallback.
                    if (channel.keySource == 0) {
                        if (channel.drmType == 0) {
                            // Key tĩnh
                            drmCallback = new LocalMediaDrmCallback(channel.clearKey.getBytes());
                        } else {
                            drmCallback = new LicenseDrmCallback(channel.drmType,
                                    channel.id,
                                    channel.drmLicense);
                        }
                    } else {
                        drmCallback = new LicenseDrmCallback(channel.drmType,
                                channel.id,
                                channel.drmLicense);
                    }

                    dashFactory.setDrmSessionManagerProvider(new ChannelDrmProvider(channel,
                            drmCallback));
                }

                dashFactory.setLoadErrorHandlingPolicy(loadErrorPolicy);

                mediaSource = dashFactory.createMediaSource(mediaItem);
                break;
            case 1: // HLS
                HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(factory);

                hlsFactory.setLoadErrorHandlingPolicy(loadErrorPolicy);
                mediaSource = hlsFactory.createMediaSource(mediaItem);
                break;
            case 300: { // custom UDPXY

                boolean applyUdpxy = false;
                // Both flags are nullable Booleans and must be true, so an unknown state counts as
                // unusable.
                if (UdpxyFlags.binaryExists != null && UdpxyFlags.binaryExists && UdpxyFlags.binaryExecutable != null && UdpxyFlags.binaryExecutable)
                    applyUdpxy = true;

                if (!applyUdpxy) {
                    // Without a usable binary, the channel URI is swapped for a fixed HLS address,
                    // which is played through the channel's OkHttp factory.
                    mediaItem = mediaItem.buildUpon()
                            .setUri(Uri.parse("https://studio.lotuscdn.vn/126985331814699008/2022/11/23/binh-luan-3-16691993450391441656946.mp4/master.m3u8?v=1"))
                            .build();
                    mediaSource = new HlsMediaSource.Factory(factory).createMediaSource(mediaItem);
                } else {
                    MainApp mainApp = MainApp.instance.get();
                    // Khởi động udpxy
                    if (mainApp.udpxyProcess != null) {
                        mainApp.udpxyProcess.destroy();
                        mainApp.udpxyProcess = null;
                    }
                    try {
                        String cmd = mainApp.udpxyBinary.getAbsolutePath();
                        // udpxy is started listening on port 7749.
                        String[] args = {cmd, "-p", String.valueOf(7749)};
                        mainApp.udpxyProcess = Runtime.getRuntime().exec(args);
                        Log.d("_startUdpxy", "Start udpxy");
                    } catch (IOException ex) {
                        // A start failure is only logged, and the media source is still created.
                        Log.e("_startUdpxy", "Cannot start udpxy", ex);
                    }

                    ProgressiveMediaSource.Factory progressiveFactory =
                            new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory());
                    progressiveFactory.setLoadErrorHandlingPolicy(loadErrorPolicy);
                    mediaSource = progressiveFactory.createMediaSource(mediaItem);
                }
                break;
            }
            default: {
                ProgressiveMediaSource.Factory progressiveFactory = new ProgressiveMediaSource.Factory(factory);
                progressiveFactory.setLoadErrorHandlingPolicy(loadErrorPolicy);
                mediaSource = progressiveFactory.createMediaSource(mediaItem);
            }
        }

        // Stopping and clearing leaves the player holding only this channel's source. onKeyDown
        // relies on that when it reads the current media item's id.
        player.stop();
        player.clearMediaItems();

        // apply writes asynchronously. onResume reads this key back to restore the channel.
        AppUtils.getPreferences(this)
                .edit()
                .putString("last_play_channel", channel.id)
                .apply();

        player.addMediaSource(mediaSource);
        // Preparing starts the load, and playWhenReady, set at player creation, starts playback.
        player.prepare();
    }

    /**
     * Shows the channel logo and the current and next programme for the playing item, matching
     * guide entries by the epgChannelId extra. Without data or a match, it shows hour-aligned
     * placeholder slots.
     */
    public final void updateProgrammeInfo(ArrayList<Programme> programmes) {
        // Returns early when the views are not bound yet.
        if(programNameView == null) return;

        String epgChannelId = null,
            channelIcon = null;

        if(player != null && player.getCurrentMediaItem() != null) {
            Bundle extras = player.getCurrentMediaItem().mediaMetadata.extras;
            if(extras != null) {
                epgChannelId = extras.getString("epgChannelId", null);
                channelIcon = extras.getString("channelIcon", null);
            }
        }

        if(channelIcon != null && !channelIcon.isEmpty()) {
            // The channel logo is cached on disk and cross-faded in over 300 ms, with the default
            // logo shown if loading fails.
            Glide.with(this)
                    .load(channelIcon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .fitCenter()
                    .error(R.drawable.ic_default_channel_logo)
                    .into(channelThumbView);
        } else {
            Glide.with(this)
                    .load(R.drawable.ic_default_channel_logo)
                    .fitCenter()
                    .into(channelThumbView);
        }

        // Example at 14:25: the time reads "14:00 - 15:00", progress is 25*100/60 = 41, and the
        // next line reads "15:00 - 16:00" plus the placeholder text.
        if(programmes == null || programmes.size() == 0) {
            programNameView.setText(R.string.no_programme_info);
            Calendar calendar = Calendar.getInstance();
            int fHour = calendar.get(Calendar.HOUR_OF_DAY);
            int fMinute = calendar.get(Calendar.MINUTE);
            // Adding an hour wraps the day, so at 23:10 the slot reads "23:00 - 00:00".
            calendar.add(Calendar.HOUR, 1);
            int lHour = calendar.get(Calendar.HOUR_OF_DAY);

            programmeTimeView.setText(String.format("%02d:00 - %02d:00", fHour, lHour));
            int pProgress = fMinute * 100 / 60;
            programmeProgress.setProgress(pProgress);

            calendar.add(Calendar.HOUR, 1);
            int nHour = calendar.get(Calendar.HOUR_OF_DAY);
            nextProgrammeView.setText(String.format("%02d:00 - %02d:00  %s", lHour, nHour, getString(R.string.no_programme_info)));
            return;
        }

        Programme currentProgramme = null;
        Programme nextProgramme = null;
        if(epgChannelId != null) {
            Calendar calendar = Calendar.getInstance();
            long calendarTime = calendar.getTimeInMillis();
            // Picks the first entry for this channel whose start is at or before now and whose end
            // is after it, so list order decides between overlapping entries.
            for(Programme p : programmes) {
                if(epgChannelId.equals(p.channelId)) {
                    if(p.start.getTime() <= calendarTime) {
                        if(p.end.getTime() > calendarTime) {
                            currentProgramme = p;
                            break;
                        }
                    }
                }
            }

            if(currentProgramme != null && currentProgramme.end != null) {
                long nextTime = currentProgramme.end.getTime();
                // The next programme is the one covering the instant the current one ends. For
                // example, with the current one ending 15:30, a 15:30–16:00 entry matches.
                for(Programme p : programmes) {
                    if(epgChannelId.equals(p.channelId)) {
                        if(p.start.getTime() <= nextTime) {
                            if(p.end.getTime() > nextTime) {
                                nextProgramme = p;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Hiển thị theo đồng hồ 24H
        DateFormat progFormat = new SimpleDateFormat("HH:mm");

        int nHour;
        if(currentProgramme != null) {
            programNameView.setText(currentProgramme.title == null || currentProgramme.title.isEmpty()
                    ? getString(R.string.no_programme_info)
                    : currentProgramme.title);
            programNameView.setSelected(true);

            programmeTimeView.setText(
                    progFormat.format(currentProgramme.start) + " - " + progFormat.format(currentProgramme.end));

            long end = currentProgramme.end.getTime();
            long start = currentProgramme.start.getTime();
            // Example: start 14:00, end 15:00, now 14:15 gives 25.0, cast to a progress of 25.
            double progress = (Calendar.getInstance().getTimeInMillis() - start) * 100.0 / (end - start);
            programmeProgress.setProgress((int) progress);
        } else {
            // Reached when guide data exists but no programme matches, or the item has no
            // epgChannelId, and it shows the same hour-slot placeholder as the empty case.
            programNameView.setText(R.string.no_programme_info);
            Calendar calendar = Calendar.getInstance();
            int fHour = calendar.get(Calendar.HOUR_OF_DAY);
            int fMinute = calendar.get(Calendar.MINUTE);
            calendar.add(Calendar.HOUR, 1);
            nHour = calendar.get(Calendar.HOUR_OF_DAY);

            programmeTimeView.setText(String.format("%02d:00 - %02d:00", fHour, nHour));
            int pProgress = fMinute * 100 / 60;
            programmeProgress.setProgress(pProgress);
        }

        if(nextProgramme != null) {
            // HH:mm - HH:mm  Title
            String nNfo =
                    progFormat.format(nextProgramme.start) + " - " + progFormat.format(nextProgramme.end)
                    + "  "
                    + (nextProgramme.title == null || nextProgramme.title.isEmpty()
                        ? getString(R.string.no_programme_info)
                        : nextProgramme.title);
            nextProgrammeView.setText(nNfo);
        } else {
            String nfo;
            if(currentProgramme != null && currentProgramme.end != null) {
                // Example: the current programme ends 15:30; adding an hour gives 16:30, so the
                // line reads "15:30 - 16:00" plus the placeholder text.
                nfo = progFormat.format(currentProgramme.end);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(currentProgramme.end.getTime());
                calendar.add(Calendar.HOUR, 1);
                nHour = calendar.get(Calendar.HOUR_OF_DAY);
                nfo += " - " + String.format("%02d:00", nHour);
            } else {
                // Example at 14:25: the line reads "15:00 - 16:00" plus the placeholder text.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR, 1);
                nHour = calendar.get(Calendar.HOUR_OF_DAY);

                nfo = String.format("%02d:00", nHour);
                calendar.add(Calendar.HOUR, 1);
                nHour = calendar.get(Calendar.HOUR_OF_DAY);
                nfo += " - " + String.format("%02d:00", nHour);
            }
            nfo += String.format("  %s", getString(R.string.no_programme_info));
            nextProgrammeView.setText(nfo);
        }
    }

    /**
     * Shows fragment under fTag unless a fragment with that tag is already added. Exceptions, such
     * as showing after the state was saved, are logged and ignored.
     */
    public final void showFragmentOnce(AppCompatDialogFragment fragment, String fTag) {
        try {
            FragmentManager fragMgr = getSupportFragmentManager();
            Fragment existingInstance = fragMgr.findFragmentByTag(fTag);
            if (existingInstance != null && existingInstance.isAdded())
                return;

            // An instance found under the tag but not added still blocks showing, because this
            // branch needs no instance at all.
            if (existingInstance == null) {
                if (!fragment.isAdded() && !fragment.isVisible()) {
                    fragMgr.executePendingTransactions();
                    fragment.show(fragMgr, fTag);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
