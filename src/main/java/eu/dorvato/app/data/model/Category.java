/*
 * Holds one category's display and ordering state: a name, a channel count, a type that falls back
 * to "live", a sort position and hidden and locked flags. The shorter constructors all delegate to
 * the full one and fill missing values with zero, false or "live", so the null check on type runs
 * in every case. Visibility is not stored separately: isVisible and setVisible read and write the
 * same hidden flag.
 */
package eu.dorvato.app.data.model;

public class Category {
    private String id;
    private String name;

    private int channelCount;
    private String type;
    private int orderIndex;
    private boolean isHidden;
    private boolean isLocked;

    public Category(String id, String name, int channelCount, String type,
                    int orderIndex, boolean isHidden, boolean isLocked) {
        this.id = id;
        this.name = name;
        this.channelCount = channelCount;
        // A null type becomes "live", so getType cannot return null through any constructor here,
        // and no setter can change it later.
        this.type = type != null ? type : "live";
        this.orderIndex = orderIndex;
        this.isHidden = isHidden;
        this.isLocked = isLocked;
    }

    // ── Overloads ────────────────────────────────────────────────────────

    public Category(String id, String name, int channelCount, String type,
                    int orderIndex, boolean isHidden) {
        this(id, name, channelCount, type, orderIndex, isHidden, false);
    }

    public Category(String id, String name, int channelCount, String type) {
        this(id, name, channelCount, type, 0, false, false);
    }

    public Category(String id, String name, int channelCount) {
        this(id, name, channelCount, "live", 0, false, false);
    }

    /**
     * This overload takes a type but no count, so channelCount starts at 0 until setChannelCount
     * is called.
     */
    public Category(String id, String name, String type) {
        this(id, name, 0, type, 0, false, false);
    }

    // ── Getters ──────────────────────────────────────────────────────────

    public int     getChannelCount() { return channelCount; }
    public String  getId()           { return id; }
    public String  getName()         { return name; }
    public int     getOrderIndex()   { return orderIndex; }
    public String  getType()         { return type; }
    public boolean isHidden()        { return isHidden; }
    public boolean isLocked()        { return isLocked; }

    /** Alias van !isHidden. */
    public boolean isVisible()       { return !isHidden; }

    // ── Setters ──────────────────────────────────────────────────────────

    public void setChannelCount(int channelCount) { this.channelCount = channelCount; }
    public void setHidden(boolean hidden)         { this.isHidden     = hidden; }
    public void setLocked(boolean locked)         { this.isLocked     = locked; }
    public void setName(String name)              { this.name         = name; }
    public void setOrderIndex(int orderIndex)     { this.orderIndex   = orderIndex; }

    /**
     * Writes the inverse into isHidden, so setVisible(true) and setHidden(false) have the same
     * effect.
     */
    public void setVisible(boolean visible) { this.isHidden = !visible; }
}
