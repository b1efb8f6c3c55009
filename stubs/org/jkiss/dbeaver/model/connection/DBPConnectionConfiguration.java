// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.connection;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.registry.DataSourceProviderRegistry;

/**
 * A data source's connection settings: host, port, database, user, auth model and property maps.
 */
public class DBPConnectionConfiguration {

    private String hostName;
    private String hostPort;
    private String serverName;
    private String databaseName;
    private String userName;
    private String authModelId;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final Map<String, String> providerProperties = new LinkedHashMap<>();
    private final Map<String, String> authProperties = new LinkedHashMap<>();
    private final transient Map<String, Object> runtimeAttributes = new LinkedHashMap<>();

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostPort() {
        return hostPort;
    }

    public void setHostPort(String hostPort) {
        this.hostPort = hostPort;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAuthModelId() {
        return authModelId;
    }

    public void setAuthModelId(String authModelId) {
        this.authModelId = authModelId;
    }

    /**
     * The auth model registered under this configuration's auth model id.
     */
    public DBAAuthModel<? extends DBAAuthCredentials> getAuthModel() {
        return DataSourceProviderRegistry.getInstance().getAuthModel(authModelId);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Map<String, String> getProviderProperties() {
        return providerProperties;
    }

    public void setProviderProperty(String name, String value) {
        providerProperties.put(name, value);
    }

    public Map<String, String> getAuthProperties() {
        return authProperties;
    }

    public String getAuthProperty(String name) {
        return authProperties.get(name);
    }

    public void setAuthProperty(String name, String value) {
        authProperties.put(name, value);
    }

    public Object getRuntimeAttribute(String name) {
        return runtimeAttributes.get(name);
    }

    public void setRuntimeAttribute(String name, Object value) {
        runtimeAttributes.put(name, value);
    }
}
