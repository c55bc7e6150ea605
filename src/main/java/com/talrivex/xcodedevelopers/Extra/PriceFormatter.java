/*
 * Converts rial amounts to toman and formats them for display, preferring a non-blank raw price
 * string when one is given.
 */
package com.talrivex.xcodedevelopers.Extra;

import java.text.NumberFormat;
import java.util.Locale;

public final class PriceFormatter {
    private PriceFormatter() {}

    public static long tomanFromIrr(long irr) {
        // 10 rial = 1 toman
        if (irr <= 0) return 0;
        // Integer division truncates, so 15 rial gives 1 toman and 9 gives 0.
        return irr / 10L;
    }

    public static String formatTomanFromIrr(long irr) {
        long toman = tomanFromIrr(irr);
        // Below 10 rial this yields an empty string.
        if (toman <= 0) return "";
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
        nf.setGroupingUsed(true);
        return nf.format(toman);
    }

    public static String resolveDisplayPrice(String rawPrice, long priceIrr) {
        if (rawPrice != null && !rawPrice.trim().isEmpty()) {
            return rawPrice;
        }
        return formatTomanFromIrr(priceIrr);
    }
}
