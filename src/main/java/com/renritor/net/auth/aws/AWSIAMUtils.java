/*
 * Helpers that join the AWS SDK to AuthModelAWSCredentials. The retry helper clears that object's
 * cached provider, so its next getAuthCredentialsProvider call builds a new one from keys, a
 * profile or the default chain. Sign-in data is copied into the same object's key fields, and
 * secrets are read through a short-lived Secrets Manager client.
 */
package com.renritor.net.auth.aws;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.regions.PartitionMetadata;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

public class AWSIAMUtils {

    /**
     * These are the error codes that count as stale credentials; tryExecuteRecover rethrows any
     * other service error unchanged.
     */
    private static final Set<String> EXPIRED_TOKEN_CODES = Set.of("ExpiredToken", "ExpiredTokenException", "RequestExpired");

    /**
     * run may be called twice by tryExecuteRecover, so a repeat after a failed first attempt must
     * be harmless.
     */
    public interface AWSAction {
        void run() throws DBException;
    }

    /**
     * Runs the action; when AWS says the credentials have expired, drops the cached provider so that the
     * credentials are resolved again, and runs it once more.
     */
    public static void tryExecuteRecover(DBRProgressMonitor monitor, AuthModelAWSCredentials credentials, AWSAction action) throws DBException {
        try {
            action.run();
        } catch (DBException | RuntimeException e) {
            // Only expiry errors are retried, and the second run is not guarded, so any failure
            // there reaches the caller.
            if (!isExpiredToken(e)) {
                throw e;
            }
            monitor.subTask("Refresh expired AWS credentials");
            // The reset only helps if run fetches its provider from the credentials inside the
            // action; a provider captured before the call would keep the expired keys.
            credentials.setAwsCredentialsProvider(null);
            action.run();
        }
    }

    private static boolean isExpiredToken(Throwable error) {
        // Walks the cause chain, so an AWS error wrapped in a DBException still counts; a service
        // error without error details does not.
        for (Throwable e = error; e != null; e = e.getCause()) {
            if (e instanceof AwsServiceException ase && ase.awsErrorDetails() != null &&
                EXPIRED_TOKEN_CODES.contains(ase.awsErrorDetails().errorCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * "aws", "aws-cn", "aws-us-gov" and so on.
     */
    public static String getArnPartition(String regionId) {
        // For example, "cn-north-1" maps to "aws-cn" and "us-east-1" to "aws".
        return PartitionMetadata.of(Region.of(regionId)).id();
    }

    /**
     * Takes the keys that the user signed in with ("awsAccessKey", "awsSecretKey", "awsSessionToken").
     */
    public static void updateCredentialsFromSessionData(Map<String, Object> sessionData, AuthModelAWSCredentials credentials) {
        // A missing or empty entry becomes null. The credentials then fall through to the next
        // source in getAuthCredentialsProvider, and keys without a token give basic rather than
        // session credentials.
        credentials.setAwsAccessKey(CommonUtils.nullIfEmpty(CommonUtils.toString(sessionData.get("awsAccessKey"))));
        credentials.setAwsSecretKey(CommonUtils.nullIfEmpty(CommonUtils.toString(sessionData.get("awsSecretKey"))));
        credentials.setAwsSessionToken(CommonUtils.nullIfEmpty(CommonUtils.toString(sessionData.get("awsSessionToken"))));
    }

    /**
     * The secret's JSON object of strings.
     */
    public static Map<String, String> readSecretValue(String region, String secretName, AwsCredentialsProvider credentialsProvider) {
        // A new client is built for each call and closed by try-with-resources; the region is set
        // explicitly rather than taken from the SDK's default lookup.
        try (SecretsManagerClient client = SecretsManagerClient.builder()
            .region(Region.of(region))
            .credentialsProvider(credentialsProvider)
            .build()) {
            String secret = client.getSecretValue(b -> b.secretId(secretName)).secretString();
            // A secret that is not a flat JSON object of strings makes Gson throw a runtime
            // exception; a null secret string gives null.
            return new Gson().fromJson(secret, new TypeToken<Map<String, String>>() {}.getType());
        }
    }
}
