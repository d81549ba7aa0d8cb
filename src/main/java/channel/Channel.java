/*
 * Holds the channel list that the rest of the program reads, and refills it from a JSON playlist.
 * load blocks on the caller's thread while it fetches and parses. It builds a complete new list
 * before it swaps the shared reference and epgUrl, and then broadcasts so that listeners can read
 * getList again. Readers never see a half-built list, and a list reference that a caller already
 * holds is never changed.
 */
package channel;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A channel of the playlist. The playlist is JSON: {"epgUrl": "...", "channels": [{...}]}, each
 * channel with the field names below; "headers" is a JSON object of HTTP headers.
 */
public class Channel {

    /**
     * A missing string field stays null because load reads each one with a null fallback; headers
     * keeps the JSON text of the headers object.
     */
    public String id, streamId, name, icon, epgId, url, headers;
    /**
     * A missing number loads as 0, and a missing drmEnabled loads as false.
     */
    public int type, drmType, keySource;
    public boolean drmEnabled;
    public String clearKey, drmLicense;

    public static String epgUrl;

    /**
     * volatile so that a list swapped in by the loading thread is seen whole by other threads; no
     * list is changed after it is published.
     */
    private static volatile ArrayList<Channel> channels = new ArrayList<>();

    /** The playlist has no categories: every category is the whole list. */
    public static ArrayList<Channel> getList(int category) {
        // Returns the shared list itself, not a copy, so callers must not modify it; ChannelTest
        // compares it by identity.
        return channels;
    }

    /**
     * Fetches the playlist at url, replaces the list and epgUrl, and sends "update_channel_list".
     * A playlist that can't be fetched or parsed is logged and changes nothing.
     */
    public static void load(Context context, String url) {
        // The request runs synchronously, so callers must be on a background thread;
        // try-with-resources closes the response on every path.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx answer, such as 404, reaches the catch the same way a parse error does.
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            JSONObject playlist = new JSONObject(response.body().string());
            JSONArray items = playlist.getJSONArray("channels");
            ArrayList<Channel> list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Channel channel = new Channel();
                channel.id = item.optString("id", null);
                channel.streamId = item.optString("streamId", null);
                channel.name = item.optString("name", null);
                channel.icon = item.optString("icon", null);
                channel.epgId = item.optString("epgId", null);
                channel.url = item.optString("url", null);
                channel.headers = item.optString("headers", null);
                channel.type = item.optInt("type");
                channel.drmType = item.optInt("drmType");
                channel.keySource = item.optInt("keySource");
                channel.drmEnabled = item.optBoolean("drmEnabled");
                channel.clearKey = item.optString("clearKey", null);
                channel.drmLicense = item.optString("drmLicense", null);
                list.add(channel);
            }
            // Assigned only after every channel has parsed, so any failure above leaves both
            // epgUrl and channels as they were.
            epgUrl = playlist.optString("epgUrl", null);
            channels = list;
            // Sent after the swap, so a receiver that calls getList already gets the new list.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_channel_list"));
        } catch (Exception e) {
            Log.e("Channel", "Cannot load the playlist " + url, e);
        }
    }
}
