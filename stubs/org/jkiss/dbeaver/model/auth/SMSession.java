// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.auth;

import java.time.LocalDateTime;

public interface SMSession {

    SMAuthSpace getSessionSpace();

    SMSessionContext getSessionContext();

    SMSessionPrincipal getSessionPrincipal();

    String getSessionId();

    LocalDateTime getSessionStart();

    String getAuthContextType();
}
