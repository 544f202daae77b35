package eu.dorvato.app.data.provider;

/**
 * Algemene callback interface für asynchrone Operationen der Quelle (z.B. Live-Sender abrufen).
 */
public interface SourceCallback<T> {
    /**
     * M3uSourceProvider calls exactly one of these per request, on the main thread.
     */
    void onSuccess(T result);
    void onError(Throwable throwable);
}
