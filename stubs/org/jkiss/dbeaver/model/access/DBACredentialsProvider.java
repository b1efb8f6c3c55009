// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.access;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBACredentialsProvider {

    /**
     * Fills the connection's auth parameters; true when the auth model takes them from here.
     */
    boolean provideAuthParameters(DBRProgressMonitor monitor, DBPDataSourceContainer dataSourceContainer, DBPConnectionConfiguration configuration) throws DBException;
}
