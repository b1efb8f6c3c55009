/*
 * Holds the AWS parameters provider's settings, a required region and a required cloud id, on top
 * of the shared cloud parameters configuration. The constructor registers two key mapping rules,
 * and the configuration always reports itself as global. When no cloud id is set, getCloudId picks
 * the AWS cloud automatically if exactly one exists and stores that choice.
 */
package com.renritor.cloud.aws.parameters;

import com.renritor.cloud.aws.AWSCloudUtils;
import com.renritor.cloud.model.DBPCloudParametersConfiguration;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.utils.CommonUtils;

public class AWSParametersProviderConfiguration extends DBPCloudParametersConfiguration {

    @Nullable
    private String region;

    public AWSParametersProviderConfiguration(
        @NotNull String configId
    ) {
        super(AWSParametersProvider.AWS_PARAMETERS_PROVIDER_ID, configId);
        // Registers rules pairing the key dbname with database and username with user.
        mappingRule.addRule("dbname", "database");
        mappingRule.addRule("username", "user");
    }

    @Property(required = true)
    @NotNull
    public String getRegion() {
        // A null region becomes an empty string before trimming, so this never returns null.
        return CommonUtils.trim(CommonUtils.notEmpty(this.region));
    }

    public void setRegion(@NotNull String region) {
        this.region = CommonUtils.trim(region);
    }

    @Property(hidden = true)
    public boolean isGlobalConfiguration() {
        // Always true; setGlobalConfiguration ignores its argument, so this cannot be changed.
        return true;
    }

    // Do nothing
    public void setGlobalConfiguration(boolean globalConfiguration) {

    }

    // Default to the only AWS cloud when exactly one is configured
    @Override
    @Property(required = true)
    public synchronized String getCloudId() {
        // With an empty id and exactly one AWS cloud, that cloud's id is stored and returned. With
        // two clouds, null is stored and returned. If listing clouds fails, null is stored but the
        // original empty value is returned.
        String cloudId = super.getCloudId();
        if (CommonUtils.isEmpty(cloudId)) {
            try {
                cloudId = AWSCloudUtils.getAllClouds().size() == 1 ? AWSCloudUtils.getAllClouds().getFirst().getCloudId() : null;
                super.setCloudId(cloudId);
            } catch (DBException e) {
                super.setCloudId(null);
            }
        }
        return cloudId;
    }

}
