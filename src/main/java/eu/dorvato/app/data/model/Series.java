/*
 * Holds one series entry: id, name, logo, category, rating and plot from the constructor, plus
 * order index and hidden flag. Year, genre and match percent and reason are set later. Year and
 * genre setters turn null into "", while name, logo, category, rating and plot are returned
 * exactly as stored, null included.
 */
package eu.dorvato.app.data.model;

public class Series {
    private int id;
    private String name;
    private String logoUrl;
    private String categoryId;
    private String rating;
    private String plot;
    
    /**
     * Starts as "" and setYear maps null to "", so getYear never returns null.
     */
    private String year = "";

    
    private int orderIndex;

    private boolean isHidden;

    
    private int matchPercent = 0;
    private String matchReason = "";
    private String genre = "";

    public Series(int id, String name, String logoUrl, String categoryId, String rating, String plot) {
        // Delegates with orderIndex 0 and not hidden.
        this(id, name, logoUrl, categoryId, rating, plot, 0, false);
    }

    public Series(int id, String name, String logoUrl, String categoryId, String rating, String plot, int orderIndex, boolean isHidden) {
        this.id = id;
        this.name = name;
        this.logoUrl = logoUrl;
        this.categoryId = categoryId;
        this.rating = rating;
        this.plot = plot;
        this.orderIndex = orderIndex;
        this.isHidden = isHidden;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getLogoUrl() { return logoUrl; }
    public String getCategoryId() { return categoryId; }
    public String getRating() { return rating; }
    /**
     * Plot has no null guard, unlike year and genre.
     */
    public String getPlot() { return plot; }
    public String getYear() { return year != null ? year : ""; }

    public int getOrderIndex() { return orderIndex; }

    public boolean isHidden() { return isHidden; }

    
    public int getMatchPercent() { return matchPercent; }
    public String getMatchReason() { return matchReason != null ? matchReason : ""; }
    public String getGenre() { return genre != null ? genre : ""; }

    public void setOrderIndex(int orderIndex) { this.orderIndex = orderIndex; }

    public void setHidden(boolean hidden) { this.isHidden = hidden; }

    public void setRating(String rating) { this.rating = rating; }
    public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }
    /**
     * Category is changeable here.
     */
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }

    
    public void setYear(String year) { this.year = year != null ? year : ""; }
    public void setMatchPercent(int matchPercent) { this.matchPercent = matchPercent; }
    /**
     * Stores null as given; getMatchReason maps it to "".
     */
    public void setMatchReason(String matchReason) { this.matchReason = matchReason; }
    public void setGenre(String genre) { this.genre = genre != null ? genre : ""; }
}
