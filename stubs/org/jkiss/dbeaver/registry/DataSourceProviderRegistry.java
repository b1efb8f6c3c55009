// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.api.CompositeObjectId;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPDriver;

/**
 * The drivers and auth models that the host has installed. The stand-in host installs no drivers; auth
 * models are installed by the host with registerAuthModel.
 */
public class DataSourceProviderRegistry {

    private static final DataSourceProviderRegistry INSTANCE = new DataSourceProviderRegistry();

    /**
     * Used for auth model ids that nothing has installed: a user name and password.
     */
    private static final DBAAuthModel<DBAAuthCredentials> NATIVE_AUTH_MODEL = (dataSource, configuration) -> new DBAAuthCredentials() {
    };

    private final Map<String, DBAAuthModel<? extends DBAAuthCredentials>> authModels = new ConcurrentHashMap<>();

    public static DataSourceProviderRegistry getInstance() {
        return INSTANCE;
    }

    public DBPDriver findDriver(CompositeObjectId driverId) throws DBException {
        throw new DBException("Driver " + driverId.primaryId() + ":" + driverId.secondaryId() + " is not installed");
    }

    public void registerAuthModel(String id, DBAAuthModel<? extends DBAAuthCredentials> authModel) {
        authModels.put(id, authModel);
    }

    public DBAAuthModel<? extends DBAAuthCredentials> getAuthModel(String id) {
        return id == null ? NATIVE_AUTH_MODEL : authModels.getOrDefault(id, NATIVE_AUTH_MODEL);
    }
}
