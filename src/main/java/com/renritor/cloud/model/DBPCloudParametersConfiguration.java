package com.renritor.cloud.model;

/**
 * The other version's name of the parameters configuration base; the implementation is
 * AbstractDBPCloudParametersConfiguration's.
 */
public class DBPCloudParametersConfiguration extends AbstractDBPCloudParametersConfiguration {

    /**
     * Concrete, so it can be made directly; it adds no fields of its own.
     */
    public DBPCloudParametersConfiguration(String providerId, String configId) {
        super(providerId, configId);
    }
}
