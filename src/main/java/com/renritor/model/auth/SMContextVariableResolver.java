/*
 * Answers a fixed set of variable names. The auth context comes from the data source's project
 * workspace when the secret object is a data source, and from the platform workspace otherwise.
 * The user id comes from that context's active credentials, and the domain from the session
 * principal of the primary auth space. Unknown names and missing pieces give null rather than an
 * error.
 */
package com.renritor.model.auth;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.auth.SMCredentials;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.secret.DBSSecretObject;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Resolves ${user}, ${user.domain}, ${datasource.id} and ${datasource.name} from the workspace's user and
 * the secret object when it is a data source.
 */
public class SMContextVariableResolver implements org.jkiss.dbeaver.utils.GeneralUtils.IVariableResolver {

    private static final Log log = Log.getLog(SMContextVariableResolver.class);

    private final DBRProgressMonitor monitor;
    private final DBSSecretObject secretObject;

    public SMContextVariableResolver(DBRProgressMonitor monitor, DBSSecretObject secretObject) {
        this.monitor = monitor;
        this.secretObject = secretObject;
    }

    @Override
    public String get(String name) {
        // The data source is recomputed on each call; when the secret object is not a data source,
        // both datasource variables resolve to null.
        DBPDataSourceContainer dataSource = secretObject instanceof DBPDataSourceContainer ds ? ds : null;
        return switch (name) {
            // Both pattern tests must pass: a context that is not a credentials provider, or one
            // with no active credentials, gives null.
            case "user" -> getAuthContext() instanceof SMCredentialsProvider cp && cp.getActiveUserCredentials() instanceof SMCredentials user ?
                user.getUserId() : null;
            case "user.domain" -> getUserDomain();
            case "datasource.id" -> dataSource == null ? null : dataSource.getId();
            case "datasource.name" -> dataSource == null ? null : dataSource.getName();
            default -> null;
        };
    }

    private SMSessionContext getAuthContext() {
        // A data source resolves against its own project's workspace rather than the platform's.
        if (secretObject instanceof DBPDataSourceContainer ds) {
            return ds.getProject().getWorkspace().getAuthContext();
        }
        return DBWorkbench.getPlatform().getWorkspace().getAuthContext();
    }

    private String getUserDomain() {
        SMSessionContext context = getAuthContext();
        try {
            // A missing session or a session without a principal both give null.
            SMSession session = context.getSpaceSession(monitor, context.getPrimaryAuthSpace(), false);
            return session == null || session.getSessionPrincipal() == null ? null : session.getSessionPrincipal().getUserDomain();
        } catch (DBException e) {
            log.debug("Cannot read the user's session", e);
            return null;
        }
    }
}
