/*
 * Opens AWS cloud sessions starting from the cloud configuration's default credentials.
 * openSession first calls updateCredentialsFromSession. In multiuser or distributed mode, and only
 * for session credentials, that method fills the credentials in place, either from an AWS cloud
 * session adapted from the main session (multiuser only) or from "aws" credential data stored in
 * the main session. When neither source applies, the inherited updateCredentialsFromService
 * supplies them. The resulting credentials go into the new AWSCloudSession.
 */
package com.renritor.cloud.aws.auth;

import com.renritor.cloud.aws.AWSCloud;
import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.impl.AbstractCloudSessionProvider;
import com.renritor.model.auth.SMAuthUtils;
import com.renritor.net.auth.aws.AWSIAMUtils;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

public class AwsLocalSessionProvider extends AbstractCloudSessionProvider<AWSCloud, AuthModelAWSCredentials> {

    @Override
    public AWSCloudSession openSession(DBRProgressMonitor monitor, SMSessionContext context, SMSession mainSession, AWSCloud cloud) throws DBException {
        String arn = null;

        AWSCloudConfiguration configuration = cloud.getCloudConfiguration();
        AuthModelAWSCredentials iamCredentials = configuration.getDefaultCredentials();
        // The service is consulted only when session data supplied nothing, and its return value
        // replaces the local reference.
        if (!updateCredentialsFromSession(mainSession, iamCredentials)) {

            // Credentials may be updated by the service
            iamCredentials = updateCredentialsFromService(cloud, iamCredentials);
        }

        return new AWSCloudSession(context, mainSession, cloud, arn, iamCredentials);
    }

    @Override
    public boolean updateCredentialsFromSession(SMSession mainSession, AuthModelAWSCredentials credentials) {
        // Unless both conditions hold, the method returns false without touching the credentials.
        if (DBWorkbench.isMultiuserOrDistributed() && credentials.isSessionCredentials()) {
            // The adapter path is tried only in true multiuser mode; in distributed-only mode the
            // method goes straight to the stored session data.
            if (DBWorkbench.getPlatform().getApplication().isMultiuser()) {
                AWSCloudSession cloudSession = DBUtils.getAdapter(AWSCloudSession.class, mainSession);
                // If the adapted session exists but copying fails, control falls through to the
                // session data map.
                if (cloudSession != null && copyCredentials(cloudSession.getIamCredentials(), credentials)) {
                    return true;
                }
            }

            // Reads the credential map stored under the "aws" key; an empty or missing map leads
            // to a false return.
            Map<String, Object> objectMap = SMAuthUtils.getCredentialsFromSession(mainSession, "aws");
            if (!CommonUtils.isEmpty(objectMap)) {
                AWSIAMUtils.updateCredentialsFromSessionData(objectMap, credentials);
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the static key pair and falls back to the credentials provider; it returns false and
     * leaves the target unchanged when neither is present.
     */
    private static boolean copyCredentials(AuthModelAWSCredentials source, AuthModelAWSCredentials target) {
        {
            String accessKey = source.getAwsAccessKey();
            String secretKey = source.getAwsSecretKey();
            // Both keys must be non-empty, so an access key with an empty secret key skips to the
            // provider branch.
            if (!CommonUtils.isEmpty(accessKey) && !CommonUtils.isEmpty(secretKey)) {
                String sessionToken = source.getAwsSessionToken();
                target.setAwsAccessKey(accessKey);
                target.setAwsSecretKey(secretKey);
                // The token is copied even when it is null, overwriting any token the target held.
                target.setAwsSessionToken(sessionToken);
                return true;
            }
        }
        {
            AwsCredentialsProvider credentialsProvider = source.getAwsCredentialsProvider();
            if (credentialsProvider != null) {
                target.setAwsCredentialsProvider(credentialsProvider);
                return true;
            }
        }
        return false;
    }

}
