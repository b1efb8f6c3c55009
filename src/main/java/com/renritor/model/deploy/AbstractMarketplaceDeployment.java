package com.renritor.model.deploy;

import org.jkiss.dbeaver.DBException;

/**
 * A deployment sold through a marketplace: where it runs, and the check that it runs as a bought product.
 */
public abstract class AbstractMarketplaceDeployment {

    private final ApplicationDeploymentDescriptor descriptor;

    protected AbstractMarketplaceDeployment(ApplicationDeploymentDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * isValidMarketplaceProduct on this metadata is true only once an active product is set.
     */
    public abstract MarketplaceProductMetadata getMarketplaceMetadata();

    public abstract MarketplaceProductDescriptor getMarketplaceProduct();

    public abstract String getDeploymentType();

    public abstract String getDeploymentIdentifier();

    public abstract String getRegionIdentifier();

    public abstract String getHostIdentifier();

    public abstract String getAccountIdentifier();

    /**
     * May fail with DBException while gathering the details.
     */
    public abstract String getAppInfoDetails() throws DBException;

    /**
     * A template for link parameters, not a finished link.
     */
    public abstract String getTechSupportLinkParametersTemplate();

    /**
     * Starts reading what the deployment's environment tells about it.
     */
    public abstract void initializeProductIntegration();

    /**
     * Refuses a deployment that does not run as one of its marketplace products.
     */
    public abstract void validateProductIntegration() throws DBException;
}
