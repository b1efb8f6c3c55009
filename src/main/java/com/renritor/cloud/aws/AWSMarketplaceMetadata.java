/*
 * Checks that this EC2 instance was launched from an AWS Marketplace product the application
 * lists. validateMarketplaceProduct reads the instance's product codes, stores them joined with
 * commas, and chooses the matching product descriptor as the active one. It throws DBException
 * when the instance metadata, the codes or a matching product is missing.
 */
package com.renritor.cloud.aws;

import com.renritor.model.deploy.MarketplaceProductDescriptor;
import com.renritor.model.deploy.MarketplaceProductMetadata;

import java.util.List;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.utils.ArrayUtils;

import software.amazon.awssdk.regions.internal.util.EC2MetadataUtils.InstanceInfo;

public class AWSMarketplaceMetadata extends MarketplaceProductMetadata {

    private static final Log log = Log.getLog(AWSMarketplaceMetadata.class);

    public AWSMarketplaceMetadata(List<MarketplaceProductDescriptor> products) {
        super(products);
    }

    public void validateMarketplaceProduct() throws DBException {
        InstanceInfo instanceInfo = AWSInstanceMetadata.getInstanceInfo();
        if (instanceInfo == null) {
            throw new DBException("EC2 instance metadata not available. This product can be started only from AWS Marketplace EC2.");
        }

        String[] marketplaceProductCodes = instanceInfo.getMarketplaceProductCodes();
        if (ArrayUtils.isEmpty(marketplaceProductCodes)) {
            throw new DBException("Cannot find AWS Marketplace product code.");
        }
        this.productCodes = String.join(",", marketplaceProductCodes);

        log.debug("Marketplace product " + this.productCodes);

        for (MarketplaceProductDescriptor mpd : products) {
            // An identifier matches when it occurs anywhere in the joined code string. A later
            // match replaces an earlier one, so the last matching descriptor in list order becomes
            // active. For example, codes "abc,xyz" match a descriptor identified as "xyz".
            if (this.productCodes.contains(mpd.getProductIdentifier())) {
                this.activeMarketplaceProduct = mpd;
            }
        }

        // The error message shows the joined instance codes next to all descriptor identifiers,
        // joined with commas.
        if (this.activeMarketplaceProduct == null) {
            throw new DBException("AWS Marketplace product code '" + this.productCodes +
                "' doesn't match required product code '" + products.stream().map(MarketplaceProductDescriptor::getProductIdentifier).collect(Collectors.joining(",")) + "'");
        }
    }

}
