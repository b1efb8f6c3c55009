// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.auth.impl;

import com.renritor.cloud.model.CPCloud;
import com.renritor.cloud.registry.CloudProviderRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.*;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * The session context of the host's user: the main session in the host's own space, and a session per
 * cloud, opened through the session provider that the cloud's provider registers.
 */
public class LocalSessionContext implements SMSessionContext, SMCredentialsProvider {

    private final SMAuthSpace primarySpace = new SMAuthSpace() {
    };
    private final Map<SMAuthSpace, SMSession> sessions = new LinkedHashMap<>();

    public LocalUserSession signIn(
        String userId,
        String userDomain,
        Map<String, Map<String, Object>> authCredentials,
        Map<String, Object> authAttributes
    ) {
        LocalUserSession session = new LocalUserSession(this, userId, userDomain, authCredentials, authAttributes);
        sessions.put(primarySpace, session);
        return session;
    }

    @Override
    public synchronized SMSession getSpaceSession(DBRProgressMonitor monitor, SMAuthSpace space, boolean open) throws DBException {
        SMSession session = sessions.get(space);
        if (session == null && open && space instanceof CPCloud<?, ?> cloud) {
            session = CloudProviderRegistry.getInstance()
                .getCloudProvider(cloud.getCloudProvider().getCloudProviderId())
                .getSessionProvider()
                .openSession(monitor, this, sessions.get(primarySpace), cloud);
            sessions.put(space, session);
        }
        return session;
    }

    @Override
    public SMAuthSpace getPrimaryAuthSpace() {
        return primarySpace;
    }

    @Override
    public synchronized void removeSession(SMSession session) {
        sessions.values().remove(session);
    }

    @Override
    public SMCredentials getActiveUserCredentials() {
        return sessions.get(primarySpace) instanceof LocalUserSession user ? user : null;
    }
}
