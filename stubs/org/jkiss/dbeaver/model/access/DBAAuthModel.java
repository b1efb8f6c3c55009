// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.access;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;

/**
 * Turns a connection's auth settings into credentials.
 */
public interface DBAAuthModel<CREDENTIALS extends DBAAuthCredentials> {

    CREDENTIALS loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) throws DBException;
}
