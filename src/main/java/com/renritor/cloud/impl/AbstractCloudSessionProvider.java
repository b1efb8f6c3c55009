package com.renritor.cloud.impl;

import com.renritor.cloud.model.CPCloud;
import com.renritor.cloud.model.CPCloudSession;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Opens a user's session in a cloud, with credentials taken from the user's main session or from the
 * cloud's configuration.
 */
public abstract class AbstractCloudSessionProvider<CLOUD extends CPCloud<?, ?>, CRED> {

    /**
     * The cloud's credentials may come from the main session or from its configuration.
     */
    public abstract CPCloudSession<?> openSession(DBRProgressMonitor monitor, SMSessionContext context, SMSession mainSession, CLOUD cloud) throws DBException;

    /**
     * True when the main session gave the credentials.
     */
    public abstract boolean updateCredentialsFromSession(SMSession mainSession, CRED credentials);

    /**
     * A deployment with a credentials service replaces the credentials here; a local one keeps the configured
     * ones.
     */
    protected CRED updateCredentialsFromService(CLOUD cloud, CRED credentials) throws DBException {
        // The default returns the given credentials unchanged.
        return credentials;
    }
}
