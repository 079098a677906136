/*
 * Returns the default locale for formatting or for display text. It uses the category-specific
 * default when the BuildInfo check passes, and the single default locale otherwise.
 */
package app.util2;

import java.util.Locale;

public final class LocaleUtils {

    @SuppressWarnings("deprecation")
    public static Locale getFormatLocale() {
        final Locale result;
        if (BuildInfo.isNougatOrLater()) {
            // The format and display categories can differ, so numbers may follow a different
            // locale than the interface text.
            result = Locale.getDefault(Locale.Category.FORMAT);
        } else {
            result = Locale.getDefault();
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static Locale getDisplayLocale() {
        final Locale result;
        if (BuildInfo.isNougatOrLater()) {
            result = Locale.getDefault(Locale.Category.DISPLAY);
        } else {
            result = Locale.getDefault();
        }
        return result;
    }
}
