// Replacement for the maker's library: comma list to a mutable list of strings.
package kd.scm.common.util;

import java.util.ArrayList;

public class StringConversionUtil {

    private StringConversionUtil() {
    }

    /** Splits a comma list into trimmed, non-empty items; null or "" gives an empty list. */
    public static ArrayList<String> conversion(String text) {
        ArrayList<String> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        for (String item : text.split(",")) {
            String s = item.trim();
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }
}
