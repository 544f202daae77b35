/*
 * Holds one guide entry and cleans its text. The two static sanitizers map blank or placeholder
 * texts to "", and they run in the constructor, in the title and description getters and in
 * Channel and EpgSlot, so these paths give either real text or "". start and end are kept as
 * received strings beside millisecond timestamps, and getFormattedTimeRange cuts those strings
 * down to an hour and minute range. The shorter constructors delegate to the full one with zero
 * progress, zero timestamps and source "xtream".
 */
package eu.dorvato.app.data.model;

public class EpgProgram {

    public static String sanitizeTitle(String title) {
        if (title == null) {
            return "";
        }
        String cleaned = title.trim();
        // Matching ignores case and surrounding spaces; a title containing the listed domain
        // string anywhere is dropped too, not only an exact match.
        if (cleaned.isEmpty()
                || cleaned.equalsIgnoreCase("No Data")
                || cleaned.equalsIgnoreCase("No Information")
                || cleaned.equalsIgnoreCase("No Program")
                || cleaned.equalsIgnoreCase("No EPG")
                || cleaned.equalsIgnoreCase("Geen Data")
                || cleaned.equalsIgnoreCase("Geen programma-informatie")
                || cleaned.toLowerCase().contains("iptv-epg.org")) {
            return "";
        }
        return cleaned;
    }

    public static String sanitizeDescription(String description) {
        if (description == null) {
            return "";
        }
        String cleaned = description.trim();
        // Descriptions have a shorter placeholder list than titles, and "No Description" is
        // recognised only here.
        if (cleaned.isEmpty()
                || cleaned.equalsIgnoreCase("No Data")
                || cleaned.equalsIgnoreCase("No Information")
                || cleaned.equalsIgnoreCase("No Description")
                || cleaned.toLowerCase().contains("iptv-epg.org")) {
            return "";
        }
        return cleaned;
    }
    private String id;
    private String title;
    private String description;
    private String start;
    private String end;
    /**
     * Null passed as source to the full constructor also becomes "xtream".
     */
    private String source = "xtream";
    private long startTimestampMs;
    private long endTimestampMs;
    private int progress;

    public EpgProgram(String id, String title, String start, String end, String description, int progress, long startTimestampMs, long endTimestampMs, String source) {
        this.id = id;
        this.title = sanitizeTitle(title);
        this.start = start;
        this.end = end;
        this.description = sanitizeDescription(description);
        this.progress = progress;
        this.startTimestampMs = startTimestampMs;
        this.endTimestampMs = endTimestampMs;
        this.source = source != null ? source : "xtream";
    }

    public EpgProgram(String id, String title, String start, String end, String description, int progress, long startTimestampMs, long endTimestampMs) {
        this(id, title, start, end, description, progress, startTimestampMs, endTimestampMs, "xtream");
    }

    public EpgProgram(String id, String title, String start, String end, String description, int progress) {
        this(id, title, start, end, description, progress, 0, 0, "xtream");
    }

    public EpgProgram(String id, String title, String start, String end, String description) {
        this(id, title, start, end, description, 0, 0, 0, "xtream");
    }

    public String getStreamId() { return id != null ? id : ""; }
    public String getId() { return id; }
    /**
     * Sanitizing again on read returns stored text unchanged, because a stored title is already
     * trimmed and not a placeholder.
     */
    public String getTitle() { return sanitizeTitle(title); }
    public String getDescription() { return sanitizeDescription(description); }
    public String getStart() { return start; }
    public String getEnd() { return end; }
    public String getSource() { return source != null ? source : "xtream"; }
    /**
     * A null stored here is hidden by getSource, which falls back to "xtream".
     */
    public void setSource(String source) { this.source = source; }
    public int getProgress() { return progress; }
    public long getStartTimestampMs() { return startTimestampMs; }
    public long getEndTimestampMs() { return endTimestampMs; }
    public long getStartMs() { return startTimestampMs; }
    public long getEndMs() { return endTimestampMs; }

    /**
     * Clean time-only format (e.g. "20:15 - 21:00").
     * Returns empty string if no valid data is available.
     */
    public String getFormattedTimeRange() {
        String s = (getStart() != null ? getStart() : "").trim();
        String e = (getEnd() != null ? getEnd() : "").trim();

        if (s.isEmpty() && e.isEmpty()) {
            return "";
        }

        // Detect and clean up start/end if passed concatenated as "start - end" in single field
        if (s.contains(" - ")) {
            int dashIdx = s.indexOf(" - ");
            String leftPart = s.substring(0, dashIdx).trim();
            String rightPart = s.substring(dashIdx + 3).trim();

            String lClean = leftPart;
            String rClean = rightPart;

            // Strip prefixes if leftPart is in full format
            if (lClean.length() >= 16 && lClean.contains("-") && lClean.contains(":")) {
                lClean = lClean.substring(11, 16);
            }
            if (rClean.length() >= 16 && rClean.contains("-") && rClean.contains(":")) {
                rClean = rClean.substring(11, 16);
            }
            return lClean + " - " + rClean;
        }

        // Strip prefixes in regular start/end parts
        String cleanStart = s;
        String cleanEnd = e;

        if (cleanStart.length() >= 16 && cleanStart.contains("-") && cleanStart.contains(":")) {
            cleanStart = cleanStart.substring(11, 16);
        }
        if (cleanEnd.length() >= 16 && cleanEnd.contains("-") && cleanEnd.contains(":")) {
            cleanEnd = cleanEnd.substring(11, 16);
        }

        // With only one side present, that side is returned alone without a dash.
        if (!cleanStart.isEmpty() && !cleanEnd.isEmpty()) {
            return cleanStart + " - " + cleanEnd;
        }
        return cleanStart.isEmpty() ? cleanEnd : cleanStart;
    }
}
