/*
 * Immutable search hit that pairs a channel's id, name, number, logo and stream URL with one
 * programme and its archive data. Null strings are stored as "", and the time helpers compare the
 * millisecond bounds with the current clock or format them for display.
 */
package eu.dorvato.app.data.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EpgSearchResult {
    private final int channelId;
    private final String channelName;
    private final int channelNumber;
    private final String channelLogo;
    private final String channelUrl;
    private final String programTitle;
    private final String programDesc;
    private final long startMs;                // Unix ms
    private final long endMs;
    private final boolean hasArchive;
    private final int archiveDuration;

    public EpgSearchResult(int channelId, String channelName, int channelNumber,
                           String channelLogo, String channelUrl, String programTitle,
                           String programDesc, long startMs, long endMs,
                           boolean hasArchive, int archiveDuration) {
        this.channelId       = channelId;
        this.channelName     = channelName != null ? channelName : "";
        this.channelNumber   = channelNumber;
        this.channelLogo     = channelLogo != null ? channelLogo : "";
        this.channelUrl      = channelUrl  != null ? channelUrl  : "";

        this.programTitle    = programTitle != null ? programTitle : "";
        this.programDesc     = programDesc  != null ? programDesc  : "";
        this.startMs         = startMs;
        this.endMs           = endMs;
        this.hasArchive      = hasArchive;
        this.archiveDuration = archiveDuration;
    }

    // Hulp methodes
    public boolean isLiveNow() {
        long now = System.currentTimeMillis();
        // Both bounds are inclusive, so at exactly endMs the programme is still live and not yet
        // past, since isPast needs the clock strictly after endMs.
        return now >= startMs && now <= endMs;
    }

    public boolean isPast() {
        return System.currentTimeMillis() > endMs;
    }

    public String getTimeRangeFormatted() {
        try {
            // New formatters are made on each call, so no SimpleDateFormat instance is shared
            // between threads; both use the default locale and default time zone, so the text
            // follows device settings.
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM", Locale.getDefault());
            Date start = new Date(startMs);
            Date end = new Date(endMs);
            // Only the start date is shown, as "dd MMM HH:mm - HH:mm", so an end on the next day
            // appears with its time alone.
            return sdfDate.format(start) + " " + sdfTime.format(start) + " - " + sdfTime.format(end);
        } catch (Exception e) { return ""; }
    }

    // Getters
    public int getArchiveDuration() {
        return archiveDuration;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getChannelLogo() {
        return channelLogo;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public long getEndMs() {
        return endMs;
    }

    public String getProgramDesc() {
        return programDesc;
    }

    public String getProgramTitle() {
        return programTitle;
    }

    public long getStartMs() {
        return startMs;
    }

    public boolean hasArchive() {
        return hasArchive;
    }
}
