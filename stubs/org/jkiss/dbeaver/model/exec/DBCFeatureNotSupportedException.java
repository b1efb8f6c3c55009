// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;

public class DBCFeatureNotSupportedException extends DBException {

    public DBCFeatureNotSupportedException(String message) {
        super(message);
    }
}
