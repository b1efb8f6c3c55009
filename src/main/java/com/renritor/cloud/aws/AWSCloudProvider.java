/*
 * Supplies the AWS-specific parts of the generic cloud provider: it turns a configuration into an
 * AWSCloud, reports the provider id "aws", and wraps data source settings in an AWS data source
 * origin. The static accessor gets the provider instance from the registered "aws" descriptor
 * rather than from a field of its own.
 */
package com.renritor.cloud.aws;

import com.renritor.cloud.impl.AbstractCloudProvider;
import com.renritor.cloud.model.CPCloudConfiguration;

import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSourceOrigin;
import org.jkiss.dbeaver.model.DBPExternalConfiguration;

public class AWSCloudProvider extends AbstractCloudProvider<AWSCloud> {

    public static AWSCloudProvider getInstance() {
        return (AWSCloudProvider) AWSCloudUtils.getAwsCloudProvider().getInstance();
    }

    @Override
    public AWSCloud createCloudFromConfiguration(CPCloudConfiguration configuration) {
        // Any configuration that is not an AWSCloudConfiguration yields null rather than an
        // exception, so callers must check the result.
        if (configuration instanceof AWSCloudConfiguration awsCfg) {
            return new AWSCloud(this, awsCfg);
        }
        return null;
    }

    @Override
    public String getCloudProviderId() {
        return "aws";
    }

    @Override
    public DBPDataSourceOrigin createDataSourceOrigin(Map<String, Object> dsConfiguration, DBPExternalConfiguration externalConfiguration) {
        return new AWSCloudDataSourceOrigin(
            AWSCloudUtils.getAwsCloudProvider(),
            dsConfiguration,
            externalConfiguration
        );
    }
}
