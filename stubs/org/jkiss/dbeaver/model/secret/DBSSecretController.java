// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.secret;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;

/**
 * Keeps secrets: the current user's private ones, and shared ones of secret objects.
 */
public interface DBSSecretController {

    String getPrivateSecretValue(String secretId) throws DBException;

    /**
     * A null value deletes the secret.
     */
    void setPrivateSecretValue(String secretId, String secretValue) throws DBException;

    /**
     * Bit mask of the features the controller supports; none by default.
     */
    default long getSupportedFeatures() throws DBException {
        return 0;
    }

    default List<DBSSecretValue> discoverCurrentUserSecrets(DBSSecretObject secretObject) throws DBException {
        return List.of();
    }

    default void setSubjectSecretValue(String subjectId, DBSSecretObject secretObject, DBSSecretValue secretValue) throws DBException {
        throw new DBCFeatureNotSupportedException("Shared secrets are not supported");
    }

    default void flushChanges() throws DBException {
    }

    default void clearAllSecrets(String keyPrefix) throws DBException {
        throw new DBCFeatureNotSupportedException("Clearing secrets is not supported");
    }
}
