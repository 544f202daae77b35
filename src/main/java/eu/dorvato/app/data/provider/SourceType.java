package eu.dorvato.app.data.provider;

/**
 * Soort bron achter een SourceProvider. SourceManager slaat name() op en leest het terug met
 * valueOf, dus de namen van de constanten niet wijzigen.
 */
public enum SourceType {
    M3U,
    XTREAM,
    STALKER,
    JELLYFIN
}
