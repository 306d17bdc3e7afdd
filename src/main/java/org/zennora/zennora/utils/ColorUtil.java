/*
 * Converts ampersand color markup into section-sign formatting codes in two regex passes,
 * six-digit hex colors first and then single-character codes; a null text gives back null.
 */
package org.zennora.zennora.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorUtil {
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE_PATTERN = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    // &#RRGGBB becomes §x§R§R§G§G§B§B, then &-codes become §-codes
    public static String format(String text) {
        if (text == null) return null;

        Matcher matcher = HEX_PATTERN.matcher(text);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            StringBuilder hex = new StringBuilder("§x");
            for (char c : matcher.group(1).toCharArray()) {
                hex.append('§').append(c);
            }
            matcher.appendReplacement(builder, hex.toString());
        }
        matcher.appendTail(builder);

        // Letter case is kept, and codes outside 0-9, a-f, k-o and r stay as typed:
        // "&#ff0000&lHi&z" becomes "§x§f§f§0§0§0§0§lHi&z".
        return CODE_PATTERN.matcher(builder.toString()).replaceAll("§$1");
    }
}
