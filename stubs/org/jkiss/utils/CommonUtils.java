// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class CommonUtils {

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    /**
     * Null gives an empty string.
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Null gives the default value.
     */
    public static String toString(Object value, String def) {
        return value == null ? def : value.toString();
    }

    public static boolean equalObjects(Object o1, Object o2) {
        return Objects.equals(o1, o2);
    }

    public static <T> T notNull(T value, T def) {
        return value != null ? value : def;
    }

    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String nullIfEmpty(String value) {
        return isEmpty(value) ? null : value;
    }

    /**
     * A number, or the number a string holds; anything else gives 0.
     */
    public static int toInt(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.parseInt(toString(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
