/*
 * Represents an AWS cloud session layered over a parent platform session. The principal, session
 * id and start time come from the parent, the auth space is the AWSCloud, and the ARN and IAM
 * credentials are kept here. The session also acts as a credentials provider for database
 * connections and attaches its IAM credentials to each connection configuration it is given.
 * Closing removes the session from the context it was created with.
 */
package com.renritor.cloud.aws;

import com.renritor.cloud.model.CPCloudSession;
import com.renritor.net.auth.aws.AuthModelAWSAbstract;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import java.time.LocalDateTime;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.access.DBACredentialsProvider;
import org.jkiss.dbeaver.model.auth.SMAuthSpace;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionContext;
import org.jkiss.dbeaver.model.auth.SMSessionPrincipal;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class AWSCloudSession implements CPCloudSession<AWSCloudZone>, DBACredentialsProvider {

    private final SMSessionContext context;
    private final SMSession parentSession;
    private final AWSCloud cloud;
    private final String arn;
    private final AuthModelAWSCredentials iamCredentials;

    public AWSCloudSession(SMSessionContext webContext, SMSession session, AWSCloud cloud, String arn, AuthModelAWSCredentials iamCredentials) {
        this.context = webContext;
        this.parentSession = session;
        this.cloud = cloud;
        this.arn = arn;
        this.iamCredentials = iamCredentials;
    }

    @NotNull
    @Override
    public SMAuthSpace getSessionSpace() {
        return cloud;
    }

    @NotNull
    @Override
    public SMSessionContext getSessionContext() {
        return context;
    }

    @Nullable
    @Override
    public SMSessionPrincipal getSessionPrincipal() {
        return parentSession.getSessionPrincipal();
    }

    @Override
    public String getSessionId() {
        return parentSession.getSessionId();
    }

    @Override
    public LocalDateTime getSessionStart() {
        return parentSession.getSessionStart();
    }

    @Override
    public AWSCloud getCloud() {
        return cloud;
    }

    public String getArn() {
        return arn;
    }

    /**
     * Returns the same ARN as getArn, because both getters read one field.
     */
    public String getUserArn() {
        return arn;
    }

    public AuthModelAWSCredentials getIamCredentials() {
        return iamCredentials;
    }

    public void closeSession() {
        context.removeSession(this);
    }

    /**
     * The provider call runs first, using the STS region of the cloud configuration.
     */
    @Override
    public boolean provideAuthParameters(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer dataSourceContainer, @NotNull DBPConnectionConfiguration configuration) throws DBException {
        // The returned provider is not kept. If this call throws, the method exits before the
        // credentials are stored on the configuration.
        iamCredentials.getAuthCredentialsProvider(
            monitor,
            configuration,
            cloud.getCloudConfiguration().getStsRegion().id());

        // Exposes this session's credential object on the connection configuration under the
        // runtime attribute key "iam.credentials".
        configuration.setRuntimeAttribute("iam.credentials", iamCredentials);

        DBAAuthModel<? extends DBAAuthCredentials> authModel = configuration.getAuthModel();
        // Returns true only when the connection uses an AWS auth model whose id is not "iam". An
        // AuthModelAWSAbstract model with the id "iam" gives false even though the credentials
        // were attached above, and a non-AWS model also gives false.
        return authModel instanceof AuthModelAWSAbstract &&
            !CommonUtils.equalObjects("iam", configuration.getAuthModelId());
    }

    /**
     * Has the same effect as closeSession.
     */
    public void close() {
        closeSession();
    }

    @NotNull
    @Override
    public String getAuthContextType() {
        return "aws";
    }
}
