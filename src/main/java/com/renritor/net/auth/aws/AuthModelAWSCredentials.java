/*
 * Credential holder for the AWS auth models. Fields are filled from connection auth properties or
 * from sign-in data, and getAuthCredentialsProvider turns them into an SDK provider by a fixed
 * precedence. Once set, the cached provider field short-circuits every later resolution, which is
 * why AWSIAMUtils.tryExecuteRecover clears it to force a rebuild. assumeAccountRole chooses
 * between these credentials and a provider the caller supplies.
 */
package com.renritor.net.auth.aws;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

/**
 * AWS credentials of a cloud or a connection: static keys, a named profile, the SDK's default chain, or
 * credentials that the user's session gives (sessionCredentials).
 */
public class AuthModelAWSCredentials implements DBAAuthCredentials {

    /**
     * The static key triple; the token is optional and, when present, switches the provider to
     * session credentials.
     */
    private String awsAccessKey;
    private String awsSecretKey;
    private String awsSessionToken;
    /**
     * Transient, so it is not stored with the other fields; callers set it, and the expiry retry
     * clears it.
     */
    private transient AwsCredentialsProvider awsCredentialsProvider;
    /**
     * The profile name and both flags have no setters in this class.
     */
    private String profileName;
    private String region;
    private boolean sessionCredentials;
    private boolean defaultAwsCredentials;

    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    public void setAwsAccessKey(String awsAccessKey) {
        this.awsAccessKey = awsAccessKey;
    }

    public String getAwsSecretKey() {
        return awsSecretKey;
    }

    public void setAwsSecretKey(String awsSecretKey) {
        this.awsSecretKey = awsSecretKey;
    }

    public String getAwsSessionToken() {
        return awsSessionToken;
    }

    public void setAwsSessionToken(String awsSessionToken) {
        this.awsSessionToken = awsSessionToken;
    }

    public AwsCredentialsProvider getAwsCredentialsProvider() {
        return awsCredentialsProvider;
    }

    public void setAwsCredentialsProvider(AwsCredentialsProvider awsCredentialsProvider) {
        this.awsCredentialsProvider = awsCredentialsProvider;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isSessionCredentials() {
        return sessionCredentials;
    }

    public boolean isDefaultAwsCredentials() {
        return defaultAwsCredentials;
    }

    /**
     * The stored region is used only in the error message, and no connection configuration is
     * passed.
     */
    public AwsCredentialsProvider getAuthCredentialsProvider(DBRProgressMonitor monitor) throws DBException {
        return getAuthCredentialsProvider(monitor, null, region);
    }

    /**
     * A provider set on these credentials wins; then static keys, then the profile, then the default chain.
     */
    public AwsCredentialsProvider getAuthCredentialsProvider(
        DBRProgressMonitor monitor,
        DBPConnectionConfiguration configuration,
        String regionId
    ) throws DBException {
        // Neither monitor nor configuration is read anywhere in this resolution.
        if (awsCredentialsProvider != null) {
            return awsCredentialsProvider;
        }
        // Both key parts are required, so an access key without a secret falls through to the
        // profile. Example: key "A" and secret "S" without a token give basic credentials, and
        // adding a token gives session credentials.
        if (!CommonUtils.isEmpty(awsAccessKey) && !CommonUtils.isEmpty(awsSecretKey)) {
            return StaticCredentialsProvider.create(CommonUtils.isEmpty(awsSessionToken) ?
                AwsBasicCredentials.create(awsAccessKey, awsSecretKey) :
                AwsSessionCredentials.create(awsAccessKey, awsSecretKey, awsSessionToken));
        }
        if (!CommonUtils.isEmpty(profileName)) {
            // The profile provider reads the named profile from the shared AWS config and
            // credentials files when credentials are requested.
            return ProfileCredentialsProvider.create(profileName);
        }
        if (defaultAwsCredentials) {
            // The default chain is used only when the flag is set; otherwise finding nothing ends
            // in the exception below.
            return DefaultCredentialsProvider.builder().build();
        }
        // Example message: "No AWS credentials for region eu-west-1"; with a null region the
        // suffix is dropped.
        throw new DBException("No AWS credentials" + (regionId == null ? "" : " for region " + regionId));
    }

    /**
     * The provider to act with for a connection: these credentials' own keys or profile when they have them,
     * otherwise the given provider.
     */
    public AwsCredentialsProvider assumeAccountRole(
        DBRProgressMonitor monitor,
        AwsCredentialsProvider provider,
        String regionId,
        String jwtToken
    ) throws DBException {
        // The test looks at the access key alone, while resolution needs both key and secret; an
        // access key with no secret, profile or default flag therefore makes resolution throw
        // instead of returning the given provider. sessionCredentials plays no part here.
        boolean ownCredentials = awsCredentialsProvider != null || !CommonUtils.isEmpty(awsAccessKey) ||
            !CommonUtils.isEmpty(profileName) || defaultAwsCredentials;
        // Without any source of its own, the caller's provider is returned as it is, even when it
        // is null.
        return ownCredentials ? getAuthCredentialsProvider(monitor, null, regionId) : provider;
    }
}
