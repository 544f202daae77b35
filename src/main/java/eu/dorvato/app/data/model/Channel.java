/*
 * Models one channel and normalises what is shown about it. The name is cleaned of framing symbols
 * when the channel is built, and stripPrefix can also peel off bracketed tags and country or
 * quality prefixes. Programme title and description pass through EpgProgram's sanitizers when set,
 * so placeholder texts arrive as empty strings, and hasEpg decides whether real guide data is
 * present. getQualityTag first asks ChannelResolutionCache by channel id and only then guesses
 * from name and stream URL, while isPlayable rejects entries that look like separators rather than
 * streams.
 */
package eu.dorvato.app.data.model;

import eu.dorvato.app.data.cache.ChannelResolutionCache;

import java.util.Locale;
import java.util.regex.Pattern;

public class Channel {
    /**
     * Matches one run of punctuation, spaces and symbols at the start; the trailing pattern does
     * the same at the end, and cleanName applies each once.
     */
    private static final Pattern LEADING_FRAMING = Pattern.compile("^[#*_~=\\-\\s|:+.!/\\\\•★☆►▶■◆◇●○—–─═]+");
    private static final Pattern TRAILING_FRAMING = Pattern.compile("[#*_~=\\-\\s|:+.!/\\\\•★☆►▶■◆◇●○—–─═]+$");
    private static final Pattern LEADING_DECORATIVE = Pattern.compile("^[#*~|!_\\-\\s]+");
    /**
     * Matches a tag of one to six letters or digits, opened by '[', '(' or '|' and closed by ']',
     * ')' or '|', plus any separators after it, e.g. "[NL] " or "(4K) ", ignoring case.
     */
    private static final Pattern BRACKETED_PREFIX = Pattern.compile("^(?i)[\\[|(][A-Z0-9]{1,6}[]|)][\\s:\\-|_]*");
    /**
     * A known country or quality code needs at least one of ':', '-', '|', '/' or '_' after it,
     * e.g. "UK: " or "FHD | "; a code followed only by a space, as in "HD Sport", stays.
     */
    private static final Pattern COUNTRY_PREFIX = Pattern.compile("^(?i)(?:NL|BE|UK|US|DE|FR|ES|IT|TR|AR|PT|PL|EX-YU|RO|AL|GR|RU|VIP|16K|8K|4K|2K|FHD|UHD|HD|SD|HEVC|RAW|H265)[\\s]*[:\\-|/_]+[\\s]*");

    public static String cleanName(String name) {
        if (name == null) {
            return "";
        }
        String trimmed = name.trim();
        String unframedStart = LEADING_FRAMING.matcher(trimmed).replaceAll("");
        String cleaned = TRAILING_FRAMING.matcher(unframedStart).replaceAll("").trim();
        // When a name is made only of framing characters, e.g. "=====", stripping leaves nothing,
        // so the trimmed original is returned instead of an empty name.
        return cleaned.isEmpty() ? name.trim() : cleaned;
    }

    public static String stripPrefix(String name) {
        if (name == null) {
            return "";
        }
        String current = cleanName(name);
        // Each pass removes decorative characters, one bracketed tag and one country or quality
        // code, repeating until a pass changes nothing. Trace "[NL] UK: Sport": pass one gives
        // "UK: Sport" and then "Sport"; pass two changes nothing, so "Sport" is returned. The loop
        // ends because a changing pass only shortens the string.
        while (true) {
            String withoutDecorative = LEADING_DECORATIVE.matcher(current).replaceAll("");
            String withoutBracket = BRACKETED_PREFIX.matcher(withoutDecorative).replaceAll("");
            String withoutCountry = COUNTRY_PREFIX.matcher(withoutBracket).replaceAll("");
            if (withoutCountry.equals(current)) {
                String cleaned = cleanName(withoutCountry);
                // Prefix-only names fall back to the cleaned original: "[4K]" strips to "", so
                // "[4K]" is returned.
                return cleaned.isEmpty() ? cleanName(name) : cleaned;
            }
            current = withoutCountry;
        }
    }
    private int id;
    private int number;
    private String name;
    private String logoUrl;
    private String streamUrl;
    private String categoryId;
    private String epgChannelId;
    private String currentProgram;
    private String programTime;
    private String programDesc;
    private String remainingText;
    private int progress;
    private boolean isFavorite;
    private int orderIndex;
    private boolean isHidden;
    private boolean isLocked = false;
    private int tvArchive;
    private int tvArchiveDuration;

    private int epgTimeOffset = 0;
    /**
     * When non-blank, this replaces epgChannelId in getEffectiveEpgId; null is stored as "".
     */
    private String customEpgId = ""; // Custom identificatie voor overschrijven van standaard EPG mapping

    public Channel(int id, int number, String name, String logoUrl, String streamUrl, String categoryId, String epgChannelId, boolean isFavorite, int orderIndex, boolean isHidden, int tvArchive, int tvArchiveDuration, int epgTimeOffset, String customEpgId) {
        this.id = id;
        this.number = number;
        // The name is cleaned here, whereas setName only trims, so a name set later keeps its
        // framing symbols.
        this.name = cleanName(name);
        this.logoUrl = logoUrl;
        this.streamUrl = streamUrl;
        this.categoryId = categoryId;
        this.epgChannelId = epgChannelId != null ? epgChannelId : "";
        this.isFavorite = isFavorite;
        this.orderIndex = orderIndex;
        this.isHidden = isHidden;
        this.tvArchive = tvArchive;
        this.tvArchiveDuration = tvArchiveDuration;
        this.epgTimeOffset = epgTimeOffset;
        this.customEpgId = customEpgId != null ? customEpgId : "";
        // Programme fields start empty and are filled later through setters, two of which
        // sanitize.
        this.currentProgram = "";
        this.programTime = "";
        this.programDesc = "";
        this.remainingText = "";
        this.progress = 0;
    }

    public Channel(int id, int number, String name, String logoUrl, String streamUrl, String categoryId, String epgChannelId, boolean isFavorite, int orderIndex, boolean isHidden, int tvArchive, int tvArchiveDuration) {
        this(id, number, name, logoUrl, streamUrl, categoryId, epgChannelId, isFavorite, orderIndex, isHidden, tvArchive, tvArchiveDuration, 0, "");
    }

    public Channel(int id, int number, String name, String logoUrl, String streamUrl, String categoryId, String epgChannelId, boolean isFavorite, int orderIndex, boolean isHidden) {
        this(id, number, name, logoUrl, streamUrl, categoryId, epgChannelId, isFavorite, orderIndex, isHidden, 0, 0);
    }

    public Channel(int id, int number, String name, String logoUrl, String streamUrl, String categoryId, String epgChannelId, boolean isFavorite) {
        this(id, number, name, logoUrl, streamUrl, categoryId, epgChannelId, isFavorite, 0, false, 0, 0);
    }

    public Channel(int id, int number, String name, String logoUrl, String streamUrl, String categoryId, boolean isFavorite) {
        this(id, number, name, logoUrl, streamUrl, categoryId, "", isFavorite, 0, false, 0, 0);
    }

    /**
     * Placeholder titles such as "No EPG" are stored as "" through EpgProgram.sanitizeTitle.
     */
    public void setCurrentProgram(String currentProgram) { this.currentProgram = EpgProgram.sanitizeTitle(currentProgram); }
    public void setProgramDesc(String programDesc) { this.programDesc = EpgProgram.sanitizeDescription(programDesc); }

    public String getEffectiveEpgId() {
        // A non-blank custom id wins over the provider id; both come back trimmed, and a missing
        // value gives "".
        if (customEpgId != null && !customEpgId.trim().isEmpty()) {
            return customEpgId.trim();
        }
        return epgChannelId != null ? epgChannelId.trim() : "";
    }

    public boolean hasEpg() {
        // "Geen programma-informatie" is already blanked by sanitizeTitle, but "Live uitzending"
        // is not, so that check is what excludes it.
        return currentProgram != null && !currentProgram.trim().isEmpty()
                && !"Geen programma-informatie".equalsIgnoreCase(currentProgram.trim())
                && !"Live uitzending".equalsIgnoreCase(currentProgram.trim());
    }

    public String getQualityTag() {
        // 1. Gecachte resolutie heeft voorrang op de heuristieken
        String cached = ChannelResolutionCache.getResolution(id);
        if (cached != null && !cached.isEmpty()) return cached;

        // 2. Fallback op naam en stream-URL
        String n = name != null ? name.toUpperCase(Locale.ROOT) : "";
        String u = streamUrl != null ? streamUrl.toUpperCase(Locale.ROOT) : "";
        // Order matters: "FHD" and "UHD" contain "HD", so they are tested before the plain "HD"
        // check, and a name with both "720" and "HD" yields "720p". "Sport FHD" and "Sport HD"
        // both give "1080p".
        if (n.contains("4K")    || n.contains("UHD") || u.contains("4K")    || u.contains("UHD")) return "4K";
        if (n.contains("1080")  || n.contains("FHD") || u.contains("1080")  || u.contains("FHD")) return "1080p";
        if (n.contains("720")   || u.contains("720"))  return "720p";
        if (n.contains("HD")    || u.contains("HD"))   return "1080p";
        if (n.contains("SD")    || u.contains("SD"))   return "SD";
        // Audio markers are searched only in the name and only when no resolution marker matched;
        // no match gives "".
        if (n.contains("DOLBY") || n.contains("5.1") || n.contains("AC3")) return "DOLBY";
        return "";
    }

    public int getId() { return id; }
    public int getNumber() { return number; }
    public String getName() { return name; }
    public String getLogoUrl() { return logoUrl; }
    public String getLogo() { return logoUrl; }
    public String getStreamUrl() { return streamUrl; }
    public String getCategoryId() { return categoryId; }
    public String getEpgChannelId() { return epgChannelId; }
    public String getCurrentProgram() { return currentProgram != null ? currentProgram : ""; }
    
    public String getProgramTime() { return programTime; }
    public String getProgramDesc() { return programDesc != null ? programDesc : ""; }
    public String getRemainingText() { return remainingText != null ? remainingText : ""; }
    public void setRemainingText(String remainingText) { this.remainingText = remainingText != null ? remainingText : ""; }
    public int getProgress() { return progress; }
    public boolean isFavorite() { return isFavorite; }
    public int getOrderIndex() { return orderIndex; }
    public boolean isHidden() { return isHidden; }
    public boolean isLocked() { return isLocked; }
    public void setLocked(boolean locked) { this.isLocked = locked; }
    
    public int getTvArchive() { return tvArchive; }
    public int getTvArchiveDuration() { return tvArchiveDuration; }
    public boolean hasArchive() { return tvArchive > 0 || tvArchiveDuration > 0; }

    public int getEpgTimeOffset() { return epgTimeOffset; }
    public String getCustomEpgId() { return customEpgId != null ? customEpgId : ""; }

    public void setEpgTimeOffset(int epgTimeOffset) { this.epgTimeOffset = epgTimeOffset; }
    public void setCustomEpgId(String customEpgId) { this.customEpgId = customEpgId != null ? customEpgId : ""; }

    public boolean isPlayable() {
        // A blank URL, "#" or a bare scheme has nothing to open.
        if (streamUrl == null || streamUrl.trim().isEmpty()) { return false; }
        if (streamUrl.trim().equals("#")) { return false; }
        if (streamUrl.trim().equalsIgnoreCase("http://") || streamUrl.trim().equalsIgnoreCase("https://")) { return false; }
        
        String n = name != null ? name.trim() : "";
        // Names with doubled symbols, repeated dashes or equals signs, or starting with "<<<",
        // ">>>", "##" or "___" count as list separators, even when a URL is present.
        if (n.contains("✦✦") || n.contains("✧✧") || n.contains("★★") || n.contains("••") || 
            n.contains("---") || n.contains("===") || n.contains("──") || n.contains("══") ||
            n.startsWith("<<<") || n.startsWith(">>>") || n.contains("■■") || n.contains("▪▪") ||
            n.startsWith("##") || n.startsWith("___")) {
            return false;
        }
        
        return true;
    }

    public void setFavorite(boolean favorite) { this.isFavorite = favorite; }
    public void setHidden(boolean hidden) { this.isHidden = hidden; }
    public void setNumber(int number) { this.number = number; }
    public void setName(String name) { this.name = name != null ? name.trim() : ""; }
    public void setOrderIndex(int orderIndex) { this.orderIndex = orderIndex; }
    public void setProgramTime(String programTime) { this.programTime = programTime; }
    public void setProgress(int progress) { this.progress = progress; }

    public void setTvArchive(int tvArchive) { this.tvArchive = tvArchive; }
    public void setTvArchiveDuration(int tvArchiveDuration) { this.tvArchiveDuration = tvArchiveDuration; }
}
