// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.connection;

public interface DBPDriver {

    String getProviderId();

    String getId();

    String getDefaultPort();
}
