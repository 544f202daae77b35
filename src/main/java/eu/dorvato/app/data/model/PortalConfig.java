/*
 * Holds one playlist source, either an M3U URL or an Xtream-style host, username and password,
 * plus account state: status text, expiry time, connection counts and message. Constructors
 * replace null fields with defaults. isM3u picks the source kind, and isValid checks the fields
 * that kind needs. Expiry methods read expDate as seconds, or as milliseconds when above
 * 100000000000. isExpired feeds isExpiringSoon and getStatusBadge.
 */
package eu.dorvato.app.data.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PortalConfig {
    public String id;
    public String name;  
    public String type;  
    public String host;
    public String username;
    public String password;
    public String m3uUrl;
    public boolean isActive;
    public long createdAt; 

    
    public String status;          
    public long expDate;          
    public String maxConnections;  
    public String activeConnections; 
    public String message;        

    public PortalConfig() {
        // The id is "playlist_" plus the current milliseconds, so two configs created in the same
        // millisecond share an id. Host, username, password and m3uUrl stay null here, which
        // isValid tolerates.
        this.id = "playlist_" + System.currentTimeMillis();
        this.name = "Standaard Playlist";
        this.type = "xtream";
        this.isActive = true;
        this.createdAt = System.currentTimeMillis();
        this.status = "Active";
        this.expDate = 0;
        this.maxConnections = "";
        this.activeConnections = "";
        this.message = "";
    }

    
    /**
     * Delegates with status "Active", expDate 0 (no known expiry) and empty connection counts and
     * message.
     */
    public PortalConfig(String id, String name, String type, String host, 
                        String username, String password, String m3uUrl, 
                        boolean isActive, long createdAt) {
        this(id, name, type, host, username, password, m3uUrl, isActive, createdAt,
             "Active", 0, "", "", "");
    }

    
    public PortalConfig(String id, String name, String type, String host, 
                        String username, String password, String m3uUrl, 
                        boolean isActive, long createdAt,
                        String status, long expDate, String maxConnections, 
                        String activeConnections, String message) {
        // A null id gets a time-based one. A blank name becomes "Afspeellijst" (a non-blank name
        // is kept untrimmed). A createdAt of 0 or less becomes now. Status is trimmed, and a blank
        // status becomes "Active".
        this.id = (id != null) ? id : "playlist_" + System.currentTimeMillis();
        this.name = (name != null && !name.trim().isEmpty()) ? name : "Afspeellijst";
        this.type = (type != null) ? type : "xtream";
        this.host = (host != null) ? host : "";
        this.username = (username != null) ? username : "";
        this.password = (password != null) ? password : "";
        this.m3uUrl = (m3uUrl != null) ? m3uUrl : "";
        this.isActive = isActive;
        this.createdAt = createdAt > 0 ? createdAt : System.currentTimeMillis();
        this.status = (status != null && !status.trim().isEmpty()) ? status.trim() : "Active";
        this.expDate = expDate;
        this.maxConnections = (maxConnections != null) ? maxConnections : "";
        this.activeConnections = (activeConnections != null) ? activeConnections : "";
        this.message = (message != null) ? message : "";
    }

    public boolean isM3u() {
        // Case-insensitive, so "M3U" matches; any other type, null included, counts as Xtream
        // through isXtream.
        return "m3u".equalsIgnoreCase(type);
    }

    public boolean isXtream() {
        return !isM3u();
    }

    /**
     * Password is not checked; a whitespace-only URL, host or username makes the config invalid.
     */
    public boolean isValid() {
        if (isM3u()) {
            return m3uUrl != null && !m3uUrl.trim().isEmpty();
        }
        return host != null && !host.trim().isEmpty() && 
               username != null && !username.trim().isEmpty();
    }

    
    
    public boolean isExpired() {
        
        // Any of these three words, in any case and with surrounding spaces, marks the config
        // expired whatever expDate says.
        if (status != null) {
            String statusTrim = status.trim();
            if ("Expired".equalsIgnoreCase(statusTrim)) return true;
            if ("Banned".equalsIgnoreCase(statusTrim)) return true;
            if ("Disabled".equalsIgnoreCase(statusTrim)) return true;
        }
        
        // expDate may be stored in seconds or milliseconds
        if (expDate > 0) {
            long nowUnix = System.currentTimeMillis() / 1000;
            // Example: 1700000000000 is above the threshold and becomes 1700000000 seconds, while
            // 1700000000 is used as is. Exactly 100000000000 counts as seconds here and in the
            // other expiry methods.
            long expUnix = expDate > 100000000000L ? expDate / 1000 : expDate;
            return expUnix < nowUnix;
        }
        // An expDate of 0 or less means no expiry is known, so it never counts as expired.
        return false;
    }

    public boolean isExpiringSoon() {
        // The window is above 0 and at most 86400 seconds: 3600 seconds left gives true, 90000
        // gives false.
        if (isExpired()) return false;
        if (expDate > 0) {
            long nowUnix = System.currentTimeMillis() / 1000;
            long expUnix = expDate > 100000000000L ? expDate / 1000 : expDate;
            long diffSeconds = expUnix - nowUnix;
            return diffSeconds > 0 && diffSeconds <= 86400;
        }
        return false;
    }

    public long getSecondsUntilExpiry() {
        if (expDate <= 0) return 0;
        long nowUnix = System.currentTimeMillis() / 1000;
        long expUnix = expDate > 100000000000L ? expDate / 1000 : expDate;
        // Clamped so a past date gives 0, which callers treat the same as no expiry.
        return Math.max(0, expUnix - nowUnix);
    }

    public String getRemainingHoursFormatted() {
        long seconds = getSecondsUntilExpiry();
        if (seconds <= 0) return "minder dan 1 uur";
        // Rounds up: 5400 seconds gives 1.5, then 2, then "2 uur". Anything from 1 to 3600 seconds
        // rounds to 1 and gives the "minder dan 1 uur" text.
        long hours = (long) Math.ceil(seconds / 3600.0);
        if (hours <= 1) return "minder dan 1 uur";
        return hours + " uur";
    }

    public String getFormattedExpiryDate() {
        if (expDate <= 0) return null;
        try {
            // Here the conversion runs the other way: values up to the threshold are seconds and
            // are multiplied by 1000 to build a Date.
            long expMs = expDate <= 100000000000L ? expDate * 1000 : expDate;
            // A new formatter per call, since SimpleDateFormat is not thread-safe. It formats in
            // the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
            return sdf.format(new Date(expMs));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * createdAt is shown as the sync time; a missing time or a formatting failure gives "Recent".
     */
    public String getFormattedLastSyncDate() {
        if (createdAt <= 0) return "Recent";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
            return sdf.format(new Date(createdAt));
        } catch (Exception e) {
            return "Recent";
        }
    }

    /**
     * Expiry wins over isActive, so an expired but active config shows "VERLOPEN".
     */
    public String getStatusBadge() {
        if (isExpired()) return "VERLOPEN";
        if (isActive) return "ACTIEF";
        return "STANDBY";
    }
}
