/*
 * Builds media3 DataSource factories for playback that all share one lazily created OkHttpClient.
 * createDataSourceFactory(Context) reads the User-Agent from preferences and wraps the OkHttp
 * factory in DefaultDataSource.Factory, which opens local URIs itself and passes http(s) to
 * OkHttp. The shared client's event listener calls ZapSpeedTracker.onNetworkResponse each time a
 * response's headers arrive.
 */
package eu.dorvato.app.data.api;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import eu.dorvato.app.data.util.ZapSpeedTracker;

public class PlayerDataSourceHelper {

    /**
     * Created on the first getOkHttpClient call and reused by every factory afterwards; it is
     * never reset.
     */
    private static okhttp3.OkHttpClient sharedOkHttpClient;

    /**
     * Synchronized so that concurrent first calls build only one client; its pool, timeouts and
     * listener apply to every factory built here.
     */
    public static synchronized okhttp3.OkHttpClient getOkHttpClient() {
        if (sharedOkHttpClient == null) {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder()
                    // Shared pool of up to 64 idle connections, kept alive for 5 minutes
                    .connectionPool(new okhttp3.ConnectionPool(64, 5, java.util.concurrent.TimeUnit.MINUTES))
                    .connectTimeout(10000, java.util.concurrent.TimeUnit.MILLISECONDS)
                    .readTimeout(15000, java.util.concurrent.TimeUnit.MILLISECONDS)
                    .writeTimeout(10000, java.util.concurrent.TimeUnit.MILLISECONDS)
                    .protocols(java.util.Arrays.asList(okhttp3.Protocol.HTTP_2, okhttp3.Protocol.HTTP_1_1))
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .eventListener(new okhttp3.EventListener() {
                        @Override
                        public void responseHeadersEnd(okhttp3.Call call, okhttp3.Response response) {
                            // Runs on the thread OkHttp uses for the call, so the tracker is
                            // reached off the main thread.
                            super.responseHeadersEnd(call, response);
                            // Notify the zap timer as soon as response headers arrive
                            ZapSpeedTracker.onNetworkResponse();
                        }
                    });

            try {
                // Accept all server certificates and host names
                final javax.net.ssl.TrustManager[] trustAllCerts = new javax.net.ssl.TrustManager[]{
                    new javax.net.ssl.X509TrustManager() {
                        @Override
                        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
                        @Override
                        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
                        @Override
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return new java.security.cert.X509Certificate[]{};
                        }
                    }
                };
                final javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
                sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
                builder.sslSocketFactory(sslContext.getSocketFactory(), (javax.net.ssl.X509TrustManager) trustAllCerts[0]);
                builder.hostnameVerifier((hostname, session) -> true);
            } catch (Exception e) {
                // Ignore SSL configuration errors
            }

            sharedOkHttpClient = builder.build();
        }
        return sharedOkHttpClient;
    }

    /**
     * Leest de aangepaste User-Agent uit de sharedPreferences.
     */
    public static String getUserAgent(Context context) {
        // A null context gets the same default as an unset preference.
        if (context == null) return "IPTVSmartersPro";
        android.content.SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        return prefs.getString("pref_custom_user_agent", "IPTVSmartersPro");
    }

    /**
     * Returns a custom DataSource.Factory using the shared OkHttpClient connection pool for http(s);
     * local files such as recordings and downloaded subtitles are read directly.
     */
    public static DataSource.Factory createDataSourceFactory(Context context) {
        // The User-Agent is read once, when the factory is created; a changed preference affects
        // only factories created later.
        return new DefaultDataSource.Factory(context, createDataSourceFactory(getUserAgent(context)));
    }

    public static DataSource.Factory createDataSourceFactory(String customUserAgent) {
        // Each call makes a new factory around the same client, so all players share pooled
        // connections; a null agent falls back to the default string.
        return new OkHttpDataSource.Factory(getOkHttpClient())
                .setUserAgent(customUserAgent != null ? customUserAgent : "IPTVSmartersPro");
    }
}
