// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model;

/**
 * Where a data source's configuration comes from.
 */
public interface DBPDataSourceOrigin {

    String getType();
}
