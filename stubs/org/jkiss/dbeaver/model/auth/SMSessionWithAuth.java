// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.auth;

import java.util.Map;

/**
 * A session that keeps what its user signed in with: credentials per auth provider and auth attributes.
 */
public interface SMSessionWithAuth extends SMSession {

    Map<String, Object> getAuthCredentials(String authProviderId);

    Object getAuthAttribute(String name);
}
