package com.renritor.model.auth;

import java.util.Map;

import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionWithAuth;

public class SMAuthUtils {

    /**
     * What the user signed in to the session with through the auth provider, or null.
     */
    public static Map<String, Object> getCredentialsFromSession(SMSession session, String authProviderId) {
        // A session that is not an SMSessionWithAuth gives null without being asked.
        return session instanceof SMSessionWithAuth withAuth ? withAuth.getAuthCredentials(authProviderId) : null;
    }

    public static Object findAuthAttribute(SMSession session, String name) {
        // Same rule: only sessions with auth carry attributes.
        return session instanceof SMSessionWithAuth withAuth ? withAuth.getAuthAttribute(name) : null;
    }
}
