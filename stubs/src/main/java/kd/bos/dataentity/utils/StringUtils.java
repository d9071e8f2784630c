// Stand-in for the form platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    /** True for null and for a value whose text is only whitespace. */
    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The part from start to end, both clamped to the string; null for null. */
    public static String substring(String str, int start, int end) {
        if (str == null) {
            return null;
        }
        end = Math.min(end, str.length());
        start = Math.max(0, start);
        return start >= end ? "" : str.substring(start, end);
    }

    public static String join(Object[] array, String separator) {
        if (array == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(array[i] == null ? "" : array[i]);
        }
        return sb.toString();
    }
}
