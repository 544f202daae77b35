package eu.dorvato.app.data.provider;

import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.Series;

import java.util.List;

/**
 * Abstracte interface voor alle iptv/media providers (Xtream, Stalker, Jellyfin, M3U, etc.)
 */
public interface SourceProvider {

    /**
     * SourceManager compares this id to replace or remove a provider, so it must stay stable for
     * the provider's lifetime.
     */
    String getId();
    String getName();
    /**
     * The constant's name() is saved and read back with SourceType.valueOf, so renaming a constant
     * makes stored entries of that type fail to load.
     */
    SourceType getType();

    /** Test de verbinding / geldigheid van de dienst */
    void testConnection(SourceCallback<Boolean> callback);

    /** Haal live televisie categorieën op */
    void fetchLiveCategories(SourceCallback<List<Category>> callback);

    /** Haal live tv zenders op (gefilterd op categorie) */
    void fetchChannels(String categoryId, SourceCallback<List<Channel>> callback);

    /** Haal VOD bioscoop categorieën op */
    void fetchVodCategories(SourceCallback<List<Category>> callback);

    /** Haal films op (gefilterd op categorie) */
    void fetchMovies(String categoryId, SourceCallback<List<Movie>> callback);

    /** Haal serie-categorieën op */
    void fetchSeriesCategories(SourceCallback<List<Category>> callback);

    /** Haal series op (gefilterd op categorie) */
    void fetchSeries(String categoryId, SourceCallback<List<Series>> callback);

    /** Bouw de finale daadwerkelijke stream/play URL op */
    String buildPlaybackUrl(String streamId, String extension);

    /** Synchroniseer de afspeelvoortgang */
    void syncPlaybackProgress(String mediaId, long currentPositionMs, long totalDurationMs, boolean isCompleted);
}
