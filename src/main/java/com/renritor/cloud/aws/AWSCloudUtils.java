/*
 * Static helpers for the AWS provider. They find the registered "aws" provider and its clouds and
 * load the AWS cloud configuration. They also list SDK regions filtered and ordered for display,
 * map a region to a continent-level super-region, and check that a set of regions belongs to a
 * single AWS partition.
 */
package com.renritor.cloud.aws;

import com.renritor.cloud.model.CPCloudUtils;
import com.renritor.cloud.registry.CloudProviderDescriptor;
import com.renritor.cloud.registry.CloudProviderRegistry;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;

import software.amazon.awssdk.regions.PartitionMetadata;
import software.amazon.awssdk.regions.Region;

public class AWSCloudUtils {

    private static final String SR_NORTH_AMERICA = "North America";
    private static final String SR_SOUTH_AMERICA = "South America";
    private static final String SR_EUROPE = "Europe";
    private static final String SR_ASIA = "Asia";
    private static final String SR_AFRICA = "Africa";
    private static final String GOVCLOUD = "GovCloud";

    public static List<AWSCloud> getAllClouds() throws DBException {
        return getAwsCloudProvider().getInstance().getAvailableClouds();
    }

    public static CloudProviderDescriptor getAwsCloudProvider() {
        return CloudProviderRegistry.getInstance().getCloudProvider("aws");
    }

    /**
     * Global regions are always dropped. ISO regions are kept only when a configuration is given
     * and enables them. GovCloud regions are dropped only when a configuration is given and
     * disables them. So with a null configuration, ISO regions are excluded but GovCloud regions
     * are kept.
     */
    public static List<Region> getAllRegions(AWSCloudConfiguration awsConfig) {
        List<Region> allRegions = new ArrayList<>();
        for (Region region : Region.regions()) {
            if (region.isGlobalRegion()) {
                continue;
            }
            if (region.id().contains("-iso") && (awsConfig == null || !awsConfig.isIsoRegionsEnabled())) {
                continue;
            }
            if (region.id().contains("-gov") && awsConfig != null && !awsConfig.isGovRegionsEnabled()) {
                continue;
            }
            allRegions.add(region);
        }
        // Puts GovCloud regions last, then "us-" regions first, then the rest alphabetically by
        // id. The GovCloud tests run first so that "us-gov" ids are not treated as "us-". Example:
        // eu-west-1, us-gov-west-1, us-east-1 sort as us-east-1, eu-west-1, us-gov-west-1.
        allRegions.sort((o1, o2) -> {
            if (o1.id().contains("-gov") && !o2.id().contains("-gov")) {
                return 1;
            }
            if (o2.id().contains("-gov") && !o1.id().contains("-gov")) {
                return -1;
            }
            if (o1.id().startsWith("us-") && !o2.id().startsWith("us-")) {
                return -1;
            }
            if (o2.id().startsWith("us-") && !o1.id().startsWith("us-")) {
                return 1;
            }
            return o1.id().compareTo(o2.id());
        });
        return allRegions;
    }

    /**
     * The GovCloud test runs before the prefix switch, so us-gov-west-1 gives GovCloud rather than
     * North America. An id without a hyphen gives null, and an unlisted prefix is returned as it
     * is; for example, "il-central-1" gives "il".
     */
    public static String getSuperRegion(Region region) {
        int divPos = region.id().indexOf('-');
        if (region.id().contains("-gov")) {
            return GOVCLOUD;
        }
        String srId = divPos < 0 ? null : region.id().substring(0, divPos);
        if (srId == null) {
            return null;
        }
        return switch (srId) {
            case "us", "ca" -> SR_NORTH_AMERICA;
            case "sa" -> SR_SOUTH_AMERICA;
            case "eu" -> SR_EUROPE;
            case "ap", "cn", "me" -> SR_ASIA;
            case "af" -> SR_AFRICA;
            default -> srId;
        };
    }

    public static AWSCloudConfiguration getAwsCloudConfiguration() throws DBException {
        // Looks the configuration up under the name "AWS" and casts the result; a null result
        // passes through the cast unchanged.
        return (AWSCloudConfiguration) CPCloudUtils.getCloudConfiguration("AWS", AWSCloudConfiguration.class);
    }

    /**
     * Maps each region id to its partition metadata and removes duplicates. An empty region list
     * gives the not-found error, and regions from more than one partition, such as us-east-1
     * together with cn-north-1, give the multiple-partitions error.
     */
    public static void checkPartitions(List<String> regions) throws DBException {
        List<PartitionMetadata> partitionMetadata = regions.stream().map(r -> Region.of(r).metadata().partition()).distinct().toList();
        if (partitionMetadata.isEmpty()) {
            throw new DBException("Partition metadata is not found for regions " + regions);
        }
        if (partitionMetadata.size() > 1) {
            throw new DBException("Multiple partition metadata found for regions " + regions);
        }
    }
}
