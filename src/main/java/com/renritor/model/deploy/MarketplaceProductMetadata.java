package com.renritor.model.deploy;

import java.util.List;

/**
 * The products a deployment may run as, and the one that the marketplace's product codes made active.
 */
public class MarketplaceProductMetadata {

    protected final List<MarketplaceProductDescriptor> products;
    protected String productCodes;
    /**
     * Null until a subclass sets it; while it is null, isValidMarketplaceProduct is false.
     */
    protected MarketplaceProductDescriptor activeMarketplaceProduct;

    public MarketplaceProductMetadata(List<MarketplaceProductDescriptor> products) {
        this.products = products;
    }

    public boolean isValidMarketplaceProduct() {
        return activeMarketplaceProduct != null;
    }

    public MarketplaceProductDescriptor getActiveProduct() {
        return activeMarketplaceProduct;
    }
}
