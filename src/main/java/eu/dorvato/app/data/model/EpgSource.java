package eu.dorvato.app.data.model;

/**
 * One row of epg_sources (an XMLTV guide URL). Fixed after construction; lastUpdated is 0 until
 * the source has been synced once.
 */
public class EpgSource {
    private final int id;
    private final String name;
    private final String url;
    private final boolean isActive;
    private final long lastUpdated;

    public EpgSource(int id, String name, String url, boolean isActive, long lastUpdated) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.isActive = isActive;
        this.lastUpdated = lastUpdated;
    }

    /** The row id that deleteEpgSource and updateEpgSourceUpdated take. */
    public int getId() { return id; }
    public String getName() { return name; }
    public String getUrl() { return url; }
    public boolean isActive() { return isActive; }
    public long getLastUpdated() { return lastUpdated; }
}
