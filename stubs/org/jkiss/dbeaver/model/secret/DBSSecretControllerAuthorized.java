// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.secret;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.jkiss.dbeaver.model.auth.SMSessionContext;

/**
 * A secret controller that acts for the user of a session context.
 */
public interface DBSSecretControllerAuthorized extends DBSSecretController {

    void authorize(SMCredentialsProvider credentialsProvider, SMSessionContext smSessionContext) throws DBException;
}
