// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.secret.DBSSecretObject;

/**
 * A data source of a project: its connection settings and its extension values.
 */
public interface DBPDataSourceContainer extends DBSSecretObject {

    String getId();

    String getName();

    Object getExtension(String name);

    DBPProject getProject();

    DBPConnectionConfiguration getConnectionConfiguration();
}
