// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.app;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A project of the workspace, with its properties.
 */
public class DBPProject {

    private final DBPWorkspace workspace;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public DBPProject(DBPWorkspace workspace, Map<String, Object> properties) {
        this.workspace = workspace;
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    public DBPWorkspace getWorkspace() {
        return workspace;
    }

    public Object getProjectProperty(String name) {
        return properties.get(name);
    }
}
