/*
 * Marks a data source as coming from a cloud provider, keeping the provider descriptor with the
 * data source and external configurations it was made from.
 */
package com.renritor.cloud.aws;

import com.renritor.cloud.registry.CloudProviderDescriptor;

import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSourceOrigin;
import org.jkiss.dbeaver.model.DBPExternalConfiguration;

/**
 * Marks a data source as made from an AWS cloud's instance.
 */
public class AWSCloudDataSourceOrigin implements DBPDataSourceOrigin {

    private final CloudProviderDescriptor cloudProvider;
    private final Map<String, Object> dataSourceConfiguration;
    private final DBPExternalConfiguration externalConfiguration;

    public AWSCloudDataSourceOrigin(
        CloudProviderDescriptor cloudProvider,
        Map<String, Object> dataSourceConfiguration,
        DBPExternalConfiguration externalConfiguration
    ) {
        this.cloudProvider = cloudProvider;
        this.dataSourceConfiguration = dataSourceConfiguration;
        this.externalConfiguration = externalConfiguration;
    }

    /**
     * The origin type is the provider descriptor's id, so all origins of one provider share one
     * type.
     */
    @Override
    public String getType() {
        return cloudProvider.getId();
    }
}
