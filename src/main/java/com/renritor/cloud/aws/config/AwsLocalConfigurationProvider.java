/*
 * Configuration provider for the "aws" cloud type. On top of the base secure-property handling, it
 * keeps the static AWS access key, secret key and session token as private secrets in the secret
 * controller. Loading and saving both skip session credentials and default AWS credentials, and
 * both refuse to work with an AWSSecretController, logging an error instead. Secret ids come from
 * getSecretId with the suffixes "access-key", "secret-key" and "session-token", so load and save
 * must use the same suffixes to find each other's values.
 */
package com.renritor.cloud.aws.config;

import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSCloudServiceAccount;
import com.renritor.cloud.aws.AWSSecretController;
import com.renritor.cloud.model.CPCloudServiceAccount;
import com.renritor.cloud.registry.BaseCloudConfigurationProvider;
import com.renritor.ee.runtime.core.DBeaverEnterprisePreferences;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.utils.CommonUtils;

public class AwsLocalConfigurationProvider extends BaseCloudConfigurationProvider<AWSCloudConfiguration> {

    private static final Log log = Log.getLog(AwsLocalConfigurationProvider.class);

    protected String getCloudTypeId() {
        return "aws";
    }

    public Class<AWSCloudConfiguration> getCloudConfigurationClass() {
        return AWSCloudConfiguration.class;
    }

    public Class<? extends CPCloudServiceAccount> getCloudServiceAccountClass() {
        return AWSCloudServiceAccount.class;
    }

    @Override
    protected boolean loadSecureProperties(AWSCloudConfiguration cfg) throws DBException {
        boolean secureLoaded = super.loadSecureProperties(cfg);

        AuthModelAWSCredentials awsCredentials = cfg.getDefaultCredentials();
        // Session and default-chain credentials keep no keys in secrets, so nothing is read for
        // them.
        if (awsCredentials.isSessionCredentials() || awsCredentials.isDefaultAwsCredentials()) {
            return secureLoaded;
        }
        DBSSecretController secretController = getSecretController();
        if (secretController == null) {
            return secureLoaded;
        }

        if (secretController instanceof AWSSecretController) {
            log.error("Secure properties ignored. Cannot use AWS secret controller with AWS cloud configuration with static credentials!");
            return secureLoaded;
        }

        String accessKey = secretController.getPrivateSecretValue(getSecretId(cfg, "access-key"));
        String secretKey = secretController.getPrivateSecretValue(getSecretId(cfg, "secret-key"));
        String sessionToken = secretController.getPrivateSecretValue(getSecretId(cfg, "session-token"));

        // Only non-empty secrets overwrite, so a missing secret keeps whatever value the
        // configuration already held.
        if (!CommonUtils.isEmpty(accessKey)) {
            awsCredentials.setAwsAccessKey(accessKey);
        }
        if (!CommonUtils.isEmpty(secretKey)) {
            awsCredentials.setAwsSecretKey(secretKey);
        }
        if (!CommonUtils.isEmpty(sessionToken)) {
            awsCredentials.setAwsSessionToken(sessionToken);
        }

        return true;
    }

    @Override
    protected boolean saveSecureProperties(AWSCloudConfiguration cfg) throws DBException {
        boolean isSecure = super.saveSecureProperties(cfg);

        try {
            DBSSecretController secretController = getSecretController();
            if (secretController == null) {
                return isSecure;
            }
            AuthModelAWSCredentials awsCredentials = cfg.getDefaultCredentials();
            if (awsCredentials.isSessionCredentials() || awsCredentials.isDefaultAwsCredentials()) {
                return true;
            }
            if (secretController instanceof AWSSecretController) {
                log.error("Secure properties not saved. Cannot use AWS secret controller with AWS cloud configuration with static credentials!");
                return false;
            }
            // Keys are written only when no profile name is set; with a profile, nothing is stored
            // but the method still returns true.
            if (CommonUtils.isEmpty(awsCredentials.getProfileName()) && !awsCredentials.isDefaultAwsCredentials()) {
                String accessKey = awsCredentials.getAwsAccessKey();
                // Empty values are passed as null.
                secretController.setPrivateSecretValue(getSecretId(cfg, "access-key"), CommonUtils.nullIfEmpty(accessKey));
                String secretKey = awsCredentials.getAwsSecretKey();
                secretController.setPrivateSecretValue(getSecretId(cfg, "secret-key"), CommonUtils.nullIfEmpty(secretKey));
                String sessionToken = awsCredentials.getAwsSessionToken();
                secretController.setPrivateSecretValue(getSecretId(cfg, "session-token"), CommonUtils.nullIfEmpty(sessionToken));
            }
            return true;
        } catch (Exception e) {
            // A DBException propagates to the caller, while any other failure is logged and the
            // base result is returned.
            if (e instanceof DBException) {
                throw e;
            }
            log.error(e);
            return isSecure;
        }
    }

    private boolean useSecureStorage() {
        return DBeaverEnterprisePreferences.useSecurePreferences();
    }
}
