package com.renritor.model.deploy;

/**
 * A product as a marketplace sells it; its identifier is what the marketplace's product codes hold.
 */
public class MarketplaceProductDescriptor {

    /**
     * Nothing checks it here; it may be null.
     */
    private final String productIdentifier;

    public MarketplaceProductDescriptor(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }
}
