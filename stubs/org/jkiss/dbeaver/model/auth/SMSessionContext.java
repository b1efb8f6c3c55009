// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.auth;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * The sessions of one user, one per auth space.
 */
public interface SMSessionContext {

    /**
     * The session of the space; when there is none and open is set, a new one is opened.
     */
    SMSession getSpaceSession(DBRProgressMonitor monitor, SMAuthSpace space, boolean open) throws DBException;

    SMAuthSpace getPrimaryAuthSpace();

    void removeSession(SMSession session);
}
