package eu.dorvato.app.ui.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for parsing and formatting content ratings.
 */
public class RatingHelper {

    /**
     * Matches unsigned numbers only, so "-5" reads as 5.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)?)");

    /**
     * Formats a raw rating string to a standardized 1-decimal-place format (e.g. "8.5").
     * Handles scale conversions (e.g. "5/5" to 10.0, "80/100" to 8.0) and returns an empty string
     * for invalid, zero, missing, or out-of-range ratings.
     *
     * @param rating The raw rating string from metadata.
     * @return Formatted rating string (e.g. "7.6"), or "" if invalid or missing.
     */
    public static String formatRating(String rating) {
        if (rating == null) return "";
        String cleaned = rating.trim();
        if (cleaned.isEmpty() || "null".equalsIgnoreCase(cleaned) || "N/A".equalsIgnoreCase(cleaned) || "none".equalsIgnoreCase(cleaned)) {
            return "";
        }

        try {
            // Handle decimal commas, e.g. "7,8"
            String normalized = cleaned.replace(',', '.');

            // Check for slash formats e.g. "80/100", "9.2/10", "5/5"
            if (normalized.contains("/")) {
                String[] parts = normalized.split("/", 2);
                if (parts.length >= 2) {
                    Matcher m1 = NUMBER_PATTERN.matcher(parts[0]);
                    Matcher m2 = NUMBER_PATTERN.matcher(parts[1]);
                    if (m1.find()) {
                        float val = Float.parseFloat(m1.group(1));
                        // A missing number after the slash means out of 10, so "7.5/" gives "7.5".
                        float denominator = 10.0f;
                        if (m2.find()) {
                            denominator = Float.parseFloat(m2.group(1));
                        }

                        // Scale to a 1-10 scale
                        if (denominator == 5.0f) {
                            val = val * 2.0f; // Convert 5-scale to 10-scale
                        } else if (denominator == 100.0f) {
                            val = val / 10.0f; // Convert 100-scale to 10-scale
                        } else if (denominator > 0.0f) {
                            // Other denominators scale proportionally, e.g. "3/4" gives 7.5. A
                            // zero denominator leaves the numerator unscaled, so "7/0" gives
                            // "7.0".
                            val = (val / denominator) * 10.0f; // Normalize to 10-scale
                        }

                        // Anything above 10.0f is an invalid rating and must be unrated.
                        if (val <= 0.05f || val > 10.0f) {
                            return "";
                        }
                        // Locale.US keeps a dot separator so parseRating can read the result back.
                        return String.format(Locale.US, "%.1f", val);
                    }
                }
            }

            // Handle plain number scales like "76" or "8.5"
            Matcher matcher = NUMBER_PATTERN.matcher(normalized);
            // Also reached when no number precedes the slash, so "/8" is read as plain 8.
            if (matcher.find()) {
                float num = Float.parseFloat(matcher.group(1));
                if (num <= 0.05f) return "";

                // If it's on a 100 scale (e.g. 76 or 85), bring it back to 10 scale
                if (num > 10.0f && num <= 100.0f) {
                    num = num / 10.0f;
                } else if (num > 10.0f) {
                    return ""; // Invalid rating value > 100
                }
                return String.format(Locale.US, "%.1f", num);
            }
        } catch (Exception e) {
            // Ignore and return empty
        }
        return "";
    }

    /**
     * Parses a rating string and returns a float value (0.0f if none).
     */
    public static float parseRating(String rating) {
        String formatted = formatRating(rating);
        if (formatted.isEmpty()) {
            return 0.0f;
        }
        try {
            return Float.parseFloat(formatted);
        } catch (Exception e) {
            return 0.0f;
        }
    }
}
