// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.secret;

import java.util.List;

import org.jkiss.dbeaver.DBException;

/**
 * A secret controller whose secrets can be listed, read and deleted one by one.
 */
public interface DBSSecretBrowser {

    List<DBSSecret> listSecrets(String path) throws DBException;

    DBSSecret getSecret(String secretId) throws DBException;

    void deleteSecret(String secretId) throws DBException;
}
