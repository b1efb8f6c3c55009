// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.auth.impl;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

import org.jkiss.dbeaver.model.auth.*;

/**
 * The main session of the host's user in its primary auth space.
 */
public class LocalUserSession implements SMSessionWithAuth, SMSessionPrincipal, SMCredentials {

    private final LocalSessionContext context;
    private final String userId;
    private final String userDomain;
    private final Map<String, Map<String, Object>> authCredentials;
    private final Map<String, Object> authAttributes;
    private final String sessionId = UUID.randomUUID().toString();
    private final LocalDateTime sessionStart = LocalDateTime.now();

    public LocalUserSession(
        LocalSessionContext context,
        String userId,
        String userDomain,
        Map<String, Map<String, Object>> authCredentials,
        Map<String, Object> authAttributes
    ) {
        this.context = context;
        this.userId = userId;
        this.userDomain = userDomain;
        this.authCredentials = authCredentials == null ? Map.of() : authCredentials;
        this.authAttributes = authAttributes == null ? Map.of() : authAttributes;
    }

    @Override
    public SMAuthSpace getSessionSpace() {
        return context.getPrimaryAuthSpace();
    }

    @Override
    public SMSessionContext getSessionContext() {
        return context;
    }

    @Override
    public SMSessionPrincipal getSessionPrincipal() {
        return this;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public LocalDateTime getSessionStart() {
        return sessionStart;
    }

    @Override
    public String getAuthContextType() {
        return "local";
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getUserDomain() {
        return userDomain;
    }

    @Override
    public Map<String, Object> getAuthCredentials(String authProviderId) {
        return authCredentials.get(authProviderId);
    }

    @Override
    public Object getAuthAttribute(String name) {
        return authAttributes.get(name);
    }
}
