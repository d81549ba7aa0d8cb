/*
 * Forwards DRM provisioning and key requests unchanged to an HTTP license server at drmLicense.
 */
package playback;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import java.util.UUID;

/** Keys from the channel's license server at drmLicense. */
public class LicenseDrmCallback implements MediaDrmCallback {

    private final HttpMediaDrmCallback licenseServer;

    public LicenseDrmCallback(int drmType, String channelId, String drmLicense) {
        // true makes drmLicense the URL for every key request, even when the request carries its
        // own license URL; a new DefaultHttpDataSource.Factory carries the HTTP calls.
        licenseServer = new HttpMediaDrmCallback(drmLicense, true, new DefaultHttpDataSource.Factory());
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        return licenseServer.executeProvisionRequest(uuid, request);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        return licenseServer.executeKeyRequest(uuid, request);
    }
}
