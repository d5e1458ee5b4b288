/*
 * Resolves download URLs for skin and preview images. refreshServers fetches a JSON list of server
 * base URLs once, asynchronously, and falls back to four fixed servers on any failure. getSkinUrl
 * and getPreviewUrl first look for a full URL remembered earlier. That list is kept in memory and
 * stored in the default preferences as pipe-separated text by cacheUrl. Otherwise the getters
 * rotate through the servers with one shared index.
 */
package com.evdetor.halloweenskinsforminecraft.grid;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInitializer {

    private static String[] previewBaseUrls;
    private static String[] skinBaseUrls;
    private static int serverIndex;

    private static boolean fetchingServers = false;

    private static String[] cachedPreviews;
    private static String[] cachedSkins;
    /**
     * Fills both lists with the same four hosts in the same order, so one index picks the same
     * host for a preview and its skin. The getters also call this when a list is empty, which
     * covers a fetched list with no entries.
     */
    private static synchronized void useDefaultServers() {
        previewBaseUrls = new String[4];
        previewBaseUrls[0] = "http://server1.example/halloween/previews/";
        previewBaseUrls[1] = "http://server2.example/halloween/previews/";
        previewBaseUrls[2] = "http://server3.example/halloween/previews/";
        previewBaseUrls[3] = "http://server4.example/halloween/previews/";
        skinBaseUrls = new String[4];
        skinBaseUrls[0] = "http://server1.example/halloween/skins/";
        skinBaseUrls[1] = "http://server2.example/halloween/skins/";
        skinBaseUrls[2] = "http://server3.example/halloween/skins/";
        skinBaseUrls[3] = "http://server4.example/halloween/skins/";
    }

    /**
     * Returns the remembered URL for this file if there is one, otherwise the next server in turn.
     * serverIndex is shared with getPreviewUrl and incremented before use from 0, so with four
     * servers fresh URLs go to index 1, 2, 3, 0 and so on, interleaved across both getters.
     */
    public static synchronized String getSkinUrl(final Context context, String skinName){
        if (skinBaseUrls == null || skinBaseUrls.length == 0) {
            useDefaultServers();
        }
        skinName += ".png";
        String url = findCachedUrl(context, skinName, false);
        if (url.isEmpty()){
            // The >= check also covers a list that shrank after a refresh: an index past the new
            // end wraps straight to 0.
            if (++serverIndex >= skinBaseUrls.length){
                serverIndex = 0;
            }
            url = skinBaseUrls[serverIndex] + skinName;
        }
        return url;
    }
    /**
     * Loads the list of servers to use for downloading the skin data,
     * falling back to the default servers on failure.
     *
     * @param context The app context.
     */
    public static void refreshServers(final Context context) {
        // The flag blocks a second request while one is in flight. The null check means no fetch
        // happens once any list exists, including defaults set by a getter called earlier.
        if (!fetchingServers) {
            if (previewBaseUrls == null) {
                fetchingServers = true;
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // Short timeouts bound the wait before falling back to the defaults. FORCE_NETWORK
                // takes the list from the server rather than an HTTP cache.
                builder.connectTimeout(1500, TimeUnit.MILLISECONDS);
                builder.readTimeout(1500, TimeUnit.MILLISECONDS);
                OkHttpClient okHttpClient = builder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url("https://servers.example/servers.json");
                requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
                okHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        call.cancel();
                        useDefaultServers();
                        fetchingServers = false;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response != null) {
                            try {
                                ResponseBody body = response.body();

                                if (body != null) {
                                    String bodyString = body.string();
                                    if (bodyString != null && !bodyString.isEmpty()) {
                                        JSONObject jsonIn = new JSONObject(bodyString);
                                        // The "fifteen" array is preferred when present, else
                                        // "zero". A missing "zero" throws and reaches the defaults
                                        // through the catch below.
                                        JSONArray urls = jsonIn.has("fifteen") ? jsonIn.getJSONArray("fifteen") : jsonIn.getJSONArray("zero");
                                        String[] previews = new String[urls.length()];
                                        String[] skins = new String[urls.length()];
                                        for (int i = 0; i < urls.length(); i++) {
                                            // Each entry is hex-encoded and decoded by
                                            // hexToString. The two path suffixes are then appended
                                            // directly, with no separator added.
                                            String url = hexToString(urls.getString(i));
                                            previews[i] = url + "halloween/previews/";
                                            skins[i] = url + "halloween/skins/";
                                        }
                                        // Published whole, so a download never reads a list that is still being filled
                                        synchronized (AppInitializer.class) {
                                            previewBaseUrls = previews;
                                            skinBaseUrls = skins;
                                        }
                                    } else {
                                        useDefaultServers();
                                    }
                                } else {
                                    useDefaultServers();
                                }
                            } catch (Exception ignored) {
                                useDefaultServers();
                            }
                        } else {
                            useDefaultServers();
                        }
                        // Cleared after every outcome of the response, fallbacks included.
                        fetchingServers = false;
                    }
                });
            }
        }
    }

    /**
     * Looks up a full URL by file name, loading the list from preferences and splitting it on "|"
     * the first time. An entry matches when it ends in "/" plus the name, so "wolf.png" matches
     * ".../halloween/skins/wolf.png". A miss returns an empty string, which the getters treat as a
     * signal to use a server.
     */
    private static String findCachedUrl(Context context, String serverFileName, boolean previews) {
        if (previews) {
            // This loads only while the array is null; after that, cacheUrl rebuilds it from each
            // string it writes.
            if (cachedPreviews == null) {
                String previewsCacheString = PrefsStore.getString(context, "mchalloween_previews_cache", "");
                if (previewsCacheString != null && !previewsCacheString.isEmpty()) {
                    cachedPreviews = previewsCacheString.trim().split("\\|");
                }
            }
            if (cachedPreviews != null) {
                for (int i = 0; i < cachedPreviews.length; i++) {
                    if (cachedPreviews[i].endsWith("/" + serverFileName)) {
                        return cachedPreviews[i];
                    }
                }
            }
        } else {
            if (cachedSkins == null) {
                String skinsCacheString = PrefsStore.getString(context, "mchalloween_skins_cache", "");
                if (skinsCacheString != null && !skinsCacheString.isEmpty()) {
                    cachedSkins = skinsCacheString.trim().split("\\|");
                }
            }
            if (cachedSkins != null) {
                for (int i = 0; i < cachedSkins.length; i++) {
                    if (cachedSkins[i].endsWith("/" + serverFileName)) {
                        return cachedSkins[i];
                    }
                }
            }
        }
        return "";
    }
    public static synchronized String getPreviewUrl(Context context, String skinName){
        if (previewBaseUrls == null || previewBaseUrls.length == 0) {
            useDefaultServers();
        }
        skinName += ".png";
        String url = findCachedUrl(context, skinName, true);
        if (url.isEmpty()) {
            if (++serverIndex >= previewBaseUrls.length){
                serverIndex = 0;
            }
            url = previewBaseUrls[serverIndex] + skinName;
        }
        return url;
    }

    public static void cacheUrl(Context context, String url, boolean preview){
        String cacheString;
        if (preview) {
            if (cachedPreviews != null) {
                for (int i = 0; i < cachedPreviews.length; i++) {
                    if (cachedPreviews[i].equalsIgnoreCase(url)) {
                        return;
                    }
                }
            }
            cacheString = PrefsStore.getString(context, "mchalloween_previews_cache", "");
            if (!cacheString.isEmpty()) {
                if (cacheString.contains(url.substring(url.lastIndexOf("/")))) return;
                url = url + "|" + cacheString;
            }
            if (url != null && !url.isEmpty()) {
                cachedPreviews = url.trim().split("\\|");
            }
            PrefsStore.putString(context, "mchalloween_previews_cache", url);
        } else {
            if (cachedSkins != null) {
                for (int i = 0; i < cachedSkins.length; i++) {
                    if (cachedSkins[i].equalsIgnoreCase(url)) {
                        return;
                    }
                }
            }
            cacheString = PrefsStore.getString(context, "mchalloween_skins_cache", "");
            if (!cacheString.isEmpty()) {
                if (cacheString.contains(url.substring(url.lastIndexOf("/")))) return;
                url = url + "|" + cacheString;
            }
            if (url != null && !url.isEmpty()) {
                cachedSkins = url.trim().split("\\|");
            }
            PrefsStore.putString(context, "mchalloween_skins_cache", url);
        }
    }

    /**
     * Turns each pair of hex digits into one character, so "4142" becomes "AB"; a trailing odd
     * digit is dropped.
     */
    private static String hexToString(String hex){
        final StringBuilder sb = new StringBuilder();
        final char[] digits = hex.toCharArray();

        for( int i = 0; i < digits.length-1; i+=2 ) {
            sb.append((char)(Character.digit(digits[i], 16) * 16 + Character.digit(digits[i+1], 16)));
        }
        return sb.toString();
    }
}
