/*
 * Wraps an SDK Region as a cloud zone whose id, name and string form are all the region id.
 * valueOf builds a new wrapper on each call, so zones must be compared with equals and hashCode,
 * not by identity.
 */
package com.renritor.cloud.aws;

import com.renritor.cloud.model.CPCloudZone;

import software.amazon.awssdk.regions.Region;

public class AWSCloudZone implements CPCloudZone {

    private final Region region;

    private AWSCloudZone(Region region) {
        this.region = region;
    }

    public static AWSCloudZone valueOf(Region region) {
        return new AWSCloudZone(region);
    }

    public Region getRegion() {
        return region;
    }

    @Override
    public String getZoneId() {
        return region.id();
    }

    @Override
    public String getName() {
        return region.id();
    }

    @Override
    public String toString() {
        return getZoneId();
    }

    @Override
    public boolean equals(Object obj) {
        // Two zones are equal only when they wrap the very same Region object. hashCode uses the
        // region's own hash, which keeps it consistent with this test.
        return obj instanceof AWSCloudZone &&
            ((AWSCloudZone)obj).region == region;
    }

    @Override
    public int hashCode() {
        return region.hashCode();
    }
}
