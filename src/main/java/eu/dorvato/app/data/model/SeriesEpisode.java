/*
 * Holds one episode of a series, linked by seriesId, with season and episode numbers, title,
 * stream URL, logo, container extension and order index. Fields are set once in the constructor
 * and only read afterwards. The only normalization is the container extension default.
 */
package eu.dorvato.app.data.model;

public class SeriesEpisode {
    /**
     * The episode id is a String while seriesId is an int.
     */
    private String id;
    private int seriesId;
    private int seasonNum;
    private int episodeNum;
    private String title;
    private String streamUrl;
    private String logo;
    private String containerExt;
    private int orderIndex;

    public SeriesEpisode(String id, int seriesId, int seasonNum, int episodeNum, String title, String streamUrl, String logo, String containerExt, int orderIndex) {
        this.id = id;
        this.seriesId = seriesId;
        this.seasonNum = seasonNum;
        this.episodeNum = episodeNum;
        this.title = title;
        this.streamUrl = streamUrl;
        this.logo = logo;
        // A null or empty extension becomes "mp4"; a whitespace-only one is kept.
        this.containerExt = (containerExt == null || containerExt.isEmpty()) ? "mp4" : containerExt;
        this.orderIndex = orderIndex;
    }

    public String getId() { return id; }
    public int getSeriesId() { return seriesId; }
    public int getSeasonNum() { return seasonNum; }
    public int getEpisodeNum() { return episodeNum; }
    public String getTitle() { return title; }
    public String getStreamUrl() { return streamUrl; }
    public String getLogo() { return logo; }
    public String getContainerExt() { return containerExt; }
    public int getOrderIndex() { return orderIndex; }
}
