package common.util;

import java.text.DecimalFormat;

/**
 * Formats figures for logs and mails.
 */
public class StringUtil {

    /**
     * Groups thousands and keeps at most two decimals: 1234567 gives "1,234,567", 15.256 gives
     * "15.26".
     */
    public static String getStandardFormat(double value) {
        return new DecimalFormat("#,##0.##").format(value);
    }
}
