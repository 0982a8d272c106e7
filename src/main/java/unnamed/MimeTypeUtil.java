/*
 * Normalizes MIME strings with Locale.ROOT, so lower-casing does not depend on the device
 * language: " Video/MP4 " becomes "video/mp4".
 */
package unnamed;

import java.util.Locale;

/**
 * MIME type helpers.
 */
public final class MimeTypeUtil {
    private MimeTypeUtil() {
    }

    /** Trimmed and lower-cased; null stays null. */
    public static String normalize(String mimeType) {
        return mimeType == null ? null : mimeType.trim().toLowerCase(Locale.ROOT);
    }
}
