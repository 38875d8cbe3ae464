package flipboard.model;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * The price of a product an item is about: an amount in a currency (ISO 4217 code).
 */
public class ItemPrice {
    public String amount;
    public String currencyCode;

    /** The price as a user of that locale writes it, e.g. "$12.50"; null without an amount. */
    public String format(Locale locale) {
        if (amount == null || amount.isEmpty()) {
            return null;
        }
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(locale);
            if (currencyCode != null) {
                format.setCurrency(Currency.getInstance(currencyCode));
            }
            return format.format(new BigDecimal(amount));
        } catch (IllegalArgumentException e) {
            // An unknown currency code or a malformed amount is shown as sent.
            return currencyCode != null ? amount + " " + currencyCode : amount;
        }
    }
}
