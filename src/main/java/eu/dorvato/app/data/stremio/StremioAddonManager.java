/*
 * Loads Stremio add-on manifests over HTTP, queries the stream and catalog endpoints those add-ons
 * expose, and stores the list of installed add-on URLs in SharedPreferences. loadManifest turns a
 * user-supplied URL into an AddonManifest whose transportUrl is the base that fetchStreams and
 * fetchCatalog append their endpoint paths to. All three network calls share one static thread
 * pool and the private httpGet helper, and report back through Callback. The stored URL list is a
 * single string that saveAddonUrl, getInstalledAddonUrls and removeAddonUrl rewrite or split on
 * ';'.
 */
package eu.dorvato.app.data.stremio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class StremioAddonManager {

    private static final String TAG = "StremioAddonManager";
    private static final String PREF_NAME = "dorvato_stremio_prefs";
    /**
     * getInstalledAddonUrls splits this value on ';' and trims each piece, dropping blank ones, so
     * a stored URL cannot itself contain ';'.
     */
    private static final String KEY_ADDONS = "installed_addons"; // Gesplitst door ';'

    /**
     * Used for both the connect and the read timeout in httpGet, so a single request can wait up
     * to 8 s to connect and then up to 8 s for each read.
     */
    private static final int TIMEOUT_MS = 8000;
    /**
     * A cached pool creates threads on demand and reuses idle ones, so concurrent loadManifest,
     * fetchStreams and fetchCatalog calls run in parallel rather than queueing.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Results from the network methods arrive on a pool thread, so code that updates UI must
     * switch threads itself; only the argument checks call onError synchronously on the caller's
     * thread.
     */
    public interface Callback<T> {
        void onSuccess(T result);
        void onError(String message);
    }

    /**
     * Representeert een geladen Stremio Add-on Manifest
     */
    public static class AddonManifest {
        public final String id;
        public final String name;
        public final String version;
        public final String description;
        public final String transportUrl; // De basis URL van de add-on (bijv https://v3-cinemeta.strem.io)
        /**
         * The reference is final but the list is mutable; loadManifest fills types and resources
         * after construction.
         */
        public final List<String> types = new ArrayList<>();
        public final List<String> resources = new ArrayList<>();

        public AddonManifest(String id, String name, String version, String description, String transportUrl) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.description = description;
            this.transportUrl = transportUrl;
        }

        /**
         * Controleert of de add-on de gegeven resource ondersteunt
         */
        public boolean supportsResource(String resourceName) {
            // Exact, case-sensitive List.contains match; a resource declared as an object
            // contributes only its "name" value.
            return resources.contains(resourceName);
        }

        public boolean supportsType(String type) {
            return types.contains(type);
        }
    }

    /**
     * Representeert een stream teruggegeven door een Stremio Add-on
     */
    public static class AddonStream {
        public final String title;
        public final String url;
        public final String name;
        public final String infoHash;

        public AddonStream(String title, String url, String name, String infoHash) {
            this.title = title;
            this.url = url;
            this.name = name;
            this.infoHash = infoHash;
        }
    }

    /**
     * Representeert een catalogus item teruggegeven door een Stremio Add-on
     */
    public static class AddonMeta {
        public final String id;
        public final String type;
        public final String name;
        public final String poster;
        public final String description;
        public final String year;

        public AddonMeta(String id, String type, String name, String poster, String description, String year) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.poster = poster;
            this.description = description;
            this.year = year;
        }
    }

    /**
     * Laadt een Stremio Add-on Manifest vanaf een transport URL
     */
    public static void loadManifest(String addonUrl, Callback<AddonManifest> callback) {
        // Checked on the caller's thread before anything is queued, so a null or blank URL never
        // reaches the executor.
        if (addonUrl == null || addonUrl.trim().isEmpty()) {
            if (callback != null) callback.onError("Ongeldige add-on URL");
            return;
        }

        executor.execute(() -> {
            try {
                String baseUrl = addonUrl.trim();
                // Voeg /manifest.json toe indien nodig
                String manifestUrl = baseUrl.endsWith("/manifest.json") ? baseUrl : (baseUrl.endsWith("/") ? baseUrl + "manifest.json" : baseUrl + "/manifest.json");

                // httpGet returns null for any non-200 status or exception, so all such failures
                // surface here as the "no data" error.
                String jsonResponse = httpGet(manifestUrl);
                if (jsonResponse == null || jsonResponse.isEmpty()) {
                    if (callback != null) callback.onError("Geen data ontvangen van add-on");
                    return;
                }

                // A malformed body throws here and is reported through the catch below; optString
                // fills defaults for missing fields, so a manifest with only "{}" still succeeds.
                JSONObject json = new JSONObject(jsonResponse);
                String id = json.optString("id", "unknown");
                String name = json.optString("name", "Stremio Add-on");
                String version = json.optString("version", "1.0.0");
                String desc = json.optString("description", "");

                // Bepaal de transport URL (het deel van de manifest url zonder 'manifest.json')
                String transportUrl = manifestUrl.replace("/manifest.json", "");

                AddonManifest manifest = new AddonManifest(id, name, version, desc, transportUrl);

                // Voeg types toe
                JSONArray typesArray = json.optJSONArray("types");
                if (typesArray != null) {
                    for (int i = 0; i < typesArray.length(); i++) {
                        manifest.types.add(typesArray.getString(i));
                    }
                }

                // Voeg resources toe (als string of als object met een naam)
                JSONArray resourcesArray = json.optJSONArray("resources");
                if (resourcesArray != null) {
                    for (int i = 0; i < resourcesArray.length(); i++) {
                        // Array entries are either plain strings or objects carrying a "name"; any
                        // other element type is skipped silently.
                        Object res = resourcesArray.get(i);
                        if (res instanceof String) {
                            manifest.resources.add((String) res);
                        } else if (res instanceof JSONObject) {
                            String resName = ((JSONObject) res).optString("name");
                            // optString returns "" when "name" is absent, so nameless resource
                            // objects are dropped instead of being added as empty strings.
                            if (!resName.isEmpty()) manifest.resources.add(resName);
                        }
                    }
                }

                if (callback != null) {
                    callback.onSuccess(manifest);
                }

            } catch (Exception e) {
                Log.e(TAG, "Fout bij parsen van add-on manifest: " + e.getMessage());
                if (callback != null) callback.onError("Fout bij laden add-on: " + e.getMessage());
            }
        });
    }

    /**
     * Haalt streams op voor een specifieke film of serie aflevering via de geïnstalleerde add-on
     */
    public static void fetchStreams(AddonManifest manifest, String type, String id, Callback<List<AddonStream>> callback) {
        // Unlike fetchCatalog, id is required here because the stream path has no default.
        if (manifest == null || type == null || id == null) {
            if (callback != null) callback.onError("Ongeldige stream query parameters");
            return;
        }

        executor.execute(() -> {
            try {
                // Stremio stream endpoint: {transportUrl}/stream/{type}/{id}.json
                String streamUrl = manifest.transportUrl + "/stream/" + type + "/" + id + ".json";
                String jsonResponse = httpGet(streamUrl);

                // A failed or empty response is reported as success with an empty list, unlike
                // loadManifest which reports an error, so callers cannot tell a network failure
                // from an add-on with no streams.
                if (jsonResponse == null || jsonResponse.isEmpty()) {
                    if (callback != null) callback.onSuccess(Collections.emptyList());
                    return;
                }

                JSONObject json = new JSONObject(jsonResponse);
                JSONArray streamsArray = json.optJSONArray("streams");
                List<AddonStream> streams = new ArrayList<>();

                if (streamsArray != null) {
                    for (int i = 0; i < streamsArray.length(); i++) {
                        // getJSONObject throws if an element is not an object, which abandons the
                        // whole list and goes to onError.
                        JSONObject streamObj = streamsArray.getJSONObject(i);
                        // Title falls back to the stream's name and then to a 1-based label, e.g.
                        // the third entry with neither field becomes "Stream 3"; name falls back
                        // to the add-on's name.
                        String title = streamObj.optString("title", streamObj.optString("name", "Stream " + (i + 1)));
                        String streamUrlStr = streamObj.optString("url", "");
                        String name = streamObj.optString("name", manifest.name);
                        String infoHash = streamObj.optString("infoHash", "");

                        // Voeg alleen toe als er een URL of Magnet (infoHash) is
                        if (!streamUrlStr.isEmpty() || !infoHash.isEmpty()) {
                            streams.add(new AddonStream(title, streamUrlStr, name, infoHash));
                        }
                    }
                }

                if (callback != null) {
                    callback.onSuccess(streams);
                }

            } catch (Exception e) {
                Log.w(TAG, "Fout bij ophalen streams van " + manifest.name + ": " + e.getMessage());
                if (callback != null) callback.onError("Fout bij ophalen streams: " + e.getMessage());
            }
        });
    }

    /**
     * Haalt catalogus informatie op van de add-on
     */
    public static void fetchCatalog(AddonManifest manifest, String type, String id, Callback<List<AddonMeta>> callback) {
        if (manifest == null || type == null) {
            if (callback != null) callback.onError("Ongeldige catalogus parameters");
            return;
        }

        executor.execute(() -> {
            try {
                // Stremio catalog endpoint: {transportUrl}/catalog/{type}/{id}.json
                String catalogId = (id != null && !id.isEmpty()) ? id : "top";
                // A null or empty id selects the "top" catalog, e.g. type "series" with id null
                // requests "{transportUrl}/catalog/series/top.json".
                String catalogUrl = manifest.transportUrl + "/catalog/" + type + "/" + catalogId + ".json";
                String jsonResponse = httpGet(catalogUrl);

                // As in fetchStreams, a failed or empty response yields success with an empty
                // list.
                if (jsonResponse == null || jsonResponse.isEmpty()) {
                    if (callback != null) callback.onSuccess(Collections.emptyList());
                    return;
                }

                JSONObject json = new JSONObject(jsonResponse);
                JSONArray metasArray = json.optJSONArray("metas");
                List<AddonMeta> metas = new ArrayList<>();

                if (metasArray != null) {
                    for (int i = 0; i < metasArray.length(); i++) {
                        JSONObject metaObj = metasArray.getJSONObject(i);
                        String metaId = metaObj.optString("id");
                        // Each item's type defaults to the requested type and its name to
                        // "Onbekend"; items without an id are skipped below.
                        String metaType = metaObj.optString("type", type);
                        String metaName = metaObj.optString("name", "Onbekend");
                        String metaPoster = metaObj.optString("poster", "");
                        String metaDesc = metaObj.optString("description", "");
                        String metaYear = metaObj.optString("year", "");

                        if (!metaId.isEmpty()) {
                            metas.add(new AddonMeta(metaId, metaType, metaName, metaPoster, metaDesc, metaYear));
                        }
                    }
                }

                if (callback != null) {
                    callback.onSuccess(metas);
                }

            } catch (Exception e) {
                Log.w(TAG, "Fout bij ophalen catalogus van " + manifest.name + ": " + e.getMessage());
                if (callback != null) callback.onError("Fout bij ophalen catalogus: " + e.getMessage());
            }
        });
    }

    // --- Opslaan & Laden van Add-ons ---

    public static void saveAddonUrl(Context context, String addonUrl) {
        // Null context or blank URL is ignored without feedback; the URL is stored trimmed.
        if (context == null || addonUrl == null || addonUrl.trim().isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The new URL is appended to the raw stored string, so blank pieces already in it stay
        // until removeAddonUrl rewrites the value.
        String existing = prefs.getString(KEY_ADDONS, "");

        // The duplicate test is an exact match against each stored URL, so only a URL that is
        // already stored as a whole entry is not added.
        if (!getInstalledAddonUrls(context).contains(addonUrl.trim())) {
            String updated = existing.isEmpty() ? addonUrl.trim() : existing + ";" + addonUrl.trim();
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so a following getInstalledAddonUrls already sees the new URL.
            prefs.edit().putString(KEY_ADDONS, updated).apply();
        }
    }

    /**
     * Returns a new mutable list in insertion order; it is empty when context is null or nothing
     * is stored.
     */
    public static List<String> getInstalledAddonUrls(Context context) {
        List<String> urls = new ArrayList<>();
        if (context == null) return urls;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_ADDONS, "");
        if (!saved.isEmpty()) {
            String[] split = saved.split(";");
            for (String s : split) {
                if (!s.trim().isEmpty()) {
                    urls.add(s.trim());
                }
            }
        }
        return urls;
    }

    public static void removeAddonUrl(Context context, String addonUrl) {
        // List.remove(Object) removes only the first equal entry; if the URL is absent the list is
        // unchanged, but the preference is still rewritten in normalised form without blank
        // pieces.
        if (context == null || addonUrl == null) return;
        List<String> urls = getInstalledAddonUrls(context);
        urls.remove(addonUrl.trim());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < urls.size(); i++) {
            if (i > 0) sb.append(";");
            sb.append(urls.get(i));
        }
        // When the last URL is removed this stores "", which getInstalledAddonUrls reads back as
        // no add-ons.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_ADDONS, sb.toString()).apply();
    }

    // --- Interne HTTP GET Helper ---

    private static String httpGet(String urlString) {
        // Returns the body only for HTTP 200 and null for any other status or exception. readLine
        // drops line terminators, so lines are joined without newlines, which leaves valid JSON
        // parseable.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "DorvaTo/2.4 StremioClient/1.0");
            conn.setRequestProperty("Accept", "application/json");

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                return sb.toString();
            }
        } catch (Exception e) {
            Log.w(TAG, "HTTP GET mislukt voor " + urlString + ": " + e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    // Runs on both the success and the failure path, so each call releases its
                    // connection.
                    conn.disconnect();
                } catch (Exception ignored) {}
            }
        }
        return null;
    }
}
