/*
 * Holds one EPG source per country: a display name, a lowercase country code and the URL of a gz
 * file, which getGzUrl passes through ServiceHosts.resolve on each call. Identity depends only on
 * the code.
 */
package eu.dorvato.app.data.epg;

import java.util.Locale;

/**
 * EPG bron per land: naam, landcode en URL van het gz-bestand.
 */
public class IptvEpgCountry {

    private final String name;
    private final String code;  // Landcode in kleine letters
    private final String gzUrl; // URL van het gz-bestand

    public IptvEpgCountry(String name, String code, String gzUrl) {
        this.name = name != null ? name.trim() : "";
        // Null becomes "", so every entry without a code equals every other one.
        this.code = code != null ? code.trim().toLowerCase(Locale.ROOT) : "";
        this.gzUrl = gzUrl != null ? gzUrl.trim() : "";
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getGzUrl() {
        return eu.dorvato.app.data.api.ServiceHosts.resolve(gzUrl);
    }

    /** Weergave label: naam met de landcode in hoofdletters. */
    public String getDisplayName() {
        // For example, "Netherlands" with "nl" gives "Netherlands (NL)".
        return code == null || code.isEmpty() ? name : name + " (" + code.toUpperCase() + ")";
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        IptvEpgCountry other = (IptvEpgCountry) obj;
        // Entries with the same code but different names or URLs are equal.
        return code != null ? code.equalsIgnoreCase(other.code) : other.code == null;
    }

    @Override
    public int hashCode() {
        // Lowercasing matches the case-insensitive equals, so equal objects hash alike.
        return code != null ? code.toLowerCase(Locale.ROOT).hashCode() : 0;
    }
}
