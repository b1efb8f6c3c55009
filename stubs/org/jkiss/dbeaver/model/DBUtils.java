// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model;

public class DBUtils {

    /**
     * The object itself when it is of the asked type, otherwise null.
     */
    public static <T> T getAdapter(Class<T> type, Object object) {
        // Only a direct instance counts here; the host's DBUtils also asks an adaptable object.
        return type.isInstance(object) ? type.cast(object) : null;
    }
}
