/*
 * Builds a provider's clouds on first request: it finds its own configuration provider in the
 * registry by its id, turns each loaded configuration into a cloud, and caches the list for later
 * calls.
 */
package com.renritor.cloud.impl;

import com.renritor.cloud.model.CPCloud;
import com.renritor.cloud.model.CPCloudConfiguration;
import com.renritor.cloud.registry.CloudProviderRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceOrigin;
import org.jkiss.dbeaver.model.DBPExternalConfiguration;

/**
 * A cloud provider; its clouds are made once from the configurations its configuration provider reads.
 */
public abstract class AbstractCloudProvider<C extends CPCloud<?, ?>> {

    /**
     * Null until the first getAvailableClouds call, then the cached list, which nothing here
     * rebuilds.
     */
    private List<C> clouds;

    /**
     * Null when the configuration is not one of this provider's.
     */
    public abstract C createCloudFromConfiguration(CPCloudConfiguration configuration);

    public abstract String getCloudProviderId();

    public abstract DBPDataSourceOrigin createDataSourceOrigin(Map<String, Object> dsConfiguration, DBPExternalConfiguration externalConfiguration);

    /**
     * Synchronized so that concurrent first calls load the configurations once.
     */
    public synchronized List<C> getAvailableClouds() throws DBException {
        if (clouds == null) {
            List<C> result = new ArrayList<>();
            var configurationProvider = CloudProviderRegistry.getInstance().getCloudProvider(getCloudProviderId()).getConfigurationProvider();
            // Configurations for which createCloudFromConfiguration returns null are skipped.
            for (Object configuration : configurationProvider.loadConfigurations()) {
                C cloud = createCloudFromConfiguration((CPCloudConfiguration) configuration);
                if (cloud != null) {
                    result.add(cloud);
                }
            }
            clouds = result;
        }
        return clouds;
    }
}
