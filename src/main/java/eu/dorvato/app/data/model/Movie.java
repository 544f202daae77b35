/*
 * Holds one movie entry. The constructors set the catalog fields: id, name, logo and stream URLs,
 * category, extension, rating and year. Order index and hidden flag can be changed afterwards.
 * Plot, cast, director, genre and the match percent and reason are filled in later through
 * setters, and their text getters return "" instead of null.
 */
package eu.dorvato.app.data.model;

public class Movie {
    private int id;
    private String name;
    private String logoUrl;
    private String streamUrl;
    private String categoryId;
    private String extension;
    private String rating;
    private String year;
    
    /**
     * Order index and hidden flag are the only constructor fields with setters besides rating and
     * logo URL, so category, name and URLs stay fixed once built.
     */
    private int orderIndex;
    private boolean isHidden;

    
    /**
     * These detail fields start as "" and their setters (except setMatchReason) turn null into "",
     * so the null checks in the getters are a second guard for the same rule.
     */
    private String plot = "";
    private String cast = "";
    private String director = "";
    /**
     * Defaults to 0, and setMatchPercent stores any int without a range check.
     */
    private int matchPercent = 0;
    private String matchReason = "";
    private String genre = "";

    public Movie(int id, String name, String logoUrl, String streamUrl, String categoryId, String extension, String rating, String year) {
        // Delegates with orderIndex 0 and isHidden false, for entries that carry no ordering yet.
        this(id, name, logoUrl, streamUrl, categoryId, extension, rating, year, 0, false);
    }

    public Movie(int id, String name, String logoUrl, String streamUrl, String categoryId, String extension, String rating, String year, int orderIndex, boolean isHidden) {
        this.id = id;
        this.name = name;
        this.logoUrl = logoUrl;
        this.streamUrl = streamUrl;
        this.categoryId = categoryId;
        this.extension = extension;
        this.rating = rating;
        this.year = year;
        this.orderIndex = orderIndex;
        this.isHidden = isHidden;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getLogoUrl() { return logoUrl; }
    public String getStreamUrl() { return streamUrl; }
    public String getCategoryId() { return categoryId; }
    public String getExtension() { return extension; }
    public String getRating() { return rating; }
    public String getYear() { return year; }
    public int getOrderIndex() { return orderIndex; }
    public boolean isHidden() { return isHidden; }
    
    public String getPlot() { return plot != null ? plot : ""; }
    public String getCast() { return cast != null ? cast : ""; }
    public String getDirector() { return director != null ? director : ""; }
    public int getMatchPercent() { return matchPercent; }
    /**
     * setMatchReason stores null as given, so this getter is what maps it to "".
     */
    public String getMatchReason() { return matchReason != null ? matchReason : ""; }
    public String getGenre() { return genre != null ? genre : ""; }

    public void setHidden(boolean hidden) { this.isHidden = hidden; }
    public void setOrderIndex(int orderIndex) { this.orderIndex = orderIndex; }

    public void setPlot(String plot) { this.plot = plot != null ? plot : ""; }
    public void setCast(String cast) { this.cast = cast != null ? cast : ""; }
    public void setDirector(String director) { this.director = director != null ? director : ""; }
    public void setMatchPercent(int matchPercent) { this.matchPercent = matchPercent; }
    public void setMatchReason(String matchReason) { this.matchReason = matchReason; }
    public void setGenre(String genre) { this.genre = genre != null ? genre : ""; }
    /**
     * Rating and logo URL are stored as given, null included, and their getters return them
     * unchanged.
     */
    public void setRating(String rating) { this.rating = rating; }
    public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }
}
