/*
 * Immutable subcategory holding id, title, a filter key and an item count.
 */
package eu.dorvato.app.data.model;

public class Subcategory {
    private final String id;
    private final String title;
    private final String filterKey; 
    private final int count;

    public Subcategory(String id, String title, String filterKey, int count) {
        this.id = id;
        this.title = title;
        this.filterKey = filterKey;
        this.count = count;
    }

    
    /**
     * Uses the id as the filter key and 0 as the count.
     */
    public Subcategory(String id, String title) {
        this(id, title, id, 0);
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getFilterKey() { return filterKey; }
    public int getCount() { return count; }
}
