package com.renritor.cloud.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.registry.PluginRegistry;

/**
 * The cloud providers that loaded plug-ins declare, as "cloud.ID.provider", "cloud.ID.configurationProvider"
 * and "cloud.ID.sessionProvider".
 */
public class CloudProviderRegistry {

    static final String DECLARATION_PREFIX = "cloud.";

    private static CloudProviderRegistry instance;

    private final Map<String, CloudProviderDescriptor> providers = new LinkedHashMap<>();

    private CloudProviderRegistry() {
        for (String key : PluginRegistry.getExtensions(DECLARATION_PREFIX).keySet()) {
            // Drops the last dot-separated segment, so a provider's three declarations collapse
            // into one id. computeIfAbsent keeps the first descriptor.
            String id = key.substring(0, key.lastIndexOf('.'));
            providers.computeIfAbsent(id, CloudProviderDescriptor::new);
        }
    }

    /**
     * Synchronized so that concurrent first calls build one registry. It is built only once, so
     * later declarations are not seen.
     */
    public static synchronized CloudProviderRegistry getInstance() {
        if (instance == null) {
            instance = new CloudProviderRegistry();
        }
        return instance;
    }

    /**
     * Provider ids are matched without regard to case; null when no plug-in declares the id.
     */
    public CloudProviderDescriptor getCloudProvider(String id) {
        // Scans in declaration order. A null id matches nothing and gives null.
        for (CloudProviderDescriptor provider : providers.values()) {
            if (provider.getId().equalsIgnoreCase(id)) {
                return provider;
            }
        }
        return null;
    }
}
