/*
 * Holds the three plug-in extensions of one cloud provider. The constructor creates them eagerly
 * from keys built from the registry's prefix and the id, and the fields are final, so a descriptor
 * keeps the same extensions for its lifetime. The constructor is package-private, so the registry
 * is where descriptors are made.
 */
package com.renritor.cloud.registry;

import com.renritor.cloud.impl.AbstractCloudProvider;
import com.renritor.cloud.impl.AbstractCloudSessionProvider;

import org.jkiss.dbeaver.registry.PluginRegistry;

/**
 * A cloud provider that a plug-in declares, with its configuration and session providers, each made once.
 */
@SuppressWarnings("rawtypes")
public class CloudProviderDescriptor {

    private final String id;
    private final AbstractCloudProvider instance;
    private final BaseCloudConfigurationProvider configurationProvider;
    private final AbstractCloudSessionProvider sessionProvider;

    CloudProviderDescriptor(String id) {
        this.id = id;
        // For the id "aws" the keys are "cloud.aws.provider", "cloud.aws.configurationProvider"
        // and "cloud.aws.sessionProvider".
        String prefix = CloudProviderRegistry.DECLARATION_PREFIX + id + ".";
        this.instance = PluginRegistry.createExtension(prefix + "provider", AbstractCloudProvider.class);
        this.configurationProvider = PluginRegistry.createExtension(prefix + "configurationProvider", BaseCloudConfigurationProvider.class);
        this.sessionProvider = PluginRegistry.createExtension(prefix + "sessionProvider", AbstractCloudSessionProvider.class);
    }

    public String getId() {
        return id;
    }

    public AbstractCloudProvider getInstance() {
        return instance;
    }

    public BaseCloudConfigurationProvider getConfigurationProvider() {
        return configurationProvider;
    }

    public AbstractCloudSessionProvider getSessionProvider() {
        return sessionProvider;
    }
}
