/*
 * Parses a price string as a float and formats it in the session's currency, which is read from
 * the session manager on every call. Amounts strictly between 0 and 1 in USD become whole cents
 * with a cent sign. All other amounts use the default locale's currency format, limited to the
 * currency's default fraction digits.
 */
package app.util2;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;

import java.text.NumberFormat;
import java.util.Currency;

public class CurrencyFormatter {

    private static String formatCurrencyAmount(float price) {
        final String currencyCode = SessionManager.INSTANCE.getCurrencyCode(VoxoxApp.getInstance());

        // For example, 0.25 in USD yields "25¢". In other currencies the cents text is dropped and
        // the code falls through to the normal format.
        if (0 < price && price < 1)
        {
            final NumberFormat centsFormat = NumberFormat.getInstance();
            centsFormat.setMaximumFractionDigits(0);
            String text = centsFormat.format(price * 100);
            if ("USD".equalsIgnoreCase(currencyCode))
            {
                text += "\u00A2";
                return text;
            }
        }
        // Currency.getInstance throws when the session code is not a valid ISO 4217 code.
        final Currency currency = Currency.getInstance(currencyCode);

        final NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        return format.format(price);
    }

    public static String formatCurrencyText(String priceText) {
        // Float.valueOf throws NumberFormatException on non-numeric text.
        return formatCurrencyAmount(Float.valueOf(priceText));
    }
}
