/*
 * Sends a JSON POST synchronously through one shared OkHttp client and tags it with device id, OS,
 * model and app version headers. It returns the Response, or null on failure, so callers must run
 * it off the main thread, check for null and close the response.
 */
package com.meldatia.utils;

import android.os.Build;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    private static OkHttpClient client = new OkHttpClient(); // Shared static instance of OkHttpClient
    private static final MediaType mediaType = MediaType.parse("application/json");
    private static int versionCode = 37;
    private static String versionName = "6.7.0";

    public Response sendPostRequest(String url, String jsonBody, String uniqueId){

        try {
            RequestBody body = RequestBody.create(jsonBody, mediaType);
            Request request = new Request.Builder()
                    .header("uniqueID", uniqueId)
                    .header("os", "android")
                    .header("model", Build.MODEL)
                    .header("osVersion", Build.VERSION.RELEASE + "  skin: " + Build.VERSION.INCREMENTAL + "  versionCode: " + versionCode + "  versionName: " + versionName)
                    .url(url)
                    .post(body)
                    .build();

            try {
                return client.newCall(request).execute();
            } catch (IOException e) {
                // The IOException is wrapped, caught by the outer catch and logged, and the method
                // then returns null.
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
