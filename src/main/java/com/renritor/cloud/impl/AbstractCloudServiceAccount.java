package com.renritor.cloud.impl;

import com.renritor.cloud.model.CPCloudServiceAccount;

/**
 * A service account with credentials of type T; the external id names it in the cloud.
 */
public abstract class AbstractCloudServiceAccount<T> implements CPCloudServiceAccount {

    /**
     * Null when built with the no-argument constructor.
     */
    private String externalId;

    protected AbstractCloudServiceAccount() {
    }

    protected AbstractCloudServiceAccount(String externalId) {
        this.externalId = externalId;
    }

    protected abstract T createCredentials();
}
