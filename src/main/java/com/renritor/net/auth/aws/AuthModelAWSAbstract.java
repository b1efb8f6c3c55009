package com.renritor.net.auth.aws;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;

/**
 * Base of the AWS IAM auth models; the connection's "iam.region" auth property gives the credentials'
 * region.
 */
public abstract class AuthModelAWSAbstract implements DBAAuthModel<AuthModelAWSCredentials> {

    public static final String PROP_REGION = "iam.region";

    @Override
    public AuthModelAWSCredentials loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        AuthModelAWSCredentials credentials = new AuthModelAWSCredentials();
        // The region comes from the connection's auth properties and is null when unset. Keys,
        // profile and flags stay unset here.
        credentials.setRegion(configuration.getAuthProperty(PROP_REGION));
        return credentials;
    }
}
