// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.app;

import org.jkiss.dbeaver.model.auth.SMSessionContext;

/**
 * The workspace: its folder and the session context of its user.
 */
public class DBPWorkspace {

    private final java.nio.file.Path folder;
    private final SMSessionContext authContext;

    public DBPWorkspace(java.nio.file.Path folder, SMSessionContext authContext) {
        this.folder = folder;
        this.authContext = authContext;
    }

    public java.nio.file.Path getFolder() {
        return folder;
    }

    public SMSessionContext getAuthContext() {
        return authContext;
    }
}
