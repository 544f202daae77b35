package eu.dorvato.app.data.api;

import android.content.Context;

import eu.dorvato.app.DorvaToApp;

/**
 * The one setting for the fixed hosts that the app names (licence portal, Trakt, OpenSubtitles,
 * scores, ratings, translation, speed test, EPG downloads): the preference "host.&lt;hostname&gt;" in
 * dorvato_prefs holds a base URL such as "http://127.0.0.1:8080" that replaces the scheme, host and
 * port of every URL on that host. Without it the URL stays as the code names it.
 */
public final class ServiceHosts {

    private ServiceHosts() {}

    public static String resolve(String url) {
        DorvaToApp app = DorvaToApp.getInstance();
        if (url == null || app == null) return url;
        int start = url.indexOf("://");
        if (start < 0) return url;
        int end = url.length();
        for (char c : new char[] {'/', '?', '#'}) {
            int i = url.indexOf(c, start + 3);
            if (i >= 0 && i < end) end = i;
        }
        String authority = url.substring(start + 3, end);
        int colon = authority.indexOf(':');
        String host = colon >= 0 ? authority.substring(0, colon) : authority;
        String base = app.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE).getString("host." + host, null);
        if (base == null || base.isEmpty()) return url;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + url.substring(end);
    }
}
