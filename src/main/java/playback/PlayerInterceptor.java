/*
 * Passes every request of the player's HTTP client on unchanged, and leaves each response as it
 * is.
 */
package playback;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** The player client's interceptor: it passes each request on. */
public final class PlayerInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
