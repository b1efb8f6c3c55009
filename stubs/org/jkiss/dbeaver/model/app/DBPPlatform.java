// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.app;

import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.secret.LocalSecretController;

/**
 * The host's settings: unit-test mode, the application, its workspace and its secret controller.
 */
public class DBPPlatform {

    private final DBPApplication application = new DBPApplication();
    private boolean unitTestMode;
    private DBPWorkspace workspace;
    private DBSSecretController secretController = new LocalSecretController();

    public boolean isUnitTestMode() {
        return unitTestMode;
    }

    public void setUnitTestMode(boolean unitTestMode) {
        this.unitTestMode = unitTestMode;
    }

    public DBPApplication getApplication() {
        return application;
    }

    public DBPWorkspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(DBPWorkspace workspace) {
        this.workspace = workspace;
    }

    public DBSSecretController getSecretController() {
        return secretController;
    }

    public void setSecretController(DBSSecretController secretController) {
        this.secretController = secretController;
    }
}
