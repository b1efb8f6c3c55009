// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.model.app.DBPPlatform;

/**
 * Entry to the running host platform.
 */
public class DBWorkbench {

    private static final DBPPlatform PLATFORM = new DBPPlatform();

    public static DBPPlatform getPlatform() {
        return PLATFORM;
    }

    /**
     * The stand-in host runs on one machine, so only multi-user mode counts here.
     */
    public static boolean isMultiuserOrDistributed() {
        return PLATFORM.getApplication().isMultiuser();
    }
}
