// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.DBException;

public class DBSecurityException extends DBException {

    public DBSecurityException(String message) {
        super(message);
    }
}
