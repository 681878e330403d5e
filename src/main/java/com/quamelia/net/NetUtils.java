package com.quamelia.net;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtils {

    /**
     * One shared client, so calls reuse its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static String getBaseURL() {
        return "https://apps.client-portal.example/";
    }

    /** The body of a 200 answer to a GET of url; null on any other status or failure. */
    public static String executeGetRequest(String url) {
        // Blocks until the answer arrives, so it must run off the main thread. try-with-resources
        // closes the response and frees the connection.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code() == 200 ? response.body().string() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
