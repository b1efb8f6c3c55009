/*
 * Starts the metadata read on the first initializeService call, then seeds the AWS cloud
 * configuration from it. The instance's account is added to the auto-registration accounts, and
 * the instance's region becomes the default region if none is set. Readers block on static
 * futures, so a read attempted before initializeService waits the full timeout and then gets null.
 * A read that fails or is skipped still completes the futures with null, so waits after
 * initialization return promptly.
 */
package com.renritor.cloud.aws;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.ArrayUtils;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.regions.internal.util.EC2MetadataUtils;
import software.amazon.awssdk.regions.internal.util.EC2MetadataUtils.InstanceInfo;

// Deployment metadata support.
// Resolves EC2 instance info, AMI id and instance IAM role once
// and publishes them through futures which readers wait on with a timeout.
public class AWSInstanceMetadata {

    private static final Log log = Log.getLog(AWSInstanceMetadata.class);

    /**
     * Completed only in readEC2MetaInfo's finally block. A CompletableFuture keeps its first
     * completion, so that value is final.
     */
    private static final CompletableFuture<InstanceInfo> instanceInfo = new CompletableFuture<>();
    private static final CompletableFuture<String> amiId = new CompletableFuture<>();
    private static final CompletableFuture<String> instanceRole = new CompletableFuture<>();

    /**
     * Longest time, in seconds, that each getter waits; if a future is never completed, the getter
     * blocks 60 seconds and then returns null.
     */
    public static final int METADATA_READ_TIMEOUT = 60; // Seconds
    private static final boolean USE_TEST_MD = false;

    /**
     * Set before the read, so every later call returns at once, even when the read or the settings
     * step fails.
     */
    private static volatile boolean initialized = false;

    public static void initializeService() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Must run before initDefaultAwsSettings, which waits on instanceInfo; in the other order
        // it would block for the timeout and then find no instance data.
        readEC2MetaInfo();

        // Init default AWS settings
        try {
            initDefaultAwsSettings();
        } catch (DBException e) {
            log.error("Error initializing default AWS deployment settings", e);
        }
    }

    @Nullable
    public static InstanceInfo getInstanceInfo() {
        InstanceInfo ii;
        try {
            // Any failure, whether a timeout, an interruption or an execution error, is logged at
            // debug level and turned into null.
            ii = instanceInfo.get(METADATA_READ_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.debug(e);
            ii = null;
        }
        return ii;
    }

    @Nullable
    public static String getAmiId() {
        try {
            return amiId.get(METADATA_READ_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.debug(e);
            return null;
        }
    }

    @Nullable
    public static String getInstanceRole() {
        try {
            return instanceRole.get(METADATA_READ_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.debug(e);
            return null;
        }
    }

    private static void initDefaultAwsSettings() throws DBException {
        AWSCloudConfiguration awsConfig = AWSCloudUtils.getAwsCloudConfiguration();

        // A null configuration leaves all settings untouched.
        if (awsConfig != null) {
            String defaultRegion = null;
            InstanceInfo info = getInstanceInfo();
            if (info != null) {
                String curAccountId = info.getAccountId();
                if (!CommonUtils.isEmpty(curAccountId)) {
                    String[] allowedAccounts = awsConfig.getAutoRegistrationAccounts();
                    // Example: with allowed accounts [A] and current account B, the list becomes
                    // [A, B]. With no list it becomes [B], and if B is already present the same
                    // array is set back.
                    if (allowedAccounts == null) {
                        allowedAccounts = new String[]{curAccountId};
                    } else {
                        if (!ArrayUtils.contains(allowedAccounts, curAccountId)) {
                            allowedAccounts = ArrayUtils.add(String.class, allowedAccounts, curAccountId);
                        }
                    }
                    awsConfig.setAutoRegistrationAccounts(allowedAccounts);
                }

                defaultRegion = info.getRegion();
            }

            // Falls back to the base default region constant when there is no instance info or the
            // info reports no region.
            if (CommonUtils.isEmpty(defaultRegion)) {
                defaultRegion = AWSCloudConstants.BASE_DEFAULT_REGION_ID;
            }
            // Default regions that are already set are kept; the list is written only when it is
            // empty.
            if (ArrayUtils.isEmpty(awsConfig.getDefaultRegions())) {
                awsConfig.setDefaultRegions(new String[] {defaultRegion});
            }
        }
    }

    private static void readEC2MetaInfo() {
        log.debug("Read AWS configuration");

        InstanceInfo ii = null;
        String ami = null;
        String ec2Profile = null;
        try {
            // In unit test mode the method returns early, but the finally block still completes
            // all three futures with null.
            if (DBWorkbench.getPlatform().isUnitTestMode()) {
                log.debug("No EC2 metadata in test mode");
                return;
            }
            log.debug("Discover EC2 metadata...");

            ii = EC2MetadataUtils.getInstanceInfo();

            ami = EC2MetadataUtils.getAmiId();

            // Reads the IAM security-credentials entry of the instance metadata and keeps its text
            // as the instance role value.
            ec2Profile = EC2MetadataUtils.getData("/latest/meta-data/iam/security-credentials");
        } catch (Exception e) {
            // No metadata?
            log.debug("Error getting EC2 service metadata: " + e.getMessage());
        } finally {
            // Completing the futures in finally releases waiting readers whether the read
            // succeeded, failed or was skipped. A failure part way through keeps the values read
            // before it; for example, if the AMI read throws, the instance info is still
            // published.
            instanceInfo.complete(ii);
            amiId.complete(ami);
            instanceRole.complete(ec2Profile);
        }

        if (ii != null) {
            log.debug("EC2 instance information:");
            log.debug("\tInstance ID: " + ii.getInstanceId());
            log.debug("\tInstance Type: " + ii.getInstanceType());
            log.debug("\tInstance Region: " + ii.getRegion());
            log.debug("\tAccount ID: " + ii.getAccountId());
            log.debug("\tVersion: " + ii.getVersion());
            log.debug("\tProduct Codes: " + Arrays.toString(ii.getMarketplaceProductCodes()));
            // getAmiId returns at once here, because amiId was completed in the finally block
            // above.
            log.debug("\tAMI: " + getAmiId());
        }
    }

}
