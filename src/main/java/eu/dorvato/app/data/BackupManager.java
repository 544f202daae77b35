/*
 * Exports the app's preferences, playlist profiles, customised categories, EPG sources and
 * favorite channel IDs to a JSON file, and merges such a file back into the preferences and
 * database. createBackup reads SharedPreferences and DatabaseHelper, writes the same JSON text to
 * a timestamped file and to a fixed latest file in the backup directory, then tries to write an
 * encrypted copy to the public Downloads folder. getAvailableBackups gathers candidate files from
 * those places for selection, createShareIntent wraps one in a FileProvider URI for sending, and
 * restoreBackup reads one back through CredentialCryptoHelper.decrypt so that plain and encrypted
 * copies both load. All methods are static; the state they share is the dorvato_prefs preference
 * file and the DatabaseHelper singleton.
 */
package eu.dorvato.app.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.EpgSource;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.util.CredentialCryptoHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupManager {
    private static final String TAG = "BackupManager";
    /**
     * Subfolder name used both for the app's own backup directory and for the scan of every
     * external storage volume in getAvailableBackups, so both places agree.
     */
    private static final String BACKUP_DIR_NAME = "backups";

    /**
     * Returns the backups folder under the app's external files directory and creates it when
     * absent; createBackup and getAvailableBackups both go through it.
     */
    public static File getBackupDirectory(Context context) {
        // External app-specific files directory (Android/data/eu.dorvato.app/files/backups)
        File extDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so backups then go
        // to internal storage, which the first scan step of getAvailableBackups still reaches.
        if (extDir == null) {
            extDir = context.getFilesDir();
        }
        File backupDir = new File(extDir, BACKUP_DIR_NAME);
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
        return backupDir;
    }

    /**
     * Collects non-empty JSON backups from three places and returns them newest first by
     * modification time. Files are keyed by name and the first one seen wins, so scan order
     * decides which copy is listed: the local timestamped file hides the Downloads copy of the
     * same name that createBackup also writes.
     */
    public static List<File> getAvailableBackups(Context context) {
        List<File> allFiles = new ArrayList<>();
        Set<String> fileNames = new HashSet<>();

        // 1. Scan the app's own backup directory
        File backupDir = getBackupDirectory(context);
        // Any .json name matches here, so dorvato_backup_latest.json is listed alongside the
        // timestamped files.
        File[] localFiles = backupDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (localFiles != null) {
            for (File f : localFiles) {
                // Zero-length files are dropped, such as one left empty by an interrupted write.
                if (f.isFile() && f.length() > 0) {
                    if (fileNames.add(f.getName())) {
                        allFiles.add(f);
                    }
                }
            }
        }

        // 2. Scan public Downloads folder (visible to the user)
        try {
            File downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS);
            if (downloadsDir != null && downloadsDir.exists()) {
                // Only names with the backup prefix are taken from Downloads, since that folder
                // can hold unrelated JSON files.
                File[] downloadFiles = downloadsDir.listFiles((dir, name) -> name.startsWith("dorvato_backup_") && name.endsWith(".json"));
                if (downloadFiles != null) {
                    for (File f : downloadFiles) {
                        if (f.isFile() && f.length() > 0) {
                            if (fileNames.add(f.getName())) {
                                allFiles.add(f);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Reading the public Downloads folder can be refused by storage permission rules, so
            // any failure is logged and the scan goes on with what it has.
            Log.w(TAG, "Error scanning Downloads folder: " + e.getMessage());
        }

        // 3. Scan the backups folder on every external storage volume (e.g. removable drives)
        try {
            // Includes the primary volume, whose backups folder is normally the one already
            // scanned in step 1; its files are skipped by the name set, so this step mainly adds
            // files from other volumes.
            File[] mediaDirs = context.getExternalFilesDirs(null);
            if (mediaDirs != null) {
                for (File extDir : mediaDirs) {
                    if (extDir != null && extDir.exists()) {
                        File mediaBackupDir = new File(extDir, BACKUP_DIR_NAME);
                        if (mediaBackupDir.exists()) {
                            File[] externalFiles = mediaBackupDir.listFiles((dir, name) -> name.endsWith(".json"));
                            if (externalFiles != null) {
                                for (File f : externalFiles) {
                                    if (f.isFile() && f.length() > 0) {
                                        if (fileNames.add(f.getName())) {
                                            allFiles.add(f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "Error scanning external media: " + e.getMessage());
        }

        // Sort newest first
        Collections.sort(allFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Arguments are reversed so a larger timestamp sorts first, e.g. files modified at
                // 2000 and 1000 ms come out as 2000, then 1000.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        return allFiles;
    }

    /**
     * Builds a chooser for sending one backup file with ACTION_SEND; returns null for a null
     * context or file, a missing file, or any failure while building the URI.
     */
    public static android.content.Intent createShareIntent(Context context, File file) {
        if (context == null || file == null || !file.exists()) return null;
        try {
            // getUriForFile throws IllegalArgumentException for a file outside the paths
            // configured for this provider authority, and the catch below turns that into null.
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    context,
                    "eu.dorvato.app.fileprovider",
                    file);

            android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("application/json");
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "DorvaTo Back-up (" + file.getName() + ")");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "DorvaTo instellingen en favorieten back-upbestand.");
            // Without this flag the receiving app could not open the content URI, because the file
            // itself stays private to this app.
            shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);

            return android.content.Intent.createChooser(shareIntent, "Back-up Delen / Verzenden");
        } catch (Throwable e) {
            Log.e(TAG, "Failed to create share intent", e);
            return null;
        }
    }

    /**
     * Writes the snapshot as indented JSON and returns the timestamped file in the backup
     * directory; failures writing the two local files propagate to the caller, while the Downloads
     * copy only logs its failures.
     */
    public static File createBackup(Context context) throws Exception {
        JSONObject root = new JSONObject();
        root.put("app", "DorvaTo");
        // Layout number of the JSON; restoreBackup reads fields by key and does not check it.
        root.put("version", 1);
        root.put("app_version", "1.1.7");
        root.put("timestamp", System.currentTimeMillis());
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
        root.put("created_at", sdf.format(new java.util.Date()));

        // 1. Shared Preferences
        SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        // Values keep their Java types when put into the JSON, and restoreBackup has to map them
        // back from the types the JSON parser produces, which can differ.
        Map<String, ?> allPrefs = prefs.getAll();
        JSONObject prefsJson = new JSONObject();
        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            prefsJson.put(entry.getKey(), entry.getValue());
        }
        root.put("preferences", prefsJson);

        // 2. Database contents
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

        // 2a. Playlists
        List<PortalConfig> playlists = dbHelper.getPlaylists();
        JSONArray playlistsJson = new JSONArray();
        for (PortalConfig p : playlists) {
            JSONObject pJson = new JSONObject();
            pJson.put("id", p.id);
            pJson.put("name", p.name);
            pJson.put("type", p.type);
            pJson.put("host", p.host);
            pJson.put("username", p.username);
            pJson.put("password", p.password);
            pJson.put("m3u_url", p.m3uUrl);
            pJson.put("is_active", p.isActive);
            pJson.put("created_at", p.createdAt);
            playlistsJson.put(pJson);
        }
        root.put("playlists", playlistsJson);

        // 2b. Categories (Hidden, Locked, Custom)
        JSONArray categoriesJson = new JSONArray();
        // Categories are read per content type, and each saved entry carries its type so restore
        // can address the same category again.
        String[] types = {"live", "vod", "series"};
        for (String type : types) {
            List<Category> categories = dbHelper.getAllCategories(type);
            for (Category c : categories) {
                // Save categories that are either hidden, locked, or custom
                if (c.isHidden() || c.isLocked() || (c.getId() != null && c.getId().startsWith("custom_"))) {
                    // Only such entries are written, so any category that is neither hidden,
                    // locked nor custom keeps whatever state the database has when the backup is
                    // restored.
                    JSONObject cJson = new JSONObject();
                    cJson.put("id", c.getId());
                    cJson.put("name", c.getName());
                    cJson.put("type", c.getType());
                    cJson.put("is_hidden", c.isHidden());
                    cJson.put("is_locked", c.isLocked());
                    cJson.put("order_index", c.getOrderIndex());
                    categoriesJson.put(cJson);
                }
            }
        }
        root.put("categories", categoriesJson);

        // 2c. EPG Sources
        List<EpgSource> epgSources = dbHelper.getEpgSources();
        JSONArray epgJson = new JSONArray();
        for (EpgSource e : epgSources) {
            JSONObject eJson = new JSONObject();
            eJson.put("name", e.getName());
            eJson.put("url", e.getUrl());
            eJson.put("is_active", e.isActive());
            epgJson.put(eJson);
        }
        root.put("epg_sources", epgJson);

        // 2d. Favorites
        Set<Integer> favIds = dbHelper.getFavoriteIds();
        JSONArray favsJson = new JSONArray();
        // A null set or null elements are skipped so the array holds plain ints only.
        if (favIds != null) {
            for (Integer id : favIds) {
                if (id != null) {
                    favsJson.put(id.intValue());
                }
            }
        }
        root.put("favorites", favsJson);

        // Write to file
        File dir = getBackupDirectory(context);
        // Second resolution: two backups within the same second get the same name and the later
        // one overwrites the earlier.
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault());
        String dateStr = formatter.format(new java.util.Date());
        File file = new File(dir, "dorvato_backup_" + dateStr + ".json");
        File latestFile = new File(dir, "dorvato_backup_latest.json");

        // Serialised once so the timestamped file, the latest file and the Downloads copy all
        // carry the same content.
        String jsonString = root.toString(2);
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(jsonString.getBytes("UTF-8"));
        fos.close();

        // Update latest backup as well
        FileOutputStream latestFos = new FileOutputStream(latestFile);
        // This fixed name holds the most recent snapshot, is overwritten on every call and is
        // itself listed by getAvailableBackups.
        latestFos.write(jsonString.getBytes("UTF-8"));
        latestFos.close();

        // Also export a copy to the public Downloads folder, encrypted like the stored passwords,
        // because other apps can read that folder
        try {
            File downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS);
            if (downloadsDir != null) {
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs();
                }
                // Uses the same name as the local timestamped file, which is why
                // getAvailableBackups lists only one of the two.
                File publicFile = new File(downloadsDir, file.getName());
                FileOutputStream publicFos = new FileOutputStream(publicFile);
                publicFos.write(CredentialCryptoHelper.encrypt(jsonString).getBytes("UTF-8"));
                publicFos.close();
                Log.d(TAG, "Backup exported to Downloads: " + publicFile.getAbsolutePath());
            }
        } catch (Throwable e) {
            Log.w(TAG, "Could not export backup to Downloads folder: " + e.getMessage());
        }

        Log.d(TAG, "Backup created successfully at " + file.getAbsolutePath());
        return file;
    }

    /**
     * Merges a backup file into the current preferences and database without clearing anything
     * first, and returns a summary text with one count per section. Sections absent from the file
     * are skipped; text that does not parse as JSON throws from the JSONObject constructor.
     */
    public static String restoreBackup(Context context, File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines are rejoined with newlines; the trailing one is removed by trim before
            // decrypt.
            sb.append(line).append("\n");
        }
        reader.close();

        // A copy from Downloads is encrypted; decrypt passes the plain JSON of the others through
        JSONObject root = new JSONObject(CredentialCryptoHelper.decrypt(sb.toString().trim()));
        int prefsRestored = 0;
        int playlistsRestored = 0;
        int categoriesRestored = 0;
        int favoritesRestored = 0;
        int epgRestored = 0;

        // 1. Preferences
        if (root.has("preferences")) {
            JSONObject prefsJson = root.getJSONObject("preferences");
            SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            Iterator<String> keys = prefsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object val = prefsJson.get(key);
                if (val instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) val);
                } else if (val instanceof Integer) {
                    // The JSON parser yields Integer for any whole number that fits in an int, so
                    // a long preference holding e.g. 5000 comes back as Integer; checking the type
                    // currently stored under the key keeps it a long, while a key not yet present
                    // is written as an int.
                    if (prefs.getAll().get(key) instanceof Long) {
                        editor.putLong(key, ((Integer) val).longValue());
                    } else {
                        editor.putInt(key, (Integer) val);
                    }
                } else if (val instanceof Long) {
                    // Only whole numbers beyond int range, such as a millisecond timestamp, parse
                    // as Long.
                    editor.putLong(key, (Long) val);
                } else if (val instanceof Double) {
                    // Float preferences come back as Double and are narrowed to float again.
                    editor.putFloat(key, ((Double) val).floatValue());
                } else if (val instanceof String) {
                    editor.putString(key, (String) val);
                }
                // Counted for every key, including values of any other type, which match no branch
                // and are not written.
                prefsRestored++;
            }
            // apply commits to memory at once and writes to disk asynchronously, so the values may
            // reach storage after this method returns.
            editor.apply();
        }

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

        // 2. Playlists (existing ones are not cleared)
        if (root.has("playlists")) {
            JSONArray pArray = root.getJSONArray("playlists");

            for (int i = 0; i < pArray.length(); i++) {
                JSONObject pJson = pArray.getJSONObject(i);
                // Missing fields fall back to defaults; a missing id gets one built from the
                // current time in milliseconds.
                PortalConfig p = new PortalConfig(
                        pJson.optString("id", "playlist_" + System.currentTimeMillis()),
                        pJson.optString("name", "Profiel"),
                        pJson.optString("type", "xtream"),
                        pJson.optString("host", ""),
                        pJson.optString("username", ""),
                        pJson.optString("password", ""),
                        pJson.optString("m3u_url", ""),
                        pJson.optBoolean("is_active", false),
                        pJson.optLong("created_at", System.currentTimeMillis())
                );
                dbHelper.savePlaylist(p);
                playlistsRestored++;
            }
        }

        // 3. Categories: custom ones are inserted, others get their flags and order updated
        if (root.has("categories")) {
            JSONArray cArray = root.getJSONArray("categories");
            for (int i = 0; i < cArray.length(); i++) {
                JSONObject cJson = cArray.getJSONObject(i);
                String catId = cJson.optString("id");
                String catName = cJson.optString("name");
                String catType = cJson.optString("type", "live");
                boolean catHidden = cJson.optBoolean("is_hidden", false);
                boolean catLocked = cJson.optBoolean("is_locked", false);
                int catOrder = cJson.optInt("order_index", 0);

                if (catId != null && catId.startsWith("custom_")) {
                    // Custom categories are inserted whole from the saved fields; other categories
                    // are addressed by id and type, and only their hidden, locked and order values
                    // are written.
                    dbHelper.insertCategory(new Category(catId, catName, 0, catType, catOrder, catHidden, catLocked));
                } else if (catId != null) {
                    dbHelper.setCategoryHidden(catId, catType, catHidden);
                    dbHelper.setCategoryLocked(catId, catType, catLocked);
                    dbHelper.updateCategoryOrder(catId, catType, catOrder);
                }
                // Counted per entry in the file, not per database row changed.
                categoriesRestored++;
            }
        }

        // 4. EPG Sources
        if (root.has("epg_sources")) {
            JSONArray eArray = root.getJSONArray("epg_sources");
            // Read once before the loop, so the duplicate check compares only against sources
            // present before this restore began.
            List<EpgSource> existingSources = dbHelper.getEpgSources();

            for (int i = 0; i < eArray.length(); i++) {
                JSONObject eJson = eArray.getJSONObject(i);
                String name = eJson.optString("name");
                String url = eJson.optString("url");

                // Skip sources whose URL is already present
                boolean exists = false;
                for (EpgSource existing : existingSources) {
                    // The comparison ignores case, so two URLs differing only in letter case count
                    // as the same source.
                    if (existing.getUrl() != null && existing.getUrl().equalsIgnoreCase(url)) {
                        exists = true;
                        break;
                    }
                }
                // Entries without a URL are dropped, and only added sources are counted, unlike
                // the other sections, which count every entry.
                if (!exists && url != null && !url.isEmpty()) {
                    dbHelper.addEpgSource(name, url);
                    epgRestored++;
                }
            }
        }

        // 5. Favorites
        if (root.has("favorites")) {
            JSONArray fArray = root.getJSONArray("favorites");
            for (int i = 0; i < fArray.length(); i++) {
                // Non-numeric entries read as -1 and, like zero or negative ids, are skipped.
                int chId = fArray.optInt(i, -1);
                if (chId > 0) {
                    // Favorites are set on top of the existing ones; favorites missing from the
                    // file stay set.
                    dbHelper.setFavorite(chId, true);
                    favoritesRestored++;
                }
            }
        }

        // Counts appear in the order preferences, playlists, categories, favorites, EPG sources,
        // which differs from the order in which the sections were restored.
        return String.format(Locale.getDefault(),
                "Hersteld:\n• %d instellingen\n• %d afspeellijsten\n• %d categorie-aanpassingen\n• %d favorieten\n• %d EPG bronnen",
                prefsRestored, playlistsRestored, categoriesRestored, favoritesRestored, epgRestored);
    }
}
