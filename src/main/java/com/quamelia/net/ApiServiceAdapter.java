package com.quamelia.net;

import com.quamelia.BuildConfig;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

/** Fetches the screens' plists from the client's folder (clients/) or from the plists/ folder. */
public class ApiServiceAdapter {

    interface PlistService {
        /**
         * The resource fills the path after the folder and the client, as in
         * plists/mpoa/home.plist under the base URL.
         */
        @GET("/{resource}")
        void getHomePlist(@Path("resource") String resource, @Header("If-None-Match") String etag, Callback<Response> callback);
    }

    /**
     * One adapter per folder, each built on first use under the class lock.
     */
    private static ApiServiceAdapter clientFolderAdapter;
    private static ApiServiceAdapter plistFolderAdapter;

    private final PlistService service;

    private ApiServiceAdapter(String folder) {
        service = new RestAdapter.Builder()
                .setEndpoint(NetUtils.getBaseURL() + folder + "/" + BuildConfig.CLIENT)
                .build().create(PlistService.class);
    }

    /** clientUpdatesApp: getclientparams' updates flag was Y, so the client's own folder holds the plists. */
    public static synchronized ApiServiceAdapter getInstance(boolean clientUpdatesApp) {
        // Changing the flag between calls picks the other folder; both adapters stay cached.
        if (clientUpdatesApp) {
            if (clientFolderAdapter == null) clientFolderAdapter = new ApiServiceAdapter("clients");
            return clientFolderAdapter;
        }
        if (plistFolderAdapter == null) plistFolderAdapter = new ApiServiceAdapter("plists");
        return plistFolderAdapter;
    }

    /** GETs the plist; a null etag sends no If-None-Match. */
    public void getHomePlist(String resource, String etag, Callback<Response> callback) {
        // Asynchronous: the answer arrives in callback. A saved etag that still matches draws a
        // 304.
        service.getHomePlist(resource, etag, callback);
    }
}
