/*
 * Describes one channel recording: channel stream id, name, URL and logo, program title and
 * description, the start and end window in milliseconds, output file path, size and duration, a
 * status from the STATUS_ constants, and creation time. Text getters replace null with "" or a
 * fallback. The is-methods compare status case-insensitively, and the format methods build size,
 * duration and date text from the numeric fields.
 */
package eu.dorvato.app.data.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Recording implements Serializable {
    private String id;
    private int streamId;          
    private String channelName;
    private String channelUrl;
    private String channelLogo;
    private String programTitle;
    private String programDesc;
    private long startMs;
    private long endMs;
    private String filePath;
    private long fileSize;
    private long durationMs;
    private String status;       
    private long createdAt;

    /**
     * Status is a plain String; setStatus accepts any value without checking it against these
     * constants.
     */
    public static final String STATUS_SCHEDULED = "scheduled";
    public static final String STATUS_RECORDING = "recording";
    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_STOPPED = "stopped";

    /**
     * Leaves strings null and numbers 0; the getters cover the nulls.
     */
    public Recording() {}

    public Recording(String id, int streamId, String channelName, String channelUrl,
                     String channelLogo, String programTitle, String programDesc,
                     long startMs, long endMs, String filePath, long fileSize,
                     long durationMs, String status, long createdAt) {
        this.id = id;
        this.streamId = streamId;
        this.channelName = channelName;
        this.channelUrl = channelUrl;
        this.channelLogo = channelLogo;
        this.programTitle = programTitle;
        this.programDesc = programDesc;
        this.startMs = startMs;
        this.endMs = endMs;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.durationMs = durationMs;
        this.status = status;
        this.createdAt = createdAt;
    }

    public String getId() { return id != null ? id : ""; }
    public void setId(String id) { this.id = id; }

    public int getStreamId() { return streamId; }
    public void setStreamId(int streamId) { this.streamId = streamId; }

    /**
     * Returns the same value as getStreamId.
     */
    public int getChannelId() { return streamId; }

    public String getChannelName() { return channelName != null ? channelName : ""; }
    public void setChannelName(String channelName) { this.channelName = channelName; }

    public String getChannelUrl() { return channelUrl != null ? channelUrl : ""; }
    public void setChannelUrl(String channelUrl) { this.channelUrl = channelUrl; }

    public String getChannelLogo() { return channelLogo != null ? channelLogo : ""; }
    public void setChannelLogo(String channelLogo) { this.channelLogo = channelLogo; }

    public String getProgramTitle() { 
        // Fallback order: the trimmed title if non-blank, else channelName if non-empty
        // (untrimmed), else "Live Uitzending".
        return programTitle != null && !programTitle.trim().isEmpty() ? programTitle.trim() : (channelName != null && !channelName.isEmpty() ? channelName : "Live Uitzending"); 
    }
    public void setProgramTitle(String programTitle) { this.programTitle = programTitle; }

    public String getProgramDesc() { return programDesc != null ? programDesc : ""; }
    public void setProgramDesc(String programDesc) { this.programDesc = programDesc; }

    public long getStartMs() { return startMs; }
    public void setStartMs(long startMs) { this.startMs = startMs; }

    public long getEndMs() { return endMs; }
    public void setEndMs(long endMs) { this.endMs = endMs; }

    public String getFilePath() { return filePath != null ? filePath : ""; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }

    /**
     * A null status reads as STATUS_COMPLETED here. The is-methods below compare the raw field,
     * and null matches none of them.
     */
    public String getStatus() { return status != null ? status : STATUS_COMPLETED; }
    public void setStatus(String status) { this.status = status; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public boolean isRecording() {
        return STATUS_RECORDING.equalsIgnoreCase(status);
    }

    public boolean isScheduled() {
        return STATUS_SCHEDULED.equalsIgnoreCase(status);
    }

    public boolean isCompleted() {
        // A stopped recording counts as completed alongside a finished one.
        return STATUS_COMPLETED.equalsIgnoreCase(status) || STATUS_STOPPED.equalsIgnoreCase(status);
    }

    public String getFormattedSize() {
        // At least 1 GiB shows two decimals in GB, otherwise one decimal in MB. Example:
        // 1610612736 bytes gives "1.50 GB" and 5242880 gives "5.0 MB", with the decimal mark taken
        // from the default locale.
        if (fileSize <= 0) return "0 MB";
        if (fileSize >= 1024L * 1024L * 1024L) {
            return String.format(Locale.getDefault(), "%.2f GB", fileSize / (1024f * 1024f * 1024f));
        } else {
            return String.format(Locale.getDefault(), "%.1f MB", fileSize / (1024f * 1024f));
        }
    }

    public String getFormattedDuration() {
        long seconds = durationMs / 1000;
        // With no stored duration, the end minus start window is used, but only when both times
        // are set and end is after start.
        if (seconds <= 0 && startMs > 0 && endMs > startMs) {
            seconds = (endMs - startMs) / 1000;
        }
        if (seconds <= 0) return "00:00";
        // Example: 3725 seconds gives h 1, m 2, s 5 and "01:02:05"; 125 seconds has h 0 and gives
        // "02:05".
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }

    public String getFormattedDate() {
        // Prefers the scheduled start and falls back to createdAt; it returns "" when neither is
        // positive.
        long dateMs = startMs > 0 ? startMs : createdAt;
        if (dateMs <= 0) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault());
        return sdf.format(new Date(dateMs));
    }
}
