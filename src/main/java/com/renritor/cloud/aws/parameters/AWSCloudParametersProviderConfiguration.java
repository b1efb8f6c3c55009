/*
 * Holds the AWS settings for the external parameters provider: a required region, and a cloud id
 * kept by the base class that is filled lazily. The constructor registers mapping rules that pair
 * "dbname" with "database" and "username" with "user".
 */
package com.renritor.cloud.aws.parameters;

import com.renritor.cloud.aws.AWSCloudUtils;
import com.renritor.cloud.model.AbstractDBPCloudParametersConfiguration;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.utils.CommonUtils;

public class AWSCloudParametersProviderConfiguration extends AbstractDBPCloudParametersConfiguration {

    private String region;

    public AWSCloudParametersProviderConfiguration(String configId) {
        super(AWSParametersProviderCloud.AWS_PARAMETERS_PROVIDER_ID, configId);
        mappingRule.addRule("dbname", "database");
        mappingRule.addRule("username", "user");
    }

    @Property(
        required = true
    )
    public String getRegion() {
        // Trimmed and null-safe, so callers get a string even when no region was ever set.
        return CommonUtils.trim(CommonUtils.notEmpty(region));
    }

    public void setRegion(String region) {
        this.region = CommonUtils.trim(region);
    }

    @Property(hidden = true)
    public boolean isGlobalConfiguration() {
        return true;
    }

    public void setGlobalConfiguration(boolean isGlobal) {

    }
    
    @Override
    @Property(
        required = true
    )
    public synchronized String getCloudId() {
        // Synchronized so concurrent first reads resolve and store the default only once.
        String cloudId = super.getCloudId();
        if (CommonUtils.isEmpty(cloudId)) {
            try {
                // Pick the only configured AWS cloud by default
                cloudId = AWSCloudUtils.getAllClouds().size() == 1 ? AWSCloudUtils.getAllClouds().getFirst().getCloudId() : null;
                // Storing the result means later calls skip the lookup once a default is found.
                super.setCloudId(cloudId);
            } catch (DBException e) {
                // A failed lookup clears the id, so it is still empty and the next call tries
                // again.
                super.setCloudId(null);
            }
        }
        
        return cloudId;
    }
}
