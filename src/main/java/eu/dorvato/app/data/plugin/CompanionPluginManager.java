/*
 * Finds installed packages whose broadcast receivers answer the companion action, reads each one's
 * name, version and capability from the receiver's meta-data, and marks each with whether its
 * first signing certificate equals this app's. discoverPlugins runs the loop and calls
 * verifyPluginSignature once per match. Nothing is cached between calls, so every discovery
 * queries the package manager again.
 */
package eu.dorvato.app.data.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager voor het ontdekken van Companion Plugin APK's.
 * Gebruikt de system PackageManager om broadcast receivers met eu.dorvato.plugin.ACTION_COMPANION intentfilter te vinden.
 */
public class CompanionPluginManager {
    private static final String TAG = "CompanionPluginManager";
    
    /**
     * Action a plugin receiver must declare in its intent filter; the three keys below are read
     * from that receiver's meta-data, not from the application's.
     */
    public static final String ACTION_PLUGIN = "eu.dorvato.plugin.ACTION_COMPANION";
    public static final String META_PLUGIN_NAME = "eu.dorvato.plugin.NAME";
    public static final String META_PLUGIN_VERSION = "eu.dorvato.plugin.VERSION";
    public static final String META_PLUGIN_CAPABILITY = "eu.dorvato.plugin.CAPABILITY";

    public static class PluginInfo {
        public final String packageName;
        public final String name;
        public final String version;
        public final String capability;
        public final boolean isSignatureVerified;

        public PluginInfo(String packageName, String name, String version, String capability, boolean isSignatureVerified) {
            this.packageName = packageName;
            this.name = name;
            this.version = version;
            this.capability = capability;
            this.isSignatureVerified = isSignatureVerified;
        }
    }

    /**
     * Zoekt geïnstalleerde APK's die de plugin broadcast receiver action implementeren.
     */
    public static List<PluginInfo> discoverPlugins(Context context) {
        // A null context yields an empty list rather than null, so callers can always iterate the
        // result.
        List<PluginInfo> plugins = new ArrayList<>();
        if (context == null) return plugins;

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(ACTION_PLUGIN);
        
        // Query broadcast receivers met metadata
        List<ResolveInfo> resolveInfos = pm.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);

        for (ResolveInfo ri : resolveInfos) {
            // For receiver queries the match data sits in activityInfo; entries without it are
            // skipped.
            if (ri.activityInfo == null) continue;
            String pkg = ri.activityInfo.packageName;
            
            Bundle metaData = ri.activityInfo.metaData;
            // The receiver's label is the fallback name, used when there is no meta-data or it
            // lacks the name key.
            String pluginName = ri.loadLabel(pm).toString();
            if (metaData != null) {
                pluginName = metaData.getString(META_PLUGIN_NAME, pluginName);
            }
            
            // When meta-data or a key is absent, version falls back to "1.0" and capability to
            // "general".
            String pluginVersion = "1.0";
            if (metaData != null) {
                pluginVersion = metaData.getString(META_PLUGIN_VERSION, "1.0");
            }
            
            String pluginCapability = "general";
            if (metaData != null) {
                pluginCapability = metaData.getString(META_PLUGIN_CAPABILITY, "general");
            }

            // Verifieer de handtekening van de plugin
            boolean isVerified = verifyPluginSignature(context, pkg);
            
            // Plugins that fail verification are still listed; only the isSignatureVerified flag
            // tells them apart.
            plugins.add(new PluginInfo(pkg, pluginName, pluginVersion, pluginCapability, isVerified));
        }

        return plugins;
    }

    /**
     * Verifieert dat de plugin app ondertekend is met dezelfde handtekening als deze app.
     */
    public static boolean verifyPluginSignature(Context context, String pkg) {
        if (context == null || pkg == null) return false;
        try {
            PackageManager pm = context.getPackageManager();
            // Both packages are looked up with GET_SIGNATURES and only element 0 of each signature
            // array is compared.
            PackageInfo appInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo pluginInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            
            if (appInfo.signatures == null || pluginInfo.signatures == null || appInfo.signatures.length == 0 || pluginInfo.signatures.length == 0) {
                return false;
            }
            return appInfo.signatures[0].equals(pluginInfo.signatures[0]);
        } catch (Exception e) {
            Log.w(TAG, "Handtekeningverificatie mislukt voor " + pkg + ": " + e.getMessage());
            return false;
        }
    }
}
