/*
 * Updates PlayerActivity's views as player events arrive. An item or metadata change sets the
 * channel title and programme info, a track or size change sets the track labels, and errors set
 * the error panel. A failed playback is prepared again up to MAX_RECONNECTS times, counted in the
 * activity's reconnectCount, before the error is shown.
 */
package playback;

import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import com.miroro.beetv.PlayerActivity;

/** Shows the playing channel, its track labels and its errors; retries a failed stream a few times. */
public class PlayerEventListener implements Player.Listener {

    private static final int MAX_RECONNECTS = 3;

    private final PlayerActivity activity;

    public PlayerEventListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        showChannel();
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        showChannel();
    }

    private void showChannel() {
        MediaItem mediaItem = activity.player.getCurrentMediaItem();
        // When there is no current item, as with an empty playlist, the views are left as they
        // are.
        if (mediaItem == null) return;
        activity.channelNameView.setText(mediaItem.mediaMetadata.title);
        // The guide may not have loaded yet, so updateProgrammeInfo can receive null here.
        activity.updateProgrammeInfo(activity.programmeLiveData.getValue());
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        showTracks();
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        showTracks();
    }

    private void showTracks() {
        // The height comes from the current video size, not from the track formats.
        PlayerActivity.addTrackInfo(activity, activity.player.getCurrentTracks(), activity.player.getVideoSize().height);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Reaching READY, for example after a successful retry, hides any error shown earlier.
        if (playbackState == Player.STATE_READY) {
            activity.errorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // With the limit of 3, the first three errors each retry, raising the count to 1, 2 and 3,
        // and the fourth error shows the message; prepare starts the same item again from the idle
        // state that the error left.
        if (activity.reconnectCount < MAX_RECONNECTS) {
            activity.reconnectCount++;
            activity.player.prepare();
            return;
        }
        activity.errorMessageView.setText(error.getErrorCodeName() + ": " + error.getMessage());
        activity.errorLayout.setVisibility(View.VISIBLE);
    }
}
