/*
 * Stand-in for media3's FFmpeg module (media3-decoder-ffmpeg), which no registry serves. It has
 * only what PlayerActivity calls: it looks for the module's native library, which is not here.
 */
package androidx.media3.decoder.ffmpeg;

public final class FfmpegLibrary {

    private FfmpegLibrary() {}

    /** Whether the module's native library loads. */
    public static boolean isAvailable() {
        try {
            // Retries the load on every call; media3's FfmpegLibrary tries once and caches.
            System.loadLibrary("ffmpegJNI");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /** The FFmpeg version, or null when the library is not available. */
    public static String getVersion() {
        return isAvailable() ? ffmpegGetVersion() : null;
    }

    private static native String ffmpegGetVersion();
}
