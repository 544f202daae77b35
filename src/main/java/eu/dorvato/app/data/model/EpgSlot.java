/*
 * Immutable guide slot with millisecond bounds; title and description are sanitized by
 * EpgProgram's rules on construction and again on read, and source falls back to "xtream".
 */
package eu.dorvato.app.data.model;

public class EpgSlot {
    private final String id;
    private final String title;
    private final String description;
    private final long startMs;
    private final long endMs;
    private final String source;

    public EpgSlot(String id, String title, String description,
                   long startMs, long endMs, String source) {
        this.id          = id;
        this.title       = EpgProgram.sanitizeTitle(title);
        this.description = EpgProgram.sanitizeDescription(description);
        this.startMs     = startMs;
        this.endMs       = endMs;
        this.source      = source != null ? source : "xtream";
    }

    public EpgSlot(String id, String title, String description, long startMs, long endMs) {
        this(id, title, description, startMs, endMs, "xtream");
    }

    public String getTitle() { return EpgProgram.sanitizeTitle(title); }
    public String getDescription() { return EpgProgram.sanitizeDescription(description); }
    public long getStartMs() { return startMs; }
    public long getEndMs() { return endMs; }
    public String getId() { return id; }
    /**
     * A plain difference with no check: a slot whose endMs is before startMs gives a negative
     * duration, and two zero timestamps give 0.
     */
    public long getDurationMs() { return endMs - startMs; }
    public String getSource() { return source != null ? source : "xtream"; }
}
