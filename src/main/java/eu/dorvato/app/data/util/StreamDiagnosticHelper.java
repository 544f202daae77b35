package eu.dorvato.app.data.util;

import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Vertaalt een PlaybackException van de speler naar een foutsoort plus een Nederlandse titel en
 * uitleg voor het "geen signaal"-scherm. De speler beslist op de soort of hij opnieuw probeert.
 */
public class StreamDiagnosticHelper {

    private static final String TAG = "DorvaTo_StreamDiag";

    public enum ErrorCategory {
        /** Container/manifest niet te lezen; de speler probeert eenmaal met automatische detectie. */
        FORMAAT,
        /** Decoder kan beeld of geluid niet aan. */
        CODEC,
        /** HTTP 401/403: geen toegang (abonnement, te veel verbindingen). Niet opnieuw proberen. */
        HTTP_AUTH,
        /** HTTP 404/410: stream bestaat niet (meer). Niet opnieuw proberen. */
        HTTP_404,
        /** Andere foutieve HTTP-status van de server. */
        HTTP_SERVER,
        /** Geen verbinding, onbekende host of verbroken verbinding. */
        NETWERK,
        /** Server reageert niet op tijd. */
        TIMEOUT,
        /** Live stream liep achter op het live-venster. */
        LIVE_VENSTER,
        ONBEKEND
    }

    public static class DiagnosticResult {
        public final ErrorCategory category;
        /** Korte kop in hoofdletters, zoals de andere titels van het geen-signaal-scherm. */
        public final String title;
        public final String userMessage;

        public DiagnosticResult(ErrorCategory category, String title, String userMessage) {
            this.category = category;
            this.title = title;
            this.userMessage = userMessage;
        }
    }

    /**
     * Bepaalt de foutsoort uit error.errorCode en, bij een foute HTTP-status, de responseCode uit
     * de oorzaak. streamUrl wordt alleen gebruikt om het formaat te benoemen (niet gelogd: de URL
     * bevat inloggegevens).
     */
    public static DiagnosticResult analyze(PlaybackException error, String streamUrl, String channelName) {
        String name = channelName != null && !channelName.trim().isEmpty() ? "'" + channelName.trim() + "'" : "deze stream";
        // Voor zinnen die met de naam beginnen
        String subject = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        if (error == null) {
            return new DiagnosticResult(ErrorCategory.ONBEKEND, "GEEN SIGNAAL", subject + " kan niet worden afgespeeld.");
        }
        int code = error.errorCode;
        int httpStatus = 0;
        boolean unknownHost = false;
        boolean socketTimeout = false;
        for (Throwable t = error.getCause(); t != null; t = t.getCause()) {
            if (t instanceof HttpDataSource.InvalidResponseCodeException) {
                httpStatus = ((HttpDataSource.InvalidResponseCodeException) t).responseCode;
            } else if (t instanceof UnknownHostException) {
                unknownHost = true;
            } else if (t instanceof SocketTimeoutException) {
                socketTimeout = true;
            }
        }

        DiagnosticResult result;
        if (code >= PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                && code <= PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED) {
            result = new DiagnosticResult(ErrorCategory.FORMAAT, "ONBEKEND STREAMFORMAAT",
                    subject + " levert " + containerOf(streamUrl) + " die niet gelezen kan worden. "
                            + "Kies eventueel een ander streamformaat (TS of HLS) in de instellingen.");
        } else if (code >= 4000 && code < 6000) {
            // 4xxx decoder/decoding, 5xxx audio-uitvoer
            result = new DiagnosticResult(ErrorCategory.CODEC, "NIET ONDERSTEUND",
                    "Dit apparaat kan het beeld of geluid van " + name + " niet decoderen.");
        } else if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                || code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
            if (httpStatus == 401 || httpStatus == 403) {
                result = new DiagnosticResult(ErrorCategory.HTTP_AUTH, "TOEGANG GEWEIGERD",
                        "De server weigert " + name + " (HTTP " + httpStatus + "). Controleer je abonnement "
                                + "of het aantal gelijktijdige verbindingen.");
            } else if (httpStatus == 404 || httpStatus == 410 || code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
                result = new DiagnosticResult(ErrorCategory.HTTP_404, "STREAM NIET GEVONDEN",
                        subject + " bestaat niet (meer) op de server" + (httpStatus > 0 ? " (HTTP " + httpStatus + ")" : "")
                                + ". Vernieuw de playlist.");
            } else {
                result = new DiagnosticResult(ErrorCategory.HTTP_SERVER, "SERVERFOUT",
                        "De server gaf een fout" + (httpStatus > 0 ? " (HTTP " + httpStatus + ")" : "")
                                + " voor " + name + ".");
            }
        } else if (code == PlaybackException.ERROR_CODE_TIMEOUT
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT || socketTimeout) {
            result = new DiagnosticResult(ErrorCategory.TIMEOUT, "TIME-OUT",
                    "De server van " + name + " reageert niet op tijd.");
        } else if (code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            result = new DiagnosticResult(ErrorCategory.LIVE_VENSTER, "ACHTER OP LIVE",
                    subject + " liep te ver achter op de live-uitzending.");
        } else if (code >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED && code < 3000) {
            result = new DiagnosticResult(ErrorCategory.NETWERK, "GEEN VERBINDING",
                    (unknownHost ? "De server van " + name + " is niet gevonden."
                            : "Geen verbinding met de server van " + name + ".")
                            + " Controleer je internetverbinding.");
        } else {
            result = new DiagnosticResult(ErrorCategory.ONBEKEND, "GEEN SIGNAAL",
                    subject + " kan niet worden afgespeeld (" + error.getErrorCodeName() + ").");
        }
        Log.w(TAG, result.category + " " + error.getErrorCodeName() + (httpStatus > 0 ? " http=" + httpStatus : ""));
        return result;
    }

    /** Formaat zoals het uit de URL blijkt, voor de uitleg. */
    private static String containerOf(String streamUrl) {
        String u = streamUrl != null ? streamUrl.toLowerCase(Locale.ROOT) : "";
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        if (u.endsWith(".m3u8")) return "een HLS-stream";
        if (u.endsWith(".ts")) return "een MPEG-TS-stream";
        if (u.endsWith(".mpd")) return "een DASH-stream";
        return "een stream";
    }
}
