/*
 * Gives the player a DRM session manager for one channel, built fresh on each call. It uses the
 * scheme selected by the channel's drmType and the MediaDrmCallback passed in for provisioning and
 * key requests.
 */
package playback;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;

import java.util.UUID;

import channel.Channel;

/** DRM for a channel: the scheme of its drmType (0 ClearKey, 1 Widevine, 2 PlayReady), keys from the callback. */
public class ChannelDrmProvider implements DrmSessionManagerProvider {

    /**
     * Indexed by drmType, so only 0, 1 and 2 are valid; any other value makes get throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final UUID[] SCHEMES = {C.CLEARKEY_UUID, C.WIDEVINE_UUID, C.PLAYREADY_UUID};

    private final Channel channel;
    private final MediaDrmCallback callback;

    public ChannelDrmProvider(Channel channel, MediaDrmCallback callback) {
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public DrmSessionManager get(MediaItem mediaItem) {
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(SCHEMES[channel.drmType], FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(callback);
    }
}
