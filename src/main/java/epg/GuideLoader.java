/*
 * Downloads an XMLTV guide on whichever thread runs it, parses it with Programme.parse and hands
 * the list to PlayerActivity.programmeLiveData. The fetch blocks, so the task belongs on a
 * background thread.
 */
package epg;

import android.os.Handler;
import android.util.Log;

import com.miroro.beetv.PlayerActivity;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Background jobs of PlayerActivity: 4 downloads the guide at url into programmeLiveData. */
public final class GuideLoader implements Runnable {

    private final PlayerActivity activity;
    private final String url;
    private final Handler handler;
    private final int job;

    public GuideLoader(PlayerActivity activity, String url, Handler handler, int job) {
        this.activity = activity;
        this.url = url;
        this.handler = handler;
        this.job = job;
    }

    @Override
    public void run() {
        switch (job) {
            case 4:
                try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    ArrayList<Programme> programmes = Programme.parse(response.body().byteStream());
                    // LiveData.setValue is allowed only on the main thread, so the list is posted
                    // through handler rather than set from this thread.
                    handler.post(() -> activity.programmeLiveData.setValue(programmes));
                } catch (Exception e) {
                    // A failed fetch or parse is only logged, and programmeLiveData keeps its
                    // previous value.
                    Log.e("Programme", "Cannot load the guide " + url, e);
                }
                break;
        }
    }
}
