/*
 * Keeps one OkHttpClient with 120-second connect, read and write timeouts behind a lazily created
 * shared helper, so callers reuse a single client and its connection pool.
 */
package net.obvolin.helpers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpClientHelper {
    private OkHttpClient okHttpClient;
    private static OkHttpClientHelper instance = null;
    public OkHttpClientHelper()
    {
        if(okHttpClient==null)
        {
            okHttpClient = new OkHttpClient.Builder()
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .build();
        }
    }
    /**
     * Creates the helper on the first call; later calls return the same helper and client.
     */
    public static OkHttpClientHelper getInstance()
    {
        if(instance==null)
            instance = new OkHttpClientHelper();
        return  instance;
    }
    public OkHttpClient getOkHttpClient()
    {
        return okHttpClient;
    }
}
