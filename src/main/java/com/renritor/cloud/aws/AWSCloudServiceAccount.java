/*
 * Service account that holds AWS credentials: createCredentials supplies a fresh
 * AuthModelAWSCredentials, and the account can be built with or without an external id, which is
 * passed to the base class.
 */
package com.renritor.cloud.aws;

import com.renritor.cloud.impl.AbstractCloudServiceAccount;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

public class AWSCloudServiceAccount extends AbstractCloudServiceAccount<AuthModelAWSCredentials> {

    @Override
    protected AuthModelAWSCredentials createCredentials() {
        return new AuthModelAWSCredentials();
    }

    public AWSCloudServiceAccount() {
    }

    public AWSCloudServiceAccount(String externalId) {
        super(externalId);
    }

}
