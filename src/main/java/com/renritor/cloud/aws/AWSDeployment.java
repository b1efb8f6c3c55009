/*
 * Base class for deployments that run on AWS Marketplace EC2 instances. Product data comes from
 * the application descriptor through AWSMarketplaceMetadata, while instance, account and region
 * identifiers are read from the EC2 metadata kept by AWSInstanceMetadata.
 * initializeProductIntegration starts that metadata read, and validateProductIntegration matches
 * the instance's product codes against the descriptor's products. Every identifier getter returns
 * null when no instance metadata is available.
 */
package com.renritor.cloud.aws;

import com.renritor.model.deploy.AbstractMarketplaceDeployment;
import com.renritor.model.deploy.ApplicationDeploymentDescriptor;
import com.renritor.model.deploy.MarketplaceProductDescriptor;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

import software.amazon.awssdk.regions.internal.util.EC2MetadataUtils.InstanceInfo;

public abstract class AWSDeployment extends AbstractMarketplaceDeployment {

    private final AWSMarketplaceMetadata marketplaceMetadata;

    public AWSDeployment(ApplicationDeploymentDescriptor add) {
        super(add);
        this.marketplaceMetadata = new AWSMarketplaceMetadata(add.getMarketplaceProducts());
    }

    @Override
    public AWSMarketplaceMetadata getMarketplaceMetadata() {
        return marketplaceMetadata;
    }

    /**
     * Each call may wait up to the metadata read timeout for the EC2 read to finish. The getters
     * below call it separately instead of sharing one result.
     */
    @Nullable
    private static InstanceInfo getInstanceInfo() {
        return AWSInstanceMetadata.getInstanceInfo();
    }

    public boolean isAutoLicensed() {
        return marketplaceMetadata.isValidMarketplaceProduct();
    }

    public boolean isMarketplaceVerificationRequired() {
        return true;
    }

    @Override
    public MarketplaceProductDescriptor getMarketplaceProduct() {
        return marketplaceMetadata.getActiveProduct();
    }

    @Override
    public String getDeploymentType() {
        return "aws";
    }

    @Override
    public String getDeploymentIdentifier() {
        InstanceInfo info = getInstanceInfo();
        return info == null ? null : info.getInstanceId();
    }

    @Override
    public String getRegionIdentifier() {
        InstanceInfo info = getInstanceInfo();
        return info == null ? null : info.getRegion();
    }

    /**
     * Returns the same value as getDeploymentIdentifier: both use the EC2 instance id.
     */
    @Override
    public String getHostIdentifier() {
        InstanceInfo info = getInstanceInfo();
        return info == null ? null : info.getInstanceId();
    }

    @Override
    public String getAccountIdentifier() {
        InstanceInfo info = getInstanceInfo();
        return info == null ? null : info.getAccountId();
    }

    @Override
    public String getAppInfoDetails() throws DBException {
        InstanceInfo info = getInstanceInfo();
        // Reads the instance info a second time through getHostIdentifier and yields "EC2 "
        // followed by the instance id.
        return info == null ? null : "EC2 " + getHostIdentifier();
    }

    @Override
    public String getTechSupportLinkParametersTemplate() {
        InstanceInfo info = getInstanceInfo();
        if (info == null) {
            return null;
        }
        // The {userIdentityValue} placeholder stays in the string as it is. The account, instance
        // and region values are inserted as read, without any encoding.
        return "marketplace=aws" +
            "&agreementId={userIdentityValue}" +
            "&accountId=" + info.getAccountId() +
            "&instanceId=" + info.getInstanceId() +
            "&region=" + info.getRegion();
    }

    @Override
    public void initializeProductIntegration() {
        AWSInstanceMetadata.initializeService();
    }

    @Override
    public void validateProductIntegration() throws DBException {
        marketplaceMetadata.validateMarketplaceProduct();
    }
}
