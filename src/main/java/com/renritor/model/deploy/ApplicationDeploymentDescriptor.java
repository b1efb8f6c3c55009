package com.renritor.model.deploy;

import java.util.List;

/**
 * How the application is deployed: the marketplace products it may run as.
 */
public class ApplicationDeploymentDescriptor {

    private final List<MarketplaceProductDescriptor> marketplaceProducts;

    public ApplicationDeploymentDescriptor(List<MarketplaceProductDescriptor> marketplaceProducts) {
        this.marketplaceProducts = marketplaceProducts;
    }

    public List<MarketplaceProductDescriptor> getMarketplaceProducts() {
        // A null list reads as empty, so callers can iterate without a null check.
        return marketplaceProducts == null ? List.of() : marketplaceProducts;
    }
}
