// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.utils;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static <T> boolean contains(T[] array, T value) {
        return array != null && Arrays.asList(array).contains(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] add(Class<T> type, T[] array, T value) {
        T[] result = (T[]) Array.newInstance(type, array.length + 1);
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = value;
        return result;
    }
}
