package com.renritor.cloud.aws;

import com.renritor.cloud.model.CPCloud;

import java.util.Arrays;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.model.GetCallerIdentityResponse;

/**
 * The AWS cloud of one configuration; its zones are the configured default regions.
 */
public class AWSCloud implements CPCloud<AWSCloudZone, AWSCloudSession> {

    private final AWSCloudProvider provider;
    private final AWSCloudConfiguration configuration;

    public AWSCloud(AWSCloudProvider provider, AWSCloudConfiguration configuration) {
        this.provider = provider;
        this.configuration = configuration;
    }

    @Override
    public String getCloudId() {
        return configuration.getId();
    }

    @Override
    public AWSCloudConfiguration getCloudConfiguration() {
        return configuration;
    }

    @Override
    public AWSCloudProvider getCloudProvider() {
        return provider;
    }

    /**
     * Read on each call, so default regions set later are seen; none when none are configured.
     */
    public AWSCloudZone[] getCloudAssignedZones() {
        // With no default regions configured, the cloud has no zones. Each region id becomes a
        // zone through Region.of.
        String[] regions = configuration.getDefaultRegions();
        if (regions == null) {
            return new AWSCloudZone[0];
        }
        return Arrays.stream(regions).map(r -> AWSCloudZone.valueOf(Region.of(r))).toArray(AWSCloudZone[]::new);
    }

    /**
     * Asks STS, in the configuration's STS region, who the session's IAM credentials belong to.
     */
    public GetCallerIdentityResponse readGetCallerIdentity(DBRProgressMonitor monitor, AWSCloudSession session) throws DBException {
        // Falls back to BASE_DEFAULT_REGION_ID when no STS region is configured.
        Region stsRegion = configuration.getStsRegion();
        // Each call builds its own client, and try-with-resources closes it on return or failure.
        try (StsClient sts = StsClient.builder()
            .region(stsRegion)
            .credentialsProvider(session.getIamCredentials().getAuthCredentialsProvider(monitor, null, stsRegion.id()))
            .build()) {
            return sts.getCallerIdentity();
        } catch (SdkException e) {
            // The SDK error stays as the cause, so HostExample.describe prints both messages.
            throw new DBException("Error reading AWS caller identity: " + e.getMessage(), e);
        }
    }
}
