/*
 * Gives OkHttp a fire-and-forget callback: failures are ignored, and each successful response is
 * closed at once without reading its body.
 */
package com.miroro.beetv;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class NoOpCallback implements Callback {
    @Override
    public final void onFailure(Call call, IOException e) {

    }

    @Override
    public final void onResponse(Call call, Response res) throws IOException {
        res.close();
    }
}
