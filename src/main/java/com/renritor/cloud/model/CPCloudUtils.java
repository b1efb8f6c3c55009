/*
 * Static lookups of clouds by provider. Each public method gets the provider's clouds from the
 * provider instance's available-cloud list and scans them in list order, so the first match wins.
 * The provider comes from the registry by id or is passed in as a descriptor. An unknown provider
 * gives an empty list, so every lookup then returns null.
 */
package com.renritor.cloud.model;

import com.renritor.cloud.registry.CloudProviderDescriptor;
import com.renritor.cloud.registry.CloudProviderRegistry;

import java.util.List;

import org.jkiss.dbeaver.DBException;

public class CPCloudUtils {

    /**
     * The configuration of the provider's first cloud whose configuration is of the given class, or null.
     */
    public static CPCloudConfiguration getCloudConfiguration(String providerId, Class<? extends CPCloudConfiguration> type) throws DBException {
        // When several clouds share a configuration class, the order of getAvailableClouds decides
        // which configuration is returned.
        for (CPCloud<?, ?> cloud : getClouds(CloudProviderRegistry.getInstance().getCloudProvider(providerId))) {
            if (type.isInstance(cloud.getCloudConfiguration())) {
                return cloud.getCloudConfiguration();
            }
        }
        return null;
    }

    /**
     * The provider's first cloud, or null.
     */
    public static CPCloud<?, ?> getCloud(String providerId) throws DBException {
        List<CPCloud<?, ?>> clouds = getClouds(CloudProviderRegistry.getInstance().getCloudProvider(providerId));
        return clouds.isEmpty() ? null : clouds.getFirst();
    }

    public static CPCloud<?, ? extends CPCloudSession<?>> findCloudInProvider(CloudProviderDescriptor provider, String cloudId) throws DBException {
        for (CPCloud<?, ?> cloud : getClouds(provider)) {
            // A cloud without an id never matches, and a null cloudId matches nothing, because
            // equals with null is false.
            if (cloud.getCloudId() != null && cloud.getCloudId().equals(cloudId)) {
                return cloud;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<CPCloud<?, ?>> getClouds(CloudProviderDescriptor provider) throws DBException {
        // The raw provider instance returns an untyped list, hence the unchecked suppression; a
        // null descriptor short-circuits to an immutable empty list.
        return provider == null ? List.of() : provider.getInstance().getAvailableClouds();
    }
}
