/*
 * Holds one AWS cloud's settings: STS region, ISO and government region switches,
 * auto-registration accounts, default regions, a Secrets Manager configuration and default
 * credentials. Readers use the getters; only the account and default region lists have setters.
 */
package com.renritor.cloud.aws;

import com.renritor.cloud.model.CPCloudConfiguration;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import software.amazon.awssdk.regions.Region;

/**
 * An AWS cloud's entry in the cloud configuration file; the fields are filled by name.
 */
public class AWSCloudConfiguration extends CPCloudConfiguration {

    /**
     * Kept as a string; getStsRegion turns null or empty into BASE_DEFAULT_REGION_ID, e.g. ""
     * gives Region.of("us-east-1").
     */
    private String stsRegion;
    private boolean isoRegionsEnabled;
    private boolean govRegionsEnabled;
    private String[] autoRegistrationAccounts;
    /**
     * May stay null; AWSCloud then assigns no zones.
     */
    private String[] defaultRegions;
    private AWSSecretManagerConfiguration secretManagerConfiguration;
    /**
     * Starts as a new object, so a configuration without credentials still returns non-null.
     */
    private AuthModelAWSCredentials defaultCredentials = new AuthModelAWSCredentials();

    /**
     * The region of STS calls; BASE_DEFAULT_REGION_ID when none is set.
     */
    public Region getStsRegion() {
        return Region.of(stsRegion == null || stsRegion.isEmpty() ? AWSCloudConstants.BASE_DEFAULT_REGION_ID : stsRegion);
    }

    public boolean isIsoRegionsEnabled() {
        return isoRegionsEnabled;
    }

    public boolean isGovRegionsEnabled() {
        return govRegionsEnabled;
    }

    public String[] getAutoRegistrationAccounts() {
        return autoRegistrationAccounts;
    }

    public void setAutoRegistrationAccounts(String[] autoRegistrationAccounts) {
        this.autoRegistrationAccounts = autoRegistrationAccounts;
    }

    public String[] getDefaultRegions() {
        return defaultRegions;
    }

    public void setDefaultRegions(String[] defaultRegions) {
        this.defaultRegions = defaultRegions;
    }

    public AWSSecretManagerConfiguration getSecretManagerConfiguration() {
        return secretManagerConfiguration;
    }

    public AuthModelAWSCredentials getDefaultCredentials() {
        return defaultCredentials;
    }
}
